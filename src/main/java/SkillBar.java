/**
 * Timing bar drawn above the controlled player (or the set-piece taker) while state is 1. zones
 * holds zoneCount {start, end} pairs and cursor the moving marker, 0..100 along the bar.
 * LevelOscillator moves the marker; update copies it over.
 */
final class SkillBar {
    public static int state;
    public static int zoneCount;
    public static int[] zones = new int[8];
    public static int cursor;

    /** Takes the oscillator's state, level (0..100) and ranges (0..100) over. */
    public static void update() {
        state = LevelOscillator.state;
        cursor = LevelOscillator.level;
        // Keeps at most zones.length / 2 = 4 pairs, so extra oscillator ranges are dropped rather
        // than written past the 8-slot array.
        zoneCount = MathUtil.min(LevelOscillator.rangeCount, zones.length >> 1);
        for (int i = 0; i < zoneCount << 1; i++) {
            zones[i] = LevelOscillator.rangeBounds[i];
        }
    }
}
