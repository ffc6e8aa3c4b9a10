import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as a player does: ProjectMain in the headless MicroEmulator at 240x320, keys
 * pressed on the current screen, the game's static state read through the MIDlet's class loader.
 */
final class Emu {
    /**
     * Stays null until the first start in this JVM, which is what start checks.
     */
    static MIDlet midlet;

    /** Starts the MIDlet, waits out the splash and answers the sound prompt with the given soft key. */
    static void startToMenu(int soundKey) throws Exception {
        start();
        waitFor("sound prompt", new Check() { public boolean ok() throws Exception {
            return current() != null && current().getClass().getName().equals("screen.GameScreen"); } }, 30000);
        key(soundKey);
        waitForMenu(3);
    }

    static void start() throws Exception {
        if (midlet == null) {
            // Each test class (one JVM) starts from empty records; a restart within it keeps them.
            delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        }
        // File-based RMS keeps the records across a restart in the same JVM. The device is
        // 240x320, like the captures in screen.
        Headless.main(new String[] {"--rms", "file", "--logCallLocation", "false", "--resizableDevice", "240", "320", "target/football-1.0.0.jad"});
        waitFor("MIDlet", new Check() { public boolean ok() {
            // Waits for ProjectMain in particular, not just any current MIDlet.
            return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ProjectMain"); } }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Chooses the favourite team as a first-time player does (start entry, screens 18 and 20). */
    static void favourite(int table, int team) throws Exception {
        set("billing.order.core.OrderHelper", "ordered", Boolean.TRUE);
        key(-5);
        waitForMenu(18);
        key(-5);
        waitForMenu(20);
        // table and team count key presses from the first entry, so 0 picks the first.
        keys(-4, table);
        key(-2);
        keys(-4, team);
        key(-5);
        waitForMenu(3);
    }

    /** From the main menu (paid) to the game modes (screen 4), then entry i and the screen it opens. */
    static void mode(int i, int screen) throws Exception {
        set("billing.order.core.OrderHelper", "ordered", Boolean.TRUE);
        key(-5);
        waitForMenu(4);
        keys(-2, i);
        key(-5);
        waitForMenu(screen);
    }

    /**
     * The match under way (its intro skipped) jumps to its last second: full time, and OK on the
     * result leads to menu 1 screen.
     */
    static void fullTime(int screen) throws Exception {
        // Skips the match intro before the clock is moved to 44:59 of period 1.
        key(-7);
        set("MatchState", "period", 1);
        set("MatchState", "minutes", 44);
        set("MatchState", "seconds", 59);
        InMatchMenuTest.waitScene(7);
        key(-5);
        waitForMenu(screen);
    }

    static void delete(java.io.File f) {
        java.io.File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        // Contents go first, because File.delete fails on a directory that is not empty.
        f.delete();
    }

    static void waitForMenu(final int screen) throws Exception {
        // The message is built once, so a timeout reports where the game stood when the wait
        // began.
        waitFor("menu 1 screen " + screen + " (at scene " + num("GameCanvas", "scene") + " menu "
            + num("MenuScreen", "menuId") + " screen " + num("MenuScreen", "screenState") + ")", new Check() { public boolean ok() throws Exception {
            return num("GameCanvas", "scene") == 4 && num("MenuScreen", "menuId") == 1
                && num("MenuScreen", "screenState") == screen; } }, 20000);
        Thread.sleep(300);
    }

    /** Waits until the sounds reloaded after a resume (soundCountdown ran out) so keys reach the loop. */
    static void waitForResume() throws Exception {
        waitFor("resume", new Check() { public boolean ok() throws Exception {
            return num("GameCanvas", "stage") == 2 && num("GameCanvas", "soundCountdown") < 0; } }, 20000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", showing " + current());
            }
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(120);
        // A key that ends the MIDlet clears its context, and then no release is sent.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(code);
        }
        Thread.sleep(200);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static int[] flags() throws Exception {
        return (int[]) get("MenuScreen", "flags");
    }

    static Class<?> type(String name) throws Exception {
        // The game's statics live in classes of the MIDlet's loader; the same name under another
        // loader is a separate class with separate statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Passing null works for static fields only.
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        // Accepts any numeric field type, narrowed to int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        // value must be the boxed form the field's type accepts, such as an Integer for int
        // fields.
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Paints the current screen into a 240x320 picture. The game's own paint and this one share
     * GameCanvas's re-entry guard, which makes the later one return at once and leave the picture
     * blank: wait until the guard is clear, and paint again until something is drawn.
     */
    static BufferedImage screen() throws Exception {
        final Image img = Image.createImage(240, 320);
        final int[] rgb = new int[240 * 320];
        waitFor("a paint clear of the game's own", new Check() { public boolean ok() throws Exception {
            if (((Boolean) get("GameCanvas", "painting")).booleanValue()) {
                return false;
            }
            display().paint(img.getGraphics());
            img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            for (int i = 0; i < rgb.length; i++) {
                // A fresh mutable Image is all white, so any other pixel shows the paint drew
                // something.
                if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
            return false; } }, 5000);
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB drops the alpha byte.
        out.setRGB(0, 0, 240, 320, rgb, 0, 240);
        return out;
    }

    /** Number of pixels of the picture in the given rectangle that are not black. */
    static int lit(BufferedImage img, int x, int y, int w, int h) {
        int n = 0;
        // The rectangle must lie inside the picture, or getRGB throws.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((img.getRGB(i, j) & 0xFFFFFF) != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
