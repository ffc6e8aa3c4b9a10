import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 2: sound and vibration toggles, kept in RMS record "menu1" across a restart. */
class OptionsTest {
    static int flag(int i) throws Exception {
        return ((int[]) Emu.get("MenuScreen", "flags"))[i];
    }

    @Test
    void togglesAreKeptAfterRestart() throws Exception {
        Emu.startToMenu(-7);
        int sound = flag(0);
        int vibration = flag(1);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitForMenu(10);
        Emu.key(-4);
        Thread.sleep(600);
        Emu.key(-2);
        Emu.key(-4);
        Thread.sleep(600);
        Emu.key(-7);
        Emu.waitForMenu(3);
        assertEquals(1 - sound, flag(0));
        assertEquals(1 - vibration, flag(1));
        assertEquals(flag(0) == 0, Emu.call("SoundPlayer", "isSoundEnabled", new Class[0]));
        assertEquals(flag(1) == 0, Emu.get("SoundPlayer", "vibrOn"));
        if (flag(0) == 0) {
            assertTrue((Boolean) Emu.call("SoundPlayer", "isPlaying", new Class[0]), "menu music plays");
        }

        byte[] record = (byte[]) Emu.call("ResourceLoader", "readRecord", new Class[] {String.class}, "menu1");
        assertEquals(1 - sound, record[5]);
        assertEquals(1 - vibration, record[9]);

        // After a restart vibration is as stored; sound follows the start prompt's answer.
        Emu.midlet.getClass().getMethod("exitApp").invoke(Emu.midlet);
        Emu.startToMenu(-6);
        assertEquals(0, flag(0));
        assertEquals(1 - vibration, flag(1));
    }
}
