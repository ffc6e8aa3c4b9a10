/*
 * Checks GameCanvas.stage: it is 2 while running, 3 after pauseApp or while another Displayable
 * holds the screen, and 2 again after startApp or when the game is shown again. A key must still
 * reach the menu afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** pauseApp/startApp and hideNotify/showNotify pause and resume the game loop. */
class InterruptionTest {
    @Test
    void pauseAndResume() throws Exception {
        Emu.startToMenu(-7);
        assertEquals(2, Emu.num("GameCanvas", "stage"));
        MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        assertEquals(3, Emu.num("GameCanvas", "stage"));
        MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        assertEquals(2, Emu.num("GameCanvas", "stage"));

        Displayable game = (Displayable) Emu.current();
        Emu.display().setCurrent(new Form("call"));
        // The sleeps give the display time to deliver the notifications before stage is read.
        Thread.sleep(300);
        assertEquals(3, Emu.num("GameCanvas", "stage"));
        Emu.display().setCurrent(game);
        Thread.sleep(300);
        assertEquals(2, Emu.num("GameCanvas", "stage"));
        Emu.waitForResume();
        Emu.key(-2);
        assertEquals(1, Emu.num("MenuScreen", "counter"), "keys work after resuming");
    }
}
