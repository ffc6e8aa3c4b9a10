/**
 * Runs a timed meter. begin sets the level to a random value from 0 to 99, and each update call
 * moves it one unit per whole 12 ms, bouncing between 0 and 100, until durationMs has passed and
 * state becomes 2. stop sets state 0, which fixes the level; getResult then checks that level
 * against the low and high pairs in rangeBounds, and getDistance gives the gap to the nearest
 * range edge. rangeBounds is set only by update, so update must run before either reader.
 */
public final class LevelOscillator {
    /**
     * 0 stopped, 1 running, 2 time ran out; getResult also treats 3 as running.
     */
    public static int state;
    public static int threshold;
    private static long startTime;
    private static long elapsedTotal;
    private static long lastDelta;
    private static long durationMs;
    public static int[] rangeBounds;
    public static int rangeCount;
    public static int level;
    private static boolean rising;
    public static int mode;

    public static void begin(int rangeCount, int durationMs, int threshold, int mode) {
        LevelOscillator.rangeCount = rangeCount;
        LevelOscillator.durationMs = durationMs;
        LevelOscillator.threshold = threshold;
        LevelOscillator.mode = mode;
        // The remainder lies between -99 and 99, so abs gives a starting level from 0 to 99.
        level = MathUtil.abs(MathUtil.nextRandom() % 100);
        state = 1;
        startTime = System.currentTimeMillis();
        lastDelta = 0;
        elapsedTotal = 0;
    }

    public static void setDuration(int durationMs) {
        LevelOscillator.durationMs = durationMs;
        startTime = System.currentTimeMillis();
        lastDelta = 0;
        elapsedTotal = 0;
    }

    public static void update(int[] bounds) {
        // Clamp each range bound to 0..100
        for (int i = 0; i < rangeCount * 2; i++) {
            bounds[i] = MathUtil.max(bounds[i], 0);
            bounds[i] = MathUtil.min(bounds[i], 100);
        }
        rangeBounds = bounds;

        if (state == 1) {
            // Whole 12 ms steps are used up; the rest of the time carries over to the next update.
            lastDelta = System.currentTimeMillis() - startTime;
            lastDelta -= lastDelta % 12;
            elapsedTotal += lastDelta;
            startTime += lastDelta;

            if (elapsedTotal >= durationMs) {
                state = 2;
                return;
            }

            // Sweep the level back and forth between 0 and 100
            long step = lastDelta / 12;
            // Overshoot is clamped and reverses direction: level 98 rising by 5 becomes 100 and
            // falls from the next update.
            if (rising) {
                level += step;
                if (level > 100) {
                    level = 100;
                    rising = !rising;
                }
            } else {
                level -= step;
                if (level < 0) {
                    level = 0;
                    rising = !rising;
                }
            }
        }
    }

    public static void stop() {
        if (state == 1) {
            state = 0;
        }
    }

    public static void reset() {
        state = 0;
    }

    /**
     * Returns 0 while running, 2 when stopped inside any range, and 1 when stopped outside all
     * ranges or when time ran out.
     */
    public static int getResult() {
        int result = 1;

        if (state == 0) {
            boolean inRange = false;
            for (int i = 0; i < rangeCount; i++) {
                if (level >= rangeBounds[i * 2] && level <= rangeBounds[i * 2 + 1]) {
                    inRange = true;
                    break;
                }
            }
            if (inRange) {
                result = 2;
            } else {
                result = 1;
            }
        } else if (state == 1 || state == 3) {
            result = 0;
        }

        return result;
    }

    public static int getDistance() {
        // Smallest gap from the level to the edge of a range it lies outside, capped at 100. For
        // example, level 40 with range 50-60 gives 10; a range containing the level adds no gap.
        int closest = 100;

        for (int i = 0; i < rangeCount; i++) {
            if (level < rangeBounds[i * 2] && rangeBounds[i * 2] - level < closest) {
                closest = rangeBounds[i * 2] - level;
            }
            if (level > rangeBounds[i * 2 + 1] && level - rangeBounds[i * 2 + 1] < closest) {
                closest = level - rangeBounds[i * 2 + 1];
            }
        }

        return closest;
    }
}
