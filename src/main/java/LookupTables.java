/**
 * Constant tables of the menus: the eight scenario set-ups, the formation lines and the position
 * codes of the ten formations.
 */
public final class LookupTables {
    /**
     * 13 values per scenario (8 scenarios), copied into MenuScreen.defaultValues: [0] minutes left
     * to play (MatchState.minutesLeft), [1] MatchState.kind, [2]/[3] home/away goals at the start,
     * [4] handicap (0 none, 1 one defender sent off, 2 two outfield players sent off, 3 one forward
     * moved), [5] unused, [6] user side, [7] start state (0 set piece, 1 and 2 open play, 3 none,
     * 4 kick-off), [8]/[9] hero player indices, [10]/[11] ratings of the home and away teams
     * (50..90 as MenuScreen.readTeamRating gives them; tdata.bin tables 0-4 hold each), [12] bonus
     * type offered after it. Kind 0 is won by a draw or better, kind 1 by a win (MatchState judges
     * it).
     */
    public static int[] scenarioValues = {
        2, 0, 0, 1, 0, 0, 0, 4, 9, 9, 60, 70, 1,
        3, 1, 1, 1, 0, 0, 0, 1, 10, 10, 70, 70, 2,
        2, 0, 1, 2, 1, 0, 0, 4, 8, 9, 70, 80, 3,
        4, 1, 0, 0, 2, 0, 0, 2, 7, 10, 60, 80, 4,
        3, 0, 2, 3, 0, 0, 0, 0, 9, 8, 70, 80, 1,
        5, 0, 0, 2, 1, 0, 0, 1, 10, 9, 80, 80, 2,
        2, 1, 2, 2, 3, 0, 0, 2, 9, 10, 90, 90, 3,
        3, 0, 1, 3, 2, 0, 0, 4, 10, 10, 60, 90, 4,
    };

    /**
     * Row 0: the colours of the five formation lines, back to front. Row f + 1: players per line
     * for formation f, keeper first; the lines in use come first and unused lines are 0 at the
     * end; each row sums to 11.
     */
    public static int[][] formationLines = {
        {0xF0C000, 0x3080F0, 0x30C040, 0xE04030, 0xF08020},
        {1, 4, 4, 2, 0}, // 4-4-2
        {1, 4, 3, 3, 0}, // 4-3-3
        {1, 3, 5, 2, 0}, // 3-5-2
        {1, 5, 3, 2, 0}, // 5-3-2
        {1, 4, 5, 1, 0}, // 4-5-1
        {1, 3, 4, 3, 0}, // 3-4-3
        {1, 5, 4, 1, 0}, // 5-4-1
        {1, 4, 2, 4, 0}, // 4-2-4
        {1, 4, 4, 1, 1}, // 4-4-1-1
        {1, 4, 2, 3, 1}, // 4-2-3-1
    };

    /**
     * Position code of each of the 11 slots per formation, in line order: 0 keeper, 1 defender,
     * 2 midfielder, 3 forward (text id 40 + code names it).
     */
    public static byte[][] positionCodes = {
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3},
        {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
    };
}
