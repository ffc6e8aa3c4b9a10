import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A new season (screens 4, 21, 25), the next fixture (34) played as a league match, its
 * result and the round's other results (36), the table (30), the season kept over a restart, and
 * the season end (35) after the last round.
 */
class LeagueTest {
    @Test
    void playsARoundAndKeepsTheSeason() throws Exception {
        Emu.startToMenu(-7);
        int[] flags = Emu.flags();
        // Cleared so that the menu starts a new season; it reads 1 while a season is kept and 0
        // after it ends.
        flags[184] = 0;
        Emu.favourite(0, 0);
        Emu.mode(1, 21);
        Emu.key(-3);
        Emu.key(-5);
        Emu.waitForMenu(25);
        assertEquals(5, flags[191]);
        assertEquals(10, flags[193]);
        Emu.key(-5);
        Emu.waitForMenu(34);
        // flags[233] and flags[234] are the fixture's two teams, flags[192] the user's team.
        int home = flags[233];
        assertTrue(home == flags[192] || flags[234] == flags[192], "the user's team plays");
        Emu.key(-5);
        InMatchMenuTest.waitScene(6);
        assertEquals(1, Emu.num("MenuScreen", "matchSetupType"));
        short[][] teams = (short[][]) Emu.get("MatchData", "teams");
        // The score is set directly before full time: teams[0] is the home side.
        teams[0][6] = 3;
        teams[1][6] = 1;
        Emu.fullTime(36);
        // Three points for the win; flags[34 + 5 * home] holds the goal difference, +2 here.
        assertEquals(3, flags[30 + 5 * home], "home won 3:1");
        assertEquals(2, flags[34 + 5 * home]);
        for (int t = 0; t < 10; t++) {
            // flags[162 + t] counts each team's games in the season.
            assertEquals(1, flags[162 + t], "every team played once");
        }
        Emu.key(-5);
        Emu.waitForMenu(30);
        Emu.key(-5);
        Emu.waitForMenu(25);

        // Exit and restart: the season must be stored and read back.
        Emu.midlet.getClass().getMethod("exitApp").invoke(Emu.midlet);
        Emu.startToMenu(-7);
        flags = Emu.flags();
        assertEquals(1, flags[184]);
        // One round played.
        assertEquals(1, flags[185]);
        assertEquals(3, flags[30 + 5 * home], "the table is kept");
        Emu.mode(1, 13);
        Emu.key(-5);
        Emu.waitForMenu(25);

        // After the last round's match the season ends; 36's OK clears the pending result so that
        // "continue" cannot play the round again.
        flags[185] = 8;
        Emu.key(-5);
        Emu.waitForMenu(34);
        Emu.key(-5);
        InMatchMenuTest.waitScene(6);
        Emu.fullTime(36);
        Emu.key(-5);
        Emu.waitForMenu(35);
        assertEquals(0, flags[184]);
        assertEquals(0, flags[185]);
        assertEquals(0, flags[196]);
    }
}
