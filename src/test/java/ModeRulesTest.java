/*
 * Tests the shoot-out, penalty, training and scenario rules by reusing MatchRulesTest's class
 * setup and kick-off, so every test starts from the same match state. Each test then sets the
 * fields its mode reads and calls the rule method directly. winner loads the kicks taken and each
 * side's shoot-out goals, and reads back MatchState.winner, where -1 means undecided.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the shoot-out, the penalty, training and the scenarios, run on the MIDlet's own
 * MatchState as MatchRulesTest runs the match's (team 0 the user's, attacking y = 32015).
 */
class ModeRulesTest {
    static final Class<?>[] NONE = {};

    @BeforeAll
    static void start() throws Throwable {
        MatchRulesTest.start();
    }

    @BeforeEach
    void kickOff() throws Throwable {
        new MatchRulesTest().kickOff();
    }

    /**
     * kicks is the total taken by both sides; goals go into teams[t][15].
     */
    static int winner(int kicks, int goals0, int goals1) throws Throwable {
        Emu.set("MatchState", "penaltyCount", kicks);
        MatchRulesTest.teams()[0][15] = (short) goals0;
        MatchRulesTest.teams()[1][15] = (short) goals1;
        return (Integer) MatchRulesTest.call("MatchState", "winner", NONE);
    }

    @Test
    void shootOutTakesTurnsThenSuddenDeath() throws Throwable {
        Emu.set("MatchState", "penaltyCount", 2);
        assertTrue(MatchRulesTest.call("MatchState", "taker", new Class<?>[] {int.class}, 1) == MatchRulesTest.player(1, 9));
        // At 6 kicks each side has taken 3; at 3:0 team 1 can reach only 2, so team 0 has won. At
        // 7 kicks, 3:1, team 1 can still draw level at 3.
        assertEquals(0, winner(6, 3, 0), "three up with two kicks left to the other side");
        assertEquals(-1, winner(7, 3, 1));
        assertEquals(-1, winner(10, 4, 4), "level after five each");
        // At 11 kicks, 5:4, team 1 still has its sixth; at 12, after six each, team 0 wins; at 14,
        // 5:6, team 1 wins.
        assertEquals(-1, winner(11, 5, 4), "the other side still kicks");
        assertEquals(0, winner(12, 5, 4));
        assertEquals(1, winner(14, 5, 6));
    }

    @Test
    void leagueMatchKeepsTheSeasonRecords() throws Throwable {
        int[] c = new int[256];
        c[65] = c[69] = -101;
        int[][] games = {{3, 1, 5}, {0, 2, 6}, {2, 0, 7}, {1, 1, 8}};
        Class<?>[] types = {int[].class, int.class};
        for (int[] g : games) {
            MatchRulesTest.teams()[0][6] = (short) g[0];
            MatchRulesTest.teams()[1][6] = (short) g[1];
            // The second argument packs g[2] in the low byte and 1 in bit 8, so 5 becomes 261, as
            // the expected values show.
            MatchRulesTest.call("MatchState", "season", types, c, g[2] | 1 << 8);
        }
        int[] expected = {3, 261, 2, 262, 2, 261, 3, 1, 2, 262, 0, 2};
        for (int i = 0; i < 12; i++) {
            assertEquals(expected[i], c[61 + i], "seasonRecord[" + (61 + i) + "]: the first of equal records stays");
        }
    }

    @Test
    void foulInTheAreaGivesAPenalty() throws Throwable {
        // A foul at (9000, 30000), near the goal at y 32015, by team 1's slot 3 leads after 20
        // ticks to state 1024, with the ball on the spot at y 28660.
        int[] victim = MatchRulesTest.player(0, 9);
        victim[0] = 9000;
        victim[1] = 30000;
        MatchRulesTest.call("MatchState", "foul", new Class<?>[] {int[].class, int[].class}, MatchRulesTest.player(1, 3), victim);
        MatchRulesTest.state(4, 0);
        MatchRulesTest.tick(20);
        assertEquals(1024, Emu.num("MatchState", "state"));
        assertEquals(0, Emu.num("MatchState", "penaltyTeam"));
        assertEquals(32015 - 3355, MatchRulesTest.ball()[1], "the ball on the spot");
    }

    @Test
    void scenarioIsJudgedByItsKind() throws Throwable {
        // With type 3 and kind 1 at 1:1, 38 ticks from half-time in period 1 end the match
        // (0x40000000) with outcome 6.
        Emu.set("MatchState", "type", 3);
        Emu.set("MatchState", "period", 1);
        MatchRulesTest.teams()[0][6] = 1;
        MatchRulesTest.teams()[1][6] = 1;
        Emu.set("MatchState", "kind", 1);
        MatchRulesTest.state(8, 0);
        MatchRulesTest.tick(38);
        assertEquals(0x40000000, Emu.num("MatchState", "state"));
        assertEquals(6, Emu.num("MatchResult", "outcome"), "a draw is not enough for kind 1 (ScenarioTest: enough for kind 0)");
    }

    @Test
    void trainingStageCountsItsOwnEvents() throws Throwable {
        Emu.set("MatchState", "gameMode", 5);
        Emu.set("MatchState", "stage", 2);
        Emu.set("MatchState", "phase", 1);
        Emu.set("MatchState", "passMark", 2);
        Emu.set("MatchState", "timer", 100);
        Emu.set("TrainingState", "score", 0);
        Class<?>[] team = {int.class};
        // Only team 0's goal counts towards the score; team 1's goal and event(1) add nothing.
        MatchRulesTest.call("MatchState", "goal", team, 0);
        MatchRulesTest.call("MatchState", "goal", team, 1);
        MatchRulesTest.call("MatchState", "event", team, 1);
        assertEquals(1, Emu.num("TrainingState", "score"), "the user's goal only, not a pass");
        assertEquals(2, Emu.num("MatchState", "state"), "a new attempt");
        assertEquals(2, MatchRulesTest.player(1, 5)[43], "only the keeper against him");
        // A second goal reaches passMark 2, and the next tick moves to phase 6.
        MatchRulesTest.call("MatchState", "goal", team, 0);
        MatchRulesTest.tick(1);
        assertEquals(6, Emu.num("MatchState", "phase"), "the pass mark reached");
    }
}
