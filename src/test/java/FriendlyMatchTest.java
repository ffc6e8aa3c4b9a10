import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A friendly started from the main menu (order paid) plays: the intro is skipped,
 * the kick-off leads to open play, the user's player runs on the arrow keys, the clock runs, a
 * goal counts and its replay is shown and skipped, and full time leaves the match (scene 7).
 */
class FriendlyMatchTest {
    static int num(String name) throws Exception {
        return Emu.num("MatchState", name);
    }

    static void waitState(final int state, final int sub) throws Exception {
        Emu.waitFor("match state " + state + "/" + sub, new Emu.Check() { public boolean ok() throws Exception {
            // A negative sub accepts any subState.
            return num("state") == state && (sub < 0 || num("subState") == sub); } }, 30000);
    }

    /**
     * From the main menu with the favourite team chosen, a friendly as the player starts one
     * (screens 4, 23, 24): the favourite at home against the away side the screen offers, itself.
     */
    static void start() throws Exception {
        Emu.mode(0, 23);
        Emu.key(-5);
        Emu.waitForMenu(24);
        Emu.key(-5);
        waitState(1, 4096);
    }

    /** Pixels of the pitch area in the home kit's colour: the home players' placeholder boxes. */
    static int kit(java.awt.image.BufferedImage img) throws Exception {
        // Alpha is masked off on both sides of the comparison.
        int colour = ((int[][]) Emu.get("MatchRenderer", "teamKitColors"))[0][0] & 0xFFFFFF;
        int n = 0;
        // Rows 30 to 239: the pitch area, below and above the bars.
        for (int c : img.getRGB(0, 30, 240, 210, null, 0, 240)) {
            n += (c & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    void playsAFriendly() throws Exception {
        Emu.startToMenu(-7);
        Emu.favourite(0, 0);
        start();
        Emu.waitFor("scene 6", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 6; } }, 10000);
        Emu.key(-7);
        waitState(2, 0);

        int[] me = (int[]) Emu.get("MatchData", "controlledPlayer");
        int y = me[1];
        // Pressed directly rather than through Emu.key, so the key is held for 700 ms.
        Emu.display().keyPressed(-4);
        Thread.sleep(700);
        Emu.display().keyReleased(-4);
        assertTrue(me[1] > y + 400, "the user's player runs right");
        assertTrue(num("seconds") + num("minutes") > 0, "the clock runs");
        assertTrue(Emu.lit(Emu.screen(), 0, 40, 240, 200) > 20000, "the pitch is drawn");

        Thread.sleep(2000);
        short[][] teams = (short[][]) Emu.get("MatchData", "teams");
        int goals = teams[0][6];
        // With no owner, the ball state written below decides where it goes.
        Emu.set("MatchData", "ballOwner", null);
        int[] ball = (int[]) Emu.get("MatchData", "ball");
        int[] shot = {8471, 31600, 100, 0, 0, 600, 0};
        // The ball's first 7 values are overwritten so that a goal for the home side follows, as
        // the next wait asserts.
        System.arraycopy(shot, 0, ball, 0, 7);
        ball[10] = 0;
        ball[14] = 9 << 1;
        waitState(1, 512);
        assertEquals(goals + 1, teams[0][6]);
        waitState(131072, 0);
        assertTrue((Boolean) Emu.get("MatchRenderer", "replayActive"), "the goal's replay plays");
        assertTrue(!(Boolean) Emu.get("MatchRenderer", "replayPaused"), "the replay runs");
        int shown = 0;
        // Repaints up to 10 times, 200 ms apart, until the replay has drawn the players.
        for (int i = 0; i < 10 && shown <= 20; i++) {
            Thread.sleep(200);
            shown = kit(Emu.screen());
        }
        assertTrue(shown > 20, "the replay shows the players");
        // Skipping the replay passes through 1/8 before open play resumes.
        Emu.key(-6);
        waitState(1, 8);
        assertTrue(!(Boolean) Emu.get("MatchRenderer", "replayActive"));
        waitState(2, 0);

        Emu.set("MatchState", "period", 1);
        Emu.set("MatchState", "minutes", 44);
        Emu.set("MatchState", "seconds", 59);
        // Any sub-state of the end-of-match state is accepted.
        waitState(0x40000000, -1);
        Emu.waitFor("scene 7", new Emu.Check() { public boolean ok() throws Exception {
            return Emu.num("GameCanvas", "scene") == 7; } }, 10000);
    }
}
