/*
 * Runs the match rules directly on the emulated MIDlet's classes, with no key presses: each test
 * builds a situation, steps MatchState and MatchRenderer for a set number of ticks, then checks
 * the state codes, event codes and positions that result. The class setup boots to the main menu
 * once and loads the renderer; before each test, kickOff rebuilds teams, pitch and players. All
 * access goes through call, which caches one method handle per class and method, and through
 * Emu.get/set on static fields, so every test shares one MatchState and starts from what kickOff
 * leaves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the match rests on, run on the MIDlet's own MatchState while the game waits in the
 * main menu (the game thread leaves the match alone there), ticked as scene 6 ticks it, with the
 * renderer loaded by scene 5's steps: team 0 is the user's and attacks towards y = 32015.
 */
class MatchRulesTest {
    /**
     * Empty parameter-type list, passed to call for methods that take no arguments.
     */
    static final Class<?>[] NONE = {};

    @BeforeAll
    static void start() throws Throwable {
        // Key -7 answers the start-up sound prompt; OptionsTest shows this leaves sound flagged
        // off.
        Emu.startToMenu(-7);
        // Load steps 0 to 6 run in order, once per class, before any test calls the renderer's
        // update through tick.
        for (int step = 0; step < 7; step++) {
            call("MatchRenderer", "load", new Class<?>[] {int.class}, step);
        }
    }

    @BeforeEach
    void kickOff() throws Throwable {
        // reset comes first, then the two setups rebuild teams and pitch; only after that are the
        // fields that loadStep reads adjusted, so the setups cannot overwrite them.
        call("MatchState", "reset", NONE);
        call("MatchData", "setupTeams", NONE);
        call("MatchData", "setupPitch", NONE);
        // Bit 0 of teams[0][0] is the side team 0 attacks (halfTimeSwapsTheSides expects it to
        // become 1, towards y = 0), so the value 2 leaves it at 0, attacking y = 32015.
        teams()[0][0] = 2;
        // Every player's condition is set to the same 5000, so results do not depend on values
        // left over from the menus.
        java.util.Arrays.fill((int[]) Emu.get("MenuScreen", "playerCondition"), 5000);
        // Mode 0 is the match; ModeRulesTest switches to 5 for training.
        Emu.set("MatchState", "gameMode", 0);
        Emu.set("MatchState", "startPosition", 222);
        // Steps 0 to 2 run in order, after the fields above are set, so players are placed from
        // them.
        for (int step = 0; step < 3; step++) {
            call("MatchState", "loadStep", new Class<?>[] {int.class}, step);
        }
        // State 2 is open play (the tests read it as play going on, for example after a corner),
        // and kickWait 0 removes the pause before it starts.
        state(2, 0);
        Emu.set("MatchState", "kickWait", 0);
    }

    /**
     * Keyed by class name plus method name only, so each name maps to the first method found with
     * the types given on that first call.
     */
    static final Map<String, java.lang.invoke.MethodHandle> handles = new HashMap<String, java.lang.invoke.MethodHandle>();

    /**
     * Emu.call through a method handle: reflection's generated accessors (from the 16th call of a
     * method on) cannot be loaded beside the MIDlet's class loader.
     */
    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Throwable {
        java.lang.invoke.MethodHandle h = handles.get(cls + name);
        if (h == null) {
            // On a miss the method is looked up by exact parameter types on the MIDlet's own class
            // and made accessible, then turned into a handle once.
            java.lang.reflect.Method m = Emu.type(cls).getDeclaredMethod(name, types);
            m.setAccessible(true);
            handles.put(cls + name, h = MethodHandles.lookup().unreflect(m));
        }
        // No receiver is passed, so only static methods can be called; invokeWithArguments unboxes
        // the int and boolean arguments and boxes the result.
        return h.invokeWithArguments(args);
    }

    /**
     * Per team: index 0 holds the side bit, 4 the formation, 6 the goals, 7 the possession count
     * and 15 the shoot-out goals, as the tests use them.
     */
    static short[][] teams() throws Throwable {
        return (short[][]) Emu.get("MatchData", "teams");
    }

