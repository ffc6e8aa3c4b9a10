/*
 * Walks the menu to the help screen (menu 8) and checks its title text id and page count. It then
 * lays out the help text in a new TextPaginator through reflection to check line widths and colour
 * codes, turns the page until the screen changes, backs out, and opens About (menu 7).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** Help topics with paged text, and About with the version from MIDlet-Version. */
class HelpAboutTest {
    static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /**
     * getDeclaredField looks only in o's own class, not in its superclasses, so the field must be
     * declared there.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The same value is passed as width and height, and the size is set before the text.
     */
    static void layOut(Object box, int size, String text) throws Exception {
        box.getClass().getMethod("setSize", int.class, int.class).invoke(box, size, size);
        box.getClass().getMethod("setText", String.class).invoke(box, text);
    }

    /** Rightmost lit column of the text drawn on page 0 of a 200-pixel-wide box. */
    static int textEnd(Object box, String text) throws Exception {
        // 204 leaves the 200 pixels named above, just as the 160 box below is held to 156.
        layOut(box, 204, text);
        Image img = Image.createImage(240, 200);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 200);
        box.getClass().getMethod("drawPage", Graphics.class, int.class, int.class, int.class, int.class).invoke(box, g, 0, 0, 20, 0);
        int[] rgb = new int[240 * 200];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 200);
        int end = 0;
        // Any non-black pixel counts as drawn text; i % 240 is its column, so end is the rightmost
        // one, or 0 if nothing was drawn.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                end = Math.max(end, i % 240);
            }
        }
        return end;
    }

    @Test
    void helpPagesAndAboutVersion() throws Exception {
        Emu.startToMenu(-7);
        Emu.keys(-2, 4);
        Emu.key(-5);
        Emu.waitForMenu(6);
        Emu.key(-5);
        Emu.waitForMenu(8);
        assertEquals(76, Emu.num("MenuScreen", "helpTitle"));
        assertEquals(5, Emu.num("MenuScreen", "helpPageCount"));
        final int[] first = pixels(Emu.screen());

        // The help text is cut into lines that fit a 160-pixel box; empty text lays out too, and a
        // colour change on the last character of a line still draws that character.
        String help = field(Emu.get("MenuScreen", "pagedText"), "s").toString();
        Object box = Emu.type("TextPaginator").newInstance();
        layOut(box, 160, help);
        int[] ends = (int[]) field(box, "lineBounds");
        int lines = (Integer) field(box, "totalLines");
        assertTrue(lines > 1, "help text takes several lines");
        // In lcdui constants this is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        Font font = Font.getFont(64, 0, 8);
        for (int line = 0; line < lines; line++) {
            // lineBounds holds inclusive {start, end} pairs, hence the + 1; bounds {0, 9} measure
            // 10 characters.
            int start = ends[line * 2];
            assertTrue(font.substringWidth(help, start, ends[line * 2 + 1] - start + 1) <= 156, "line " + line + " fits");
        }
        layOut(box, 160, "");
        // Equal rightmost columns mean the %c0% code takes no width and the d after it is drawn.
        assertEquals(textEnd(box, "abcd"), textEnd(box, "abc%c0%d"));

        Emu.key(-4);
        Emu.waitFor("the next page", new Emu.Check() { public boolean ok() throws Exception {
            // first was captured before the -4 press, so any pixel change counts as the next page.
            return !Arrays.equals(first, pixels(Emu.screen())); } }, 3000);
        Emu.key(-7);
        Emu.waitForMenu(6);
        Emu.key(-7);
        Emu.waitForMenu(3);

        Emu.keys(-2, 3);
        Emu.key(-5);
        Emu.waitForMenu(7);
        Object[][] labels = (Object[][]) Emu.get("MenuScreen", "labels");
        // labels[0][0] holds the version that About shows.
        assertEquals("1.0.0", labels[0][0].toString());
    }
}
