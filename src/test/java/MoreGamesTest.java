import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 4: the "更多游戏" entry asks to visit the portal; -7 returns to the menu, -6 opens it and exits. */
class MoreGamesTest {
    static void confirm() throws Exception {
        Emu.key(-5);
        Emu.waitFor("scene 10", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 10; } }, 5000);
        Thread.sleep(500);
    }

    @Test
    void portalPromptBackAndOpen() throws Exception {
        Emu.startToMenu(-7);
        Emu.key(-2);
        assertEquals(1, Emu.num("MenuScreen", "counter"));
        confirm();
        Emu.key(-7);
        Emu.waitForMenu(3);
        confirm();
        Emu.key(-6);
        Emu.waitFor("exit", new Emu.Check() { public boolean ok() {
            return MIDletBridge.getMIDletContext(Emu.midlet) == null; } }, 5000);
        assertNull(Emu.get("ProjectMain", "gameCanvas"));
    }
}