    /**
     * Indices 0 and 1 are x and y; bit 0 of index 7 is the player's team, as the set-piece checks
     * read it.
     */
    static int[] player(int t, int n) throws Throwable {
        return ((int[][][]) Emu.get("MatchData", "players"))[t][n];
    }

    /**
     * Indices 0 to 2 are position, 4 and 5 horizontal velocity, 6 vertical velocity, 10 the pass
     * flags and 14 the last touch.
     */
    static int[] ball() throws Throwable {
        return (int[]) Emu.get("MatchData", "ball");
    }

    /**
     * The last two setState arguments are 0; continueBringsBackThePausedState passes an eventState
     * as the third one instead.
     */
    static void state(int state, int sub) throws Throwable {
        call("MatchState", "setState", new Class<?>[] {int.class, int.class, int.class, int.class}, state, sub, 0, 0);
    }

    /**
     * One frame is a MatchState update followed by a renderer update, in the order the class
     * comment gives for scene 6.
     */
    static void tick(int n) throws Throwable {
        for (int i = 0; i < n; i++) {
            call("MatchState", "update", new Class<?>[] {boolean.class}, false);
            call("MatchRenderer", "update", NONE);
        }
    }

    /** The ball loose at (x, y, z), moving (vx, vy), last touched by players[t][n]. */
    static void loose(int x, int y, int z, int vx, int vy, int t, int n) throws Throwable {
        // No owner makes the ball loose; the array writes below then fully define its motion.
        Emu.set("MatchData", "ballOwner", null);
        int[] b = ball();
        // Indices 3 and 6 are zeroed, so the ball has no vertical speed.
        int[] v = {x, y, z, 0, vx, vy, 0};
        System.arraycopy(v, 0, b, 0, 7);
        // Clearing index 10 means no pass is in flight.
        b[10] = 0;
        // Packs slot times two plus team: players[0][9] gives 19, players[1][4] gives 9.
        b[14] = n << 1 | t;
    }

    @Test
    void theUsersAttackTacticSendsTheRunnersFurtherUp() throws Throwable {
        Emu.set("MatchData", "ballOwner", player(0, 5));
        byte[] settings = (byte[]) Emu.get("MatchData", "settings");
        int[] at = new int[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 writes 1 (short passing) and i = 1 writes 3 (long balls), per the assertion's
            // message.
            settings[0] = (byte) (1 + 2 * i);
            // spot writes team 0 slot 2's target into the static spot array; it is read before the
            // next setting overwrites it.
            call("MatchState", "spot", new Class<?>[] {int.class, int.class}, 0, 2);
            at[i] = ((int[]) Emu.get("MatchState", "spot"))[1];
        }
        assertEquals(at[0] + 2400, at[1], "long balls: the defender runs 2400 further up than with short passing");
    }

    @Test
    void wideOfThePostsGivesAGoalKick() throws Throwable {
        // At y 31900, moving +400 per tick, the ball passes the end line at 32015 on the first
        // tick, off team 0's slot 9 at x 5000, outside the posts.
        loose(5000, 31900, 100, 0, 400, 0, 9);
        tick(1);
        // The goal count stays 0, state 4 is the stoppage, and after 20 ticks state 4096 has team
        // 1's keeper take the goal kick.
        assertEquals(0, teams()[0][6]);
        assertEquals(4, Emu.num("MatchState", "state"));
        tick(20);
        assertEquals(4096, Emu.num("MatchState", "state"));
        assertTrue(Emu.get("MatchState", "setPiecePlayer") == player(1, 0), "the keeper takes it");
    }

