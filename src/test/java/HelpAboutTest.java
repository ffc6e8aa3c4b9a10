import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 3: help topics with paged text, and About with the version from MIDlet-Version. */
class HelpAboutTest {
    static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    @Test
    void helpPagesAndAboutVersion() throws Exception {
        Emu.startToMenu(-7);
        Emu.keys(-2, 4);
        Emu.key(-5);
        Emu.waitForMenu(6);
        Emu.key(-5);
        Emu.waitForMenu(8);
        assertEquals(76, Emu.num("MenuScreen", "lastItem"));
        assertEquals(5, Emu.num("MenuScreen", "columnCount"));
        final int[] first = pixels(Emu.screen());
        Emu.key(-4);
        Emu.waitFor("the next page", new Emu.Check() { public boolean ok() {
            return !Arrays.equals(first, pixels(Emu.screen())); } }, 3000);
        Emu.key(-7);
        Emu.waitForMenu(6);
        Emu.key(-7);
        Emu.waitForMenu(3);

        Emu.keys(-2, 3);
        Emu.key(-5);
        Emu.waitForMenu(7);
        Object[][] labels = (Object[][]) Emu.get("MenuScreen", "labels");
        assertEquals("1.0.0", labels[0][0].toString());
    }
}
