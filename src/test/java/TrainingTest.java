import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The first training level (item 73: game mode 5 from stage 0): the coach's tip, passes
 * to team-mates counted, the stage passed on screen 10 and OK on to the next stage, and after the
 * level's last stage the closing dialog and back to the training screen (menu 1 screen 11).
 */
class TrainingTest {
    static int num(String cls, String name) throws Exception {
        return Emu.num(cls, name);
    }

    static void waitPhase(final int phase) throws Exception {
        Emu.waitFor("training phase " + phase, new Emu.Check() { public boolean ok() throws Exception {
            return num("MatchState", "phase") == phase; } }, 20000);
    }

    @Test
    void passesTheFirstLevel() throws Exception {
        Emu.startToMenu(-7);
        Emu.favourite(0, 0);
        // Game modes item 2 leads to the training screen 11. OK on its first item (filter 73)
        // starts level 1.
        Emu.mode(2, 11);
        Emu.key(-5);
        waitPhase(3);
        assertEquals(8, num("MenuScreen", "screenState"), "the coach's tip");
        // The tip's counter 0 holds its text id, 497.
        assertEquals(497, ((int[]) Emu.get("MenuScreen", "counterTable"))[0]);
        waitPhase(1);
        assertEquals(2, num("MatchState", "state"));
        // Fire passes the ball. There are at most 12 tries, 600 ms apart, until a pass to a
        // team-mate scores.
        for (int i = 0; i < 12 && num("TrainingState", "score") == 0; i++) {
            Emu.key(-5);
            Thread.sleep(600);
        }
        assertTrue(num("TrainingState", "score") > 0, "a pass to a team-mate counts");

        for (int stage = 0; stage < 2; stage++) {
            // A score of 4 passes the stage. Phase 6 shows the result on screen 10, and the left
            // soft key goes on to the next stage.
            Emu.set("TrainingState", "score", 4);
            waitPhase(6);
            assertEquals(10, num("MenuScreen", "screenState"), "the stage result");
            Emu.key(-6);
            assertEquals(stage + 1, num("MatchState", "stage"));
        }
        // The first level has two stages, so after the second one phase 4 ends it.
        assertEquals(4, num("MatchState", "phase"), "the level is done");
        Emu.waitForMenu(11);
    }
}