    @Test
    void lastTouchByTheDefenderGivesACorner() throws Throwable {
        // Same line, but x 3000 and last touched by team 1's slot 4, so team 0 gets a corner; the
        // event code 67108864 is 1 << 26.
        loose(3000, 31900, 0, 0, 400, 1, 4);
        tick(1);
        assertEquals(67108864, Emu.num("MatchState", "eventState"));
        tick(20);
        assertEquals(32, Emu.num("MatchState", "state"));
        int[] taker = (int[]) Emu.get("MatchState", "setPiecePlayer");
        assertEquals(0, taker[7] & 1);
        assertEquals(0, ball()[0]);
        assertEquals(32015, ball()[1]);
        assertNotNull(Emu.get("MatchState", "markedPlayerA"));
        // After 25 more ticks the user's corner is still waiting; handleKey(-5) is fire.
        tick(25);
        assertEquals(32, Emu.num("MatchState", "state"), "the user's corner waits for fire");
        call("MatchState", "handleKey", new Class<?>[] {int.class}, -5);
        tick(1);
        assertEquals(2, Emu.num("MatchState", "state"), "the corner is taken, play goes on");
        assertTrue(ball()[6] > 0, "crossed in the air");
    }

    @Test
    void overTheTouchlineGivesTheOtherSideAThrowIn() throws Throwable {
        // Moving +300 from x 16800 crosses the touchline; team 0 touched last, so team 1 throws
        // (state 16, event 1 << 24), with the taker placed beyond x 16942.
        loose(16800, 20000, 0, 300, 0, 0, 3);
        tick(1);
        assertEquals(16777216, Emu.num("MatchState", "eventState"));
        tick(20);
        assertEquals(16, Emu.num("MatchState", "state"));
        int[] taker = (int[]) Emu.get("MatchState", "setPiecePlayer");
        assertEquals(1, taker[7] & 1);
        assertTrue(taker[0] > 16942);
    }

    @Test
    void aPassReachesTheTeamMateWhoGetsControl() throws Throwable {
        // Passer and receiver stand 2500 apart along y, and the loop moves every opponent to y
        // 31000, out of the ball's way.
        int[] from = player(0, 5);
        int[] to = player(0, 6);
        from[0] = 8000;
        from[1] = 12000;
        to[0] = 8000;
        to[1] = 14500;
        for (int n = 0; n < 11; n++) {
            player(1, n)[1] = 31000;
        }
        call("MatchState", "own", new Class<?>[] {int[].class}, from);
        tick(3);
        assertTrue(teams()[0][7] >= 3, "possession counted");
        // The pass sets flag 0x20 in ball[10]; the loop then ticks at most 30 times, stopping as
        // soon as the receiver owns the ball.
        call("MatchState", "pass", new Class<?>[] {int[].class, int[].class, boolean.class}, from, to, true);
        assertEquals(0x20, ball()[10]);
        for (int i = 0; i < 30 && Emu.get("MatchData", "ballOwner") != to; i++) {
            tick(1);
        }
        assertTrue(Emu.get("MatchData", "ballOwner") == to);
        assertTrue(Emu.get("MatchData", "controlledPlayer") == to);
    }

    @Test
    void aPassToAPlayerBeyondTheLastButOneDefenderIsOffside() throws Throwable {
        // Slot 0 is skipped, so ten defenders stand at 24000; the receiver at 28000 is beyond
        // them, and the passer at 20000 is behind.
        for (int n = 1; n < 11; n++) {
            player(1, n)[1] = 24000;
        }
        int[] from = player(0, 5);
        int[] to = player(0, 9);
        from[1] = 20000;
        to[0] = 8000;
        to[1] = 28000;
        call("MatchState", "own", new Class<?>[] {int[].class}, from);
        call("MatchState", "pass", new Class<?>[] {int[].class, int[].class, boolean.class}, from, to, true);
        // Offside is flagged at the moment of the pass, and the renderer keeps the line at 24000
        // for the replay.
        assertTrue((Boolean) Emu.get("MatchState", "receiverOffside"));
        assertEquals(24000, Emu.num("MatchRenderer", "offsideY"));
        // Ticks at most 40 times while play is still on (state 2); then event 64 stops play, state
        // 524288 is the replay, key -7 leaves it, and state 2048 is team 1's free kick.
        for (int i = 0; i < 40 && Emu.num("MatchState", "state") == 2; i++) {
            tick(1);
        }
        assertEquals(4, Emu.num("MatchState", "state"));
        assertEquals(64, Emu.num("MatchState", "eventState"));
        tick(20);
        assertEquals(524288, Emu.num("MatchState", "state"), "the replay with the line");
        call("MatchState", "handleKey", new Class<?>[] {int.class}, -7);
        tick(2);
        assertEquals(2048, Emu.num("MatchState", "state"), "free kick to the defenders");
        assertEquals(1, ((int[]) Emu.get("MatchState", "setPiecePlayer"))[7] & 1);
    }

