/*
 * Boots through the splash and prompt, then checks menu 1, state 3 and more than 1000 lit pixels.
 * It repaints with a Graphics whose drawImage throws and checks that pixel (5, 40) keeps its
 * colour. Finally it checks that one down key moves the cursor by one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** The game starts through the splash and the sound prompt and reaches the main menu. */
class StartTest {
    @Test
    void startsToMainMenu() throws Exception {
        Emu.startToMenu(-7);
        assertEquals(1, Emu.num("MenuScreen", "menuId"));
        assertEquals(3, Emu.num("MenuScreen", "screenState"));
        BufferedImage menu = Emu.screen();
        assertTrue(Emu.lit(menu, 0, 0, 240, 300) > 1000, "main menu is drawn");
        // Every drawImage throws, so the paint fails part-way; the game's paint must not break
        // what the next screenshot shows.
        Emu.display().paint(new Graphics() { public void drawImage(Image img, int x, int y, int anchor) {
            throw new IllegalStateException("failed drawing"); } });
        assertEquals(menu.getRGB(5, 40), Emu.screen().getRGB(5, 40), "main menu is drawn after a failed paint");
        int cursor = Emu.num("MenuScreen", "counter");
        // Key -2 moves the cursor down by one.
        Emu.key(-2);
        assertEquals(cursor + 1, Emu.num("MenuScreen", "counter"));
    }
}
