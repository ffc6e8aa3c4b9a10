/*
 * Calls MenuScreen's fixture and table methods through Emu.call. For 10 to 20 teams it checks that
 * each round gives every team one game and that all rounds pair every two teams once. It then
 * writes four table rows into the flags and checks the sorted order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Rules of the league: the round-robin fixtures and the order of the table. */
class LeagueRulesTest {
    /**
     * Every parameter is declared as int, so only int-argument methods can be called.
     */
    static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        return Emu.call("MenuScreen", name, types, args);
    }

    @Test
    void everyPairingOnceAndTheTableByPointsThenGoalDifference() throws Exception {
        Emu.startToMenu(-7);
        int[] flags = Emu.flags();
        byte[][] pairs = (byte[][]) Emu.get("MenuScreen", "roundFixtures");
        for (int n = 10; n <= 20; n += 2) {
            int[][] met = new int[n][n];
            // Shuffled once per team count, then kept for all n - 1 rounds.
            call("shuffleSlotOrder", n - 1);
            for (int round = 0; round < n - 1; round++) {
                call("generateRoundRobin", round, n);
                int[] games = new int[n];
                // roundFixtures holds the n / 2 pairings of the round just generated; met counts
                // both directions, so it must stay symmetric.
                for (int i = 0; i < n / 2; i++) {
                    games[pairs[i][0]]++;
                    games[pairs[i][1]]++;
                    met[pairs[i][0]][pairs[i][1]]++;
                    met[pairs[i][1]][pairs[i][0]]++;
                }
                for (int t = 0; t < n; t++) {
                    assertEquals(1, games[t], n + " teams, round " + round + ": one game each");
                }
            }
            for (int a = 0; a < n; a++) {
                for (int b = 0; b < n; b++) {
                    assertEquals(a == b ? 0 : 1, met[a][b], n + " teams: " + a + " meets " + b + " once");
                }
            }
        }

        // Points first, then goal difference: team 2 (6, +1), team 0 (6, -2), team 3 (4, +5), team 1 (1).
        flags[193] = 4;
        // Team t's five flags start at 30 + 5 * t, points first; team 2 fills flags 40..44.
        int[][] rows = {{6, 2, 0, 1, -2}, {1, 0, 1, 2, -4}, {6, 2, 0, 1, 1}, {4, 1, 1, 1, 5}};
        for (int t = 0; t < 4; t++) {
            System.arraycopy(rows[t], 0, flags, 30 + 5 * t, 5);
        }
        call("sortStandings");
        int[] counters = (int[]) Emu.get("MenuScreen", "counterTable");
        int[] expected = {2, 0, 3, 1};
        for (int r = 0; r < 4; r++) {
            // Rank r + 1 is read from counterTable at 10 + 6 * r; rank 2 is at 16.
            assertEquals(expected[r], counters[10 + 6 * r], "rank " + (r + 1));
        }
    }
}
