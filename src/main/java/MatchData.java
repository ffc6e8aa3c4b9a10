/**
 * The match's objects: players, teams, ball and the extra figures. Every array the renderer reads
 * each frame exists from class load on, so MatchRenderer.update never meets a missing one.
 *
 * Player array (players[t][n], controlledPlayer, ballOwner, actors...): [0] x across 0..16942,
 * [1] y along 0..32015, [2] height, [10] flag bits (0x2000 holds the ball), [13] squad slot,
 * [17] facing 0..255 (0 towards y = 32015), [22] action code, [28..39], [42] ratings, [40]
 * formation line (0 keeper), [43] cards (1 booked, 2 sent off), [44] look bits, [45] condition
 * index into MenuScreen's table, [50] animation tick, [51] animation id, [53] attack angle, [54]
 * roster index.
 * Team array (teams[t]): [0] bit 0 attacks towards y = 0, bit 1 human side, bit 2 chosen side;
 * [2] status; [4] formation; [5] tactic; [6] goals; [7] possession; [8] shots; [9] on target;
 * [10] fouls; [14] rating; [15] shoot-out goals.
 * Ball array: [0..2] position, [3] flight progress 0..255, [10] flag bits (0x80 owned), [13] roll
 * frame (the renderer's), [14] last toucher as slot << 1 | team.
 */
final class MatchData {
    public static final int PLAYER_SIZE = 56;

    public static int[][][] players = new int[2][11][PLAYER_SIZE];
    /**
     * Team fields are shorts, so every int written here is cast and must fit in 16 bits.
     */
    public static short[][] teams = new short[2][16];
    public static int[] ball = new int[16];
    /** Figures drawn besides the players (the substitute walking on), shown while [22] != 0. */
    public static int[][] actors = new int[2][PLAYER_SIZE];
    public static int visibleActor;
    public static int focusActor;
    public static int[] controlledPlayer;
    public static int[] ballOwner;
    public static int[] ballTarget;

    /** Team settings 1..n, from MenuScreen flags[5..7] + 1 (tactics screens). */
    public static byte[] settings = new byte[3];
    /** 20 per difficulty level; the computer team's skill. */
    public static int difficultyFactor;
    /** The human side's first outfield player, the start of control. */
    public static int[] activePlayer;
    /**
     * Substitutions: for pair k of MenuScreen.substitutionPairs, [2k] and [2k+1] the user's player array
     * at the field slot the substitute takes over (MatchState.applyLineUpChanges points them there
     * before MenuScreen rebuilds it as the one coming on).
     */
    public static int[][] playerSlots = new int[44][];
    /** Per-team flag words; bit 1 of [0][0] is set for training. */
    public static int[][] stateFlags = new int[2][2];
    /** The scenario's two featured roster players (MenuScreen defaultValues[8], [9]). */
    public static int[] heroIndices = new int[2];
    /** Match statistics per roster player of the human side (20 rows), read by the manager advice. */
    public static int[][] heroStats = new int[20][10];
    /** Roster slots of the pair in the substitution announcement. */
    public static int substitutionSlotA;
    public static int substitutionSlotB;
    /** Roster id of the player named in the notice screen, or -1. */
    public static int tiredPlayer = -1;

    public static void init() {
        resetTeams();
        setupPitch();
    }

    /** Clears both teams, the ball and the pointers; names and ratings come later from the menus. */
    public static void resetTeams() {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 16; i++) {
                teams[t][i] = 0;
            }
            for (int n = 0; n < 11; n++) {
                int[] player = players[t][n];
                for (int i = 0; i < PLAYER_SIZE; i++) {
                    player[i] = 0;
                }
                // Squad slot and roster index start as the field slot. Substitutions can later
                // make them differ.
                player[13] = n;
                player[54] = n;
            }
            stateFlags[t][0] = 0;
            stateFlags[t][1] = 0;
        }
        for (int i = 0; i < 20; i++) {
            for (int k = 0; k < 10; k++) {
                heroStats[i][k] = 0;
            }
        }
        for (int i = 0; i < 44; i++) {
            // Both entries of a pair point at the same team-0 player. (i >> 1) % 11 wraps pairs
            // 11..21 back onto slots 0..10, so entries 24 and 25 give players[0][1].
            playerSlots[i] = players[0][(i >> 1) % 11];
        }
        // Only [22] is cleared: a zero action code is what hides an actor.
        actors[0][22] = 0;
        actors[1][22] = 0;
        visibleActor = 0;
        focusActor = 0;
        substitutionSlotA = 0;
        substitutionSlotB = 0;
        tiredPlayer = -1;
    }

    /** Readies every player for a new match: standing, no cards, no ball, no animation. */
    public static void setupTeams() {
        for (int t = 0; t < 2; t++) {
            for (int n = 0; n < 11; n++) {
                int[] player = players[t][n];
                player[2] = 0;
                player[10] = 0;
                player[22] = 0;
                // Cards are cleared here, so a player sent off in a previous match plays again.
                player[43] = 0;
                player[50] = 0;
                player[51] = 0;
            }
            // Match goals and shoot-out goals restart at 0. Shots, fouls and possession are only
            // cleared by resetTeams.
            teams[t][6] = 0;
            teams[t][15] = 0;
        }
        controlledPlayer = null;
        ballOwner = null;
        ballTarget = null;
    }

    /** Team 0 attacks towards y = 32015, team 1 towards y = 0; the ball waits on the centre spot. */
    public static void setupPitch() {
        // Bit 0 clear sends team 0 towards y = 32015; bit 0 set sends team 1 towards y = 0. The
        // other team bits are kept.
        teams[0][0] &= ~1;
        teams[1][0] |= 1;
        for (int i = 0; i < 16; i++) {
            ball[i] = 0;
        }
        // The centre spot is half the board: 16942 / 2 = 8471 and 32015 / 2 = 16007 (rounded
        // down).
        ball[0] = 8471;
        ball[1] = 16007;
    }

    /** Marks a team's status (5 for a prepared scenario start); nothing reads it back. */
    public static void setStatus(int team, int status) {
    }

    /**
     * Sets a player's motion (velocity x, y, z in [3..5]) and action code [22], restarting his
     * animation. The scenario set-up uses it to leave an injured player lying (action 81).
     */
    public static void setMotion(int[] player, int speedX, int speedY, int speedZ, int action) {
        player[3] = speedX;
        player[4] = speedY;
        player[5] = speedZ;
        player[22] = action;
        // The animation tick restarts so the new action plays from its first frame.
        player[50] = 0;
    }

    public static void clearSelection() {
        // With -1 no player is named in the notice screen.
        tiredPlayer = -1;
    }
}
