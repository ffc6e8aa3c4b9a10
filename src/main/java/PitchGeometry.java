/**
 * Pitch markings in the renderer's world pixels, worked out once from pitch units with the same
 * perspective as MatchRenderer.project. Pitch x runs across (0 far touchline .. 16942 near
 * touchline), pitch y along (0 left goal line .. 32015 right goal line). Pitch units per metre are
 * taken from the goal (2048 units = 7.32 m across) and the length (32015 units = 105 m along).
 * MatchRenderer.initPitchLines copies these arrays by reference.
 */
final class PitchGeometry {
    /** Top-left of net.spr frames 0..3: far and near post of the y = 0 goal, then of the y = 32015 goal. */
    public static int[] netPositions = new int[8];
    /** Touchlines and goal lines, 7 points (x, y). */
    public static int[] boundary = new int[14];
    /** Halfway line, 7 points. */
    public static int[] centreLine = new int[14];
    /** Penalty area and goal area at y = 0 (A, C) and at y = 32015 (B, D), 4 points each. */
    public static int[] boxA = new int[8];
    public static int[] boxB = new int[8];
    public static int[] boxC = new int[8];
    public static int[] boxD = new int[8];
    /**
     * Ellipses (w, h), centres (cx, cy) and (start, extent) in degrees: 0 far and 1 near half of
     * the centre circle, 2 and 3 the penalty arcs, 4 and 5 the near corner arcs, 6 unused (extent
     * 0), 7 centre spot, 8 and 9 penalty spots (filled).
     */
    public static int[] arcSizes = new int[20];
    public static int[] arcCentres = new int[20];
    public static int[] arcAngles = new int[20];

    private static final int WIDTH = 16942;
    private static final int LENGTH = 32015;
    private static final int MID_X = 8471;
    private static final int MID_Y = 16007;
    /** Pitch units per 100 m across and along. */
    private static final int ACROSS = 27978;
    private static final int ALONG = 30490;
    /** Result of project; declared before the static block that uses it. */
    private static int[] point = new int[2];

    static {
        int[] ends = {0, LENGTH};
        for (int n = 0; n < 7; n++) {
            // The seventh point repeats the first so the outline closes; the MID_Y points lie
            // where the halfway line meets each touchline.
            int[] corner = {0, 0, 0, MID_Y, 0, LENGTH, WIDTH, LENGTH, WIDTH, MID_Y, WIDTH, 0, 0, 0};
            put(boundary, n, corner[n << 1], corner[(n << 1) + 1]);
            // Seven evenly spaced points from x = 0 to WIDTH; n = 3 gives MID_X.
            put(centreLine, n, WIDTH * n / 6, MID_Y);
        }
        // Penalty area 40.32 m x 16.5 m, goal area 18.32 m x 5.5 m, both centred on the goal.
        box(boxA, across(2016), along(1650), 0, 1);
        box(boxB, across(2016), along(1650), LENGTH, -1);
        box(boxC, across(916), along(550), 0, 1);
        box(boxD, across(916), along(550), LENGTH, -1);
        // Centre circle (radius 9.15 m) in two halves, as the far half looks smaller.
        circle(0, MID_X, MID_Y, across(915), along(915), 0, 180);
        circle(1, MID_X, MID_Y, across(915), along(915), 180, 180);
        // Penalty arcs: the part of the 9.15 m circle round the spot (11 m) outside the area,
        // 53 degrees either side of the line towards the centre.
        circle(2, MID_X, along(1100), across(915), along(915), -53, 106);
        // 127 = 180 - 53, so this arc mirrors arc 2 and faces back towards the centre.
        circle(3, MID_X, LENGTH - along(1100), across(915), along(915), 127, 106);
        // Corner arcs (1 m) of the two near corners.
        circle(4, WIDTH, 0, across(100), along(100), 0, 90);
        circle(5, WIDTH, LENGTH, across(100), along(100), 90, 90);
        // Zero size and extent fill slot 6 so that it draws nothing.
        circle(6, MID_X, MID_Y, 0, 0, 0, 0);
        spot(7, MID_X, MID_Y);
        spot(8, MID_X, along(1100));
        spot(9, MID_X, LENGTH - along(1100));
        // Nets: each piece hangs from its post, 2.44 m high (z units as across units) and 1.5 m
        // deep behind the goal line.
        int[] posts = {MID_X - MatchState.POST, MID_X + MatchState.POST};
        for (int n = 0; n < 4; n++) {
            // n >> 1 picks the goal and n & 1 the post, so n = 0 and 1 are the far and near post
            // of the y = 0 goal.
            int goal = n >> 1;
            // Only the y = 0 goal's pieces are moved along(150) = 457 units past the goal line;
            // the y = 32015 pieces sit on the line. Height is across(244) = 682.
            project(posts[n & 1], ends[goal] + (goal == 0 ? -along(150) : 0), across(244));
            netPositions[n << 1] = point[0];
            netPositions[(n << 1) + 1] = point[1];
        }
    }

