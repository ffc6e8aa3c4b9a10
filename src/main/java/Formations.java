/**
 * Formations: the lines of each formation and the spots its players take. The line counts come
 * from LookupTables.formationLines (row f+1 = players per line, line 0 the keeper), the same rows the
 * line-up screen colours its slots with.
 */
final class Formations {
    /**
     * Per formation: [0] number of outfield lines, [1..] players in each line, back to front (line
     * 3, the attacking midfield, may be empty).
     */
    public static int[][] layouts;
    /** Home spot of each player per team, [t][n] = {pitch x, pitch y}, set by apply. */
    public static int[][][] homes = new int[2][11][2];

    /**
     * Scratch spots shared by every spots call. They are overwritten for each team in turn, so
     * only homes keeps a result.
     */
    private static int[][] work = new int[11][2];

    static {
        int[][] grid = LookupTables.formationLines;
        layouts = new int[grid.length - 1][];
        for (int f = 0; f < layouts.length; f++) {
            // Lines keep their grid columns (an empty line 3 stays empty), up to the last used one.
            int lines = grid[f + 1].length - 1;
            // Trailing zero columns are dropped, and a zero inside the row stays. Example: 4-4-2
            // {1, 4, 4, 2, 0} gives 3 lines and layout {3, 4, 4, 2}. 4-4-1-1 {1, 4, 4, 1, 1} keeps
            // all 4.
            while (lines > 0 && grid[f + 1][lines] == 0) {
                lines--;
            }
            layouts[f] = new int[lines + 1];
            layouts[f][0] = lines;
            for (int line = 1; line <= lines; line++) {
                // Grid column 0 is the keeper, so layout line l copies grid column l and the
                // keeper never becomes an outfield line.
                layouts[f][line] = grid[f + 1][line];
            }
        }
    }

    /**
     * Fills spots[0..10] for a formation seen from its own goal: [i][0] across the pitch out of
     * 16942, [i][1] from the own goal line towards the opponents' out of 32015 (the whole board;
     * halve it for a kick-off in the own half). Slot 0 is the keeper, then the lines back to front,
     * each spread evenly across, line l at 0.1 + 0.2 l of the board. Tactic 0..4 pushes the outfield
     * lines back (0, 1) or up (3, 4).
     */
    public static void setup(int tactic, int formation, int[][] spots) {
        // An out-of-range formation uses the first or last layout instead of indexing past the
        // table.
        int[] layout = layouts[MathUtil.max(0, MathUtil.min(formation, layouts.length - 1))];
        // Tactic is clamped to 0..4 and centred on 2: tactic 0 gives -1600, 2 gives 0, 4 gives
        // +1600 on every outfield line.
        int shift = (MathUtil.max(0, MathUtil.min(tactic, 4)) - 2) * 800;
        spots[0][0] = 8471;
        spots[0][1] = 1600;
        int slot = 1;
        for (int line = 1; line <= layout[0]; line++) {
            int depth = 3200 + 6400 * line + shift;
            // slot < 11 stops the spots at eleven even if a layout held more players.
            for (int n = 0; n < layout[line] && slot < 11; n++) {
                // Each player sits in the middle of an equal strip. Four defenders land at 2117,
                // 6353, 10588 and 14824.
                spots[slot][0] = 16942 * (2 * n + 1) / (2 * layout[line]);
                // The deepest line is capped at 30400 so a pushed-up attack stays inside the
                // board.
                spots[slot++][1] = MathUtil.min(depth, 30400);
            }
        }
    }

    /**
     * Gives both teams their home spots from formation teams[t][4] and tactic teams[t][5] in the
     * half they defend, moving nobody (in play the players then walk to the new shape).
     */
    public static void spots() {
        for (int t = 0; t < 2; t++) {
            setup(MatchData.teams[t][5], MatchData.teams[t][4], work);
            boolean leftward = (MatchData.teams[t][0] & 1) != 0;
            for (int n = 0; n < 11; n++) {
                homes[t][n][0] = work[n][0];
                // The board depth is halved into the team's own half. A spot at 9600 becomes 4800,
                // or 27215 for the side defending y = 32015.
                homes[t][n][1] = leftward ? 32015 - (work[n][1] >> 1) : work[n][1] >> 1;
            }
        }
    }

    /**
     * Gives both teams their home spots from formation teams[t][4] and tactic teams[t][5], in the
     * half they defend (teams[t][0] bit 0 set: the half at y = 32015), and puts every player still
     * on the pitch (not sent off) on his spot facing the other goal.
     */
    public static void apply() {
        spots();
        for (int t = 0; t < 2; t++) {
            boolean leftward = (MatchData.teams[t][0] & 1) != 0;
            for (int n = 0; n < 11; n++) {
                int[] player = MatchData.players[t][n];
                // Sent-off players keep their position and facing.
                if (player[43] == 2) {
                    continue;
                }
                player[0] = homes[t][n][0];
                player[1] = homes[t][n][1];
                player[2] = 0;
                // Facing 128 turns the side that defends y = 32015 towards y = 0. Facing 0 turns
                // the other side towards y = 32015.
                player[17] = leftward ? 128 : 0;
            }
        }
    }
}
