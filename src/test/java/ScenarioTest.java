import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The first scenario (screen 22, item 80: two minutes left at 0:1, a draw needed): the
 * match opens in that situation (the kick-off after the goal); drawn, its outcome shows on screen
 * 14 and continue leads to the reward choice (menu 1 screen 15). The scenario's own teams play it, so
 * the favourite team's record stays as it was.
 */
class ScenarioTest {
    @Test
    void winsTheFirstScenario() throws Exception {
        Emu.startToMenu(-7);
        Emu.favourite(0, 0);
        // Game modes item 3 opens screen 38 here. OK there goes on to the scenario list, screen
        // 22.
        Emu.mode(3, 38);
        Emu.key(-5);
        Emu.waitForMenu(22);
        Emu.key(-5);
        FriendlyMatchTest.waitState(2, 0);
        assertEquals(1, Emu.num("MatchState", "period"));
        assertEquals(43, Emu.num("MatchState", "minutes"));
        short[][] teams = (short[][]) Emu.get("MatchData", "teams");
        assertEquals(0, teams[0][6]);
        assertEquals(1, teams[1][6]);

        // Levelling at 1:1 and setting the clock to 44:59 ends the match drawn within a second.
        teams[0][6] = 1;
        Emu.set("MatchState", "minutes", 44);
        Emu.set("MatchState", "seconds", 59);
        FriendlyMatchTest.waitState(0x40000000, -1);
        assertEquals(7, Emu.num("MatchResult", "outcome"));
        InMatchMenuTest.waitScene(7);
        assertEquals(14, Emu.num("MenuScreen", "screenState"), "the scenario's outcome");
        // -6 is the outcome screen's left soft key, which continues to the reward choice.
        Emu.key(-6);
        Emu.waitForMenu(15);
        int[] flags = Emu.flags();
        // flags[239] is the scenario list's counter 0, so 1 selects the second scenario.
        assertEquals(1, flags[239], "the next scenario is open");
        assertEquals(1, flags[240], "the reward on offer");
        short[][] record = (short[][]) Emu.get("MenuScreen", "myTeamStats");
        assertEquals(0, record[0][0], "the favourite team (0, 0) played no match");
    }
}
