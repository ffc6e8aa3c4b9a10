/*
 * Records every message the emulator shows, through a listener registered before the start. The
 * test then moves one menu item down and confirms it twice: -7 backs out to menu 3, and -6 opens
 * the request and exits. Afterwards the MIDlet context and gameCanvas are gone, and the recorded
 * text ends with the requested address.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The "更多游戏" entry asks to visit the portal; -7 returns to the menu, -6 opens it and exits. */
class MoreGamesTest {
    /**
     * Key -5 confirms; the test waits up to 5000 ms for scene 10, then 500 ms more before sending
     * keys.
     */
    static void confirm() throws Exception {
        Emu.key(-5);
        Emu.waitFor("scene 10", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 10; } }, 5000);
        Thread.sleep(500);
    }

    @Test
    void portalPromptBackAndOpen() throws Exception {
        // The headless emulator hands the MIDlet's platformRequest URL on as a message.
        final StringBuffer asked = new StringBuffer();
        // The text is appended, so the check at the end looks only at how the collected text ends.
        Message.addListener(new MessageListener() { public void showMessage(int level, String title, String text, Throwable e) {
            asked.append(text); } });
        Emu.startToMenu(-7);
        Emu.key(-2);
        assertEquals(1, Emu.num("MenuScreen", "counter"));
        confirm();
        Emu.key(-7);
        Emu.waitForMenu(3);
        confirm();
        Emu.key(-6);
        Emu.waitFor("exit", new Emu.Check() { public boolean ok() {
            // The exit is seen when the bridge no longer holds a context for the MIDlet.
            return MIDletBridge.getMIDletContext(Emu.midlet) == null; } }, 5000);
        assertNull(Emu.get("ProjectMain", "gameCanvas"));
        assertTrue(asked.toString().endsWith(" http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel"));
    }
}