    private static int across(int centimetres) {
        // Truncates toward zero, e.g. across(2016) = 2016 * 27978 / 10000 = 5640 units for 20.16
        // m.
        return centimetres * ACROSS / 10000;
    }

    private static int along(int centimetres) {
        return centimetres * ALONG / 10000;
    }

    private static void put(int[] points, int n, int x, int y) {
        project(x, y, 0);
        points[n << 1] = point[0];
        points[(n << 1) + 1] = point[1];
    }

    /** Three sides of a box of half-width halfWidth reaching depth into the pitch from goal line endY. */
    private static void box(int[] points, int halfWidth, int depth, int endY, int direction) {
        put(points, 0, MID_X - halfWidth, endY);
        put(points, 1, MID_X - halfWidth, endY + direction * depth);
        put(points, 2, MID_X + halfWidth, endY + direction * depth);
        put(points, 3, MID_X + halfWidth, endY);
    }

    /**
     * Ellipse through the projected ends of a circle with radii rx (across) and ry (along). Arcs
     * with start 0 or 180 use the far or near height only; others take the full height.
     */
    private static void circle(int n, int x, int y, int rx, int ry, int start, int extent) {
        project(x, y, 0);
        int centreX = point[0];
        int centreY = point[1];
        project(x - rx, y, 0);
        // Smaller x is the far side, so far is the screen height from the centre up to the far
        // edge.
        int far = centreY - point[1];
        project(x + rx, y, 0);
        int near = point[1] - centreY;
        project(x, y + ry, 0);
        int right = point[0] - centreX;
        project(x, y - ry, 0);
        int left = centreX - point[0];
        arcCentres[n << 1] = centreX;
        arcCentres[(n << 1) + 1] = centreY;
        arcSizes[n << 1] = left + right;
        // Only start 0 with extent 180 counts as the far half, and any start 180 counts as the
        // near half. The corner arcs (start 0 or 90, extent 90) take far + near.
        arcSizes[(n << 1) + 1] = start == 0 && extent == 180 ? far << 1 : start == 180 ? near << 1 : far + near;
        arcAngles[n << 1] = start;
        arcAngles[(n << 1) + 1] = extent;
    }

    private static void spot(int n, int x, int y) {
        project(x, y, 0);
        arcCentres[n << 1] = point[0];
        arcCentres[(n << 1) + 1] = point[1];
        // Spots get a fixed 4 x 3 pixel ellipse at every depth.
        arcSizes[n << 1] = 4;
        arcSizes[(n << 1) + 1] = 3;
        arcAngles[n << 1] = 0;
        arcAngles[(n << 1) + 1] = 360;
    }

    /** MatchRenderer.project's formula (pitch units to world pixels), without its check key. */
    private static void project(int fieldX, int fieldY, int height) {
        int depth = LENGTH - fieldY;
        int scaledX = fieldX * 1509 >> 8;
        int screenDepth = (1024 - (99840 - scaledX << 10) / 294982) * scaledX >> 10;
        int screenSpan = ((MID_Y - depth) * (149760 - ((99840 - screenDepth) * 118 >> 8) >> 4) / MID_Y << 4) + 149760;
        point[0] = ((screenSpan >> 8) + 158) * 150 / 100;
        // Height moves the point up the screen. The >> rounds toward minus infinity, so
        // across(244) = 682 gives 682 * -4769 >> 16 = -50.
        point[1] = ((screenDepth >> 8) + 28) * 150 / 100 + (height * -4769 >> 16);
    }
}
