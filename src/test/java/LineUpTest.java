import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The line-up of a friendly (screen 1 from screen 24): two picks swap players, condition
 * bars show the players' fitness, an unavailable player is refused with message 311, the match
 * takes the edited order (substitutions in the match: InMatchMenuTest).
 */
class LineUpTest {
    @Test
    void editsTheLineUp() throws Exception {
        Emu.startToMenu(-7);
        int[] flags = Emu.flags();
        Emu.favourite(0, 0);
        Emu.mode(0, 23);
        Emu.key(-5);
        Emu.waitForMenu(24);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitForMenu(1);

        int[] order = (int[]) Emu.get("MenuScreen", "slotOrder");
        int[] counters = (int[]) Emu.get("MenuScreen", "counterTable");
        Emu.key(-2);
        Emu.key(-5);
        // A held pick shows in counters[9]; 255 means none is held.
        assertEquals(1, counters[9], "first pick held");
        Emu.keys(-2, 11);
        Emu.key(-5);
        // The second pick, 11 rows below row 1, swaps the entries of rows 1 and 12.
        assertEquals(12, order[1]);
        assertEquals(1, order[12]);
        assertEquals(255, counters[9]);

        // Condition bars: full green, half for a tired player (row 5).
        ((int[]) Emu.get("MenuScreen", "playerCondition"))[order[5]] = 2500;
        Emu.key(-1);
        BufferedImage img = Emu.screen();
        // Rows are 13 pixels apart from y = 27; +4 samples inside a bar.
        assertEquals(0x00D000, img.getRGB(200, 27 + 4) & 0xFFFFFF);
        assertEquals(0x00D000, img.getRGB(180, 27 + 13 * 5 + 4) & 0xFFFFFF);
        assertEquals(0xD00000, img.getRGB(220, 27 + 13 * 5 + 4) & 0xFFFFFF);

        // An injured player (seasonRecord bits 3-5) cannot be picked: message 311 + reason 5.
        int[] seasonRecord = (int[]) Emu.get("MenuScreen", "seasonRecord");
        // Value 8 is bit 3, inside the injury bits 3-5.
        seasonRecord[order[3]] |= 8;
        // The cursor sits on row 11 after the key above; eight up is row 3.
        Emu.keys(-1, 8);
        Emu.key(-5);
        Emu.waitForMenu(38);
        assertEquals(311, flags[206]);
        assertEquals(5, flags[207]);
        Emu.key(-5);
        Emu.waitForMenu(1);
        // Cleared so that later steps are not refused.
        seasonRecord[order[3]] = 0;

        Emu.key(-7);
        Emu.waitForMenu(24);
        Emu.key(-5);
        InMatchMenuTest.waitScene(6);
        int[][][] players = (int[][][]) Emu.get("MatchData", "players");
        assertEquals(12, players[0][1][45], "the match plays the edited line-up");
    }
}