    @Test
    void continueBringsBackThePausedState() throws Throwable {
        // eventState 67108864 is passed as the third argument, so pause must keep it until
        // resumePlay restores it.
        call("MatchState", "setState", new Class<?>[] {int.class, int.class, int.class, int.class}, 4, 0, 67108864, 0);
        call("MatchState", "pause", new Class<?>[] {int.class}, 0);
        assertEquals(128, Emu.num("MatchState", "state"));
        assertTrue((Boolean) Emu.get("MatchState", "exitRequested"), "to the pause panel of scene 7");
        state(128, -1);
        call("MatchState", "resumePlay", NONE);
        assertEquals(4, Emu.num("MatchState", "state"));
        assertEquals(67108864, Emu.num("MatchState", "eventState"));
        // The flag is static and shared, so it is cleared to keep it out of later tests.
        Emu.set("MatchState", "exitRequested", false);
    }

    @Test
    void aFormationChangeMovesThePlayers() throws Throwable {
        int[] p = player(0, 4);
        int[] spot = (int[]) Emu.get("MatchState", "spot");
        // spot fills the shared array for team 0 slot 4, and the player is placed exactly on it
        // before play ticks.
        call("MatchState", "spot", new Class<?>[] {int.class, int.class}, 0, 4);
        p[0] = spot[0];
        p[1] = spot[1];
        int x = p[0];
        state(4, 0);
        tick(5);
        assertEquals(x, p[0], "in 4-4-2 slot 4 holds his place on the right of the back four");
        // Formation 5 is 3-4-3; Formations.spots recomputes the targets, and 10 ticks move him
        // more than 500 to the left.
        teams()[0][4] = 5;
        call("Formations", "spots", NONE);
        tick(10);
        assertTrue(p[0] < x - 500, "in 3-4-3 he crosses to the left of midfield");
    }

    @Test
    void theClockFollowsTheMatchLength() throws Throwable {
        // Length setting 2, then 720 clock calls reach 22:30, that is 1350 game seconds, or 1.875
        // per call.
        call("MatchState", "setDuration", new Class<?>[] {int.class}, 2);
        for (int i = 0; i < 720; i++) {
            call("MatchState", "clock", NONE);
        }
        assertEquals(22, Emu.num("MatchState", "minutes"));
        assertEquals(30, Emu.num("MatchState", "seconds"));
    }

    @Test
    void halfTimeSwapsTheSides() throws Throwable {
        // From 44:59 one tick reaches half-time (state 8); 37 more reach the advice in state 128;
        // resumePlay and one tick start period 1 at 0 minutes with the side bit flipped.
        Emu.set("MatchState", "minutes", 44);
        Emu.set("MatchState", "seconds", 59);
        tick(1);
        assertEquals(8, Emu.num("MatchState", "state"));
        tick(37);
        assertEquals(128, Emu.num("MatchState", "state"), "the manager's half-time advice");
        call("MatchState", "resumePlay", NONE);
        tick(1);
        assertEquals(1, Emu.num("MatchState", "period"));
        assertEquals(0, Emu.num("MatchState", "minutes"));
        assertEquals(1, teams()[0][0] & 1, "team 0 now attacks towards y = 0");
        assertEquals(4096, Emu.num("MatchState", "subState"));
        // 16007 is half of 32015 rounded down, so the keeper is now in the other half.
        assertTrue(player(0, 0)[1] > 16007, "team 0's keeper now guards the goal at y = 32015");
    }
}
