import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 16: the shoot-out from the game modes (item 27, then its team screen 23): the user aims the first kick
 * with the arrows and shoots with fire, the other side's kick follows, the icons count them, and
 * after the fifth round the result leads back to the menus.
 */
class PenaltyShootoutTest {
    static int num(String name) throws Exception {
        return Emu.num("MatchState", name);
    }

    static void kicks(final int n) throws Exception {
        Emu.waitFor(n + " kicks", new Emu.Check() { public boolean ok() throws Exception {
            return num("penaltyCount") == n; } }, 20000);
    }

    @Test
    void takesTheKicksInTurn() throws Exception {
        Emu.startToMenu(-7);
        Emu.favourite(0, 0);
        Emu.mode(4, 23);
        Emu.key(-5);
        InMatchMenuTest.waitScene(6);
        FriendlyMatchTest.waitState(1024, 16384);
        assertEquals(3, num("gameMode"));
        assertEquals(4, num("period"));
        int[] aim = (int[]) Emu.get("MatchState", "targetPoint");
        int x = aim[0];
        Emu.display().keyPressed(-1);
        Thread.sleep(600);
        Emu.display().keyReleased(-1);
        assertTrue(aim[0] < x - 300, "up aims towards the near post");
        Emu.key(-5);
        kicks(1);
        assertEquals(1, num("penaltyTeam"), "the other side kicks next");
        kicks(2);
        short[][] teams = (short[][]) Emu.get("MatchData", "teams");
        boolean[][] results = (boolean[][]) Emu.get("MatchState", "penaltyResults");
        assertEquals(teams[0][15], results[0][0] ? 1 : 0);
        assertEquals(teams[1][15], results[1][0] ? 1 : 0);

        // The fifth round at 0:3: the user's kick goes wide and the other side has won.
        FriendlyMatchTest.waitState(1024, 16384);
        teams[0][15] = 0;
        teams[1][15] = 3;
        Emu.set("MatchState", "penaltyCount", 8);
        Emu.display().keyPressed(-1);
        Thread.sleep(2500);
        Emu.display().keyReleased(-1);
        Emu.key(-5);
        FriendlyMatchTest.waitState(0x40000000, -1);
        assertEquals(0, teams[0][15], "wide of the post");
        assertTrue(!results[0][4]);
        InMatchMenuTest.waitScene(7);
        Emu.key(-5);
        Emu.waitFor("the menus", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 4; } }, 20000);
    }
}
