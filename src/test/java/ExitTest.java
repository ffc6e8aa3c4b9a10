/*
 * Starts the MIDlet at the main menu and sends three key codes, then waits up to 5000 ms for
 * GameCanvas to report scene 9 with wapButtonImage loaded, and checks that lastImage is 320 pixels
 * high.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The exit entry saves and shows scene 9 with its images; -7 exits the MIDlet. */
class ExitTest {
    @Test
    void exitEntryShowsScene9ThenExits() throws Exception {
        Emu.startToMenu(-7);
        Emu.key(-1);
        Emu.key(-5);
        Emu.waitFor("scene 9", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 9 && Emu.get("GameCanvas", "wapButtonImage") != null; } }, 5000);
        assertEquals(320, ((javax.microedition.lcdui.Image) Emu.get("GameCanvas", "lastImage")).getHeight());
        Thread.sleep(500);
        Emu.key(-7);
        // A null context from MIDletBridge is taken to mean the MIDlet has ended.
        Emu.waitFor("exit", new Emu.Check() { public boolean ok() {
            return MIDletBridge.getMIDletContext(Emu.midlet) == null; } }, 5000);
    }
}
