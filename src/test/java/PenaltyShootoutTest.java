import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The shoot-out from the game modes (item 27, screen 23): the user aims with the arrows and
 * shoots with fire, a goal counts and turns its icon green, the other side kicks next; the result
 * message shows on the pitch, then the panel leads back to the menus.
 */
class PenaltyShootoutTest {
    static int num(String name) throws Exception {
        return Emu.num("MatchState", name);
    }

    /**
     * penaltyCount counts both sides' kicks, so the user's kick k (from 0) is done when it reaches
     * 2k + 1.
     */
    static void kicks(final int n) throws Exception {
        Emu.waitFor(n + " kicks", new Emu.Check() { public boolean ok() throws Exception {
            return num("penaltyCount") == n; } }, 20000);
    }

    static void hold(int code, int ms) throws Exception {
        Emu.display().keyPressed(code);
        Thread.sleep(ms);
        Emu.display().keyReleased(code);
    }

    @Test
    void takesTheKicksInTurn() throws Exception {
        Emu.startToMenu(-7);
        Emu.favourite(0, 0);
        // Game modes item 4, the shoot-out, opens the team choice on screen 23. OK there starts
        // the kicks.
        Emu.mode(4, 23);
        Emu.key(-5);
        InMatchMenuTest.waitScene(6);
        short[][] teams = (short[][]) Emu.get("MatchData", "teams");
        boolean[][] results = (boolean[][]) Emu.get("MatchState", "penaltyResults");
        int[] aim = (int[]) Emu.get("MatchState", "targetPoint");
        // Up aims at the near post, fire shoots; the keeper guesses (seed 1 sends his next guess
        // the other way), so the user kicks until one goes in.
        int k = -1;
        while (teams[0][15] == 0) {
            assertTrue(++k < 5, "a goal in five kicks");
            FriendlyMatchTest.waitState(1024, 16384);
            int x = aim[0];
            hold(-1, 600);
            assertTrue(aim[0] < x - 300, "up aims towards the near post");
            Emu.set("MathUtil", "randomSeed", 1L);
            Emu.key(-5);
            kicks(2 * k + 1);
        }
        assertEquals(1, teams[0][6], "the goal counts in the score");
        assertTrue(results[0][k]);
        // Icons are 10 px wide from x 14, so x 19 + 10k is the middle of kick k's icon. 0x30FF30
        // is the goal frame's entry in /penalties.spr.
        assertEquals(0x30FF30, Emu.screen().getRGB(14 + 10 * k + 5, 31) & 0xFFFFFF, "a goal's icon");
        assertEquals(1, num("penaltyTeam"), "the other side kicks next");

        // The fifth round at 0:3: the user's kick goes wide, the other side has won, and the
        // result message holds on the pitch before the panel.
        FriendlyMatchTest.waitState(1024, 16384);
        // These values stand for four rounds played at 0:3, with the user's fifth kick (count 8 =
        // 2 * 4) next, so a miss decides it.
        teams[0][15] = 0;
        teams[1][15] = 3;
        Emu.set("MatchState", "penaltyCount", 8);
        // A 2.5 s hold pushes the aim past the post.
        hold(-1, 2500);
        Emu.key(-5);
        FriendlyMatchTest.waitState(0x40000000, -1);
        assertEquals(0, teams[0][15], "wide of the post");
        assertTrue(!results[0][4]);
        Thread.sleep(2000);
        assertEquals(6, Emu.num("GameCanvas", "scene"), "the result holds on the pitch");
        // Painting a frame draws the result message, which fills scratchText.
        Emu.screen();
        assertEquals("你输了", Emu.get("MenuScreen", "scratchText").toString(), "the result message drawn");
        InMatchMenuTest.waitScene(7);
        Emu.key(-5);
        Emu.waitFor("the menus", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 4; } }, 20000);
    }
}
