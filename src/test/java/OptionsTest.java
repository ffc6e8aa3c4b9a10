/*
 * Changes sound, vibration, length and difficulty with keys on options screen 10, then returns to
 * the main menu. It checks the flags, the sound player's state and the bytes of RMS record menu1.
 * It then restarts the MIDlet, checks the flags again, and checks that the length reaches the next
 * friendly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Sound and vibration toggles, match length and difficulty, kept in RMS record "menu1" across
 * a restart; the length reaches the next friendly.
 */
class OptionsTest {
    static int flag(int i) throws Exception {
        return Emu.flags()[i];
    }

    @Test
    void togglesAreKeptAfterRestart() throws Exception {
        Emu.startToMenu(-7);
        assertEquals(1, flag(0), "the prompt's no turns sound off");
        int vibration = flag(1);
        // Two downs and fire open the options; each -4 changes the current row's value, and each
        // -2 moves to the next row.
        Emu.keys(-2, 2);
        Emu.key(-5);
        Emu.waitForMenu(10);
        Emu.key(-4);
        // Waits 600 ms after each toggle before the next key is sent.
        Thread.sleep(600);
        Emu.key(-2);
        Emu.key(-4);
        Thread.sleep(600);
        Emu.key(-2);
        Emu.key(-4);
        Emu.key(-2);
        Emu.key(-3);
        Emu.key(-7);
        Emu.waitForMenu(3);
        assertEquals(0, flag(0));
        assertEquals(1 - vibration, flag(1));
        assertEquals(2, flag(3), "length 5 minutes");
        assertEquals(0, flag(4), "hard");
        assertEquals(flag(0) == 0, Emu.call("SoundPlayer", "isSoundEnabled", new Class[0]));
        assertEquals(flag(1) == 0, Emu.get("SoundPlayer", "vibrOn"));
        assertTrue((Boolean) Emu.call("SoundPlayer", "isPlaying", new Class[0]), "menu music plays");

        byte[] record = (byte[]) Emu.call("ResourceLoader", "readRecord", new Class[] {String.class}, "menu1");
        // Flag i sits at byte 5 + 4i: bytes 5, 9, 17 and 21 hold flags 0, 1, 3 and 4.
        assertEquals(0, record[5]);
        assertEquals(1 - vibration, record[9]);
        assertEquals(2, record[17]);
        assertEquals(0, record[21]);

        // After a restart vibration is as stored; sound follows the start prompt's answer.
        Emu.midlet.getClass().getMethod("exitApp").invoke(Emu.midlet);
        Emu.startToMenu(-6);
        assertEquals(0, flag(0));
        assertEquals(1 - vibration, flag(1));
        assertEquals(2, flag(3));
        assertEquals(0, flag(4));

        Emu.favourite(0, 0);
        FriendlyMatchTest.start();
        // Length flag 2 arrives as halfLength 5, and difficulty flag 0 as difficulty 3.
        assertEquals(5, Emu.num("MatchState", "halfLength"));
        assertEquals(3, Emu.num("MenuScreen", "difficulty"));
    }
}
