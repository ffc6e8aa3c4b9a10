/**
 * Integer math helpers for 256-step angles and fixed-point geometry, all through static methods
 * and shared static arrays. angleOf maps a vector to an angle by looking it up in atanTable, so
 * that table must be filled first, and constructing an instance sets both static tables back to
 * null for every caller. lineIntersection reads its four points from segmentEnds and writes its
 * result into intersectionPoint, so callers allocate and fill both arrays before calling it.
 * nextRandom advances one shared seed, so every caller draws from the same sequence.
 */
public final class MathUtil {
    /**
     * Read as unsigned bytes: indices up to 511 hold ratio entries, and 512, 514, 516 and 518 hold
     * the diagonal of each quadrant.
     */
    public static byte[] atanTable = null;
    public static int[][] segmentEnds = null; //four points, each {x, y}
    public static int[] intersectionPoint = null; //x, y
    /**
     * Starts at 0 and is changed only by nextRandom.
     */
    private static long randomSeed = 0L;

    public MathUtil() {
        sineTable = null;
        atanTable = null;
    }
    /*
     * atan2
     */

    public static int angleOf(int dx, int dy) {
        int ang = 0;
        try {
            // Bit 0x100 marks a negative dx, 0x080 a negative dy and 0x040 a swap, so each octant
            // gets its own 64-entry block.
            int octant = 0;
            if (dx < 0) {
                octant |= 0x100;
                dx = -dx;
            }
            if (dy < 0) {
                octant |= 0x080;
                dy = -dy;
            }
            // Diagonals use a separate entry per quadrant at 512 + (octant >> 6).
            if (dx == dy) {
                ang = atanTable[512 + (octant >> 6)] & 0xff;
            } else {
                // Swapping keeps dx below dy, so the ratio (dx << 6) / dy stays within 0..63.
                if (dy < dx) {
                    octant |= 0x040;
                    int tmp = dx;
                    dx = dy;
                    dy = tmp;
                }
                if (dy == 0) {
                    ang = atanTable[octant] & 0xff;
                } else {
                    // Example: dx = -3, dy = 4 gives octant 0x100, no swap, and index (3 << 6) / 4
                    // + 256 = 48 + 256 = 304.
                    ang = atanTable[((dx << 6) / dy) + octant] & 0xff;
                }
            }

        } catch (Exception e) {
        }
        // Any exception, such as from a table not yet loaded, leaves the result at 0.
        return ang;
    }

    public static int nextRandom() {
        // Linear congruential step on a 64-bit seed; the result is bits 16 to 47 of the new seed,
        // so from seed 0 the first call gives 12345 >> 16 = 0.
        randomSeed = (1103515245L * randomSeed) + 12345L;
        return (int) (randomSeed >> 16);
    }

    public static int sqrt(int value) {
        if (value <= 0) {
            // Zero and negative inputs yield 1, not 0.
            return 1;
        }
        int root = value;
        int last = root;
        while (true) {
            last = root;
            // Newton step; the unsigned shift halves the sum correctly even when root + value /
            // root overflows int. For 10 the roots go 10, 5, 3, then 3 again, so 3 is returned.
            root = (root + (value / root)) >>> 1;
            if (!(root < last && root > 0)) {
                break;
            }
        }
        return root;
    }

    public static int max(int one, int two) {
        return one >= two ? one : two;
    }

    public static int min(int one, int two) {
        return one <= two ? one : two;
    }
    /*
     *  minimal angle difference
     */

    public static int angleDiff(int one, int two) {
        int diff;
        diff = one - two;
        if (diff < 0) {
            diff = -diff;
        }
        if (diff > 128) {
            // Differences over half a turn are measured the other way round: 10 and 250 give 240,
            // then 256 - 240 = 16.
            diff = 256 - diff;
        }
        return diff;
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return value > 0 ? value : -value;
    }

    public static int ceilLog2(int value) {
        if (value == 0) {
            return -1;
        }
        for (int i = 0; i < 32; i++) {
            // Finds the smallest i with 2^i >= value, e.g. 5 gives 3 and negative values give 0;
            // values above 2^30 never match because 1 << 31 is negative, so they fall through to
            // -1.
            if ((1 << i) >= value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean inRange(int value, int min, int max) {
        // Works modulo 256, so ranges may wrap: value 2, min 250, max 10 gives offset 8 against a
        // span of 16, so true.
        int offset = value - min;
        offset &= 0xff;
        if (offset < 0x00 || offset > ((max - min) & 0xff)) {
            return false;
        }
        return true;
    }

    //Checks if two line segments intersect.
    //quad[0]-quad[1]: line segment 1
    //quad[2]-quad[3]: line segment 2
    //L1: [quad[0][0], quad[0][1]] to [quad[1][0], quad[1][1]]
    //l2: [quad[2][0], quad[2][1]] to [quad[3][0], quad[3][1]]
    public static boolean lineIntersection(boolean all) {
        // t1 is the cross product of (P3 - P2) and (P0 - P2), t2 that of (P1 - P0) and (P3 - P2);
        // their ratio is how far along the first segment its line crosses the second line.
        int x1 = segmentEnds[3][0] - segmentEnds[2][0];
        int y1 = segmentEnds[3][1] - segmentEnds[2][1];
        int x2 = segmentEnds[0][0] - segmentEnds[2][0];
        int y2 = segmentEnds[0][1] - segmentEnds[2][1];
        int t1 = x1 * y2 - y1 * x2;
        x1 = segmentEnds[3][1] - segmentEnds[2][1];
        y1 = segmentEnds[1][0] - segmentEnds[0][0];
        x2 = segmentEnds[3][0] - segmentEnds[2][0];
        y2 = segmentEnds[1][1] - segmentEnds[0][1];
        int t2 = x1 * y1 - x2 * y2;
        // Parallel or degenerate segments give t2 == 0; the method then returns false and leaves
        // intersectionPoint untouched.
        if (t2 == 0) {
            return false;
        }
        // Scaling by 256 makes the ratio 8.8 fixed point, so coordinates must be small enough for
        // these products to fit in an int. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives t1 =
        // 50, t2 = 100, ratio 128 and point (5, 0).
        t1 <<= 8;
        x1 = t1 / t2; // Line segment A - B intersection position
        intersectionPoint[0] = segmentEnds[0][0] + ((x1 * (segmentEnds[1][0] - segmentEnds[0][0])) >> 8);
        intersectionPoint[1] = segmentEnds[0][1] + ((x1 * (segmentEnds[1][1] - segmentEnds[0][1])) >> 8);
        // With all set, the crossing of the two unbounded lines is accepted wherever it lies.
        if (all) // All line
        {
            return true;
        } else { // Line segment
            // Otherwise the point must lie, inclusively, inside the bounding box of each segment
            // in both x and y.
            if ((intersectionPoint[0] >= segmentEnds[0][0] && intersectionPoint[0] <= segmentEnds[1][0]) || (intersectionPoint[0] <= segmentEnds[0][0] && intersectionPoint[0] >= segmentEnds[1][0])) {
                if ((intersectionPoint[1] >= segmentEnds[0][1] && intersectionPoint[1] <= segmentEnds[1][1]) || (intersectionPoint[1] <= segmentEnds[0][1] && intersectionPoint[1] >= segmentEnds[1][1])) {
                    if ((intersectionPoint[0] >= segmentEnds[2][0] && intersectionPoint[0] <= segmentEnds[3][0]) || (intersectionPoint[0] <= segmentEnds[2][0] && intersectionPoint[0] >= segmentEnds[3][0])) {
                        if ((intersectionPoint[1] >= segmentEnds[2][1] && intersectionPoint[1] <= segmentEnds[3][1]) || (intersectionPoint[1] <= segmentEnds[2][1] && intersectionPoint[1] >= segmentEnds[3][1])) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    public static int[] sineTable = null;
}
