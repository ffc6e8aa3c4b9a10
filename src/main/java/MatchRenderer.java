/*
 * Renders a football match on a fixed 240x320 screen. Once per tick, update() steers a smoothed
 * camera and projects every player, shadow, ball, goal, pointer and corner flag into screen space.
 * It then sorts the visible ones into a depth-slotted draw list and either records the frame into
 * a replay ring buffer or drives playback of it. paint() draws the cached pitch and crowd, lines,
 * marks, the depth-ordered sprites (or the recorded frame), weather, replay controls, pointers,
 * score, messages and menus from that shared static state. load(stage) must run stages 0 to 6
 * before update or paint read the arrays they fill, and project() writes the shared projected pair
 * that most callers read straight after calling it. Each method does nothing, or returns null,
 * false or 0, unless its checkKey field equals the matching entry of SplashCanvas.keyTable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.text.TextBuffer;

/**
 * All state and behaviour are static; load, update and paint share the fields below, so the call
 * order described on each method matters.
 */
final class MatchRenderer {
    /**
     * Height of the scrolling view in pixels; load sets it to 320, so the view is clamped and
     * culled against the full screen height.
     */
    private static int viewHeight;
    /**
     * Counts painted frames; paint increments it last. Blinking icons, the goal-letter bounce,
     * pointer flashing and the dry-weather skidmark rate all read it.
     */
    public static int frameCounter;
    /**
     * Cleared when the mode-5 sweep along the stand starts and set again once cameraReachedTarget
     * reports the view within 5 pixels; load sets it true.
     */
    public static boolean cameraSettled;
    /**
     * Left edge of the view in projected pitch pixels, clamped to 0..2224-screenWidth; every world
     * position is drawn minus this value.
     */
    public static int viewX;
    /**
     * Top edge of the view in projected pitch pixels; it may go as low as -256 so the stands above
     * the pitch can be shown.
     */
    public static int viewY;
    /**
     * Shadow frame of the replayed player currently being drawn, derived from its recorded sprite
     * frame.
     */
    private static int replayShadowFrame;
    /**
     * Type field (bits 9 to 15) of the replay entry currently being drawn.
     */
    private static int replayEntryType;
    /**
     * Scratch frame shared by the live ball draw and the replay drawing code.
     */
    private static int spriteFrame;
    private static Image ballImage;
    /**
     * Ball pitch position from the previous update; the difference to the new position drives the
     * ball's spin frame.
     */
    private static int lastBallX;
    private static int lastBallY;
    private static Image tunnelImage;
    /**
     * Polyline of projected x,y pairs from PitchGeometry; drawLines joins consecutive points.
     */
    private static int[] boundaryLine;
    /**
     * The four box polylines are drawn with 8 ints each, that is 4 points and 3 segments.
     */
    private static int[] boxLineA;
    private static int[] boxLineB;
    private static int[] boxLineC;
    private static int[] boxLineD;
    private static int[] centreLine;
    /**
     * Width,height pairs for ten arcs; arcCentres holds their centre pairs and arcAngles
     * start,extent pairs in degrees as Graphics.drawArc and fillArc take them.
     */
    private static int[] arcSizes;
    private static int[] arcCentres;
    private static int[] arcAngles;
    /**
     * Two projected end points, rebuilt from offsideY every time the replay offside line is drawn.
     */
    private static int[] offsideLine;
    /**
     * Pitch y of the offside line drawn during state 524288 replays.
     */
    public static int offsideY;
    private static Sprite mudLeftSprite;
    private static Sprite mudRightSprite;
    /**
     * Projected anchor points of the three mud patches, set once by loadMud.
     */
    private static int[][] mudPositions;
    private static Sprite skidmarkSprite;
    /**
     * Mark records of 4 ints each: projected x, projected y, transform code, frame. An x of -1
     * marks an empty record, which paint skips.
     */
    private static int[] skidmarks;
    /**
     * Half the skidmark sprite width, used as the off-screen margin when culling marks.
     */
    private static int skidmarkRadius;
    /**
     * Next record to overwrite; it steps by 4 and wraps at 64, so at most 16 marks exist and the
     * oldest is replaced first.
     */
    private static int skidmarkIndex;
    /**
     * Palette used for marks at or above projected y 96; skidPaletteLower serves marks below it.
     * Load swaps the two with weather, as loadPitch does for the grass.
     */
    private static int skidPaletteUpper;
    private static int skidPaletteLower;
    private static Sprite crowdFlagSprite;
    /**
     * 64 flags of 4 ints: x in pixels (column times 16), height above the pitch top, animation
     * frame 0..7, and a random 0 or 1.
     */
    private static int[][] crowdFlags;
    private static Sprite crosshairSprite;
    public static int kickoffTeam;
    /**
     * Fixed to 240x320 by load; many draw calls below also use 240 and 320 directly.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static Sprite cornerFlagSprite;
    private static int cornerFlagWidth;
    private static int cornerFlagHeight;
    private static Sprite cornerShadowSprite;
    /**
     * Projected pixel positions of the corners (0,0), (0,32015), (16942,0) and (16942,32015), in
     * the order that matches corner sprite frames 0..3.
     */
    private static int[][] cornerPositions;
    private static Sprite adboardSprite;
    /**
     * 256x336 off-screen image caching pitch and crowd tiles; paint treats it as wrapping in both
     * axes and redraws only newly exposed tiles.
     */
    private static Image pitchBuffer;
    private static Graphics pitchBufferGraphics;
    /**
     * Scroll position at the previous paint. loadPitch sets it to Integer.MAX_VALUE so the first
     * paint sees a huge jump and redraws the whole buffer.
     */
    private static int lastScrollX;
    private static int lastScrollY;
    private static Image crowdImage;
    /**
     * Crowd tile map of 139 columns by 16 rows (2224 entries). Each value packs the source column
     * times 16 plus the source row in crowdImage.
     */
    private static short[] crowdTiles;
    private static Sprite grassSprite;
    /**
     * Pairs of source x,y offsets into the grass image: entries from 8 upward serve flat tiles and
     * entries 0..7 the sloped stripes, indexed by tileType.
     */
    private static byte[] grassTileOffsets;
    private static int grassPaletteUpper;
    private static int grassPaletteLower;
    /**
     * Pitch tile map: a 4-byte header with width at [2] and height at [3], then 4 bytes per tile
     * read by drawMapTile.
     */
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static Image standShadowImage;
    /**
     * Two colours per team for crowd and flags. loadCrowdFlags overwrites entries 0 and 1 with the
     * second pair while building its palettes.
     */
    private static int[] crowdColors;
    /**
     * Pitch points that place the four goal draw entries: x 7447 and 9495 (2048 apart, centred on
     * 8471) at each end, y 0 and 32015.
     */
    private static int[][] goalPostPositions;
    private static Sprite netShadowSprite;
    private static Sprite netSprite;
    private static int netWidth;
    private static int netHeight;
    /**
     * Pixel x,y pair per goal, indexed by goal number 0..3, matching the net sprite frame of the
     * same number.
     */
    private static int[] netPositions;
    private static Sprite netWobbleLeft;
    private static Sprite netWobbleRight;
    /**
     * Index into the current wobble sequence; set to -1 when a wobble ends.
     */
    private static int netWobbleFrame;
    /**
     * Sprite frame sequences for wobble strengths 0..2; netWobbleLengths holds their lengths, so
     * strength 2 plays 0,1,2,1,0 over five ticks.
     */
    private static int[][] netWobbleSequences;
    private static int[] netWobbleLengths;
    public static int netWobbleStrength;
    public static boolean netWobbling;
    /**
     * How far the camera is pushed ahead of the ball owner: a third, a tenth or a sixth of the
     * screen width, set by load stage 6.
     */
    private static int cameraLeadLarge;
    private static int cameraLeadSmall;
    private static int cameraLeadMedium;
    /**
     * When false, update multiplies cameraMaxSpeed by 16 before capping the smoothing step; when
     * true the small raw caps (3, 4 or 12) apply.
     */
    private static boolean cameraFastMode;
    private static int cameraMaxSpeed;
    /**
     * 0 follows the ball, 1 the ball owner, 2 cameraTargetPlayer, 3 a fixed point, 5 a sweep along
     * the stand, 6 the aim point, 7 an end-to-end pan, 8 a player with an x offset.
     */
    private static int cameraMode;
    private static int[] cameraTargetPlayer;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Which end the mode-7 pan heads for: -1 before the first leg arrives, then 1 or 0, flipping
     * each time a leg completes.
     */
    private static int cameraEndSide;
    /**
     * When set, update keeps the camera target inside x 2560..15662 and y 0..32015 before
     * projecting it.
     */
    private static boolean clampTarget;
    /**
     * When set, the view edge is taken straight from a target field instead of its projection:
     * viewY from cameraTargetX and viewX from cameraTargetY. update clears both flags at the start
     * of each tick.
     */
    private static boolean rawTargetViewY;
    private static boolean rawTargetViewX;
    /**
     * Makes the next update jump straight to the target without smoothing; update clears it once
     * used.
     */
    private static boolean cameraSnap;
    /**
     * View position after smoothing at the previous tick; the next tick moves from here toward the
     * new aim.
     */
    private static int smoothViewX;
    private static int smoothViewY;
    /**
     * Output of project(): screen x, screen y. Callers read or adjust it right after calling, and
     * the next project call overwrites it.
     */
    public static int[] projected;
    /**
     * 0 for dry, above 0 for rain. It picks grass, skid, mud and shorts palettes and turns on the
     * rain.
     */
    public static int weather;
    /**
     * Per drop (100 drops): screen x and y, a layer 0..2 that indexes the speed tables rainDx and
     * rainDy, and per-band segment colours in rainColors.
     */
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainLayer;
    private static int[] rainDx;
    private static int[] rainDy;
    private static int[][] rainColors;
    /**
     * View x at the last rain paint; the difference to the new view x shifts drops for parallax.
     */
    private static int lastRainViewX;
    /**
     * Effect steps per update: 1 in normal play, 0 while a replay is paused, and plus or minus
     * seekSpeed while seeking. Rain runs that many steps, backward when negative.
     */
    private static int playbackStep;
    private static Sprite skillBarSprite;
    private static Sprite skillBarFillSprite;
    private static Sprite pointerSprite;
    /**
     * Screen x,y of the three pointers (controlled player, marked A, marked B), copied from the
     * draw list during paint and drawn later in the pointer pass.
     */
    private static short[] pointerPositions;
    /**
     * Per pointer, toggled each odd frame while flashing to alternate between palettes 1 and 5.
     */
    private static boolean[] pointerBlink;
    private static Sprite penaltySprite;
    private static TextBuffer timeText;
    private static TextBuffer scoreText;
    private static Sprite scoreBoardSprite;
    private static Sprite playerNameSprite;
    private static Sprite cardIconSprite;
    /**
     * Running right-to-left offset for the card icons beside the player name, reset to 3 before
     * each name draw.
     */
    private static int cardIconOffset;
    private static int scoreBoardY;
    private static int playerNameY;
    private static int scoreTextY;
    private static int playerNameTextY;
    private static int staminaBarY;
    private static Sprite goalLettersSprite;
    private static int goalTextOffsetY;
    private static int goalLetterCount;
    /**
     * Characters the goal-letters sprite can show; a character's index here is its sprite frame.
     */
    private static char[] goalLetterChars;
    /**
     * Sprite frame of each letter of the goal text, looked up in goalLetterChars by loadHud.
     */
    private static int[] goalLetterFrames;
    private static int goalTextX;
    /**
     * Four ints per spark: x and y in 1/256 pixel, then the per-tick x and y velocity in the same
     * units.
     */
    private static int[] sparkData;
    /**
     * -1 marks a free slot; otherwise the ticks lived, the spark being freed on reaching 20.
     */
    private static byte[] sparkAge;
    private static boolean[] sparkLarge;
    private static Sprite[] formationSprites;
    private static int formationCellWidth;
    private static int formationCellHeight;
    private static int formationPanelHeight;
    /**
     * Per team, 11 slots of screen x, screen y and squad index, filled by layoutFormation in line
     * order.
     */
    private static int[][][] formationSlots;
    private static int[][] formationLineCounts;
    public static boolean replayActive;
    /**
     * Ring of 2880 shorts in 4-short entries (720 entries). A first short of -32768 opens a frame
     * holding view x, view y and minutes<<8|seconds. Any other entry carries its type in bits 9 to
     * 15 and three shorts of draw data.
     */
    private static short[] replayBuffer;
    /**
     * Marker of the oldest recorded frame when playback began.
     */
    private static int replayStart;
    /**
     * Marker of the newest recorded frame when playback began; seeking and playback stop here.
     */
    private static int replayEnd;
    /**
     * While recording, the next entry to write. During playback it is reused as the marker of the
     * frame being shown.
     */
    private static int replayWrite;
    /**
     * Whether update and paint append frames to the ring; update switches it on and off by match
     * state.
     */
    private static boolean recordingEnabled;
    private static Sprite replayIconSprite;
    private static Sprite replayButtonSprite;
    public static boolean replayPaused;
    /**
     * Set for one tick while a seek runs, so paint shows the pressed button frame.
     */
    private static boolean rewindPressed;
    private static boolean forwardPressed;
    /**
     * Frames skipped per tick while seeking: it starts at 1, rises to 3 while a direction key is
     * held, and drops to 0 after running into the newest frame.
     */
    private static int seekSpeed;
    private static int seekHoldTicks;
    /**
     * Buffer the playback cursor reads from; setReplayActive and update point it at replayBuffer.
     */
    private static short[] replaySource;
    private static int replayRead;
    /** Where the entries of the frame update chose start; every paint draws that frame from here. */
    private static int replayFrameRead;
    /**
     * Team and player index of the ball owner, read from the latest replayed ball-shadow entry; -1
     * until one has been read, which hides the owner name.
     */
    private static int replayOwnerTeam;
    private static int replayOwnerPlayer;
    /**
     * Clock of the replayed frame as recorded, shown in the replay panel in place of the live
     * clock.
     */
    private static int replayMinutes;
    private static int replaySeconds;
    /**
     * Seek inputs set from outside. The tapped flags are cleared once update handles them; the
     * held flags are only read.
     */
    public static boolean rewindTapped;
    public static boolean forwardTapped;
    public static boolean rewindHeld;
    public static boolean forwardHeld;
    /**
     * Ball-at-feet overlay per sprite group (0 common, 1 outfield, 2 goalkeeper), drawn with the
     * body frame number.
     */
    private static Sprite[] ballOverlaySprites;
    /**
     * [group][layer]: group 0..2 picks the sprite set (2 is the goalkeeper set), and layers 0..3
     * are drawn in order with the kit, shorts, skin and head palettes drawPlayer chooses.
     */
    private static Sprite[][] kitSprites;
    /**
     * Leg layers drawn over the body: 0 with the kit palette, 1 with the skin palette.
     */
    private static Sprite[] legSprites;
    public static int playerSpriteWidth;
    public static int playerSpriteHeight;
    /**
     * Per animation, 7 bytes: [0] bitmask of stored directions, [1] whose low two bits give the
     * sprite group, [2] 1 for looping, [3] adjusted after loading, [5] ticks per frame, [6] frame
     * count.
     */
    public static byte[][] animInfo;
    /**
     * [animation][direction 0..7][frame] sprite frame numbers; a null direction was not stored and
     * playerFrame falls back to a neighbour.
     */
    public static short[][][] animFrames;
    /**
     * Per sprite group, the leg sprite frame for each body frame; a value equal to the table
     * length means the frame has no leg layer.
     */
    private static short[][] legLookup;
    private static Sprite shadowSprite;
    private static int[] kitShadeColors;
    private static int[] headColors;
    /**
     * Five kit colours per team row; they must be filled before load stage 0 builds palettes from
     * them.
     */
    public static int[][] teamKitColors;
    /**
     * Panel state machine: 0 opening line, 1 growing, 2 shown, 3 shrinking, 4 closing line, 5
     * idle. update advances it once panelStep passes 4.
     */
    public static int panelState;
    private static Image stippleImage;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Clip band of the panel for the current frame, public so menu drawing can read it.
     */
    public static int panelClipY;
    public static int panelClipHeight;
    /**
     * Step within the current panel state; states 1 and 3 use it as quarters of the panel height.
     */
    private static int panelStep;
    /**
     * Ticks a shown panel stays up. Once negative, setPanelState accepts any new state.
     */
    private static int panelHoldTicks;
    private static boolean commentaryActive;
    /**
     * Line within commentaryBase's text table, or -1 for none.
     */
    private static int commentaryLine;
    private static int commentaryBase;
    private static int commentaryTimer;
    private static int commentaryType;
    /**
     * 64 pieces of 4 ints: x, y, colour, and a tumble phase 0..5.
     */
    private static int[] confetti;
    private static int confettiTicks;
    /**
     * Pieces drawn, times 256. It starts at 64<<8 and falls by 160 a tick once 45 ticks have
     * passed.
     */
    private static int confettiAmount;
    private static int confettiCount;
    private static boolean confettiActive;
    private static boolean confettiEnabled;
    private static Sprite managerSprite;
    private static int managerMood;
    /**
     * Sprite frame for each mood*2 + animation phase; each of moods 0..5 has two frames.
     */
    private static final int[] MANAGER_FRAMES;
    /**
     * Tick counter of the manager's two-frame loop, divided by the mood's delay to get the phase.
     */
    private static int managerAnimTicks;
    private static int[] managerFrameDelays;
    public static int managerLineIndex;
    private static int managerTextBase;
    private static int managerTextLine;
    /**
     * 58 slot positions per tick; the slot layout is listed in update.
     */
    private static int[][] screenPositions;
    /**
     * Visible slots of the current tick: kind, team, index, and source slot in screenPositions.
     */
    private static int[][] drawList;
    private static int drawCount;
    /**
     * One byte per two pixels of screen depth, each -1 or a drawList index. paint walks it from
     * top to bottom, so lower sprites cover higher ones.
     */
    private static byte[] depthSlots;
    private static int depthSlotCount;
    /**
     * Per-slot sort keys including height and small nudges; the slot placement below uses screen y
     * instead.
     */
    private static int[] depthKeys;
    /**
     * [team][player] true once a jump shadow was drawn this frame, so the ground-shadow pass skips
     * that player.
     */
    private static boolean[][] shadowDrawn;
    /**
     * Each checkKeyN must equal SplashCanvas.keyTable[N], or every method that tests it returns at
     * once.
     */
    public static int checkKey14 = 5356;
    public static int checkKey15 = 19318;
    public static int checkKey16 = 15343;
    public static int checkKey17 = 52514;

    static {
        goalPostPositions = new int[][]{{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
        projected = new int[2];
        // -1 means no replayed ball owner yet, so the replay panel shows no name.
        replayOwnerTeam = -1;
        replayOwnerPlayer = -1;
        replayMinutes = 0;
        replaySeconds = 0;
        teamKitColors = new int[3][5];
        confettiEnabled = true;
        // Identity table: frame = mood*2 + phase for moods 0..5.
        MANAGER_FRAMES = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    }

    /**
     * Binds the pitch polylines, arcs and net positions from PitchGeometry and allocates the
     * offside line. paint draws from these references, so this must run before the first paint.
     */
    public static void initPitchLines() {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        netPositions = PitchGeometry.netPositions;
        boundaryLine = PitchGeometry.boundary;
        boxLineA = PitchGeometry.boxA;
        boxLineB = PitchGeometry.boxB;
        boxLineC = PitchGeometry.boxC;
        boxLineD = PitchGeometry.boxD;
        centreLine = PitchGeometry.centreLine;
        arcSizes = PitchGeometry.arcSizes;
        arcCentres = PitchGeometry.arcCentres;
        arcAngles = PitchGeometry.arcAngles;
        offsideLine = new int[4];
    }

    /**
     * Loads match assets in stages 0 to 6, one stage per call, after loadHud loads that stage's
     * HUD part. An exception in a stage sets GameCanvas.loadFailed to 1. Later stages depend on
     * earlier ones: stage 4's crowd flags use stage 1's crowdColors, and update and paint need
     * every stage done.
     */
    public static void load(int stage) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        try {
            screenWidth = 240;
            screenHeight = 320;
            viewHeight = 320;
            cameraSettled = true;
            loadHud(stage);
            switch (stage) {
                case 0:
                    {
                        // Four shade colours for shorts and skin variants and seven head colours,
                        // used as palette parts below.
                        kitShadeColors = new int[]{16766881, 9002575, 12884600, 10859450};
                        headColors = new int[]{15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600};
                        kitSprites = new Sprite[3][4];
                        legSprites = new Sprite[2];
                        // The ten palette parts buildKitPalette reads: 0..4 kit colours, 5 the
                        // part varied for layer 1, 6 the six-shade part varied for layer 2, and 9
                        // the part varied for layer 3; parts 7 and 8 are not read.
                        int[] colors = new int[10];
                        colors[7] = 0;
                        colors[8] = 3755075;
                        colors[0] = teamKitColors[1][0];
                        colors[1] = teamKitColors[1][1];
                        colors[2] = teamKitColors[1][2];
                        colors[3] = teamKitColors[1][3];
                        colors[4] = teamKitColors[1][4];
                        String prefix = "/fifa09_xlarge_";
                        // Combined palette holding up to seven 93-byte, 31-colour palettes back to
                        // back (7*93 = 651). Each layer copies its variants into the slots before
                        // the sprites load.
                        byte[] palette = new byte[651];
                        colors[0] = teamKitColors[0][0];
                        colors[1] = teamKitColors[0][1];
                        colors[2] = teamKitColors[0][2];
                        colors[3] = teamKitColors[0][3];
                        colors[4] = teamKitColors[0][4];
                        // Home and away palettes differ only in parts 0..4.
                        byte[] homePalette = buildKitPalette(colors);
                        colors[0] = teamKitColors[1][0];
                        colors[1] = teamKitColors[1][1];
                        colors[2] = teamKitColors[1][2];
                        colors[3] = teamKitColors[1][3];
                        colors[4] = teamKitColors[1][4];
                        byte[] awayPalette = buildKitPalette(colors);
                        colors[0] = kitShadeColors[3];
                        colors[1] = kitShadeColors[3];
                        colors[2] = kitShadeColors[3];
                        colors[3] = kitShadeColors[3];
                        colors[4] = kitShadeColors[3];
                        byte[] keeperPalette = buildKitPalette(colors);
                        // Layer 0 slots: home, away, keeper. The goalkeeper set loads only
                        // keeperPalette, outfield takes two slots and the default group three, so
                        // a set's palette count limits which slots it can use.
                        System.arraycopy(homePalette, 0, palette, 0, 93);
                        System.arraycopy(awayPalette, 0, palette, 93, 93);
                        System.arraycopy(keeperPalette, 0, palette, 186, 93);
                        kitSprites[2][0] = Sprite.loadPaletted(prefix + "goalkeeper_pg00.spr", keeperPalette, 0, 31, 1,
                                false);
                        kitSprites[1][0] = Sprite.loadPaletted(prefix + "outfield_pg00.spr", palette, 0, 31, 2, false);
                        kitSprites[0][0] = Sprite.loadPaletted(prefix + "default_group_pg00.spr", palette, 0, 31, 3,
                                false);
                        legSprites[0] = Sprite.loadPaletted("/legs.spr", palette, 0, 31, 3, false);
                        byte[] firstShortsPalette;
                        byte[] secondShortsPalette;
                        // Layer 1 variants. In rain each team's slot takes its own kit colour 3;
                        // when dry, slots 0..2 take kitShadeColors 0..2, slot 2 being copied into
                        // the combined palette here.
                        if (weather > 0) {
                            colors[5] = teamKitColors[0][3];
                            firstShortsPalette = buildKitPalette(colors);
                            colors[5] = teamKitColors[1][3];
                            secondShortsPalette = buildKitPalette(colors);
                        } else {
                            colors[5] = kitShadeColors[0];
                            firstShortsPalette = buildKitPalette(colors);
                            colors[5] = kitShadeColors[1];
                            secondShortsPalette = buildKitPalette(colors);
                            colors[5] = kitShadeColors[2];
                            System.arraycopy(buildKitPalette(colors), 0, palette, 186, 93);
                        }
                        // Slot 3 always takes kitShadeColors[3]; the goalkeeper set's layer 1
                        // loads only this palette, and drawPlayer gives keepers drawn from other
                        // sets shorts palette 3.
                        colors[5] = kitShadeColors[3];
                        byte[] lastShortsPalette = buildKitPalette(colors);
                        System.arraycopy(lastShortsPalette, 0, palette, 279, 93);
                        System.arraycopy(firstShortsPalette, 0, palette, 0, 93);
                        System.arraycopy(secondShortsPalette, 0, palette, 93, 93);
                        kitSprites[2][1] = Sprite.loadPaletted(prefix + "goalkeeper_pg01.spr", lastShortsPalette, 0, 31,
                                1, false);
                        kitSprites[1][1] = Sprite.loadPaletted(prefix + "outfield_pg01.spr", palette, 0, 31, 3, false);
                        kitSprites[0][1] = Sprite.loadPaletted(prefix + "default_group_pg01.spr", palette, 0, 31, 4,
                                false);
                        // Layer 2 varies the six-shade part 6 across kitShadeColors 0..2, giving
                        // three palettes.
                        colors[6] = kitShadeColors[0];
                        byte[] firstSkinPalette = buildKitPalette(colors);
                        colors[6] = kitShadeColors[1];
                        byte[] secondSkinPalette = buildKitPalette(colors);
                        colors[6] = kitShadeColors[2];
                        byte[] thirdSkinPalette = buildKitPalette(colors);
                        System.arraycopy(firstSkinPalette, 0, palette, 0, 93);
                        System.arraycopy(secondSkinPalette, 0, palette, 93, 93);
                        System.arraycopy(thirdSkinPalette, 0, palette, 186, 93);
                        kitSprites[2][2] = Sprite.loadPaletted(prefix + "goalkeeper_pg02.spr", palette, 0, 31, 3, false);
                        kitSprites[1][2] = Sprite.loadPaletted(prefix + "outfield_pg02.spr", palette, 0, 31, 3, false);
                        kitSprites[0][2] = Sprite.loadPaletted(prefix + "default_group_pg02.spr", palette, 0, 31, 3,
                                false);
                        legSprites[1] = Sprite.loadPaletted("/legskin.spr", palette, 0, 31, 3, false);
                        // Layer 3 builds one palette per headColors entry, filling all seven
                        // slots.
                        colors[9] = headColors[0];
                        byte[] headPalette0 = buildKitPalette(colors);
                        colors[9] = headColors[1];
                        byte[] headPalette1 = buildKitPalette(colors);
                        colors[9] = headColors[2];
                        byte[] headPalette2 = buildKitPalette(colors);
                        colors[9] = headColors[3];
                        byte[] headPalette3 = buildKitPalette(colors);
                        colors[9] = headColors[4];
                        byte[] headPalette4 = buildKitPalette(colors);
                        colors[9] = headColors[5];
                        byte[] headPalette5 = buildKitPalette(colors);
                        colors[9] = headColors[6];
                        byte[] headPalette6 = buildKitPalette(colors);
                        System.arraycopy(headPalette0, 0, palette, 0, 93);
                        System.arraycopy(headPalette1, 0, palette, 93, 93);
                        System.arraycopy(headPalette2, 0, palette, 186, 93);
                        System.arraycopy(headPalette3, 0, palette, 279, 93);
                        System.arraycopy(headPalette4, 0, palette, 372, 93);
                        System.arraycopy(headPalette5, 0, palette, 465, 93);
                        System.arraycopy(headPalette6, 0, palette, 558, 93);
                        kitSprites[2][3] = Sprite.loadPaletted(prefix + "goalkeeper_pg03.spr", palette, 0, 31, 7, false);
                        kitSprites[1][3] = Sprite.loadPaletted(prefix + "outfield_pg03.spr", palette, 0, 31, 7, false);
                        kitSprites[0][3] = Sprite.loadPaletted(prefix + "default_group_pg03.spr", palette, 0, 31, 7,
                                false);
                        // Leg frame tables per sprite group, in the same group order as
                        // kitSprites.
                        legLookup = new short[3][];
                        legLookup[2] = ResourceLoader.loadShorts(prefix + "goalkeeper_lookup");
                        legLookup[1] = ResourceLoader.loadShorts(prefix + "outfield_lookup");
                        legLookup[0] = ResourceLoader.loadShorts(prefix + "default_group_lookup");
                        // Every body layer is taken to share the goalkeeper layer-0 size; update
                        // uses it as the off-screen margin.
                        playerSpriteWidth = kitSprites[2][0].width(0);
                        playerSpriteHeight = kitSprites[2][0].height(0);
                        shadowSprite = Sprite.load("/shadows.spr");
                        // 58 slots: 22 players, 22 jump shadows, ball shadow, ball, 3 pointers, 4
                        // goals, one actor, 4 corner flags.
                        screenPositions = new int[58][2];
                        drawList = new int[58][4];
                        // (320+1 & ~1) is 320; adding 40 and halving gives 180 two-pixel slots.
                        // The 40 extra rows hold the pointers, which are forced to depths
                        // screenHeight+37..39.
                        depthSlotCount = (screenHeight + 1 & ~1) + 40 >> 1;
                        depthSlots = new byte[depthSlotCount];
                        depthKeys = new int[58];
                        shadowDrawn = new boolean[2][11];
                        break;
                    }
                case 1:
                    loadPitch();
                    break;
                case 2:
                    netShadowSprite = Sprite.load("/net_shad_multibox_new.spr");
                    netSprite = Sprite.load("/net.spr");
                    netWidth = netSprite.width(0);
                    netHeight = netSprite.height(0);
                    netWobbleLeft = Sprite.load("/net_wobble_l.spr");
                    netWobbleRight = Sprite.load("/net_wobble_r.spr");
                    netWobbling = false;
                    // Sequence by strength: 0 shows one still frame, 2 swings out and back over
                    // five ticks.
                    netWobbleSequences = new int[][]{{0}, {0, 1, 0}, {0, 1, 2, 1, 0}};
                    netWobbleLengths = new int[]{1, 3, 5};
                    ballImage = ResourceLoader.loadImage("/ball.png");
                    ballOverlaySprites = new Sprite[3];
                    ballOverlaySprites[2] = Sprite.load("/ball_goalkeeper.spr");
                    ballOverlaySprites[0] = Sprite.load("/ball_common.spr");
                    ballOverlaySprites[1] = Sprite.load("/ball_outfield.spr");
                    replayIconSprite = Sprite.load("/replay_icons.spr");
                    replayButtonSprite = Sprite.load("/replay_buttons.spr");
                    // Playback starts paused until the user presses play.
                    replayPaused = true;
                    // The ring is allocated only once and unload leaves it in place, so a reload
                    // keeps its contents.
                    if (replayBuffer == null) {
                        replayBuffer = new short[2880];
                    }
                    break;
                case 3:
                    {
                        loadAnimations();
                        // Bytes 4 and 5 hold the little-endian byte size of one palette. Two
                        // palettes follow the 8-byte header, and dry weather starts from the
                        // second.
                        byte[] skidPalette = ResourceLoader.loadBytes("/skidmarkspal.bin");
                        int paletteSize = skidPalette[4] & 0xff | (skidPalette[5] & 0xff) << 8;
                        int paletteOffset = 8;
                        if (weather == 0) {
                            paletteOffset = paletteSize + 8;
                        }
                        skidmarkSprite = Sprite.loadPaletted("/skidmarks.spr", skidPalette, paletteOffset,
                                paletteSize / 3, 2, true);
                        skidmarks = new int[256];
                        // Like the grass, the palette index for marks above and below screen y 96
                        // swaps with the weather.
                        if (weather == 0) {
                            skidPaletteLower = 1;
                            skidPaletteUpper = 0;
                        } else {
                            skidPaletteLower = 0;
                            skidPaletteUpper = 1;
                        }
                        // Half the sprite width serves as the cull margin in paint.
                        skidmarkRadius = skidmarkSprite.width(0) >> 1;
                        // Every record starts empty.
                        clearSkidmarks();
                        managerSprite = Sprite.load("/manager.spr");
                        // Ticks per animation phase for moods 0..5.
                        managerFrameDelays = new int[]{12, 6, 3, 8, 6, 6};
                        break;
                    }
                case 4:
                    cornerFlagSprite = Sprite.load("/corner_flag.spr");
                    cornerFlagWidth = cornerFlagSprite.width(0);
                    cornerFlagHeight = cornerFlagSprite.height(0);
                    cornerShadowSprite = Sprite.load("/corner_shad.spr");
                    cornerPositions = new int[4][2];
                    // Corner flag anchors are projected once; the camera moves only the view, not
                    // these.
                    project(0, 0, 0);
                    cornerPositions[0][0] = projected[0];
                    cornerPositions[0][1] = projected[1];
                    project(0, 32015, 0);
                    cornerPositions[1][0] = projected[0];
                    cornerPositions[1][1] = projected[1];
                    project(16942, 0, 0);
                    cornerPositions[2][0] = projected[0];
                    cornerPositions[2][1] = projected[1];
                    project(16942, 32015, 0);
                    cornerPositions[3][0] = projected[0];
                    cornerPositions[3][1] = projected[1];
                    // Needs crowdColors, which load stage 1 sets up.
                    loadCrowdFlags();
                    break;
                case 5:
                    tunnelImage = ResourceLoader.loadImage("/tunnel_sideonview.png");
                    loadMud();
                    adboardSprite = Sprite.load("/adboards.spr");
                    break;
                case 6:
                    // Camera leads of 80, 24 and 40 pixels on the 240-wide screen.
                    cameraLeadLarge = screenWidth / 3;
                    cameraLeadSmall = screenWidth / 10;
                    cameraLeadMedium = screenWidth / 6;
                    initConfetti();
                    initRain();
                    cameraSettled = true;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            GameCanvas.loadFailed = 1;
        }
    }

    /**
     * Drops the match images and tables so they can be collected; fields needed again are reloaded
     * by load. The replay buffer stays allocated.
     */
    public static void unload() {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        try {
            pitchBufferGraphics = null;
            pitchBuffer = null;
            crowdImage = null;
            crowdTiles = null;
            grassSprite = null;
            mapData = null;
            standShadowImage = null;
            kitSprites = null;
            legSprites = null;
            shadowSprite = null;
            managerSprite = null;
            screenPositions = null;
            drawList = null;
            depthSlots = null;
            depthKeys = null;
            shadowDrawn = null;
            cornerFlagSprite = null;
            cornerShadowSprite = null;
            cornerPositions = null;
            skidmarkSprite = null;
            skidmarks = null;
            mudLeftSprite = null;
            mudRightSprite = null;
            mudPositions = null;
            skillBarSprite = null;
            skillBarFillSprite = null;
            pointerSprite = null;
            pointerPositions = null;
            formationSprites = null;
            formationSlots = null;
            formationLineCounts = null;
            timeText = null;
            scoreText = null;
            scoreBoardSprite = null;
            playerNameSprite = null;
            cardIconSprite = null;
            goalLetterChars = null;
            goalLettersSprite = null;
            goalLetterFrames = null;
            penaltySprite = null;
            crosshairSprite = null;
            sparkData = null;
            sparkAge = null;
            sparkLarge = null;
            stippleImage = null;
            ballImage = null;
            ballOverlaySprites = null;
            crowdFlagSprite = null;
            crowdFlags = null;
            adboardSprite = null;
            tunnelImage = null;
            netSprite = null;
            netShadowSprite = null;
            netWobbleLeft = null;
            netWobbleRight = null;
            // releaseReplay stays 0, so replayBuffer survives and load stage 2 reuses it.
            int releaseReplay = 0;
            replayIconSprite = null;
            replayButtonSprite = null;
            if (releaseReplay != 0) {
                replayBuffer = null;
            }
            return;
        } catch (Exception e) {
            GameCanvas.loadFailed = 1;
            return;
        }
    }

    /**
     * Advances one tick: net wobble, ball spin, camera mode and target, view smoothing, projection
     * of every drawable into screenPositions, the depth-sorted draw list, replay recording or
     * playback control, and the crowd, rain, confetti, commentary, panel and spark animations.
     * paint relies on the view, draw list and depth slots left here.
     */
    public static void update() {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        // Sampled once, so the recording and playback branches agree for the whole tick.
        boolean replaying = replayActive;
        // Each tick steps the wobble; after netWobbleLengths[strength] frames it stops and the
        // frame index resets to -1.
        if (netWobbling && ++netWobbleFrame >= netWobbleLengths[netWobbleStrength]) {
            netWobbling = false;
            netWobbleFrame = -1;
        }
        // spin the ball sprite according to how far it moved since the last frame
        int deltaX = lastBallX - MatchData.ball[0] << 8;
        // The y distance moved, scaled by 256 like deltaX above.
        int deltaY = lastBallY - MatchData.ball[1] << 8;
        // Octant of the motion: adding 16 and masking to multiples of 32 rounds the angle to the
        // nearest eighth, giving 0..7. Octants 4..7 turn the spin one way and 0..3 the other.
        int octant = (MathUtil.angleOf(deltaX >> 8, deltaY >> 8) + 16 & 0xe0) >> 5;
        // Shifting by 12 undoes the <<8 and divides by 16, so the spin moves one frame per 16
        // units travelled; 48 units gives 3.
        int stepX = deltaX >> 12;
        int stepY = deltaY >> 12;
        // The low nibble of ball[13] is the spin frame. With under 16 units of x motion the y step
        // drives it instead and 16 is added to select the second set of frames.
        if (octant > 3) {
            if (stepX != 0) {
                MatchData.ball[13] = MatchData.ball[13] + stepX & 0xf;
            } else {
                MatchData.ball[13] = (MatchData.ball[13] + stepY & 0xf) + 16;
            }
        } else if (stepX != 0) {
            MatchData.ball[13] = MatchData.ball[13] - stepX & 0xf;
        } else {
            MatchData.ball[13] = (MatchData.ball[13] - stepY & 0xf) + 16;
        }
        lastBallX = MatchData.ball[0];
        lastBallY = MatchData.ball[1];
        // Per-tick defaults; the state switch below overrides them for special camera moves.
        rawTargetViewY = false;
        rawTargetViewX = false;
        cameraMaxSpeed = 7;
        cameraFastMode = false;
        switch (MatchState.state) {
            case 1:
                switch (MatchState.subState) {
                    case 1:
                        // The mode check keeps the first player of team 0 from being reassigned
                        // every tick.
                        if (cameraMode != 2) {
                            cameraMode = 2;
                            cameraTargetPlayer = MatchData.players[0][0];
                            clampTarget = false;
                        }
                        break;
                    case 2:
                        // Before the first period the camera frames each team's half for the
                        // formation display: x 8471 is mid-width, and y 8003 and 24009 lie near a
                        // quarter and three quarters of the 32015 length.
                        if (MatchState.period == 0) {
                            cameraMode = 3;
                            cameraTargetX = 8471;
                            switch (MatchState.formationTeam) {
                                case 0:
                                    cameraTargetY = 8003;
                                    break;
                                case 1:
                                    cameraTargetY = 24009;
                                    break;
                                case 2:
                                    cameraMode = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        cameraMode = 0;
                        break;
                    case 4:
                    case 8:
                        cameraMode = 0;
                        break;
                    case 512:
                        if (cameraMode != 8) {
                            cameraMode = 8;
                            cameraTargetPlayer = MatchData.players[MatchState.focusTeam][MatchState.focusIndex];
                            clampTarget = false;
                        }
                        break;
                    case 4096:
                        if (cameraMode != 5) {
                            cameraMode = 5;
                            // viewY comes straight from cameraTargetX: -256 + 160 - 160 = -256,
                            // the top of the stands. viewX still comes from the projection of the
                            // pair, here at the 32015 end. cameraSnap makes the first frame jump
                            // there.
                            cameraTargetX = -256 + (screenHeight >> 1);
                            cameraTargetY = 32015;
                            rawTargetViewY = true;
                            rawTargetViewX = false;
                            cameraSnap = true;
                            clampTarget = false;
                            cameraSettled = false;
                        }
                        break;
                    case 16777216:
                    case 33554432:
                        // Only a change of focus actor snaps the camera; the same actor keeps
                        // smooth following.
                        if (cameraMode == 2 && cameraTargetPlayer == MatchData.actors[MatchData.focusActor]) {
                            break;
                        }
                        cameraMode = 2;
                        cameraTargetPlayer = MatchData.actors[MatchData.focusActor];
                        cameraSnap = true;
                        clampTarget = false;
                        break;
                    case 67108864:
                        if (cameraMode != 0) {
                            cameraMode = 0;
                            cameraSnap = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Game modes 5 and 2 always follow the ball, clamped.
                if (MatchState.gameMode != 5 && MatchState.gameMode != 2) {
                    // While ball flag 0x2000 is set without 0x10000 the previous mode stays until
                    // ball[3] reaches 128, when the camera switches to ballTarget.
                    if ((MatchData.ball[10] & 0x2000) != 0 && (MatchData.ball[10] & 0x10000) == 0) {
                        if (MatchData.ball[3] >= 128) {
                            cameraMode = 2;
                            cameraTargetPlayer = MatchData.ballTarget;
                        }
                        break;
                    }
                    // The same wait applies while flag 0x20 is set without 0x400, switching to
                    // markedPlayerAltB.
                    if (MatchState.markedPlayerAltB != null && (MatchData.ball[10] & 0x20) != 0
                            && (MatchData.ball[10] & 0x400) == 0) {
                        if (MatchData.ball[3] >= 128) {
                            cameraMode = 2;
                            cameraTargetPlayer = MatchState.markedPlayerAltB;
                        }
                        break;
                    }
                    cameraMode = 1;
                    clampTarget = true;
                    break;
                }
                cameraMode = 0;
                clampTarget = true;
                break;
            case 16:
            case 2048:
            case 4096:
                // Set pieces follow the taker only when the human team's first field has bit value
                // 2 set; otherwise the previous mode stays.
                if ((MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                    cameraMode = 2;
                    cameraTargetPlayer = MatchState.setPiecePlayer;
                }
                break;
            case 32:
            case 8192:
                if ((MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                    // While aiming, the camera looks at the aim point once there is one; otherwise
                    // it follows markedPlayerA.
                    if (MatchState.isTargeting()) {
                        if (MatchState.targetPoint != null) {
                            cameraMode = 6;
                        }
                        break;
                    }
                    cameraMode = 2;
                    cameraTargetPlayer = MatchState.markedPlayerA;
                }
                break;
            case 64:
                if (MatchState.subState == 524288) {
                    if ((MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                        cameraMode = 2;
                        cameraTargetPlayer = MatchState.setPiecePlayer;
                    }
                    break;
                }
                if (MatchState.subState == 262144 && (MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                    cameraMode = 2;
                    cameraTargetPlayer = MatchState.markedPlayerA;
                }
                break;
            // Entering the end-to-end pan: raw targets, a cap of 12 pixels per tick, and
            // cameraEndSide -1 so the first leg heads for the 32015 end.
            case 128:
                if (cameraMode != 7) {
                    cameraEndSide = -1;
                    cameraTargetX = -256;
                    cameraTargetY = screenWidth;
                    rawTargetViewY = true;
                    rawTargetViewX = true;
                    clampTarget = false;
                    cameraMaxSpeed = 12;
                    cameraFastMode = true;
                    cameraMode = 7;
                }
                break;
            case 1024:
                // On frameCounter 1 the camera snaps to the centre point (8471,16007).
                if (frameCounter == 1) {
                    cameraMode = 3;
                    cameraSnap = true;
                    cameraTargetX = 8471;
                    cameraTargetY = 16007;
                    break;
                }
                // After 22 frames, penalty sub-states (0x6000) follow the aim point or the taker
                // for the human side; any other sub-state falls back to the ball.
                if (frameCounter > 22) {
                    if ((MatchState.subState & 0x6000) != 0) {
                        if ((MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                            if (MatchState.setPiecePlayer[22] == 12) {
                                if (MatchState.targetPoint != null) {
                                    cameraMode = 6;
                                }
                                break;
                            }
                            if (MatchState.penaltyCount == 0 && MatchState.targetPoint != null) {
                                cameraMode = 2;
                                cameraTargetPlayer = MatchState.penaltyTaker;
                            }
                        }
                        break;
                    }
                    cameraMode = 0;
                }
                break;
            default:
                cameraMode = 0;
                break;
        }
        switch (cameraMode) {
            case 0:
                // The ball is followed only while y stays within 768 of the pitch ends
                // (-768..32783); beyond that the target stays where it was.
                if (MatchData.ball[1] > -768 && MatchData.ball[1] < 32783) {
                    cameraTargetX = MatchData.ball[0];
                    cameraTargetY = MatchData.ball[1];
                }
                break;
            case 1:
                // In possession the camera prefers the controlled player when it is the owner,
                // then any owner; with no possession it follows the ball.
                if ((MatchData.ball[10] & 0x80) != 0 && MatchData.ballOwner != null
                        && MatchData.controlledPlayer != null && MatchData.ballOwner == MatchData.controlledPlayer) {
                    cameraTargetX = MatchData.controlledPlayer[0];
                    cameraTargetY = MatchData.controlledPlayer[1];
                    break;
                }
                if (MatchData.ballOwner != null && (MatchData.ball[10] & 0x80) != 0) {
                    cameraTargetX = MatchData.ballOwner[0];
                    cameraTargetY = MatchData.ballOwner[1];
                    break;
                }
                if (MatchData.ball[1] > -768 && MatchData.ball[1] < 32783) {
                    cameraTargetX = MatchData.ball[0];
                    cameraTargetY = MatchData.ball[1];
                }
                break;
            case 2:
                cameraTargetX = cameraTargetPlayer[0];
                cameraTargetY = cameraTargetPlayer[1];
                rawTargetViewY = false;
                rawTargetViewX = false;
                break;
            case 5:
                // After the snap frame it sweeps slowly (cap 4) to the centre along the stand and
                // sets cameraSettled once within 5 pixels.
                if (!cameraSnap) {
                    cameraTargetX = -256 + (screenHeight >> 1);
                    cameraTargetY = 16007;
                    rawTargetViewY = true;
                    rawTargetViewX = false;
                    cameraMaxSpeed = 4;
                    cameraFastMode = true;
                    if (cameraReachedTarget()) {
                        cameraSettled = true;
                    }
                }
                break;
            case 6:
                cameraTargetX = MatchState.targetPoint[0];
                cameraTargetY = MatchState.targetPoint[1];
                break;
            // Pan legs: the view stays at the stand top, and when a leg arrives viewX is compared
            // with 1112 to pick the other end as the next target, at a cap of 3.
            case 7:
                cameraTargetX = -256 + (screenHeight >> 1);
                rawTargetViewY = true;
                cameraFastMode = true;
                if (cameraEndSide >= 0) {
                    cameraMaxSpeed = 4;
                } else {
                    cameraTargetY = 32015;
                }
                if (cameraReachedTarget()) {
                    if (viewX < 1112 && cameraEndSide != 1) {
                        cameraEndSide = 1;
                        cameraTargetY = 32015;
                    }
                    if (viewX > 1112 && cameraEndSide != 0) {
                        cameraEndSide = 0;
                        cameraTargetY = 0;
                    }
                    cameraTargetX = -256;
                    rawTargetViewY = true;
                    cameraMaxSpeed = 3;
                }
                break;
            case 8:
                // Mode 8 aims 768 units short of the player along pitch x.
                cameraTargetX = cameraTargetPlayer[0] - 768;
                cameraTargetY = cameraTargetPlayer[1];
                rawTargetViewY = false;
                rawTargetViewX = false;
                break;
            default:
                break;
        }
        // Keeps the target off the extreme edges so the view is not pushed to the stands.
        if (clampTarget) {
            if (cameraTargetX < 2560) {
                cameraTargetX = 2560;
            }
            if (cameraTargetX > 15662) {
                cameraTargetX = 15662;
            }
            if (cameraTargetY < 0) {
                cameraTargetY = 0;
            }
            if (cameraTargetY > 32015) {
                cameraTargetY = 32015;
            }
        }
        // Screen position of the target, before leading and centring.
        project(cameraTargetX, cameraTargetY, 0);
        // lead the camera ahead of the player on the ball
        if (cameraMode == 1 && (MatchData.ball[10] & 0x80) != 0 && MatchData.ballOwner != null
                && (MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
            // facing is player[17] in 256 steps per turn. Strictly between 64 and 192 counts as
            // facingLeft, exactly 64 or 192 as neither, and anything else as facingRight.
            int facingLeft = 0;
            int facingRight = 0;
            int facing;
            if ((facing = MatchData.ballOwner[17]) <= 192 && facing >= 64) {
                if (facing < 192 && facing > 64) {
                    facingLeft = 1;
                }
            } else {
                facingRight = 1;
            }
            // Team bit value 1 sets the lead's sign. With it set the view shifts to smaller x, by
            // a third when facingLeft and a tenth when facingRight; without it, to larger x by a
            // tenth or a third. player[22] of 85 drops the small lead.
            if ((MatchData.teams[MatchState.humanTeam][0] & 1) == 1) {
                if (facingLeft != 0) {
                    projected[0] -= cameraLeadLarge;
                } else if (facingRight != 0 && MatchData.ballOwner[22] != 85) {
                    projected[0] -= cameraLeadSmall;
                }
            } else if (facingLeft != 0 && MatchData.ballOwner[22] != 85) {
                projected[0] += cameraLeadSmall;
            } else if (facingRight != 0) {
                projected[0] += cameraLeadLarge;
            }
        } else if ((MatchData.ball[10] & 0x80) != 0 && (MatchData.teams[MatchState.humanTeam][0] & 2) == 0
                && MatchData.ballOwner != null) {
            int facing;
            if ((facing = MatchData.ballOwner[17]) <= 192 && facing >= 64) {
                if (facing < 192 && facing > 64) {
                    projected[0] -= cameraLeadMedium;
                }
            } else {
                projected[0] += cameraLeadMedium;
            }
        }
        // Centre the view on the target; the raw flags take the target fields directly.
        if (!rawTargetViewX) {
            viewX = projected[0] - (screenWidth >> 1);
        } else {
            viewX = cameraTargetY - (screenWidth >> 1);
        }
        if (!rawTargetViewY) {
            viewY = projected[1] - (viewHeight >> 1);
        } else {
            viewY = cameraTargetX - (viewHeight >> 1);
        }
        // Scrollable area: x 0..2224-screenWidth (139 crowd tiles of 16 pixels) and y from -256,
        // the stand top, to the bottom of the tile map.
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX > 2224 - screenWidth) {
            viewX = 2224 - screenWidth;
        }
        if (viewY < -256) {
            viewY = -256;
        }
        if (viewY > (mapHeight << 4) - viewHeight) {
            viewY = (mapHeight << 4) - viewHeight;
        }
        // Smoothing in 1/256 pixel. The view closes a quarter of the gap per tick while ball flag
        // 0x20 (without 0x400), 0x40 or 0x2000 is set, otherwise a sixth, capped at cameraMaxSpeed
        // pixels. Example: a 60-pixel gap gives 60*256/6 = 2560, a 10-pixel move.
        int moveX = viewX - smoothViewX << 8;
        int moveY = viewY - smoothViewY << 8;
        if (!cameraSnap) {
            int smoothStepX;
            int smoothStepY;
            if ((MatchData.ball[10] & 0x20) != 0 && (MatchData.ball[10] & 0x400) == 0
                    || (((MatchData.ball[10] & 0x40) != 0 ? 1 : 0) | ((MatchData.ball[10] & 0x2000) != 0 ? 1 : 0)) != 0) {
                smoothStepX = moveX / 4;
                smoothStepY = moveY / 4;
            } else {
                smoothStepX = moveX / 6;
                smoothStepY = moveY / 6;
            }
            // Normal following therefore caps at 7*16 = 112 pixels per tick.
            if (!cameraFastMode) {
                cameraMaxSpeed <<= 4;
            }
            if (smoothStepX > cameraMaxSpeed << 8) {
                smoothStepX = cameraMaxSpeed << 8;
            }
            if (smoothStepY > cameraMaxSpeed << 8) {
                smoothStepY = cameraMaxSpeed << 8;
            }
            if (smoothStepX < -cameraMaxSpeed << 8) {
                smoothStepX = -cameraMaxSpeed << 8;
            }
            if (smoothStepY < -cameraMaxSpeed << 8) {
                smoothStepY = -cameraMaxSpeed << 8;
            }
            viewX = smoothViewX + (smoothStepX >> 8);
            viewY = smoothViewY + (smoothStepY >> 8);
            smoothViewX = viewX;
            smoothViewY = viewY;
        } else {
            // A snap jumps to the aim and makes it the new smoothing base.
            cameraSnap = false;
            smoothViewX = viewX;
            smoothViewY = viewY;
        }
        // slots: 0-21 players, 22-43 jump shadows, 44 ball shadow, 45 ball, 46-48 pointers,
        // 49-52 goals, 53 extra actor, 54-57 corner flags
        screenPositions[46][0] = -999;
        // Pointer slots start at -999 and get real positions only for the human side's highlighted
        // players below.
        screenPositions[46][1] = -999;
        screenPositions[47][0] = -999;
        screenPositions[47][1] = -999;
        screenPositions[48][0] = -999;
        screenPositions[48][1] = -999;
        // Jump-shadow slots are reset too, so only airborne players get one.
        for (int n = 0; n < 22; n++) {
            screenPositions[n + 22][0] = -999;
            screenPositions[n + 22][1] = -999;
        }
        for (int team = 0; team < 2; team++) {
            for (int n = 0; n < 11; n++) {
                int[] player = MatchData.players[team][n];
                // Players are skipped when game mode 2 hides team 1 except its first player, and
                // when player[43] is 2 unless player[22] is 75.
                if ((MatchState.gameMode != 2 || team != 1 || n <= 0) && (player[43] != 2 || player[22] == 75)) {
                    project(player[0], player[1], player[2]);
                    screenPositions[team * 11 + n][0] = projected[0];
                    screenPositions[team * 11 + n][1] = projected[1];
                    // Height raises the key by the same factor project() uses for the screen lift.
                    depthKeys[team * 11 + n] = screenPositions[team * 11 + n][1] + (player[2] * -4769 >> 16);
                    // Airborne players also get a ground-level position in slots 22..43 for their
                    // shadow.
                    if (player[2] > 0) {
                        project(player[0], player[1], 0);
                        screenPositions[22 + team * 11 + n][0] = projected[0];
                        screenPositions[22 + team * 11 + n][1] = projected[1];
                        depthKeys[22 + team * 11 + n] = projected[1];
                    }
                    // Pointer slots for the human side: 46 for the controlled player (also the
                    // first player in states 256 and 16384, and the set-piece taker in 0x2000
                    // states), 47 for marked A or its alternate, 48 for marked B and its
                    // alternates.
                    if ((MatchData.teams[team][0] & 2) == 2) {
                        if (player != MatchData.controlledPlayer
                                && (MatchState.state != 256 && MatchState.state != 16384 || n != 0)
                                && (player != MatchState.setPiecePlayer || (MatchState.state & 0x2000) == 0)) {
                            if (player != MatchState.markedPlayerA && player != MatchState.markedPlayerAltA) {
                                if (player == MatchState.markedPlayerB || player == MatchState.markedPlayerAltB
                                        || player == MatchState.markedPlayerAltC) {
                                    project(player[0], player[1], player[2]);
                                    screenPositions[48][0] = projected[0];
                                    screenPositions[48][1] = projected[1];
                                    depthKeys[48] = screenPositions[48][1];
                                }
                            } else {
                                project(player[0], player[1], player[2]);
                                screenPositions[47][0] = projected[0];
                                screenPositions[47][1] = projected[1];
                                depthKeys[47] = screenPositions[47][1];
                            }
                        } else {
                            project(player[0], player[1], player[2]);
                            screenPositions[46][0] = projected[0];
                            screenPositions[46][1] = projected[1];
                            depthKeys[46] = screenPositions[46][1];
                        }
                    }
                }
            }
        }
        // Slot 44 is the ball's ground shadow and slot 45 the ball at its height.
        project(MatchData.ball[0], MatchData.ball[1], 0);
        screenPositions[44][0] = projected[0];
        screenPositions[44][1] = projected[1];
        depthKeys[44] = screenPositions[22][1];
        project(MatchData.ball[0], MatchData.ball[1], MatchData.ball[2]);
        screenPositions[45][0] = projected[0];
        screenPositions[45][1] = projected[1];
        // The ball shares its shadow's key; in state 4 with ball flag 0x100 clear it sorts 10
        // earlier.
        depthKeys[45] = depthKeys[44];
        if (MatchState.state == 4 && (MatchData.ball[10] & 0x100) == 0) {
            depthKeys[45] -= 10;
        }
        // Goals fill slots 49..52; the first and third get their keys nudged by 10 in a direction
        // set by ball flag 0x100.
        for (int n = 0; n < 4; n++) {
            project(goalPostPositions[n][0], goalPostPositions[n][1], 0);
            screenPositions[n + 49][0] = projected[0];
            screenPositions[n + 49][1] = projected[1];
            depthKeys[n + 49] = screenPositions[n + 49][1];
            if (n == 0 || n == 2) {
                if ((MatchData.ball[10] & 0x100) == 0) {
                    depthKeys[n + 49] += 10;
                } else if ((MatchData.ball[10] & 0x100) != 0) {
                    depthKeys[n + 49] -= 10;
                }
            }
        }
        // Slot 53 is the visible extra actor, when one exists and its [22] is non-zero.
        if (MatchData.actors[MatchData.visibleActor] != null && MatchData.actors[MatchData.visibleActor][22] != 0) {
            project(MatchData.actors[MatchData.visibleActor][0], MatchData.actors[MatchData.visibleActor][1],
                    MatchData.actors[MatchData.visibleActor][2]);
            screenPositions[53][0] = projected[0];
            screenPositions[53][1] = projected[1];
            depthKeys[53] = screenPositions[53][1] + (MatchData.actors[MatchData.visibleActor][2] * -4769 >> 16);
        }
        // Corner flags reuse the positions projected at load.
        for (int n = 0; n < 4; n++) {
            screenPositions[n + 54][0] = cornerPositions[n][0];
            screenPositions[n + 54][1] = cornerPositions[n][1];
            depthKeys[n + 54] = screenPositions[n + 54][1];
        }
        // From here on screenPositions are relative to the view.
        for (int n = 0; n < 58; n++) {
            screenPositions[n][0] -= viewX;
            screenPositions[n][1] -= viewY;
        }
        drawCount = 0;
        for (int n = 0; n < 58; n++) {
            // Visibility: players and the actor must lie within one sprite size of the view; jump
            // shadows only need x and y above minus twice the sprite width; goals and corner flags
            // use their own sizes; the ball, its shadow and the pointers are always listed.
            if ((n < 22 || n == 53) && screenPositions[n][0] > -playerSpriteWidth
                    && screenPositions[n][0] < screenWidth + playerSpriteWidth
                    && screenPositions[n][1] > -playerSpriteHeight
                    && screenPositions[n][1] < viewHeight + playerSpriteHeight
                    || n >= 22 && n < 44 && screenPositions[n][0] > -playerSpriteWidth << 1
                    && screenPositions[n][1] > -playerSpriteWidth << 1
                    || n >= 49 && n < 53 && screenPositions[n][0] > -netWidth
                    && screenPositions[n][0] < screenWidth + netWidth && screenPositions[n][1] > -netHeight
                    && screenPositions[n][1] < viewHeight + netHeight
                    || n >= 54 && n < 58 && screenPositions[n][0] > -cornerFlagWidth
                    && screenPositions[n][0] < screenWidth + cornerFlagWidth
                    && screenPositions[n][1] > -cornerFlagHeight
                    && screenPositions[n][1] < viewHeight + cornerFlagHeight
                    || n >= 44 && n < 46 || n >= 46 && n < 49) {
                // Draw kinds: 0 player, 1 jump shadow, 2 ball shadow, 3 ball, 4..6 pointers, 7..10
                // goals, 12 actor, 13..16 corner flags. Team is n/11 and index n mod 11.
                if (n < 22) {
                    drawList[drawCount][0] = 0;
                    drawList[drawCount][1] = n / 11;
                    drawList[drawCount][2] = (n - n / 11 * 11) % 11;
                    // Only listed players advance their animation, so an off-screen player keeps
                    // its frame until it comes back into view.
                    advanceAnimation(MatchData.players[drawList[drawCount][1]][drawList[drawCount][2]]);
                } else if (n < 44) {
                    int shadowIndex = n - 22;
                    drawList[drawCount][0] = 1;
                    drawList[drawCount][1] = shadowIndex / 11;
                    drawList[drawCount][2] = (shadowIndex - shadowIndex / 11 * 11) % 11;
                } else if (n == 44) {
                    drawList[drawCount][0] = 2;
                } else if (n == 45) {
                    drawList[drawCount][0] = 3;
                } else if (n == 46) {
                    drawList[drawCount][0] = 4;
                } else if (n == 47) {
                    drawList[drawCount][0] = 5;
                } else if (n == 48) {
                    drawList[drawCount][0] = 6;
                } else if (n < 53) {
                    drawList[drawCount][0] = n - 49 + 7;
                } else if (n == 53) {
                    drawList[drawCount][0] = 12;
                    drawList[drawCount][1] = MatchState.userTeam();
                    drawList[drawCount][2] = MatchData.actors[MatchData.visibleActor][13];
                } else if (n < 58) {
                    drawList[drawCount][0] = n - 54 + 13;
                }
                drawList[drawCount][3] = n;
                drawCount++;
            }
        }
        // Every slot is emptied before sorting.
        for (int n = 0; n < depthSlotCount; n++) {
            depthSlots[n] = -1;
        }
        // sort the draw list into depth slots by screen y
        for (byte entry = 0; entry < drawCount; entry++) {
            int depth;
            // Depth is screen y clamped to screenHeight. Pointers take the fixed depths
            // screenHeight+37..39, which land them in the last slots so they draw over everything.
            if ((depth = screenPositions[drawList[entry][3]][1]) > screenHeight) {
                depth = screenHeight;
            }
            if (drawList[entry][0] == 4) {
                depth = screenHeight + 39;
            } else if (drawList[entry][0] == 5) {
                depth = screenHeight + 38;
            } else if (drawList[entry][0] == 6) {
                depth = screenHeight + 37;
            }
            int slot;
            // Two pixels per slot; a y of 151 maps to slot 75. On a collision the entry moves up a
            // slot when y is at least screenHeight/4 (80) and down a slot above that line, until a
            // free slot is found.
            if ((slot = depth >> 1) < 0) {
                slot = 0;
            }
            if (slot < depthSlotCount) {
                while (depthSlots[slot] >= 0) {
                    if (depth >= screenHeight >> 2) {
                        slot--;
                        continue;
                    }
                    slot++;
                }
                depthSlots[slot] = entry;
            }
        }
        int replayMode = 0;
        // Recording turns on in state 2 and in state 1 sub-state 1048576, and off in state 1
        // sub-states 512 and 1024 once stateTimer is below 50; in any other state it keeps its
        // value.
        if (MatchState.state != 2 && (MatchState.state != 1 || MatchState.subState != 1048576)) {
            if (MatchState.state == 1 && (MatchState.subState == 512 || MatchState.subState == 1024)
                    && MatchState.stateTimer < 50) {
                recordingEnabled = false;
            }
        } else {
            recordingEnabled = true;
        }
        // Playback reads the frame marker at replayWrite, the playback cursor, and leaves
        // replayFrameRead on the frame's first draw entry for paint.
        if (replaying) {
            if (replayMode != 0 && replayMode != 2) {
                replayRead = -1;
                replaySource = null;
            } else {
                replayRead = replayWrite;
                replaySource = replayBuffer;
            }
            if (replaySource != null) {
                replayShadowFrame = replaySource[replayRead];
                // Restore the recorded view and clock so the pitch and the panel clock match that
                // frame.
                viewX = replaySource[replayRead + 1];
                viewY = replaySource[replayRead + 2];
                replaySeconds = replaySource[replayRead + 3] & 0xff;
                replayMinutes = replaySource[replayRead + 3] >> 8;
            } else {
                project(16007, 8471, 0);
                viewX = projected[0] - (screenWidth >> 1);
                viewY = projected[1] - (screenHeight >> 1);
                replaySeconds = -1;
                replayMinutes = -1;
            }
            if (replayMode != 0 && replayMode != 2) {
                replayRead += 4;
            } else {
                // The modulo wraps the cursor past the end of the ring.
                replayRead = (replayRead + 4) % 2880;
            }
            replayFrameRead = replayRead;
        } else if (recordingEnabled && GameCanvas.scene != 7) {
            // -32768 marks the start of a recorded frame
            replayBuffer[replayWrite] = -32768;
            // The rest of the frame header: view position, then the clock packed as minutes<<8 |
            // seconds; 12:34 packs to 12*256+34 = 3106. paint appends the frame's draw entries.
            replayBuffer[replayWrite + 1] = (short) viewX;
            replayBuffer[replayWrite + 2] = (short) viewY;
            replayBuffer[replayWrite + 3] = (short) (MatchState.minutes << 8 | MatchState.seconds & 0xff);
            replayWrite = (replayWrite + 4) % 2880;
        }
        // Seek state is recomputed each tick, so the button highlights last one tick per seek.
        if (replaying) {
            rewindPressed = false;
            forwardPressed = false;
            // Replay controls work only in states 131072 and 524288.
            if (MatchState.state == 131072 || MatchState.state == 524288) {
                int savedWrite = replayWrite;
                // Key bit 0x40 jumps to the newest frame and resumes; the end check below then
                // rewinds to the oldest frame and pauses.
                if ((GameCanvas.keyState & 0x40) != 0) {
                    replayWrite = replayEnd;
                    GameCanvas.keyState = 0;
                    replayPaused = false;
                    playbackStep = 1;
                } else {
                    if (!rewindTapped && !rewindHeld) {
                        if (!forwardTapped && !forwardHeld) {
                            if ((GameCanvas.keyState & 0x10) != 0) {
                                // Key bit 0x10 toggles pause; with no key down the seek speed
                                // resets and the step follows the pause state.
                                playbackStep = (replayPaused = !replayPaused) ? 0 : 1;
                                GameCanvas.keyState = 0;
                                SoundPlayer.frameKeys = 0;
                            } else if (GameCanvas.keyState == 0) {
                                seekSpeed = 1;
                                seekHoldTicks = 0;
                                if (replayPaused) {
                                    playbackStep = 0;
                                } else {
                                    playbackStep = 1;
                                }
                            }
                        } else {
                            // Forward seek: pause, then skip seekSpeed frames by stepping 4 shorts
                            // at a time to each next marker. Reaching replayEnd restores the
                            // starting frame and zeroes the speed.
                            forwardTapped = false;
                            replayPaused = true;
                            forwardPressed = true;
                            for (int n = 0; n < seekSpeed; n++) {
                                do {
                                    replayWrite = (replayWrite + 4) % 2880;
                                } while (replayBuffer[replayWrite] != -32768);
                                if (replayWrite == replayEnd) {
                                    replayWrite = savedWrite;
                                    seekSpeed = 0;
                                }
                            }
                            playbackStep = seekSpeed;
                        }
                    } else {
                        // Rewind works the same backward; adding 2880 before subtracting keeps the
                        // index non-negative.
                        rewindTapped = false;
                        replayPaused = true;
                        rewindPressed = true;
                        for (int n = 0; n < seekSpeed; n++) {
                            do {
                                replayWrite = (replayWrite + 2880 - 4) % 2880;
                            } while (replayBuffer[replayWrite] != -32768);
                            if (replayWrite == replayEnd) {
                                replayWrite = savedWrite;
                                seekSpeed = 0;
                            }
                        }
                        playbackStep = -seekSpeed;
                    }
                    // Holding key bit 1 or 2 raises the speed every 5 ticks, up to 3 frames per
                    // tick.
                    if (((GameCanvas.keyState & 2) != 0 || (GameCanvas.keyState & 1) != 0) && ++seekHoldTicks > 4 && seekSpeed < 3) {
                        seekSpeed++;
                        seekHoldTicks = 0;
                    }
                    // At the newest frame playback pauses; if it was playing it first wraps back
                    // to the oldest frame.
                    if (replayWrite == replayEnd) {
                        if (!replayPaused) {
                            replayWrite = replayStart;
                        }
                        replayPaused = true;
                        playbackStep = 0;
                        GameCanvas.keyState = 0;
                    }
                }
            }
        }
        // Each flag cycles frames 0..7, one per tick.
        for (int n = 0; n < 64; n++) {
            if (++crowdFlags[n][2] > 7) {
                crowdFlags[n][2] = 0;
            }
        }
        // Rain advances abs(playbackStep) steps, backward while rewinding, so it follows the
        // replay speed and freezes while paused.
        int steps = playbackStep;
        int direction = 1;
        if (steps < 0) {
            direction = -1;
        }
        if (weather > 0) {
            for (int step = 0; step < MathUtil.abs(steps); step++) {
                for (int drop = 0; drop < 100; drop++) {
                    // Each step moves a drop left and down by twice its layer speed, plus a
                    // parallax shift of a quarter of the view's x movement times layer+1.
                    rainX[drop] -= (rainDx[rainLayer[drop]] << 1) * direction;
                    rainX[drop] += (lastRainViewX - viewX) * (rainLayer[drop] + 1) >> 2;
                    rainY[drop] += (rainDy[rainLayer[drop]] << 1) * direction;
                    // Drops leaving the bottom, or the top when reversed, respawn at a random x
                    // and a random height within one screen above or inside the screen.
                    if (direction == 1 && rainY[drop] > screenHeight) {
                        rainY[drop] = -MathUtil.abs(MathUtil.nextRandom() % screenHeight) - (rainDy[rainLayer[drop]] << 1);
                        rainX[drop] = MathUtil.abs(MathUtil.nextRandom()
                                % (screenWidth + screenHeight + (rainDx[rainLayer[drop]] << 1)));
                    } else if (direction == -1 && rainY[drop] < 0) {
                        rainY[drop] = MathUtil.abs(MathUtil.nextRandom() % screenHeight) - (rainDy[rainLayer[drop]] << 1);
                        rainX[drop] = MathUtil.abs(MathUtil.nextRandom()
                                % (screenWidth + screenHeight + (rainDx[rainLayer[drop]] << 1)));
                    }
                }
            }
        }
        // Each piece tumbles 1..4 phases, falls the same number of pixels and drifts 1 pixel left.
        if (confettiEnabled || confettiActive) {
            int piece = 0;
            int base = 0;
            while (piece < confettiCount) {
                int spin = (MathUtil.nextRandom() & 3) + 1;
                confetti[base + 3] = (confetti[base + 3] + spin) % 6;
                confetti[base + 1] += spin;
                confetti[base]--;
                piece++;
                base += 4;
            }
        }
        // After 45 ticks the amount falls by 160 a tick; from 16384 it reaches 0 after 103 more
        // ticks, which ends confettiActive.
        if (++confettiTicks > 45 && (confettiAmount -= 160) <= 0) {
            confettiAmount = 0;
            confettiActive = false;
        }
        if (commentaryActive) {
            int line = -1;
            // Type 9 never shows a line; other types show commentaryLine from table
            // commentaryBase.
            if (commentaryType != 9) {
                line = commentaryLine;
            }
            // While active and outside scene 7, the message screen is reapplied each tick and the
            // panel hold kept at 30; the 30-tick commentaryTimer then switches commentary off.
            if (GameCanvas.scene != 7 && line >= 0) {
                MenuScreen.updateScreen(7);
                MenuScreen.counterTable[0] = commentaryBase + commentaryLine;
                MenuScreen.frameCounter = 1;
                setPanelState(0, 30);
            }
        }
        if (commentaryActive && --commentaryTimer == 0) {
            startCommentary(false, -1);
        }
        // The phase is managerAnimTicks / delay, so the counter resets once it reaches two delays;
        // with delay 3, ticks 0..2 show phase 0 and 3..5 phase 1.
        if (++managerAnimTicks / managerFrameDelays[managerMood] >= 2) {
            managerAnimTicks = 0;
        }
        // In training mode a shown panel's hold is pinned at 2, so the decrement below never lets
        // it close.
        if (panelState == 2 && MatchState.gameMode == 5) {
            panelHoldTicks = 2;
        }
        // The || means panelHoldTicks is decremented whenever the first test fails, including
        // while idle, so it drifts negative and setPanelState then accepts any state. States 0, 1,
        // 3 and 4 advance after 5 steps; state 2 waits out its hold, then pages the menu if more
        // lines remain, else closes.
        if (panelState != 5 && panelState != 2 && panelStep > 4 || --panelHoldTicks <= 0 && panelState == 2 && panelStep > 4) {
            if (panelState == 2 && MenuScreen.selectedIndex + MenuScreen.linesPerPage < MenuScreen.totalLines) {
                MenuScreen.selectedIndex += MenuScreen.linesPerPage;
                panelHoldTicks = 20;
                panelStep = 0;
            } else {
                // A new state starts at step 1.
                panelState++;
                panelStep = 0;
                panelStep++;
            }
        } else {
            panelStep++;
        }
        // Sparks move by their velocity and free their slot at age 20; they freeze while scene 7
        // is shown.
        if (GameCanvas.scene != 7) {
            for (int n = 0; n < 300; n++) {
                if (sparkAge[n] != -1) {
                    sparkData[n << 2] += sparkData[(n << 2) + 2];
                    sparkData[(n << 2) + 1] += sparkData[(n << 2) + 3];
                    if (++sparkAge[n] == 20) {
                        sparkAge[n] = -1;
                    }
                }
            }
        }
    }

    /**
     * Draws one frame from the state update left: the cached pitch and crowd, mud, pitch lines,
     * skidmarks, shadows and sprites in depth order (or the recorded frame), then flags, confetti,
     * rain, replay controls, skill bar, pointers, score, messages, panels and menus. Outside
     * replay, each sprite drawn is also appended to the replay ring while recording is on.
     */
    public static void paint(Graphics g) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        boolean replaying = replayActive;
        g.setClip(0, 0, 240, 320);
        // the pitch is cached in a wrapping 256x336 buffer; only newly exposed tiles are redrawn
        int scrollX = viewX;
        // The +256 makes the highest allowed view (-256) scroll position 0, which is also row 0 of
        // the crowd tile map.
        int scrollY = viewY + 256;
        int bufferX = scrollX % 256;
        int bufferY = scrollY % 336;
        // Tile columns and rows newly exposed since the last paint. A jump of more than 8 in
        // either axis, including the first paint when lastScroll is Integer.MAX_VALUE, redraws all
        // 16 columns (the whole 256-wide buffer) and no rows.
        int tilesX = (scrollX >> 4) - (lastScrollX >> 4);
        int tilesY = (scrollY >> 4) - (lastScrollY >> 4);
        if (tilesX < 0) {
            tilesX = -tilesX;
        }
        if (tilesY < 0) {
            tilesY = -tilesY;
        }
        if (tilesX > 8 || tilesY > 8) {
            tilesX = 16;
            tilesY = 0;
        }
        if (tilesX > 0) {
            int drawX = bufferX >> 4 << 4;
            int drawY = bufferY & ~0xf;
            int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
            int mapIndex = (scrollY >> 4) * mapWidth + (scrollX >> 4);
            // Scrolling right, the new columns are the rightmost ones, 240 pixels on minus the
            // extra columns, wrapped into the 256-wide buffer; tilesX 2 starts 224 pixels right of
            // the view's first column.
            if (scrollX > lastScrollX) {
                if ((drawX += 240 - (tilesX - 1 << 4)) >= 256) {
                    drawX -= 256;
                }
                // The crowd and map indices move across by the same number of columns.
                crowdIndex += 15 - (tilesX - 1);
                mapIndex += 15 - (tilesX - 1);
            }
            int columnCrowd = crowdIndex;
            // The map starts 17 rows up because the loop adds a row before each draw. The net 16
            // rows undo the 256-pixel shift, so map row 0 is view y 0, while crowd rows start at
            // view y -256.
            int columnMap = mapIndex - 17 * mapWidth;
            int column = 0;
            while (column < tilesX) {
                int cellCrowd = columnCrowd;
                int cellMap = columnMap;
                // 21 rows of 16 pixels fill the 336-pixel buffer height, wrapping at its bottom.
                for (int row = 21; row > 0; row--) {
                    drawMapTile(pitchBufferGraphics, drawX, drawY, cellMap += mapWidth);
                    // Only 2224 crowd entries exist (16 rows of 139), so tiles below the stands
                    // get only the map tile.
                    if (cellCrowd < 2224) {
                        int tile = crowdTiles[cellCrowd] & 0xffff;
                        pitchBufferGraphics.setClip(drawX, drawY, 16, 16);
                        // The source cell is at x (tile>>4)*16 and y (tile%16)*16, and the 16x16
                        // clip shows only that cell; tile 37 shows the cell at x 32, y 80.
                        pitchBufferGraphics.drawImage(crowdImage, drawX - (tile >> 4 << 4), drawY - (tile % 16 << 4), 20);
                    }
                    cellCrowd += 139;
                    drawY += 16;
                    if (drawY >= 336) {
                        drawY = 0;
                    }
                }
                drawX += 16;
                if (drawX >= 256) {
                    drawX = 0;
                }
                column++;
                columnCrowd++;
                columnMap++;
            }
        }
        // Scrolling down, new rows start 320-(tilesY-1)*16 pixels below the view's first row,
        // wrapping at 336; 16 columns per row fill the 256-pixel width.
        if (tilesY > 0) {
            int drawX = bufferX >> 4 << 4;
            int drawY = bufferY & ~0xf;
            int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
            int mapIndex = (scrollY >> 4) * mapWidth + (scrollX >> 4);
            if (scrollY > lastScrollY) {
                if ((drawY += 320 - (tilesY - 1 << 4)) >= 336) {
                    drawY -= 336;
                }
                crowdIndex += (20 - (tilesY - 1)) * 139;
                mapIndex += (20 - (tilesY - 1)) * mapWidth;
            }
            int rowCrowd = crowdIndex;
            // 16 rows up, as in the column pass; cellMap is pre-incremented, hence the -1 below.
            int rowMap = mapIndex - 16 * mapWidth;
            int row = 0;
            while (row < tilesY) {
                int cellCrowd = rowCrowd;
                int cellMap = rowMap;
                cellMap--;
                for (int column = 16; column > 0; column--) {
                    drawMapTile(pitchBufferGraphics, drawX, drawY, ++cellMap);
                    if (cellCrowd < 2224) {
                        int tile = crowdTiles[cellCrowd] & 0xffff;
                        pitchBufferGraphics.setClip(drawX, drawY, 16, 16);
                        pitchBufferGraphics.drawImage(crowdImage, drawX - (tile >> 4 << 4), drawY - (tile % 16 << 4), 20);
                    }
                    cellCrowd++;
                    drawX += 16;
                    if (drawX >= 256) {
                        drawX = 0;
                    }
                }
                drawY += 16;
                if (drawY >= 336) {
                    drawY = 0;
                }
                row++;
                rowCrowd += 139;
                rowMap += mapWidth;
            }
        }
        // Four copies of the wrapped buffer, offset by the scroll position, tile the screen so a
        // wrap seam inside the buffer still shows as one continuous pitch.
        g.drawImage(pitchBuffer, -bufferX, -bufferY, 20);
        g.drawImage(pitchBuffer, -bufferX + 256, -bufferY, 20);
        g.drawImage(pitchBuffer, -bufferX, -bufferY + 336, 20);
        g.drawImage(pitchBuffer, -bufferX + 256, -bufferY + 336, 20);
        lastScrollX = scrollX;
        lastScrollY = scrollY;
        // Mud palette 1 when dry, 0 in rain.
        int mudPalette = 1;
        if (weather > 0) {
            mudPalette = 0;
        }
        for (int n = 0; n < 3; n++) {
            // Left halves end at the anchor and right halves start there, both centred vertically
            // on it.
            mudLeftSprite.draw(g, mudPositions[n][0] - mudLeftSprite.width(0) - viewX,
                    mudPositions[n][1] - (mudLeftSprite.height(0) >> 1) - viewY, 0, mudPalette, 20, 0);
            mudRightSprite.draw(g, mudPositions[n][0] - viewX,
                    mudPositions[n][1] - (mudRightSprite.height(0) >> 1) - viewY, 0, mudPalette, 20, 0);
        }
        // Lines are clipped to the view height. The centre line keeps one colour; the other lines
        // switch colour with the weather.
        g.setClip(0, 0, 240, viewHeight);
        g.setColor(8959352);
        // count is in ints, so 14 draws 7 points as 6 segments and 8 draws 4 points as 3 segments.
        drawLines(g, centreLine, 0, 14);
        if (weather == 0) {
            g.setColor(12249238);
        } else {
            g.setColor(10933378);
        }
        drawLines(g, boundaryLine, 0, 14);
        drawLines(g, boxLineA, 0, 8);
        drawLines(g, boxLineB, 0, 8);
        drawLines(g, boxLineC, 0, 8);
        drawLines(g, boxLineD, 0, 8);
        g.setColor(8959352);
        // Arcs 0 and 1 keep the centre-line colour, and arcs from 2 on take the weather colour.
        for (int n = 0; n < 10; n++) {
            if (n == 2) {
                if (weather == 0) {
                    g.setColor(12249238);
                } else {
                    g.setColor(10933378);
                }
            }
            if (n < 7) {
                int arcX = arcCentres[n << 1] - (arcSizes[n << 1] >> 1);
                int arcY = arcCentres[(n << 1) + 1] - (arcSizes[(n << 1) + 1] >> 1);
                int arcWidth = arcSizes[n << 1];
                int arcHeight = arcSizes[(n << 1) + 1];
                int startAngle = arcAngles[n << 1];
                int arcAngle = arcAngles[(n << 1) + 1];
                // Outline arcs 0..6 are culled against the view, using the width for both axes;
                // arcs 7..9 are filled without a test.
                if (arcX + arcWidth >= viewX && arcX <= viewX + 240 && arcY + arcWidth >= viewY
                        && arcY <= viewY + viewHeight) {
                    g.drawArc(arcX - viewX, arcY - viewY, arcWidth, arcHeight, startAngle, arcAngle);
                }
            } else {
                int arcX = arcCentres[n << 1] - (arcSizes[n << 1] >> 1);
                int arcY = arcCentres[(n << 1) + 1] - (arcSizes[(n << 1) + 1] >> 1);
                int arcWidth = arcSizes[n << 1];
                int arcHeight = arcSizes[(n << 1) + 1];
                int startAngle = arcAngles[n << 1];
                int arcAngle = arcAngles[(n << 1) + 1];
                g.fillArc(arcX - viewX, arcY - viewY, arcWidth, arcHeight, startAngle, arcAngle);
            }
        }
        // Marks more than a radius off screen are skipped. Below screen y 96 they use the lower
        // palette, matching the grass palette split at tile row 6 (6*16 = 96).
        for (int n = 0; n < 256; n += 4) {
            if (skidmarks[n] >= 0) {
                int markX = skidmarks[n] - viewX;
                int markY = skidmarks[n + 1] - viewY;
                if (markX >= -skidmarkRadius && markX <= screenWidth + skidmarkRadius && markY >= -skidmarkRadius
                        && markY <= screenHeight + skidmarkRadius) {
                    int palette = skidPaletteUpper;
                    if (skidmarks[n + 1] > 96) {
                        palette = skidPaletteLower;
                    }
                    skidmarkSprite.draw(g, skidmarks[n] - viewX, skidmarks[n + 1] - viewY, skidmarks[n + 3], palette, 3,
                            skidmarks[n + 2]);
                }
            }
        }
        // Ground crosshair (frame 1) under the aim point while the human side aims in state 1024
        // sub-state 16384 or targeting in 8192; the raised crosshair (frame 0) is drawn later,
        // over the players.
        if ((MatchState.state == 1024 && MatchState.subState == 16384 || MatchState.state == 8192 && MatchState.isTargeting())
                && (MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
            project(MatchState.targetPoint[0], MatchState.targetPoint[1], 0);
            projected[0] -= viewX;
            projected[1] -= viewY;
            g.setClip(0, 0, 240, viewHeight);
            g.setColor(16711935);
            crosshairSprite.draw(g, projected[0], projected[1], 1, 0, 3, 0);
        }
        // Net shadows sit at fixed projected positions at both ends.
        netShadowSprite.draw(g, 260 - viewX, 243 - viewY, 0, 0, 20, 0);
        netShadowSprite.draw(g, 1817 - viewX, 243 - viewY, 1, 0, 20, 0);
        for (int n = 0; n < 4; n++) {
            cornerShadowSprite.draw(g, cornerPositions[n][0] - viewX, cornerPositions[n][1] - viewY, n, 0, 20, 0);
        }
        // Boards step down the stand sides, each row 71 pixels lower and 36 further out, cycling
        // frames 0..3 on the left and 4..7 on the right until past the map bottom.
        int leftBoardX = 398;
        int rightBoardX = 1783;
        int boardY = -14;
        int boardFrame = 0;
        while (boardY < mapHeight << 4) {
            adboardSprite.draw(g, leftBoardX - viewX, boardY - viewY, boardFrame, 0, 20, 0);
            adboardSprite.draw(g, rightBoardX - viewX, boardY - viewY, boardFrame + 4, 0, 20, 0);
            leftBoardX -= 36;
            rightBoardX += 36;
            boardY += 71;
            boardFrame++;
            boardFrame &= 3;
        }
        // Live sprites are drawn only outside replay; during replay drawReplayFrame draws the
        // recorded entries instead.
        if (!replaying) {
            for (int team = 0; team < 2; team++) {
                for (int n = 0; n < 11; n++) {
                    shadowDrawn[team][n] = false;
                }
            }
            // shadows of airborne players, drawn at their ground position
            for (int slot = 0; slot < depthSlotCount; slot++) {
                byte entry;
                // Pass 1, jump shadows: drawn, marked in shadowDrawn and recorded as type-1
                // entries (512 is 1<<9).
                if ((entry = depthSlots[slot]) >= 0 && drawList[entry][0] == 1) {
                    int[] player = MatchData.players[drawList[entry][1]][drawList[entry][2]];
                    playerFrame(player);
                    int shadowFrame = 0;
                    // Animations 16 and 27 pick a moving shadow frame; every other animation uses
                    // frame 0.
                    if (player[51] == 16 || player[51] == 27) {
                        shadowFrame = 1 + ((7 + (player[17] + 16 >> 5) & 7) << 3) + player[50] & 7;
                    }
                    g.setClip(0, 0, 240, viewHeight);
                    shadowSprite.draw(g, screenPositions[drawList[entry][3]][0] - shadowSprite.width(shadowFrame) + 4,
                            screenPositions[drawList[entry][3]][1] - shadowSprite.height(shadowFrame) + 2, shadowFrame, 0,
                            20, 0);
                    shadowDrawn[drawList[entry][1]][drawList[entry][2]] = true;
                    if (recordingEnabled && GameCanvas.scene != 7) {
                        replayBuffer[replayWrite] = 512;
                        replayBuffer[replayWrite + 1] = (short) screenPositions[drawList[entry][3]][0];
                        replayBuffer[replayWrite + 2] = (short) screenPositions[drawList[entry][3]][1];
                        replayBuffer[replayWrite + 3] = (short) shadowFrame;
                        replayWrite = (replayWrite + 4) % 2880;
                    }
                }
            }
            // Pass 2: ground shadows for players and the actor entry that got no jump shadow this
            // frame.
            for (int slot = 0; slot < depthSlotCount; slot++) {
                byte entry;
                if ((entry = depthSlots[slot]) >= 0 && (drawList[entry][0] == 0 || drawList[entry][0] == 12)
                        && !shadowDrawn[drawList[entry][1]][drawList[entry][2]]) {
                    int[] player = MatchData.players[drawList[entry][1]][drawList[entry][2]];
                    playerFrame(player);
                    int shadowFrame = 0;
                    if (player[51] == 16 || player[51] == 27) {
                        shadowFrame = 1 + ((7 + (player[17] + 16 >> 5) & 7) << 3) + player[50] & 7;
                    }
                    g.setClip(0, 0, 240, viewHeight);
                    shadowSprite.draw(g, screenPositions[drawList[entry][3]][0] - shadowSprite.width(shadowFrame) + 4,
                            screenPositions[drawList[entry][3]][1] - shadowSprite.height(shadowFrame) + 2, shadowFrame, 0,
                            20, 0);
                }
            }
            // Pass 3, everything else in depth order: the ball with its shadow, goals, corner
            // flags and players. Pointer kinds only store their position for the pointer pass.
            for (int slot = 0; slot < depthSlotCount; slot++) {
                byte entry;
                if ((entry = depthSlots[slot]) >= 0) {
                    if (drawList[entry][0] != 0 && drawList[entry][0] != 12) {
                        if (drawList[entry][0] == 2) {
                            g.setClip(0, 0, 240, viewHeight);
                            // Ball flag 0x20000 hides both ball and shadow.
                            if ((MatchData.ball[10] & 0x20000) == 0) {
                                if (recordingEnabled && GameCanvas.scene != 7) {
                                    // The shadow entry records the owner as player[54]<<1 | team,
                                    // with team in bit 0 of ball[14] and index in the rest. The
                                    // ball follows in a second entry of the same type, and
                                    // drawReplayFrame reads the two as a pair.
                                    replayBuffer[replayWrite] = (short) (drawList[entry][0] << 9);
                                    replayBuffer[replayWrite + 1] = (short) screenPositions[drawList[entry][3]][0];
                                    replayBuffer[replayWrite + 2] = (short) screenPositions[drawList[entry][3]][1];
                                    int owner = MatchData.players[MatchData.ball[14] & 1][MatchData.ball[14] >> 1][54] << 1
                                            | MatchData.ball[14] & 1;
                                    replayBuffer[replayWrite + 3] = (short) owner;
                                    replayWrite = (replayWrite + 4) % 2880;
                                }
                                shadowSprite.draw(g, screenPositions[drawList[entry][3]][0] - (shadowSprite.width(64) >> 1) - 2,
                                        screenPositions[drawList[entry][3]][1] - shadowSprite.height(64) + 1, 64, 0, 20, 0);
                                project(MatchData.ball[0], MatchData.ball[1], MatchData.ball[2]);
                                projected[0] -= viewX;
                                projected[1] -= viewY;
                                // The 7x7 ball image is placed 3 left and 5 up from the projected
                                // point.
                                projected[0] -= 3;
                                projected[1] -= 5;
                                // Four spin frames come from bits 2..3 of ball[13].
                                spriteFrame = MatchData.ball[13] >> 2 & 3;
                                if (recordingEnabled && GameCanvas.scene != 7) {
                                    replayBuffer[replayWrite] = (short) (drawList[entry][0] << 9);
                                    replayBuffer[replayWrite + 1] = (short) projected[0];
                                    replayBuffer[replayWrite + 2] = (short) projected[1];
                                    replayBuffer[replayWrite + 3] = (short) spriteFrame;
                                    replayWrite = (replayWrite + 4) % 2880;
                                }
                                // Frames are 7x7 cells stacked in one column, and when frame*7
                                // exceeds the image height the cell comes from a second column 7
                                // pixels right; with a 14-pixel image, frame 3 gives 21 > 14, the
                                // cell at x 7, y 7.
                                int regionX = spriteFrame * 7 > ballImage.getHeight() ? 7 : 0;
                                int regionY = spriteFrame * 7 > ballImage.getHeight() ? spriteFrame * 7 - ballImage.getHeight()
                                        : spriteFrame * 7;
                                drawImageRegion(g, ballImage, projected[0], projected[1], 7, 7, regionX, regionY, 0);
                            }
                        } else if (drawList[entry][0] != 4 && drawList[entry][0] != 5 && drawList[entry][0] != 6) {
                            if (drawList[entry][0] >= 7 && drawList[entry][0] <= 10) {
                                drawNet(g, drawList[entry][0] - 7, false);
                                if (recordingEnabled && GameCanvas.scene != 7) {
                                    replayBuffer[replayWrite] = (short) (drawList[entry][0] << 9);
                                    // Net entries carry the wobble frame in the second short, or
                                    // -1 while still.
                                    if (netWobbling) {
                                        replayBuffer[replayWrite + 1] = (short) netWobbleSequences[netWobbleStrength][netWobbleFrame];
                                    } else {
                                        replayBuffer[replayWrite + 1] = -1;
                                    }
                                    replayBuffer[replayWrite + 2] = 0;
                                    replayBuffer[replayWrite + 3] = 0;
                                    replayWrite = (replayWrite + 4) % 2880;
                                }
                            } else if (drawList[entry][0] >= 13 && drawList[entry][0] <= 16) {
                                drawCornerFlag(g, drawList[entry][0] - 13);
                                if (recordingEnabled && GameCanvas.scene != 7) {
                                    replayBuffer[replayWrite] = (short) (drawList[entry][0] << 9);
                                    replayBuffer[replayWrite + 1] = 0;
                                    replayBuffer[replayWrite + 2] = 0;
                                    replayBuffer[replayWrite + 3] = 0;
                                    replayWrite = (replayWrite + 4) % 2880;
                                }
                            }
                        } else {
                            // Pointer kinds 4..6 fill pairs 0..2.
                            pointerPositions[drawList[entry][0] - 4 << 1] = (short) screenPositions[drawList[entry][3]][0];
                            pointerPositions[(drawList[entry][0] - 4 << 1) + 1] = (short) screenPositions[drawList[entry][3]][1];
                        }
                    } else {
                        int[] player;
                        if (drawList[entry][0] == 0) {
                            player = MatchData.players[drawList[entry][1]][drawList[entry][2]];
                        } else {
                            player = MatchData.actors[MatchData.visibleActor];
                        }
                        int frame = playerFrame(player);
                        // Index 0 of each team is drawn as the keeper.
                        int keeper = 0;
                        if (drawList[entry][2] == 0) {
                            keeper = 1;
                        }
                        // Look bits: 8 team, 6..7 sprite group from animInfo[anim][1], 5 keeper,
                        // and 0..4 player[44] as head, skin and alt-head bits. Team 1, group 2,
                        // outfield, player[44] 13 gives 256+128+13 = 397.
                        int look = (drawList[entry][1] & 1) << 8 | (animInfo[player[51]][1] & 3) << 6 | (keeper & 1) << 5
                                | (player[44] >> 3 & 3) << 3 | (player[44] >> 1 & 3) << 1 | player[44] & 1;
                        g.setClip(0, 0, 240, viewHeight);
                        boolean hasBall = (player[10] & 0x2000) != 0;
                        // Sprites are anchored 24 left of and 48 above the foot point.
                        drawPlayer(g, screenPositions[drawList[entry][3]][0] - 24, screenPositions[drawList[entry][3]][1] - 48,
                                frame, look, hasBall);
                        if (recordingEnabled && GameCanvas.scene != 7) {
                            // Keepers are recorded as type 11 (0x1600 is 11<<9) and others as type
                            // 0, with the look in the low 9 bits. The last short packs frame<<2,
                            // has-ball<<1, and whether a jump shadow was drawn.
                            if (drawList[entry][2] == 0) {
                                replayBuffer[replayWrite] = (short) (0x1600 | look & 0x1ff);
                            } else {
                                replayBuffer[replayWrite] = (short) (0 | look & 0x1ff);
                            }
                            replayBuffer[replayWrite + 1] = (short) screenPositions[drawList[entry][3]][0];
                            replayBuffer[replayWrite + 2] = (short) screenPositions[drawList[entry][3]][1];
                            replayBuffer[replayWrite + 3] = (short) (frame << 2 | ((player[10] & 0x2000) != 0 ? 1 : 0) << 1
                                    | (shadowDrawn[drawList[entry][1]][drawList[entry][2]] ? 1 : 0));
                            replayWrite = (replayWrite + 4) % 2880;
                        }
                    }
                }
            }
        }
        // Outside the panel, the manager shows only in the stand during the listed sub-states or
        // in training screen 5.
        drawManager(g, false);
        if ((MatchState.state == 1024 && MatchState.subState == 16384 || MatchState.state == 8192 && MatchState.isTargeting())
                && (MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
            project(MatchState.targetPoint[0], MatchState.targetPoint[1], MatchState.targetPoint[2]);
            projected[0] -= viewX;
            projected[1] -= viewY;
            g.setClip(0, 0, 240, viewHeight);
            g.setColor(16711935);
            crosshairSprite.draw(g, projected[0], projected[1], 0, 0, 3, 0);
        }
        // Flags left of x 1456 use the first palette (team 0's colours), the rest the second; each
        // is drawn with its bottom at its height above the pitch top.
        if (MatchState.state != 2 && MatchState.gameMode != 5) {
            for (int n = 0; n < 64; n++) {
                int palette;
                if (crowdFlags[n][0] < 1456) {
                    palette = 0;
                } else {
                    palette = 1;
                }
                crowdFlagSprite.draw(g, crowdFlags[n][0] - viewX, -viewY - crowdFlags[n][1], crowdFlags[n][2], palette, 36, 0);
            }
        }
        // The tunnel is drawn only while the clock is in its first minute.
        if (MatchState.minutes == 0 && MatchState.gameMode != 5) {
            drawImageRegion(g, tunnelImage, 1086 - viewX, -167 - viewY, tunnelImage.getWidth(), tunnelImage.getHeight(), 0, 0,
                    0);
        }
        if (!replaying && MatchState.gameMode != 5 && MatchState.state == 1
                && (MatchState.subState == 4096 || MatchState.subState == 1) && (confettiEnabled || confettiActive)) {
            g.setClip(0, 0, 240, viewHeight);
            int piece = 0;
            int base = 0;
            // confettiAmount>>8 pieces are drawn, so the shower thins as the amount falls.
            while (piece < confettiAmount >> 8) {
                int height;
                // Phases 0..2 give heights 3, 2, 1 in the base colour and phases 3..5 heights 0,
                // 1, 2 in a lighter shade, which makes each strip appear to tumble.
                if (confetti[base + 3] < 3) {
                    height = 3 - confetti[base + 3];
                    g.setColor(confetti[base + 2]);
                } else {
                    height = confetti[base + 3] - 3;
                    g.setColor(confetti[base + 2] + 3355443);
                }
                // Positions wrap modulo the screen; a piece whose stored position passed the
                // screen gets a new random spot.
                g.fillRect((confetti[base] - viewX & 0xffff) % 240, (confetti[base + 1] - viewY & 0xffff) % 320 - height >> 1,
                        3, height);
                if (confetti[base] > 240 || confetti[base + 1] > 320) {
                    confetti[base] = 240 * (MathUtil.nextRandom() & 0xff) >> 8;
                    confetti[base + 1] = 320 * (MathUtil.nextRandom() & 0xff) >> 8;
                }
                piece++;
                base += 4;
            }
        }
        if (MatchState.gameMode != 5 && weather > 0) {
            g.setClip(0, 0, 240, viewHeight);
            for (int drop = 0; drop < 100; drop++) {
                int band;
                // Band 0 is above the pitch, band 1 the first 96 pixels of it, band 2 below; each
                // band has four segment colours.
                if (viewY + rainY[drop] < 0) {
                    band = 0;
                } else if (viewY + rainY[drop] < 96) {
                    band = 1;
                } else {
                    band = 2;
                }
                for (int segment = 0; segment < 4; segment++) {
                    // Each drop is four quarter-length segments along its layer's slant, each with
                    // its own colour.
                    int startX = rainX[drop] - (rainDx[rainLayer[drop]] * segment >> 2);
                    int endX = startX - (rainDx[rainLayer[drop]] >> 2);
                    int startY = rainY[drop] + (rainDy[rainLayer[drop]] * segment >> 2);
                    int endY = startY + (rainDy[rainLayer[drop]] >> 2) - 1;
                    g.setColor(rainColors[band][segment]);
                    g.drawLine(startX, startY, endX, endY);
                }
            }
            lastRainViewX = viewX;
        }
        int replayMode = 0;
        // During state 524288 replays the offside line runs between the projections of both
        // touchlines (x 0 and 16942) at offsideY.
        if (replaying && MatchState.state == 524288) {
            g.setColor(16711680);
            project(0, offsideY, 0);
            offsideLine[0] = projected[0];
            offsideLine[1] = projected[1];
            project(16942, offsideY, 0);
            offsideLine[2] = projected[0];
            offsideLine[3] = projected[1];
            drawLines(g, offsideLine, 0, 4);
        }
        // Restore the draw cursor update chose; drawReplayFrame leaves replayRead on the next
        // marker, which the controls below adopt as the next frame.
        replayRead = replayFrameRead;
        drawReplayFrame(g, replaying, replayMode);
        if (GameCanvas.scene != 7) {
            if (replaying && MatchState.gameMode != 5) {
                g.setClip(0, 0, 240, 320);
                // The replay icon blinks, 5 frames on and 5 off.
                if (frameCounter % 10 < 5) {
                    replayIconSprite.draw(g, 3, 3, 1, 0, 0, 0);
                }
                g.setColor(14150087);
                // Control panel rows from screenHeight-66 to screenHeight-21, 6 pixels in from
                // each side, filled with the stipple tile.
                int panelTop = screenHeight - 20 - 2 - 39 - 5;
                int panelBottom = screenHeight - 20 - 1;
                int panelRight = screenWidth - 6;
                g.setClip(6, panelTop, panelRight - 6, panelBottom - panelTop);
                for (int x = 6; x < panelRight; x += stippleImage.getWidth()) {
                    for (int y = panelTop; y < panelBottom; y += stippleImage.getHeight()) {
                        g.drawImage(stippleImage, x, y, 20);
                    }
                }
                g.drawRect(6, panelTop, panelRight - 6 - 1, panelBottom - panelTop - 1);
                // Button captions above the rewind, play and forward buttons.
                TextBuffer rewindLabel = new TextBuffer("4");
                MenuScreen.drawMenuText(g, screenWidth - 5 - 1 - 9 - 48 + (replayButtonSprite.width(0) >> 1),
                        screenHeight - 20 - 1 - 39 - 3, 1, rewindLabel, 0, 1, 5, 0, 17);
                TextBuffer playLabel = new TextBuffer("5");
                MenuScreen.drawMenuText(g, screenWidth - 5 - 1 - 6 - 32 + (replayButtonSprite.width(0) >> 1),
                        screenHeight - 20 - 1 - 39 - 3, 1, playLabel, 0, 1, 5, 0, 17);
                TextBuffer forwardLabel = new TextBuffer("6");
                MenuScreen.drawMenuText(g, screenWidth - 5 - 1 - 3 - 16 + (replayButtonSprite.width(0) >> 1),
                        screenHeight - 20 - 1 - 39 - 3, 1, forwardLabel, 0, 1, 5, 0, 17);
                MenuScreen.loadText(forwardLabel, 328, 0);
                MenuScreen.drawMenuText(g, 14, screenHeight - 20 - 1 - 39 - 3 - 2, 1, forwardLabel, 0, forwardLabel.length(), 5, 0, 20);
                if (replayOwnerTeam >= 0 && replayOwnerPlayer >= 0) {
                    // The name comes from the user's squad list for the user's team, otherwise
                    // from MenuScreen.altPage.
                    int nameSet = replayOwnerTeam == MatchState.userTeam() ? 0 : MenuScreen.altPage;
                    TextBuffer ownerName = MenuScreen.decodeUtf8(MenuScreen.squads[nameSet][replayOwnerPlayer * 3], 0, -1);
                    MenuScreen.drawMenuText(g, 14, screenHeight - 20 - 1 - 13 - 3, 1, ownerName, 0, ownerName.length(), 5, 0, 20);
                }
                timeText.setCharAt(0, ' ');
                // A total of 100 minutes or more fills the leading character; otherwise it stays
                // blank. 93 minutes 7 seconds reads " 93:07".
                if (replayMinutes + MatchState.periodStartMinutes[MatchState.period] >= 100) {
                    timeText.setCharAt(0, (char) ((replayMinutes + MatchState.periodStartMinutes[MatchState.period]) / 100 + 48));
                    timeText.setCharAt(1,
                            (char) ((replayMinutes + MatchState.periodStartMinutes[MatchState.period] - 100) / 10 + 48));
                } else {
                    timeText.setCharAt(1, (char) ((replayMinutes + MatchState.periodStartMinutes[MatchState.period]) / 10 + 48));
                }
                timeText.setCharAt(2, (char) ((replayMinutes + MatchState.periodStartMinutes[MatchState.period]) % 10 + 48));
                timeText.setCharAt(4, (char) (replaySeconds / 10 + 48));
                timeText.setCharAt(5, (char) (replaySeconds % 10 + 48));
                MenuScreen.drawMenuText(g, screenWidth - 14, screenHeight - 20 - 1 - 13 - 3, 1, timeText, 0, timeText.length(), 5, 0, 24);
                int rewindFrame;
                // Pressed buttons use frames 3 and 5; play shows frame 1 while paused and 4 while
                // playing.
                if (!rewindPressed) {
                    rewindFrame = 0;
                } else {
                    rewindFrame = 3;
                }
                replayButtonSprite.draw(g, screenWidth - 5 - 1 - 9 - 48, screenHeight - 20 - 1 - 26, rewindFrame, 0, 0, 0);
                int playFrame;
                if (replayPaused) {
                    playFrame = 1;
                } else {
                    playFrame = 4;
                }
                replayButtonSprite.draw(g, screenWidth - 5 - 1 - 6 - 32, screenHeight - 20 - 1 - 26, playFrame, 0, 0, 0);
                int forwardFrame;
                if (!forwardPressed) {
                    forwardFrame = 2;
                } else {
                    forwardFrame = 5;
                }
                replayButtonSprite.draw(g, screenWidth - 5 - 1 - 3 - 16, screenHeight - 20 - 1 - 26, forwardFrame, 0, 0, 0);
                int barY = screenHeight - 20 - 1 - 26 + 1;
                int barWidth = screenWidth - 77;
                g.setColor(16777215);
                g.drawRect(10, barY, barWidth, 8);
                // Progress is the cursor's distance from replayStart around the ring; with
                // barWidth 163 and progress 1440, 163*10000/2880 = 565 and 1440*565/10000 = 81,
                // the bar's middle.
                int progress;
                if ((progress = replayRead - replayStart) < 0) {
                    progress = 2880 - replayStart + replayRead;
                }
                g.fillRect(10 + progress * (barWidth * 10000 / 2880) / 10000, barY, 1, 8);
                // While playing, the cursor moves to the marker drawReplayFrame stopped at, so one
                // recorded frame is shown per paint.
                if ((replayMode == 0 || replayMode == 2) && !replayPaused) {
                    replayWrite = replayRead;
                }
            }
        }
        if (GameCanvas.scene != 7 && MatchState.gameMode == 5) {
            // Training steps 1 and 4 open dialog screen 5 with texts 566 (with the score) and 496,
            // and steps 6 and 7 open screen 14.
            if (TrainingState.step == 1) {
                MenuScreen.dialogArgs[2] = 566;
                MenuScreen.dialogArgs[3] = TrainingState.score;
                MenuScreen.updateScreen(5);
                MenuScreen.frameCounter = 1;
            } else if (TrainingState.step == 4 && MenuScreen.dialogArgs[2] != 496) {
                MenuScreen.dialogArgs[2] = 496;
                MenuScreen.dialogArgs[3] = 0;
                MenuScreen.updateScreen(5);
                MenuScreen.frameCounter = 1;
            } else if (TrainingState.step == 6 || TrainingState.step == 7) {
                MenuScreen.updateScreen(14);
                MenuScreen.frameCounter = 1;
            }
        }
        if (!replaying) {
            int barY = -1;
            int barX = -1;
            // Skill bar 60 pixels wide, placed 67 above and 30 left of the player's foot. Zone
            // bounds are scaled by 520/1000 and the cursor by 490/1000 into pixel offsets from the
            // inner left edge.
            if (SkillBar.state == 1) {
                if (MatchData.controlledPlayer != null) {
                    project(MatchData.controlledPlayer[0], MatchData.controlledPlayer[1], MatchData.controlledPlayer[2]);
                    projected[0] -= viewX + 30;
                    projected[1] -= viewY;
                    barX = projected[0];
                    barY = projected[1];
                } else if (MatchState.subState == 32768 || MatchState.state == 2048) {
                    project(MatchState.setPiecePlayer[0], MatchState.setPiecePlayer[1], 0);
                    projected[0] -= viewX + 30;
                    projected[1] -= viewY;
                    barX = projected[0];
                    barY = projected[1];
                }
                int innerLeft = barX + 4;
                int innerRight = barX + 60 - 4;
                g.setClip(0, 0, 240, viewHeight);
                skillBarSprite.draw(g, barX, barY - 67, 0, 0, 0, 0);
                skillBarSprite.draw(g, barX + 60 - 4, barY - 67, 3, 0, 0, 0);
                // The middle of the bar is tiled with frame 1 every 4 pixels between the end caps.
                for (int x = innerLeft; x <= innerRight - 4; x += 4) {
                    skillBarSprite.draw(g, x, barY - 67, 1, 0, 0, 0);
                }
                for (int zone = 0; zone < SkillBar.zoneCount; zone++) {
                    int zoneStart = innerLeft + SkillBar.zones[zone << 1] * 520 / 1000;
                    int zoneEnd = innerLeft + SkillBar.zones[(zone << 1) + 1] * 520 / 1000;
                    g.setClip(zoneStart, barY - 67, zoneEnd - zoneStart, 12);
                    for (int x = zoneStart; x <= zoneEnd + 4; x += 4) {
                        skillBarFillSprite.draw(g, x + 1, barY - 67, 2, 0, 0, 0);
                    }
                }
                g.setClip(0, 0, 240, viewHeight);
                int cursorX = SkillBar.cursor * 490 / 1000;
                skillBarSprite.draw(g, barX + cursorX + 4, barY - 67, 4, 0, 0, 0);
            }
            // Pointers are hidden during state 1 sub-states in mask 0x100f.
            if (MatchState.state != 1 || (MatchState.subState & 0x100f) == 0) {
                g.setClip(0, 0, 240, viewHeight);
                for (int pointer = 0; pointer < 3; pointer++) {
                    projected[0] = pointerPositions[pointer << 1];
                    projected[1] = pointerPositions[(pointer << 1) + 1];
                    // A pointer left at -999 on both axes is skipped.
                    if ((projected[0] != -999 || projected[1] != -999) && GameCanvas.scene != 7) {
                        int pointerPalette = 0;
                        switch (pointer) {
                            case 0:
                                // Pointer 0 shows only while the skill bar is active or in state
                                // 67108864.
                                if (SkillBar.state != 1 && MatchState.state != 67108864) {
                                    break;
                                }
                                continue;
                            case 1:
                                if (MatchState.markedPlayerA == null && MatchState.markedPlayerAltA == null
                                        || (MatchData.teams[MatchState.humanTeam][0] & 2) == 0) {
                                    continue;
                                }
                                pointerPalette = 4;
                                break;
                            case 2:
                                if (MatchState.markedPlayerB == null && MatchState.markedPlayerAltB == null
                                        && MatchState.markedPlayerAltC == null || MatchState.state == 8192
                                        || (MatchData.teams[MatchState.humanTeam][0] & 2) == 0) {
                                    continue;
                                }
                                // In states 67108864 and 536870912, a pointer 2 off the left edge
                                // takes markedPlayerAltC's coordinates.
                                if (projected[0] < 0 && (MatchState.state == 67108864 || MatchState.state == 536870912)
                                        && MatchState.markedPlayerAltC != null) {
                                    projected[0] = MatchState.markedPlayerAltC[0];
                                    projected[1] = MatchState.markedPlayerAltC[1];
                                }
                                pointerPalette = 2;
                                break;
                            default:
                                break;
                        }
                        int flashing = 0;
                        // Flashing and offside colours apply outside game mode 3, outside mode 1
                        // period 4, and outside state 1 sub-states in mask 0x1ea00.
                        if (MatchState.gameMode != 3 && (MatchState.gameMode != 1 || MatchState.period != 4)
                                && (MatchState.state != 1 || (MatchState.subState & 0x1ea00) == 0)) {
                            if ((MatchData.teams[MatchState.humanTeam][0] & 2) == 2) {
                                if ((MatchData.ball[10] & 0x20) != 0) {
                                    continue;
                                }
                                if (MatchState.highlightSwitch && (pointer == 1 || pointer == 2)) {
                                    if (MatchState.markedPlayerB != null && pointer == 1 && MatchState.state != 64) {
                                        continue;
                                    }
                                    flashing = 1;
                                }
                                if (MatchState.state != 67108864 && MatchState.highlightedPlayer != null) {
                                    if (MatchState.highlightedPlayer == MatchState.markedPlayerA && pointer == 1) {
                                        flashing = 1;
                                    }
                                    if (MatchState.highlightedPlayer == MatchState.markedPlayerB && pointer == 2) {
                                        flashing = 1;
                                    }
                                }
                            }
                            // On odd frames a flashing pointer alternates between palettes 1 and
                            // 5.
                            if (flashing != 0 && (frameCounter & 1) != 0) {
                                if (pointerBlink[pointer]) {
                                    pointerPalette = 1;
                                    pointerBlink[pointer] = false;
                                } else {
                                    pointerPalette = 5;
                                    pointerBlink[pointer] = true;
                                }
                            }
                            if (pointer == 1 || pointer == 2) {
                                int[] marked;
                                if (pointer == 1) {
                                    marked = MatchState.markedPlayerA;
                                } else {
                                    marked = MatchState.markedPlayerB;
                                }
                                if (marked == null) {
                                    continue;
                                }
                                // Palette 3 warns of offside when the marked player is past the
                                // opposing offside line in the direction team bit value 1 selects.
                                if (MenuScreen.offsideWarning == 1 && ((MatchData.teams[MatchState.userTeam()][0] & 1) == 1
                                        && marked[1] < MatchState.offsideLines[MatchState.userTeam() ^ 1]
                                        || (MatchData.teams[MatchState.userTeam()][0] & 1) == 0
                                        && marked[1] > MatchState.offsideLines[MatchState.userTeam() ^ 1])) {
                                    pointerPalette = 3;
                                }
                            }
                            // The pointer sits 12 left of and 54 above the foot point.
                            projected[0] -= 12;
                            projected[1] -= 54;
                            int height = screenHeight;
                            int arrowFrame = 0;
                            int pointerWidth = pointerSprite.width(0);
                            int pointerHeight = pointerSprite.height(0);
                            // pointers off screen are pinned to the edge and turned into arrows
                            if (projected[0] >= 0 || projected[1] >= 0) {
                                // A pointer pinned to the left edge adds arrow frame 1, the right
                                // edge 3 and the top 2, and a pinned pointer is kept inside the
                                // screen vertically.
                                if (projected[0] < 0) {
                                    arrowFrame++;
                                    projected[0] = 0;
                                    if (projected[1] < 0) {
                                        projected[1] = 0;
                                    } else if (projected[1] > height - pointerWidth) {
                                        projected[1] = height - pointerWidth;
                                    }
                                } else if (projected[0] > screenWidth - pointerHeight) {
                                    arrowFrame += 3;
                                    projected[0] = screenWidth - pointerHeight - pointerHeight;
                                    if (projected[1] < 0) {
                                        projected[1] = 0;
                                    } else if (projected[1] > height - pointerWidth) {
                                        projected[1] = height - pointerWidth;
                                    }
                                }
                                if (projected[1] < 0) {
                                    arrowFrame += 2;
                                    projected[1] = 0;
                                } else if (projected[1] > height - pointerHeight) {
                                    projected[1] = height - pointerHeight - pointerHeight;
                                }
                                int[] target = null;
                                switch (pointer) {
                                    case 0:
                                        target = MatchData.controlledPlayer;
                                        break;
                                    case 1:
                                        target = MatchState.markedPlayerA;
                                        break;
                                    case 2:
                                        target = MatchState.markedPlayerB;
                                        break;
                                    default:
                                        break;
                                }
                                if (target != null) {
                                    // Squad flag 8 on that player switches the pointer to frame 4,
                                    // as with the card icon.
                                    if ((MenuScreen.squads[0][target[54] * 3 + 2][0] & 8) != 0) {
                                        arrowFrame = 4;
                                    }
                                    pointerSprite.draw(g, projected[0], projected[1], arrowFrame, pointerPalette, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            if (MatchState.gameMode != 5) {
                if (GameCanvas.scene != 7 && (MatchState.state & 0x40000088) == 0) {
                    if (MatchState.gameMode != 2 && (MatchState.state != 1 || MatchState.subState != 512
                            || MatchState.userTeam() != (MatchData.ball[14] & 1))) {
                        // The score bar is hidden during state 1 sub-states in mask 0x1003.
                        if (MatchState.state != 1 || (MatchState.subState & 0x1003) == 0) {
                            g.setClip(0, 0, 240, 320);
                            scoreBoardSprite.draw(g, 11, scoreBoardY, 0, 0, 0, 0);
                            MenuScreen.drawMenuText(g, 26, scoreTextY, 1, MenuScreen.shortNames[0], 0, 3, 5, 0, 20);
                            MenuScreen.drawMenuText(g, 141, scoreTextY, 1, MenuScreen.shortNames[1], 0, 3, 5, 0, 20);
                            short homeGoals;
                            // Scores of 10 or more show two digits (12 gives "1","2"); smaller
                            // ones get a blank first character.
                            if ((homeGoals = MatchData.teams[0][6]) >= 10) {
                                scoreText.setCharAt(0, (char) (homeGoals / 10 + 48));
                                scoreText.setCharAt(1, (char) (homeGoals - 10 + 48));
                            } else {
                                scoreText.setCharAt(0, ' ');
                                scoreText.setCharAt(1, (char) (homeGoals + 48));
                            }
                            MenuScreen.drawMenuItem(g, 51, scoreTextY, 1, scoreText, 0, 2, 5, 20);
                            short awayGoals;
                            if ((awayGoals = MatchData.teams[1][6]) >= 10) {
                                scoreText.setCharAt(0, (char) (awayGoals / 10 + 48));
                                scoreText.setCharAt(1, (char) (awayGoals - 10 + 48));
                            } else {
                                scoreText.setCharAt(0, ' ');
                                scoreText.setCharAt(1, (char) (awayGoals + 48));
                            }
                            MenuScreen.drawMenuItem(g, 166, scoreTextY, 1, scoreText, 0, 2, 5, 20);
                        }
                        if ((MatchState.state != 1 || (MatchState.subState & 0x1003) == 0) && MatchState.gameMode != 3
                                && MatchState.period != 4) {
                            int minute;
                            // The shown minute is the period's start minute plus the elapsed
                            // minutes.
                            if ((minute = MatchState.periodStartMinutes[MatchState.period] + MatchState.minutes) >= 100) {
                                timeText.setCharAt(0, (char) (minute / 100 + 48));
                                timeText.setCharAt(1, (char) ((minute - 100) / 10 + 48));
                            } else {
                                timeText.setCharAt(1, (char) (minute / 10 + 48));
                            }
                            timeText.setCharAt(2, (char) (minute % 10 + 48));
                            timeText.setCharAt(4, (char) (MatchState.seconds / 10 + 48));
                            timeText.setCharAt(5, (char) (MatchState.seconds % 10 + 48));
                            MenuScreen.drawMenuText(g, 83, scoreTextY, 1, timeText, 0, 6, 5, 0, 20);
                        }
                    }
                    // The player name bar shows only while the message panel is idle.
                    if (panelState == 5) {
                        if (MatchState.state != 8 && MatchState.state != 1073741824
                                && (MatchState.state != 1 || (MatchState.subState & 0x1003) == 0)) {
                            g.setClip(0, 0, 240, 320);
                            playerNameSprite.draw(g, 11, playerNameY, 0, 0, 0, 0);
                        }
                        int team = MatchState.userTeam();
                        int[] shown;
                        if (MatchState.gameMode != 3 && MatchState.state != 1024) {
                            if (MatchData.controlledPlayer != null) {
                                shown = MatchData.controlledPlayer;
                            } else {
                                shown = MatchState.markedPlayerB;
                            }
                        } else {
                            shown = MatchState.penaltyTaker;
                            team = MatchState.penaltyTeam;
                        }
                        // In states 0x20, 0x2000 (not targeting) and 0x40 with sub-state 0x40000,
                        // the name shows marked player A instead.
                        if ((MatchState.state & 0x20) != 0 || (MatchState.state & 0x40) != 0 && (MatchState.subState & 0x40000) != 0
                                || (MatchState.state & 0x2000) != 0 && !MatchState.isTargeting()
                                && MatchState.markedPlayerA != null) {
                            shown = MatchState.markedPlayerA;
                        }
                        int hidden = 0;
                        // With nobody to show, the bar is hidden unless state mask 0x2400c300 or
                        // state 1 sub-states 0x30 apply to a human side, which shows the keeper.
                        if (shown == null) {
                            if ((MatchState.state & 0x2400c300) == 0 && (MatchState.state != 1 || (MatchState.subState & 0x30) == 0)
                                    || (MatchData.teams[MatchState.humanTeam][0] & 2) != 2) {
                                hidden = 1;
                            } else {
                                shown = MatchData.players[MatchState.userTeam()][0];
                            }
                        }
                        if (MatchState.state != 8 && MatchState.state != 1073741824
                                && (shown != null || (MatchData.teams[MatchState.humanTeam][0] & 2) == 2
                                && MatchState.subState == 262144 || MatchState.gameMode == 3 || MatchState.state == 1024)
                                && (MatchState.state != 1 || (MatchState.subState & 0x1003) == 0) && hidden == 0) {
                            int nameSet = team == MatchState.userTeam() ? 0 : MenuScreen.altPage;
                            TextBuffer name = MenuScreen.decodeUtf8(MenuScreen.squads[nameSet][shown[54] * 3], 0, -1);
                            MenuScreen.drawMenuText(g, 54, playerNameTextY, 1, name, 0, name.length(), 5, 0, 20);
                            // The position code, text 40 upward, is drawn left of the name.
                            int numberLength = MenuScreen.loadText(name, MenuScreen.positionCodes[MatchData.teams[0][4]][shown[13]] + 40, 0);
                            MenuScreen.drawMenuText(g, 26, playerNameTextY, 1, name, 0, numberLength, 5, 0, 1);
                            g.setClip(0, 0, 240, 320);
                            cardIconOffset = 3;
                            int panelRight = playerNameSprite.width(0);
                            // Card icons stack leftward from the right of the bar: frame 1 when
                            // player[43] is 1, frame 3 for flag 0x1000000, frame 6 for squad flag
                            // 8.
                            if (shown[43] == 1) {
                                cardIconSprite.draw(g, panelRight + 11 - cardIconOffset, playerNameTextY + 3, 1, 0, 24, 0);
                                cardIconOffset += cardIconSprite.width(1) + 2;
                            }
                            if ((shown[10] & 0x1000000) != 0) {
                                cardIconSprite.draw(g, panelRight + 11 - cardIconOffset, playerNameTextY + 3, 3, 0, 24, 0);
                                cardIconOffset += cardIconSprite.width(3) + 2;
                            }
                            if (MatchState.subState != 4 && MatchState.subState != 8
                                    && (MenuScreen.squads[0][shown[54] * 3 + 2][0] & 8) != 0) {
                                cardIconSprite.draw(g, panelRight + 11 - cardIconOffset, playerNameTextY + 3, 6, 0, 24, 0);
                            }
                        }
                        int staminaWidth;
                        if (hidden != 0) {
                            staminaWidth = 0;
                        } else {
                            // Condition 0..5000 scales to 1..91 pixels, and the rest of the
                            // 90-pixel bar is painted over; condition 2500 gives 46, covering 44
                            // pixels from x 58.
                            staminaWidth = MenuScreen.playerCondition[shown[45]] * 90 / 5000 + 1;
                        }
                        g.setColor(16128);
                        g.fillRect(staminaWidth + 12, staminaBarY, 90 - staminaWidth, 3);
                    }
                    if (MatchState.state == 1 && (MatchState.subState & 0x1000) != 0) {
                        MenuScreen.nameText.setLength(0);
                        MenuScreen.nameText.append(MenuScreen.teamNames[0]);
                        if (MatchState.period != 0) {
                            MenuScreen.nameText.append(" " + String.valueOf(MatchData.teams[0][6]));
                        }
                        int homeLineY = screenHeight >> 4 << 1;
                        if (MenuScreen.containsCjk(MenuScreen.nameText.toString())) {
                            homeLineY += 15;
                        }
                        MenuScreen.drawMenuText(g, screenWidth >> 1, homeLineY, 2, MenuScreen.nameText, 0, MenuScreen.nameText.length(), 0, 0, 17);
                        if (MatchState.period == 0) {
                            MenuScreen.loadText(MenuScreen.scratchText, 332, 7);
                            MenuScreen.drawMenuText(g, screenWidth >> 1, (screenHeight >> 4) * 3, 2, MenuScreen.scratchText, 0,
                                    MenuScreen.scratchText.length(), 0, 0, 17);
                        }
                        MenuScreen.nameText.setLength(0);
                        MenuScreen.nameText.append(MenuScreen.teamNames[1]);
                        if (MatchState.period != 0) {
                            MenuScreen.nameText.append(" " + String.valueOf(MatchData.teams[1][6]));
                        }
                        int awayLineY = screenHeight >> 4 << 2;
                        if (MenuScreen.containsCjk(MenuScreen.nameText.toString())) {
                            awayLineY += 15;
                        }
                        MenuScreen.drawMenuText(g, screenWidth >> 1, awayLineY, 2, MenuScreen.nameText, 0, MenuScreen.nameText.length(), 0, 0, 17);
                    }
                    drawGoalText(g);
                }
                if (GameCanvas.scene != 7) {
                    // Centre-screen message chosen from match state, as a line of text table 332.
                    int message = -1;
                    if (MatchState.state == 4) {
                        switch (MatchState.eventState) {
                            case 64:
                                message = 1;
                                break;
                            case 16777216:
                                message = 0;
                                break;
                            case 67108864:
                                message = 2;
                                break;
                            case 268435456:
                                if (MatchState.eventKind == 4) {
                                    message = 19;
                                    break;
                                }
                                message = 3;
                                break;
                            default:
                                break;
                        }
                    } else if (MatchState.state == 1) {
                        if (MatchState.subState == 8) {
                            switch (MatchState.period) {
                                case 0:
                                    if (MatchState.minutes < 1) {
                                        message = 4;
                                    }
                                    break;
                                case 1:
                                    if (MatchState.minutes < 1) {
                                        message = 5;
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (MatchState.minutes < 1) {
                                        message = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (MatchState.subState == 512) {
                            message = 16;
                        } else if (MatchState.subState == 1024) {
                            message = 15;
                        }
                    } else if (MatchState.state == 65536) {
                        if (MatchState.eventKind == 3) {
                            if (MatchState.bookedPlayer[43] == 2) {
                                message = 13;
                            } else {
                                message = 12;
                            }
                        }
                    } else if (MatchState.state == 8) {
                        switch (MatchState.period) {
                            case 0:
                                message = 8;
                                break;
                            case 1:
                            case 3:
                                message = 20;
                                break;
                            case 2:
                                message = 18;
                                break;
                            default:
                                break;
                        }
                    } else if (MatchState.state == 1073741824) {
                        // A drawn match decided on penalties: the shoot-out goals ([15]) decide.
                        int ownGoals = MatchData.teams[MatchState.userTeam()][6] + MatchData.teams[MatchState.userTeam()][15];
                        // The opponent's total is built the same way, from the other team's goals
                        // and shoot-out goals.
                        int otherGoals = MatchData.teams[MatchState.userTeam() ^ 1][6] + MatchData.teams[MatchState.userTeam() ^ 1][15];
                        if (ownGoals > otherGoals) {
                            message = 9;
                        } else if (ownGoals == otherGoals) {
                            message = 10;
                        } else {
                            message = 11;
                        }
                    } else if (MatchState.subState == 8192 && MatchState.period != 4) {
                        message = 17;
                    }
                    // Message 16 is skipped here; that one is shown as the animated goal letters.
                    if (message >= 0 && message != 16) {
                        g.setClip(0, 0, 240, 320);
                        int length = MenuScreen.loadText(MenuScreen.scratchText, 332, message);
                        MenuScreen.drawMenuText(g, screenWidth >> 1, screenHeight >> 1, 2, MenuScreen.scratchText, 0, length, 0, 0, 1);
                    }
                }
            }
            // The sliding panel draws the menu for screens 5..10 unless idle; otherwise the menu
            // paints directly.
            if (panelState != 5 && (MenuScreen.screenState == 6 || MenuScreen.screenState == 7 || MenuScreen.screenState == 8 || MenuScreen.screenState == 9
                    || MenuScreen.screenState == 5 || MenuScreen.screenState == 10)) {
                drawPanel(g);
            } else {
                MenuScreen.paint(g);
            }
            // Overlays drawn last so they sit above the HUD.
            if (MatchState.gameMode != 5 && GameCanvas.scene != 7 && MatchState.state != 128) {
                drawFormation(g);
                drawPenaltyShootout(g);
                drawSparks(g);
                drawGoalText(g);
            }
        } else {
            MenuScreen.paint(g);
        }
        frameCounter++;
    }

    /**
     * Loads the two mud halves sharing one palette file and anchors three patches on the mid-width
     * line x 8471, at both ends and halfway; the end patches are pulled a third of a sprite width
     * inward.
     */
    private static void loadMud() {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        byte[] mudPalette = ResourceLoader.loadBytes("/mudleftpal.bin");
        // Bytes 4 and 5 hold the little-endian palette size; two palettes follow the 8-byte
        // header.
        int paletteSize = mudPalette[4] & 0xff | (mudPalette[5] & 0xff) << 8;
        mudLeftSprite = Sprite.loadPaletted("/mudleft.spr", mudPalette, 8, paletteSize / 3, 2, true);
        mudRightSprite = Sprite.loadPaletted("/mudright.spr", mudPalette, 8, paletteSize / 3, 2, true);
        mudPositions = new int[3][2];
        for (int n = 0; n < 3; n++) {
            switch (n) {
                case 0:
                    project(8471, 0, 0);
                    mudPositions[0][0] = projected[0];
                    mudPositions[0][1] = projected[1];
                    mudPositions[0][0] += mudLeftSprite.width(0) / 3;
                    break;
                case 1:
                    project(8471, 16007, 0);
                    mudPositions[1][0] = projected[0];
                    mudPositions[1][1] = projected[1];
                    break;
                default:
                    project(8471, 32015, 0);
                    mudPositions[2][0] = projected[0];
                    mudPositions[2][1] = projected[1];
                    mudPositions[2][0] -= mudLeftSprite.width(0) / 3;
                    break;
            }
        }
    }

    /**
     * Marks every record empty and restarts at record 0.
     */
    private static void clearSkidmarks() {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        for (int n = 0; n < 256; n += 4) {
            skidmarks[n] = -1;
        }
        skidmarkIndex = 0;
    }

    /**
     * Adds a mark at a player's ground position, every tick in rain and every second tick when
     * dry. Marks within 16 pixels of screen y 96 are dropped, so none straddles the palette split.
     */
    public static void addSkidmark(int[] player) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        if (weather > 0 || weather == 0 && (frameCounter & 1) == 0) {
            project(player[0], player[1], 0);
            if (projected[1] + 16 < 96 || projected[1] - 16 > 96) {
                skidmarks[skidmarkIndex] = projected[0];
                skidmarks[skidmarkIndex + 1] = projected[1];
                int frame;
                int flip;
                // The facing octant picks one of three frames plus a transform code; facing 100
                // gives (116 & 255)>>5 = 3, frame 1 with code 5.
                switch ((player[17] + 16 & 0xff) >> 5) {
                    case 0:
                        frame = 0;
                        flip = 0;
                        break;
                    case 1:
                        frame = 1;
                        flip = 0;
                        break;
                    case 2:
                        frame = 2;
                        flip = 0;
                        break;
                    case 3:
                        frame = 1;
                        flip = 5;
                        break;
                    case 4:
                        frame = 0;
                        flip = 2;
                        break;
                    case 5:
                        frame = 1;
                        flip = 3;
                        break;
                    case 6:
                        frame = 2;
                        flip = 1;
                        break;
                    default:
                        flip = 6;
                        frame = 1;
                        break;
                }
                skidmarks[skidmarkIndex + 2] = flip;
                skidmarks[skidmarkIndex + 3] = frame;
                // Records wrap at 64 ints, replacing the oldest of 16 marks.
                if ((skidmarkIndex += 4) >= 64) {
                    skidmarkIndex = 0;
                }
            }
        }
    }

    /**
     * Builds the two flag palettes from crowdColors and scatters 64 flags over the stand columns
     * at random heights and frames.
     */
    private static void loadCrowdFlags() {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        // Team 0's palette comes from entries 0 and 1; those entries are then overwritten with
        // team 1's pair for the second palette.
        byte[] homeFlagPalette = buildFlagPalette(crowdColors);
        crowdColors[0] = crowdColors[2];
        crowdColors[1] = crowdColors[3];
        byte[] awayFlagPalette = buildFlagPalette(crowdColors);
        byte[] palette = new byte[60];
        System.arraycopy(homeFlagPalette, 0, palette, 0, 30);
        System.arraycopy(awayFlagPalette, 0, palette, 30, 30);
        crowdFlagSprite = Sprite.loadPaletted("/crowdflag.spr", palette, 0, 10, 2, false);
        crowdFlags = new int[64][4];
        for (int n = 0; n < 64; n++) {
            // Height 96..351 pixels above the pitch top.
            crowdFlags[n][1] = 96 + MathUtil.abs(MathUtil.nextRandom() % 256);
            crowdFlags[n][2] = MathUtil.abs(MathUtil.nextRandom() % 8);
            crowdFlags[n][3] = MathUtil.abs(MathUtil.nextRandom() % 2);
            // A column is drawn again while (column-10) mod 13 is 0..3, which keeps flags out of
            // four-column gaps at 10..13, 23..26 and so on.
            int column;
            // skip the stand gangways
            while (((column = MathUtil.abs(MathUtil.nextRandom() % 139)) - 10) % 13 == 0 || (column - 10 - 1) % 13 == 0
                    || (column - 10 - 2) % 13 == 0 || (column - 10 - 3) % 13 == 0) {}
            // Flags over columns 64..75 are lifted another 64 pixels.
            if (column > 63 && column <= 75 && crowdFlags[n][1] / 16 > 2) {
                crowdFlags[n][1] += 64;
            }
            crowdFlags[n][0] = column << 4;
        }
    }

    /**
     * Builds a 30-byte, 10-colour palette: entry 0 stays zero, then four darkening shades of each
     * of two colours. Shade s subtracts (45-3s)*s*1000/1200 per channel: 0, 35, 65, 90, so 200
     * becomes 200, 165, 135, 110.
     */
    private static byte[] buildFlagPalette(int[] colors) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return null;
        }
        int colorIndex = 0;
        int offset = 3;
        byte[] palette = new byte[30];
        for (int color = 0; color < 2; color++) {
            for (int shade = 0; shade < 4; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int shaded;
                    if ((shaded = (colors[colorIndex] >> (2 - channel << 3) & 0xff)
                            - (45 - shade * 3) * shade * 1000 / 1200) < 0) {
                        shaded = 0;
                    }
                    palette[offset + channel] = (byte) shaded;
                }
                offset += 3;
            }
            colorIndex++;
        }
        return palette;
    }

    /**
     * Draws the four body layers of one sprite group, the leg layers when the frame has them, and
     * the ball overlay, choosing palettes from the look bits packed in paint or read from a replay
     * entry.
     */
    private static void drawPlayer(Graphics g, int x, int y, int frame, int look, boolean hasBall) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        int kitPalette = look >> 8 & 1;
        int group = look >> 6 & 3;
        int keeper = look >> 5 & 1;
        int headPalette = look >> 3 & 3;
        int skinPalette = look >> 1 & 3;
        // With the alt-head bit set, the head uses skin palettes 4-6, offset by the skin bits.
        if ((look & 1) != 0) {
            headPalette = skinPalette + 4;
        }
        int shortsPalette;
        // In rain the shorts follow the team palette, and when dry the skin bits, matching how
        // load stage 0 filled layer 1.
        if (weather > 0) {
            shortsPalette = kitPalette;
        } else {
            shortsPalette = skinPalette;
        }
        // Keepers from the goalkeeper set use palette 0, and keepers from other sets the keeper
        // slots 2 and 3.
        if (keeper != 0) {
            if (group == 2) {
                kitPalette = 0;
                shortsPalette = 0;
            } else {
                kitPalette = 2;
                shortsPalette = 3;
            }
        }
        kitSprites[group][0].draw(g, x, y, frame, kitPalette, 0, 0);
        kitSprites[group][1].draw(g, x, y, frame, shortsPalette, 0, 0);
        kitSprites[group][2].draw(g, x, y, frame, skinPalette, 0, 0);
        kitSprites[group][3].draw(g, x, y, frame, headPalette, 0, 0);
        // A lookup equal to the table length means the frame has no legs.
        if (legLookup[group][frame] != legLookup[group].length) {
            legSprites[0].draw(g, x, y, legLookup[group][frame], kitPalette, 0, 0);
            legSprites[1].draw(g, x, y, legLookup[group][frame], skinPalette, 0, 0);
        }
        if (hasBall) {
            ballOverlaySprites[group].draw(g, x, y, frame, 0, 0, 0);
        }
    }

    /**
     * Draws an untransformed sub-rectangle with its top-left at x,y; a region reaching past the
     * image edge is not drawn.
     */
    private static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int sourceX,
            int sourceY, int transform) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        if (sourceX + width <= image.getWidth() && sourceY + height <= image.getHeight()) {
            g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, 20);
            return;
        }
    }

    /**
     * Joins consecutive x,y points of a projected polyline relative to the view. A segment is
     * skipped only when both ends lie left of 0, both right of 240, both above 0 or both below
     * viewHeight.
     */
    private static void drawLines(Graphics g, int[] points, int start, int count) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        for (int n = 0; n < count - 2; n += 2) {
            int startX = points[n] - viewX;
            int startY = points[n + 1] - viewY;
            int endX = points[n + 2] - viewX;
            int endY = points[n + 2 + 1] - viewY;
            if ((startX >= 0 || endX >= 0) && (startX <= 240 || endX <= 240) && (startY >= 0 || endY >= 0)
                    && (startY <= viewHeight || endY <= viewHeight)) {
                g.drawLine(startX, startY, endX, endY);
            }
        }
    }

    /**
     * Draws a corner flag sprite, frame equal to the corner index, at its load-time projected
     * anchor.
     */
    private static void drawCornerFlag(Graphics g, int corner) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        g.setClip(0, 0, 240, viewHeight);
        cornerFlagSprite.draw(g, cornerPositions[corner][0] - viewX, cornerPositions[corner][1] - viewY, corner, 0, 20, 0);
    }

    /**
     * Builds the pitch background assets. It tints the crowd image with team colours, loads the
     * crowd tile map, grass sprite and tile map, and creates the wrapping buffer, leaving
     * lastScroll so the first paint fills it.
     */
    private static void loadPitch() {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        crowdColors = new int[4];
        for (int n = 0; n < 4; n++) {
            crowdColors[n] = MenuScreen.teamColors[n];
        }
        // a team whose two kit colours match gets a contrasting second colour
        for (int team = 0; team < 2; team++) {
            // A team with one kit colour gets a fixed second colour: a dark one when the channel
            // sum exceeds 384 (mean above 128), a light one otherwise.
            if (crowdColors[team << 1] == crowdColors[(team << 1) + 1]) {
                if ((crowdColors[team << 1] & 0xff) + (crowdColors[team << 1] >> 8 & 0xff)
                        + (crowdColors[team << 1] >> 16 & 0xff) > 384) {
                    crowdColors[(team << 1) + 1] = 4473924;
                } else {
                    crowdColors[(team << 1) + 1] = 16250871;
                }
            }
        }
        String crowdPath = "/pitch_crowd";
        // The crowd PNG's palette is rewritten with shades of the four crowd colours before
        // decoding.
        Image crowd;
        (crowd = createTintedImage(ResourceLoader.loadBytes(crowdPath + ".png"),
                ResourceLoader.fileSize(crowdPath + ".png"), crowdColors, true)).getWidth();
        short[] crowdMap = ResourceLoader.loadShorts(crowdPath + ".chr");
        grassTileOffsets = new byte[]{32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 48, 16, 0, 48, 0, 16};
        byte[] grassPalette = ResourceLoader.loadBytes("/grasspal.bin");
        // Bytes 4 and 5 hold the little-endian palette size; dry weather uses the second palette.
        int paletteSize = grassPalette[4] & 0xff | (grassPalette[5] & 0xff) << 8;
        int paletteOffset = 8;
        if (weather == 0) {
            paletteOffset = paletteSize + 8;
        }
        Sprite grass = Sprite.loadPaletted("/grass.png", grassPalette, paletteOffset, paletteSize / 3, 2, true);
        // Grass palette by tile row: rows 0..5 use the upper index, later rows the lower.
        if (weather == 0) {
            grassPaletteLower = 1;
            grassPaletteUpper = 0;
        } else {
            grassPaletteLower = 0;
            grassPaletteUpper = 1;
        }
        byte[] map = ResourceLoader.loadFile("/fifa09map.bin", ResourceLoader.fileSize("/fifa09map.bin"));
        standShadowImage = ResourceLoader.loadImage("/stand_shadow.png");
        // Map width and height in tiles come from header bytes 2 and 3.
        int width = map[2] & 0xff;
        int height = map[3] & 0xff;
        pitchBufferGraphics = (pitchBuffer = Image.createImage(256, 336)).getGraphics();
        crowdImage = crowd;
        crowdTiles = crowdMap;
        grassSprite = grass;
        mapData = map;
        mapWidth = width;
        mapHeight = height;
        lastScrollX = Integer.MAX_VALUE;
        lastScrollY = Integer.MAX_VALUE;
    }

    /**
     * Draws one 16x16 map tile into the pitch buffer. Flat tiles copy a grass cell and sloped
     * tiles build mowing stripes two rows at a time; row 6 adds the stand shadow. An index outside
     * the map fills a plain square.
     */
    private static void drawMapTile(Graphics g, int x, int y, int index) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        if (index >= 0 && index < mapWidth * mapHeight) {
            Image grass;
            // Rows 0..5 take the upper grass palette, which matches the skidmark split at screen y
            // 96.
            if (index < mapWidth * 6) {
                grass = grassSprite.images[grassPaletteUpper][0];
            } else {
                grass = grassSprite.images[grassPaletteLower][0];
            }
            int shaded = 0;
            if (index >= mapWidth * 6 && index < mapWidth * 7) {
                shaded = 1;
            }
            // Each tile has 4 bytes after the 4-byte header: a 16-bit stripe phase (low byte
            // first), a signed slope, and a byte whose top bits give tileType (0, 2, 4 or 6) and
            // low 6 bits a split row.
            int offset = (index << 2) + 4;
            int stripe = mapData[offset] & 0xff | mapData[offset + 1] << 8;
            byte slope = mapData[offset + 2];
            int tileType = mapData[offset + 3] >> 5 & 6;
            int split = mapData[offset + 3] & 0x3f;
            // Phase 32767 marks a tile filled with a plain colour.
            if (stripe == 32767) {
                g.setColor(65280);
                g.fillRect(x, y, 16, 16);
                return;
            }
            if (slope == 0) {
                g.setClip(x, y, 16, 16);
                // Flat tiles use offset pairs 8 upward; split moves the source cell vertically.
                g.drawImage(grass, x - grassTileOffsets[tileType + 8], y - (grassTileOffsets[tileType + 8 + 1] - split), 20);
            } else {
                // sloped mowing stripes are drawn two rows at a time
                for (int row = 0; row < 16; row += 2) {
                    // At the split row bit 4 of tileType flips, switching to the other stripe
                    // pair; the source x shifts by stripe>>7, and stripe grows by 2*slope each
                    // pair of rows.
                    if (row == split || row + 1 == split) {
                        tileType ^= 4;
                    }
                    g.setClip(x, y + row, 16, 2);
                    g.drawImage(grass, x - (grassTileOffsets[tileType] - (stripe >> 7)), y - grassTileOffsets[tileType + 1], 20);
                    stripe += slope << 1;
                }
            }
            // The stand-shadow row picks a 16-pixel column of that image by screen x.
            if (shaded != 0) {
                int column = x / 16 % (standShadowImage.getWidth() / 16);
                g.setClip(x, y, 16, 16);
                g.drawImage(standShadowImage, x - (column << 4), y, 20);
            }
            return;
        }
        g.setColor(16711935);
        g.fillRect(x, y, 16, 16);
    }

    /**
     * Draws goal sprite frame net at its fixed position. Live, while the net wobbles, both wobble
     * sprites play the current sequence frame; from a replay they use the frame recorded in the
     * entry's second short, skipped when it is -1.
     */
    private static void drawNet(Graphics g, int net, boolean fromReplay) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        netSprite.draw(g, netPositions[net << 1] - viewX, netPositions[(net << 1) + 1] - viewY, net, 0, 20, 0);
        if (!fromReplay) {
            if (netWobbling) {
                netWobbleLeft.draw(g, 377 - viewX, 322 - viewY, netWobbleSequences[netWobbleStrength][netWobbleFrame], 0, 20, 0);
                netWobbleRight.draw(g, 1851 - viewX, 322 - viewY, netWobbleSequences[netWobbleStrength][netWobbleFrame], 0, 20,
                        0);
                return;
            }
        } else if (replayBuffer[replayRead + 1] >= 0) {
            netWobbleLeft.draw(g, 377 - viewX, 322 - viewY, replayBuffer[replayRead + 1], 0, 20, 0);
            netWobbleRight.draw(g, 1851 - viewX, 322 - viewY, replayBuffer[replayRead + 1], 0, 20, 0);
        }
    }

    /**
     * Recomputes the view edges update would aim for and reports whether the current view is
     * within 5 pixels of them on both axes. It centres with screenHeight where update uses
     * viewHeight; both are 320 after load.
     */
    private static boolean cameraReachedTarget() {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return false;
        }
        project(cameraTargetX, cameraTargetY, 0);
        int targetViewY;
        if (!rawTargetViewY) {
            targetViewY = projected[1] - (screenHeight >> 1);
        } else {
            targetViewY = cameraTargetX - (screenHeight >> 1);
        }
        int targetViewX;
        if (!rawTargetViewX) {
            targetViewX = projected[0] - (screenWidth >> 1);
        } else {
            targetViewX = cameraTargetY - (screenWidth >> 1);
        }
        if (viewX >= targetViewX - 5 && viewX <= targetViewX + 5 && viewY >= targetViewY - 5 && viewY <= targetViewY + 5) {
            return true;
        }
        return false;
    }

    // projects pitch coordinates into the perspective view; pitch x becomes screen y
    public static void project(int fieldX, int fieldY, int height) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        // Worked values: (0,0,0) projects to (505,42) and (0,32015,0) to (1722,42); pitch y 16007
        // lands at screen x 1114 at any x, and x 16942 at screen y 627. Both axes are scaled by
        // 1.5 at the end.
        int depth = 32015 - fieldY;
        int scaledX = fieldX * 1509 >> 8;
        int screenDepth = (1024 - (99840 - scaledX << 10) / 294982) * scaledX >> 10;
        int screenSpan = ((16007 - depth) * (149760 - ((99840 - screenDepth) * 118 >> 8) >> 4) / 16007 << 4) + 149760;
        projected[0] = (screenSpan >> 8) + 158;
        projected[1] = (screenDepth >> 8) + 28;
        projected[0] = projected[0] * 150 / 100;
        projected[1] = projected[1] * 150 / 100;
        // Height lifts the point by height*4769/65536 pixels, rounded down; 1000 units lift it 73.
        projected[1] += height * -4769 >> 16;
    }

    /**
     * Sets the rain speeds and colours. In rain it also allocates 100 drops (10 in layer 2, 40 in
     * layer 1, 50 in layer 0), all parked below the screen so the first forward step respawns
     * them.
     */
    private static void initRain() {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        rainDx = new int[]{2, 4, 8};
        rainDy = new int[]{4, 8, 16};
        rainColors = new int[][]{{6710886, 8947848, 11184810, 13421772}, {5804056, 7905352, 10006648, 12107944},
                {7913512, 10014808, 12116104, 14217400}};
        if (weather > 0) {
            playbackStep = 1;
            rainX = new int[100];
            rainY = new int[100];
            rainLayer = new int[100];
            for (int n = 0; n < 100; n++) {
                if (n < 10) {
                    rainLayer[n] = 2;
                } else if (n < 50) {
                    rainLayer[n] = 1;
                } else {
                    rainLayer[n] = 0;
                }
                rainY[n] = screenHeight << 1;
            }
            lastRainViewX = 0;
        }
    }

    /**
     * Shows the shoot-out: five icons per team (blank, missed, scored) and, outside game mode 3,
     * the shoot-out tally.
     */
    private static void drawPenaltyShootout(Graphics g) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        if (MatchState.gameMode == 3 || MatchState.period == 4) {
            g.setClip(0, 0, 240, viewHeight);
            for (int team = 0; team < 2; team++) {
                int startX = team == 0 ? 14 : 126;
                for (int kick = 0; kick < 5; kick++) {
                    // Team 0 has taken (penaltyCount%10+1)>>1 kicks and team 1
                    // (penaltyCount%10)>>1; after 3 kicks that is 2 and 1.
                    if (kick < MatchState.penaltyCount % 10 + (1 - team) >> 1) {
                        if (MatchState.penaltyResults[team][kick]) {
                            penaltySprite.draw(g, startX + penaltySprite.width(0) * kick, 26, 2, 0, 20, 0);
                        } else {
                            penaltySprite.draw(g, startX + penaltySprite.width(0) * kick, 26, 1, 0, 20, 0);
                        }
                    } else {
                        penaltySprite.draw(g, startX + penaltySprite.width(0) * kick, 26, 0, 0, 20, 0);
                    }
                }
            }
            if (MatchState.gameMode != 3) {
                timeText.setLength(0);
                timeText.append(MatchData.teams[0][15]);
                timeText.append(" : ");
                timeText.append(MatchData.teams[1][15]);
                MenuScreen.drawMenuText(g, 87, scoreTextY, 1, timeText, 0, timeText.length(), 5, 0, 20);
            }
        }
    }

    /**
     * During the user's goal celebration (state 1 sub-state 512), draws each goal letter bouncing
     * on a sine wave with a phase offset per letter, spawning sparks around it.
     */
    private static void drawGoalText(Graphics g) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        if (MatchState.state == 1 && MatchState.subState == 512 && MatchState.userTeam() == (MatchData.ball[14] & 1)) {
            for (int n = 0; n < goalLetterCount; n++) {
                // Each letter lags by 40% of an even share of the 256-step sine table, so the text
                // ripples.
                int phase = n * (256 / goalLetterCount) * 400 / 1000;
                int letterY = (screenHeight >> 1) + (MathUtil.sineTable[(frameCounter << 2) + phase & 0xff] >> 8) / 12
                        + goalTextOffsetY;
                if (goalLetterFrames[n] < goalLettersSprite.frameCount()) {
                    int letterX = goalTextX + n * (goalLettersSprite.width(0) * 1200 / 1000);
                    goalLettersSprite.draw(g, letterX, letterY, goalLetterFrames[n], 0, 3, 0);
                    // 15/goalLetterCount sparks per letter per frame: 5 letters give 3 each.
                    spawnSparks(letterX + MathUtil.abs(MathUtil.nextRandom() % goalLettersSprite.width(goalLetterFrames[n])),
                            letterY + MathUtil.abs(MathUtil.nextRandom() % goalLettersSprite.width(goalLetterFrames[n])),
                            15 / goalLetterCount);
                }
            }
        }
    }

    /**
     * For each spark, the first free slot below 299 gets the position in 1/256 pixel, a random
     * velocity of nextRandom()%1024 per axis and a starting age 0..9, so it lives 11 to 20 ticks.
     * With no free slot the spark is dropped.
     */
    private static void spawnSparks(int x, int y, int count) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        for (int n = 0; n < count; n++) {
            int slot = -1;
            while (++slot < 299) {
                if (sparkAge[slot] != -1) {
                    continue;
                }
                sparkData[slot << 2] = x << 8;
                sparkData[(slot << 2) + 1] = y << 8;
                sparkData[(slot << 2) + 2] = MathUtil.nextRandom() % 1024;
                sparkData[(slot << 2) + 3] = MathUtil.nextRandom() % 1024;
                if (MathUtil.nextRandom() % 3 < 0) {
                    sparkLarge[slot] = true;
                } else {
                    sparkLarge[slot] = false;
                }
                sparkAge[slot] = (byte) MathUtil.abs(MathUtil.nextRandom() % 10);
                break;
            }
        }
    }

    /**
     * Draws live sparks as 1 or 2 pixel squares, darkening by a fixed colour step for every 4
     * ticks of age.
     */
    private static void drawSparks(Graphics g) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        if (GameCanvas.scene != 7) {
            for (int n = 0; n < 300; n++) {
                if (sparkAge[n] != -1) {
                    int size;
                    if (sparkLarge[n]) {
                        size = 2;
                    } else {
                        size = 1;
                    }
                    g.setColor(16777215 - 1114146 * (sparkAge[n] >> 2));
                    g.fillRect(sparkData[n << 2] >> 8, sparkData[(n << 2) + 1] >> 8, size, size);
                }
            }
        }
    }

    /**
     * Lays out one team's 11 players for the formation panel. Players must come ordered by
     * player[40] with no gaps, since the line count steps by one. Cells are narrower when some
     * line has 5 players and shorter when there are 5 lines, and each row is centred on screen.
     */
    private static void layoutFormation(int team) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        int slot = 0;
        int line = 0;
        int fullLine = 0;
        for (int n = 0; n < 11; n++) {
            if (MatchData.players[team][n][40] != line) {
                line++;
            }
            formationSlots[team][slot][2] = MatchData.players[team][n][54];
            slot++;
            formationLineCounts[team][line]++;
            if (formationLineCounts[team][line] == 5) {
                fullLine = 1;
            }
        }
        // line ends as the number of lines.
        if (++line == 5) {
            formationCellHeight = formationSprites[0].height(0);
        } else {
            formationCellHeight = formationSprites[0].height(0) * 105 / 100;
        }
        if (fullLine == 1) {
            formationCellWidth = formationSprites[0].width(0);
        } else {
            formationCellWidth = formationSprites[0].width(0) * 120 / 100;
        }
        int index = 0;
        int rowY = (screenHeight >> 1) - (formationPanelHeight >> 1) - (formationCellHeight >> 1);
        for (int row = 0; row < line; row++) {
            int rowX;
            // Rows 2..4 of wide shapes use doubled spacing. Otherwise the spacing is 1.25 cells: 4
            // players with cell width 20 start at 120-50+2 = 72, giving 72, 97, 122, 147, centred
            // on 120.
            if (line == 5 && row == 3 && formationLineCounts[team][row] > formationLineCounts[team][4]
                    || row == 4 && formationLineCounts[team][row] > formationLineCounts[team][3]
                    || line == 5 && row == 2 && formationLineCounts[team][3] == 3) {
                rowX = (screenWidth >> 1) - (formationLineCounts[team][row] >> 1) * (formationCellWidth << 1)
                        - ((formationLineCounts[team][row] & 1) * formationCellWidth >> 1)
                        + ((1 - (formationLineCounts[team][row] & 1)) * formationCellWidth >> 1);
            } else {
                rowX = (screenWidth >> 1)
                        - (formationLineCounts[team][row] >> 1) * (formationCellWidth + (formationCellWidth >> 2))
                        - ((formationLineCounts[team][row] & 1) * formationCellWidth >> 1)
                        + ((1 - (formationLineCounts[team][row] & 1)) * formationCellWidth >> 3);
            }
            for (int n = 0; n < formationLineCounts[team][row]; n++) {
                // In a five-line layout a three-player row 3 raises its middle player by half a
                // cell, and a three-player row 4 steps down a quarter cell per player.
                if (line == 5 && formationLineCounts[team][row] == 3 && (row == 3 && n == 1 || row == 4)) {
                    if (row == 4) {
                        rowY += formationCellHeight >> 2;
                    } else {
                        rowY -= formationCellHeight >> 1;
                    }
                }
                formationSlots[team][index][0] = rowX;
                formationSlots[team][index][1] = rowY;
                index++;
                if (line == 5 && row == 3 && formationLineCounts[team][row] == 3 && n == 1) {
                    rowY += formationCellHeight >> 1;
                }
                if (line == 5 && row == 3 && formationLineCounts[team][row] > formationLineCounts[team][4]
                        || row == 4 && formationLineCounts[team][row] > formationLineCounts[team][3]
                        || line == 5 && row == 2 && formationLineCounts[team][3] == 3) {
                    rowX += formationCellWidth << 1;
                } else {
                    rowX += formationCellWidth + (formationCellWidth >> 2);
                }
            }
            // Row 3 is followed by only half a cell, so rows 3 and 4 interleave.
            if (row != 3) {
                rowY += formationCellHeight + (formationCellHeight >> 3);
            } else {
                rowY += formationCellHeight >> 1;
            }
        }
    }

    private static void drawFormation(Graphics g) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        if (MatchState.state == 1 && MatchState.subState == 2 && MatchState.formationTeam < 2
                && MatchState.formationLine != 7 && MatchState.formationLine != -1 && MatchState.period == 0) {
            g.setClip(22, 53, 196, formationPanelHeight);
            for (int x = 0; x <= 196 + stippleImage.getWidth(); x += stippleImage.getWidth()) {
                for (int y = 0; y <= formationPanelHeight; y += stippleImage.getHeight()) {
                    g.drawImage(stippleImage, x + 22, y + 53, 20);
                }
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(16128);
            g.fillRect(22, 29, 195, 24);
            g.setColor(1248792);
            g.drawRect(22, 29, 195, formationPanelHeight + 24 - 1);
            int titleY = 32;
            if (MenuScreen.containsCjk(MenuScreen.teamNames[MatchState.formationTeam].toString())) {
                titleY += 15;
            }
            MenuScreen.drawMenuText(g, screenWidth >> 1, titleY, 1, MenuScreen.teamNames[MatchState.formationTeam], 0,
                    MenuScreen.teamNames[MatchState.formationTeam].length(), 5, 0, 3);
            for (int n = 0; n < 11; n++) {
                int slotX = formationSlots[MatchState.formationTeam][n][0];
                int slotY = formationSlots[MatchState.formationTeam][n][1];
                slotY++;
                g.setClip(0, 0, 240, 320);
                if (MatchData.players[MatchState.formationTeam][n][40] != MatchState.formationLine
                        && (MatchState.formationLine != 3
                        || MatchData.players[MatchState.formationTeam][n][40] < MatchState.formationLine)) {
                    formationSprites[MatchState.formationTeam].draw(g, slotX, slotY, 0, 0, 20, 0);
                } else {
                    formationSprites[MatchState.formationTeam].draw(g, slotX, slotY, 1, 0, 20, 0);
                }
                TextBuffer number = new TextBuffer("" + MenuScreen.getShirtNumber(MatchData.players[MatchState.formationTeam][n][54],
                        MatchState.formationTeam == MatchState.userTeam()));
                MenuScreen.drawMenuText(g, slotX + (formationSprites[0].width(0) >> 1), slotY + (formationSprites[0].height(0) >> 2) - 2,
                        1, number, 0, number.length(), 5, 255, 3);
            }
        }
    }

    /**
     * Zeroes every short and resets the read cursor; the write cursor is kept.
     */
    public static void clearReplay() {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        if (replayBuffer != null) {
            replayRead = 0;
            for (int n = 0; n < 2880; n++) {
                replayBuffer[n] = 0;
            }
        }
    }

    /**
     * Starting playback finds the newest frame marker before the write cursor (replayEnd), then
     * walks backward round the ring back to it, keeping the last marker seen, the oldest frame
     * (replayStart). Playback begins there at seek speed 1. The ring must hold a marker for the
     * first search to stop. Stopping wipes the ring and restores normal effect steps.
     */
    public static void setReplayActive(boolean active) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        replayActive = active;
        if (active) {
            replayOwnerTeam = -1;
            replayOwnerPlayer = -1;
            replaySource = replayBuffer;
            // walk back to the newest frame marker, then to the oldest one still in the ring buffer
            replayRead = replayWrite - 4;
            if (replayRead < 0) {
                replayRead += 2880;
            }
            while (replaySource[replayRead] != -32768) {
                replayRead -= 4;
                if (replayRead < 0) {
                    replayRead += 2880;
                }
            }
            replayEnd = replayRead;
            replayRead -= 4;
            if (replayRead < 0) {
                replayRead += 2880;
            }
            while (replayRead != replayEnd) {
                if (replaySource[replayRead] == -32768) {
                    replayStart = replayRead;
                }
                replayRead -= 4;
                if (replayRead < 0) {
                    replayRead += 2880;
                }
            }
            replayWrite = replayStart;
            GameCanvas.keyState = 0;
            seekSpeed = 1;
            seekHoldTicks = 0;
            MenuScreen.setSoftKeys(329, 28);
            return;
        }
        clearReplay();
        playbackStep = 1;
        MenuScreen.setSoftKeys(28, 28);
    }

    /**
     * Draws one recorded frame. Each entry from replayRead up to the next marker is drawn by type:
     * 0 and 11 players with shadow and overlay, 1 jump shadows, 2 ball shadow plus the ball from
     * the following entry, 7..10 nets, 13..16 corner flags. replayRead is left on the next marker.
     */
    private static void drawReplayFrame(Graphics g, boolean replaying, int mode) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        if (replaying && MatchState.gameMode != 5 && replayBuffer != null) {
            while (replayBuffer[replayRead] != -32768) {
                if ((replayEntryType = replayBuffer[replayRead] >> 9 & 0x7f) == 1) {
                    short x = replayBuffer[replayRead + 1];
                    short y = replayBuffer[replayRead + 2];
                    spriteFrame = replayBuffer[replayRead + 3];
                    shadowSprite.draw(g, x - (shadowSprite.width(spriteFrame) >> 1) - 4,
                            y - (shadowSprite.height(spriteFrame) >> 1) - 2, spriteFrame, 0, 20, 0);
                } else if (replayEntryType != 0 && replayEntryType != 11) {
                    if (replayEntryType == 2) {
                        short x = replayBuffer[replayRead + 1];
                        short y = replayBuffer[replayRead + 2];
                        // The shadow entry also records the ball owner, shown by name in the
                        // replay panel.
                        replayOwnerPlayer = replayBuffer[replayRead + 3] >> 1;
                        replayOwnerTeam = replayBuffer[replayRead + 3] & 1;
                        shadowSprite.draw(g, x - (shadowSprite.width(64) >> 1) - 2, y - shadowSprite.height(64) + 1, 64, 0, 20,
                                0);
                        if (mode != 0 && mode != 2) {
                            replayRead += 4;
                        } else {
                            replayRead = (replayRead + 4) % 2880;
                        }
                        short ballX = replayBuffer[replayRead + 1];
                        short ballY = replayBuffer[replayRead + 2];
                        // Ball cells past 80 pixels down come from the second 7-pixel column.
                        int regionX = (spriteFrame = replayBuffer[replayRead + 3]) * 7 > 80 ? 7 : 0;
                        int regionY = spriteFrame * 7 > 80 ? spriteFrame * 7 - 80 : spriteFrame * 7;
                        drawImageRegion(g, ballImage, ballX, ballY, 7, 7, regionX, regionY, 0);
                    } else if (replayEntryType >= 7 && replayEntryType <= 10) {
                        drawNet(g, replayEntryType - 7, true);
                    } else if (replayEntryType >= 13 && replayEntryType <= 16) {
                        drawCornerFlag(g, replayEntryType - 13);
                    }
                } else {
                    try {
                        // Player entries: look in the low 9 bits; the last short packs frame,
                        // has-ball and whether a jump shadow already covered the player.
                        int look = replayBuffer[replayRead] & 0x1ff;
                        short x = replayBuffer[replayRead + 1];
                        short y = replayBuffer[replayRead + 2];
                        spriteFrame = replayBuffer[replayRead + 3] >> 2;
                        boolean hasBall = (replayBuffer[replayRead + 3] >> 1 & 1) == 1;
                        int shadowDone = (replayBuffer[replayRead + 3] & 1) == 1 ? 1 : 0;
                        replayShadowFrame = 0;
                        // Frames within animation 16's range starting at direction 7's first
                        // frame, 8 times its frame count long, use the offset into that range as
                        // the shadow frame; others use frame 0.
                        if (spriteFrame >= animFrames[16][7][0] && spriteFrame < animFrames[16][7][0] + 8 * animInfo[16][6]) {
                            replayShadowFrame = spriteFrame - animFrames[16][7][0];
                        }
                        if (shadowDone == 0) {
                            shadowSprite.draw(g, x - (shadowSprite.width(replayShadowFrame) >> 1) - 4,
                                    y - (shadowSprite.height(replayShadowFrame) >> 1) - 2, replayShadowFrame, 0, 20, 0);
                        }
                        drawPlayer(g, x - 24, y - 48, spriteFrame, look, hasBall);
                    } catch (Exception ignored) {}
                }
                if (mode != 0 && mode != 2) {
                    replayRead += 4;
                    continue;
                }
                replayRead = (replayRead + 4) % 2880;
            }
        }
    }

    /**
     * Parses the animation file into animInfo and animFrames. Four header bytes carry the version
     * in byte 3. From version 2 a flags byte follows: value 1 one-byte frame numbers, 2 extra
     * bytes per direction, 4 one frame count per animation. Then a little-endian animation count
     * and skipped bytes: 2, 2 per animation, then 2.
     */
    private static void loadAnimations() {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        String path = "/fifa09_xlarge.anim";
        int frameCount = 0;
        int extraCount = 0;
        int pos = 0;
        byte[] data = ResourceLoader.loadFile(path, ResourceLoader.fileSize(path));
        pos++;
        pos++;
        pos++;
        pos++;
        int version = data[3] & 0xff;
        int singleByteFrames = 0;
        int hasExtra = 1;
        int sharedFrameCount = 0;
        if (version >= 2) {
            pos++;
            int flags;
            if (((flags = data[4] & 0xff) & 1) != 0) {
                singleByteFrames = 1;
            }
            if ((flags & 2) == 0) {
                hasExtra = 0;
            }
            if ((flags & 4) != 0) {
                sharedFrameCount = 1;
            }
        }
        int countLow = data[pos++] & 0xff;
        int animCount;
        animInfo = new byte[animCount = (data[pos++] & 0xff) << 8 | countLow][7];
        animFrames = new short[animCount][8][];
        pos++;
        pos++;
        for (int n = 0; n < animCount; n++) {
            pos += 2;
        }
        pos++;
        pos++;
        int anim = 0;
        while (anim < animCount) {
            // Fields 0..5 are read from the file; field 6, the frame count, is filled below.
            for (int field = 0; field < 7; field++) {
                if (field != 6) {
                    animInfo[anim][field] = data[pos++];
                }
            }
            if (sharedFrameCount != 0) {
                int low = data[pos++] & 0xff;
                frameCount = (data[pos++] & 0xff) << 8 | low;
                animInfo[anim][6] = (byte) frameCount;
            }
            int direction = 0;
            while (true) {
                // The number of stored directions is the bit count of field 0, found by clearing
                // the lowest set bit; 0b10010011 has 4.
                int bits = animInfo[anim][0] & 0xff;
                int directionCount = 0;
                while (bits != 0) {
                    bits &= bits - 1;
                    directionCount++;
                }
                if (direction >= directionCount) {
                    anim++;
                    break;
                }
                // Each direction block starts with its direction index, optionally a 16-bit frame
                // count and an extra-byte count, then the frames, and the extra bytes are skipped.
                int directionIndex = data[pos++] & 0xff;
                if (sharedFrameCount == 0) {
                    int low = data[pos++] & 0xff;
                    frameCount = (data[pos++] & 0xff) << 8 | low;
                    if (direction == 0) {
                        animInfo[anim][6] = (byte) frameCount;
                    }
                }
                if (hasExtra != 0) {
                    int low = data[pos++] & 0xff;
                    extraCount = (data[pos++] & 0xff) << 8 | low;
                }
                animFrames[anim][directionIndex] = new short[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    int frameLow = data[pos++] & 0xff;
                    int frameHigh;
                    if (singleByteFrames != 0) {
                        frameHigh = 0;
                    } else {
                        frameHigh = data[pos++] & 0xff;
                    }
                    // Frame numbers are little-endian, with the high byte taken as 0 in one-byte
                    // mode.
                    animFrames[anim][directionIndex][frame] = (short) (frameHigh << 8 | frameLow);
                }
                if (hasExtra != 0) {
                    for (int n = 0; n < extraCount; n++) {
                        pos++;
                    }
                }
                direction++;
            }
        }
        // Field 3, when positive, is replaced by field 4 minus it.
        for (int n = 0; n < animCount; n++) {
            if (animInfo[n][3] > 0) {
                animInfo[n][3] = (byte) (animInfo[n][4] - animInfo[n][3]);
            }
        }
    }

    /**
     * Returns the sprite frame for a player's animation tick and facing: frame index = player[50]
     * / ticks per frame, direction = octant of player[17]. Facing 100 gives octant 3. A negative
     * tick is clamped to 0 first.
     */
    private static int playerFrame(int[] player) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return 0;
        }
        if (player[22] == 9 && (player[10] & 0x1000000) != 0) {
            player[50] = player[50];
        }
        int anim = player[51];
        int direction = (player[17] + 16 & 0xff) >> 5;
        if (player[50] < 0) {
            player[50] = 0;
        }
        int frame = player[50] / animInfo[player[51]][5];
        short result = -1;
        int spread = 0;
        // fall back to the nearest direction that has frames
        do {
            // Directions are tried spread steps either way, the higher first, widening until one
            // has frames.
            try {
                if (animFrames[anim][direction + spread & 7] != null) {
                    result = animFrames[anim][direction + spread & 7][frame];
                } else if (animFrames[anim][direction - spread & 7] != null) {
                    result = animFrames[anim][direction - spread & 7][frame];
                } else {
                    spread++;
                }
            } catch (Exception ignored) {}
        } while (result == -1);
        return result;
    }

    /**
     * Advances a player's animation tick. At the end a looping animation (field 2 equal to 1)
     * restarts at 0, and any other holds its last tick. With 3 ticks per frame and 4 frames, ticks
     * run 0..11, and tick 12 becomes 0 or stays at 11.
     */
    public static void advanceAnimation(int[] player) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        if (++player[50] / animInfo[player[51]][5] >= animInfo[player[51]][6]) {
            if (animInfo[player[51]][2] == 1) {
                player[50] = 0;
                return;
            }
            player[50] = animInfo[player[51]][6] * animInfo[player[51]][5] - 1;
        }
    }

    /**
     * Builds a 93-byte, 31-colour kit palette. Entry 0 stays zero; parts 0..5 and 9 get three
     * shades each (channel minus 0, 40, 60, so 200 gives 200, 160, 140) and part 6 six shades.
     * Part 7 leaves a gap and part 8 writes six fixed bytes. The parts fill exactly 93 bytes.
     */
    private static byte[] buildKitPalette(int[] colors) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return null;
        }
        int colorIndex = 0;
        int offset = 3;
        byte[] palette = new byte[93];
        for (int part = 0; part < 10; part++) {
            int shades = 3;
            if (part == 6) {
                shades = 6;
            } else if (part == 8) {
                shades = 0;
                palette[offset++] = 57;
                palette[offset++] = 76;
                palette[offset++] = 67;
                palette[offset++] = 58;
                palette[offset++] = 104;
                palette[offset++] = 34;
            } else if (part == 7) {
                shades = 0;
                offset += 3;
            }
            for (int shade = 0; shade < shades; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int value = colors[colorIndex] >> (2 - channel << 3) & 0xff;
                    int shaded;
                    if (shades == 6) {
                        // Bright channels (above 80) darken by 25 per shade, darker ones by 15.
                        if (value > 80) {
                            shaded = value - shade * 25;
                        } else {
                            shaded = value - shade * 15;
                        }
                    } else {
                        shaded = value - (50 - shade * 10) * shade;
                    }
                    if (shaded < 0) {
                        shaded = 0;
                    }
                    if (offset < 93) {
                        palette[offset + channel] = (byte) shaded;
                    }
                }
                offset += 3;
            }
            colorIndex++;
        }
        return palette;
    }

    // rewrites the PNG palette chunk with shaded team colours and patches its CRC
    private static Image createTintedImage(byte[] png, int length, int[] colors, boolean tinted) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return null;
        }
        int colorIndex = 0;
        int offset = 0;
        // After the PNG's 8-byte signature and 25-byte IHDR chunk, the next chunk's length sits at
        // bytes 33..36 and its data starts at 41. The loop writes 4 colours times 4 shades times 3
        // bytes, 48 bytes, there, with the same shades as buildFlagPalette.
        int chunkLength = (png[33] & 0xff) << 24 | (png[34] & 0xff) << 16 | (png[35] & 0xff) << 8 | png[36] & 0xff;
        for (int color = 0; color < 4; color++) {
            for (int shade = 0; shade < 4; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int shaded;
                    if ((shaded = (colors[colorIndex] >> (2 - channel << 3) & 0xff)
                            - (45 - shade * 3) * shade * 1000 / 1200) < 0) {
                        shaded = 0;
                    }
                    png[offset + 41 + channel] = (byte) shaded;
                }
                offset += 3;
            }
            colorIndex++;
        }
        // The new checksum goes just after the chunk's data, big-endian.
        int crc = Sprite.checksum(png, 41);
        png[chunkLength + 41] = (byte) (crc >>> 24);
        png[chunkLength + 41 + 1] = (byte) (crc >> 16);
        png[chunkLength + 41 + 2] = (byte) (crc >> 8);
        png[chunkLength + 41 + 3] = (byte) crc;
        return Image.createImage(png, 0, length);
    }

    /**
     * Changes panelState only from idle (5) to opening (0), from shown (2) to closing (3), or
     * whenever panelHoldTicks has gone negative; the hold is always replaced. A new state starts
     * at step -1.
     */
    public static void setPanelState(int state, int hold) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        if (panelState == 5 && state == 0 || panelState == 2 && state == 3 || panelHoldTicks < 0) {
            panelState = state;
            panelStep = -1;
        }
        panelHoldTicks = hold;
    }

    /**
     * Draws the message panel for panelState. States 0 and 4 show a one-pixel line at the centre,
     * state 1 grows and state 3 shrinks a band from the centre in quarters, and state 2 shows it
     * whole; at panel height 120, step 2 of state 1 clips to 60 rows from 30 below panelY. Two
     * edge lines finish it.
     */
    private static void drawPanel(Graphics g) {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        panelClipY = panelY;
        panelClipHeight = panelHeight;
        switch (panelState) {
            case 0:
            case 4:
                panelClipY = panelY + (panelHeight >> 1);
                panelClipHeight = 1;
                break;
            case 1:
                panelClipY = panelY + (panelHeight >> 1) - panelHeight / 8 * panelStep;
                panelClipHeight = panelHeight / 4 * panelStep;
                break;
            case 3:
                panelClipY = panelY + (panelHeight >> 1) - panelHeight / 8 * (4 - panelStep);
                panelClipHeight = panelHeight / 4 * (4 - panelStep);
                break;
            default:
                break;
        }
        if (panelState == 4) {
            // Closing scatters 12 bursts of 2 sparks along the closing line.
            for (int n = 0; n < 12; n++) {
                spawnSparks(MathUtil.nextRandom() % 240, panelClipY + (panelClipHeight >> 1), 2);
            }
        }
        g.setClip(0, panelClipY, panelWidth, panelClipHeight);
        // The stipple backdrop is drawn only while the band is open.
        if (panelState == 1 || panelState == 2 || panelState == 3) {
            for (int x = 0; x < panelWidth; x += stippleImage.getWidth()) {
                for (int y = 0; y < panelHeight; y += stippleImage.getHeight()) {
                    g.drawImage(stippleImage, x + 0, panelY + y, 20);
                }
            }
        }
        if (panelState != 0 && panelState != 4) {
            MenuScreen.frameCounter = 1;
            MenuScreen.paint(g);
            if (MenuScreen.screenState == 8 || MenuScreen.screenState == 5 || MenuScreen.screenState == 14) {
                drawManager(g, MenuScreen.screenState == 8);
            }
        } else {
            // On the first opening step, paints the menu once with the public clip fields zeroed,
            // then takes the panel's y and height from MenuScreen.rectBuf[1] and [3].
            if (panelState == 0 && panelStep == 0) {
                int savedClipY = panelClipY;
                int savedClipHeight = panelClipHeight;
                panelClipY = 0;
                panelClipHeight = 0;
                MenuScreen.frameCounter = 1;
                MenuScreen.paint(g);
                panelClipY = savedClipY;
                panelClipHeight = savedClipHeight;
                panelX = 0;
                panelY = MenuScreen.rectBuf[1];
                panelWidth = screenWidth;
                panelHeight = MenuScreen.rectBuf[3];
            }
            MenuScreen.drawBottomBar(0, 0, 255, 2);
        }
        g.setClip(0, 0, 240, 320);
        int lineColor = 0;
        int lineOffset = 0;
        // Opening lines slide in from the right, 60 pixels a step, and closing lines slide out to
        // the left, their colour stepping with panelStep.
        if (panelState == 0 || panelState == 4) {
            lineColor = 5592405 * panelStep;
            int slide = screenWidth / 4 * panelStep;
            if (panelState == 0) {
                lineOffset = screenWidth - slide;
            } else {
                lineOffset = -slide;
            }
        }
        g.setColor(lineColor);
        int lineX = lineOffset + 0;
        g.drawLine(lineX, panelClipY, lineX + 240 - 1, panelClipY);
        g.drawLine(lineX, panelClipY + panelClipHeight - 1, lineX + 240 - 1, panelClipY + panelClipHeight - 1);
    }

    /**
     * Picks a commentary line for an event type and fills the message labels; active false only
     * switches commentary off. The line is firstLine plus a random pick among lineCount, shown by
     * update as text commentaryBase+line for 30 ticks. Game modes 2, 4 and 5 get none.
     */
    public static void startCommentary(boolean active, int type) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        int goalDifference = 0;
        if (MatchState.gameMode != 3) {
            goalDifference = MatchData.teams[MatchState.userTeam()][6] - MatchData.teams[(MatchState.userTeam() + 1) % 2][6];
        }
        int firstLine = -1;
        int lineCount = -1;
        commentaryTimer = 30;
        commentaryType = type;
        commentaryBase = -1;
        if (MatchState.gameMode != 5 && MatchState.gameMode != 4 && MatchState.gameMode != 2) {
            commentaryActive = active;
            if (!active) {
                commentaryLine = -1;
            }
            if (active) {
                commentaryLine = -1;
                if (type >= 0) {
                    switch (type) {
                        case 0:
                            {
                                commentaryBase = 378;
                                int pointsChange = 0;
                                switch (MenuScreen.matchSetupType) {
                                    case 1:
                                        {
                                            int ratingChange = MenuScreen.opponentRank - MenuScreen.userRank;
                                            pointsChange = MenuScreen.opponentPoints - MenuScreen.userPoints;
                                            if (ratingChange >= 15) {
                                                firstLine = 2;
                                                lineCount = 2;
                                                break;
                                            }
                                            if (ratingChange <= -15) {
                                                firstLine = 4;
                                                lineCount = 1;
                                                break;
                                            }
                                            if (ratingChange >= 8) {
                                                firstLine = 9;
                                                lineCount = 1;
                                                break;
                                            }
                                            if (ratingChange <= -8) {
                                                firstLine = 8;
                                                lineCount = 1;
                                                break;
                                            }
                                            if (ratingChange >= -2 && ratingChange <= 2) {
                                                firstLine = 5;
                                                lineCount = 2;
                                                break;
                                            }
                                            if (ratingChange >= -7 && ratingChange <= 7) {
                                                firstLine = 7;
                                                lineCount = 1;
                                            }
                                            break;
                                        }
                                    case 2:
                                        firstLine = 0;
                                        lineCount = 2;
                                        break;
                                    default:
                                        break;
                                }
                                MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
                                MenuScreen.labels[0][2] = MenuScreen.teamNames[(MatchState.userTeam() + 1) % 2];
                                MenuScreen.setNumberLabel(0, 1, MathUtil.abs(pointsChange));
                                // With a setup type other than 1 or 2, lineCount is -1 and x % -1
                                // is 0, so the line stays -1 and nothing shows.
                                commentaryLine = firstLine + (MathUtil.nextRandom() & 0xff) % lineCount;
                                firstLine = -1;
                                break;
                            }
                        case 1:
                            {
                                commentaryBase = 391;
                                lineCount = 1;
                                MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
                                MenuScreen.labels[0][1] = MenuScreen.teamNames[(MatchState.userTeam() + 1) % 2];
                                MenuScreen.labels[0][2] = new TextBuffer(String.valueOf(MatchData.teams[MatchState.userTeam()][6]));
                                MenuScreen.labels[0][3] = new TextBuffer(
                                        String.valueOf(MatchData.teams[(MatchState.userTeam() + 1) % 2][6]));
                                MathUtil.nextRandom();
                                commentaryLine = 0;
                                firstLine = -1;
                                break;
                            }
                        case 2:
                            commentaryBase = 392;
                            MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
                            MenuScreen.labels[0][1] = MenuScreen.teamNames[(MatchState.userTeam() + 1) % 2];
                            MenuScreen.labels[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(goalDifference)));
                            // Lines by goal difference from base 392: behind by 2 or more 5..8, by
                            // 1 0..4, ahead by 1 14..19, by 2 or more 9..13, level 20..24 or
                            // 25..28 by team 0's goals.
                            if (goalDifference <= -2) {
                                firstLine = 5;
                                lineCount = 4;
                                break;
                            }
                            if (goalDifference == -1) {
                                firstLine = 0;
                                lineCount = 5;
                                break;
                            }
                            if (goalDifference == 1) {
                                firstLine = 14;
                                lineCount = 6;
                                break;
                            }
                            if (goalDifference >= 2) {
                                firstLine = 9;
                                lineCount = 5;
                                break;
                            }
                            if (goalDifference == 0) {
                                if (MatchData.teams[0][6] <= 1) {
                                    firstLine = 20;
                                    lineCount = 5;
                                } else {
                                    firstLine = 25;
                                    lineCount = 4;
                                }
                            }
                            break;
                        case 3:
                            MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
                            MenuScreen.labels[0][1] = MenuScreen.teamNames[(MatchState.userTeam() + 1) % 2];
                            MenuScreen.labels[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(goalDifference)));
                            commentaryBase = 423;
                            // Same idea from base 423, with separate lines for trailing or leading
                            // by 1, by 2 and by more, and three level cases by team 0's score.
                            if (goalDifference < -2) {
                                firstLine = 21;
                                lineCount = 2;
                                break;
                            }
                            if (goalDifference == -2) {
                                firstLine = 20;
                                lineCount = 1;
                                break;
                            }
                            if (goalDifference == -1) {
                                firstLine = 19;
                                lineCount = 1;
                                break;
                            }
                            if (goalDifference == 1) {
                                firstLine = 0;
                                lineCount = 4;
                                break;
                            }
                            if (goalDifference == 2) {
                                firstLine = 4;
                                lineCount = 3;
                                break;
                            }
                            if (goalDifference > 2) {
                                firstLine = 7;
                                lineCount = 3;
                                break;
                            }
                            if (goalDifference == 0) {
                                if (MatchData.teams[0][6] == 0) {
                                    firstLine = 10;
                                    lineCount = 4;
                                } else if (MatchData.teams[0][6] == 1) {
                                    firstLine = 14;
                                    lineCount = 3;
                                } else {
                                    firstLine = 17;
                                    lineCount = 2;
                                }
                            }
                            break;
                        case 4:
                            commentaryBase = 446;
                            firstLine = 0;
                            lineCount = 1;
                            break;
                        case 5:
                            {
                                commentaryBase = 452;
                                lineCount = 2;
                                // The scorer's name comes from the user's squad list or
                                // MenuScreen.altPage, as for the pointers.
                                int nameSet = MatchState.scorerTeam == MatchState.userTeam() ? 0 : MenuScreen.altPage;
                                char[] scorerName = MenuScreen.squads[nameSet][MatchState.scorer[54] * 3];
                                MenuScreen.labels[0][0] = MenuScreen.decodeUtf8(scorerName, 0, -1);
                                commentaryLine = 0 + (MathUtil.nextRandom() & 0xff) % 2;
                                firstLine = -1;
                                break;
                            }
                        case 6:
                            commentaryBase = 447;
                            firstLine = 0;
                            lineCount = 1;
                            break;
                        case 7:
                            commentaryBase = 450;
                            firstLine = 0;
                            lineCount = 2;
                            break;
                        case 8:
                            commentaryBase = 448;
                            MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
                            MenuScreen.labels[0][1] = MenuScreen.teamNames[(MatchState.userTeam() + 1) % 2];
                            if (MatchData.teams[MatchState.userTeam()][15] < MatchData.teams[(MatchState.userTeam() + 1) % 2][15]) {
                                firstLine = 1;
                                lineCount = 1;
                                break;
                            }
                            firstLine = 0;
                            lineCount = 1;
                            break;
                        default:
                            break;
                    }
                    if (firstLine >= 0) {
                        commentaryLine = firstLine + (MathUtil.nextRandom() & 0xff) % lineCount;
                    }
                }
            }
            return;
        }
        commentaryActive = false;
    }

    public static void showFormationLine(int team, int line) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        // The first slot of the line follows all players on earlier lines, which relies on
        // formationSlots being in line order.
        for (int n = 0; n < line; n++) {
            index += formationLineCounts[team][n];
        }
        buffer.setLength(0);
        for (int n = 0; n < formationLineCounts[team][line]
                || line == 3 && n < formationLineCounts[team][line] + formationLineCounts[team][line + 1]; n++) {
            int nameSet = team == MatchState.userTeam() ? 0 : MenuScreen.altPage;
            char[] name = MenuScreen.squads[nameSet][formationSlots[team][index][2] * 3];
            index++;
            int length;
            // Names end at a NUL character or at the end of the array.
            for (length = 0; length < name.length && name[length] != '\0'; length++) {}
            for (int c = 0; c < length; c++) {
                buffer.append(name[c]);
            }
            buffer.append(' ');
            buffer.append(' ');
        }
        char[] names = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), names, 0);
        MenuScreen.labels[0][0] = MenuScreen.teamNames[team];
        MenuScreen.labels[0][1] = MenuScreen.decodeUtf8(names, 0, names.length);
        MenuScreen.updateScreen(6);
        MenuScreen.counterTable[0] = line + 373;
        MenuScreen.counterTable[1] = 0;
        MenuScreen.counterTable[2] = 1;
        MenuScreen.frameCounter = 1;
        int hold = 24;
        if (line < 3) {
            hold = 240;
        }
        setPanelState(0, hold);
    }

    /**
     * Loads the HUD part of each stage: 0 pointers, score and name bars, time text and goal
     * letters; 1 penalty icons, stipple, crosshair and the idle panel state; 2 skill bar,
     * formation shirts and layout, and the spark pool. Exceptions are swallowed, so a failure
     * leaves the rest of that stage unloaded without setting loadFailed.
     */
    private static void loadHud(int stage) {
        if (checkKey16 != SplashCanvas.keyTable[16]) {
            return;
        }
        try {
            switch (stage) {
                case 0:
                    {
                        byte[] pointerPalette = ResourceLoader.loadBytes("/pointers_newpal.bin");
                        int paletteSize = pointerPalette[4] & 0xff | (pointerPalette[5] & 0xff) << 8;
                        // Palettes of paletteSize bytes follow the 8-byte header; their number
                        // comes from the file length.
                        int paletteCount = (pointerPalette.length - 8) / paletteSize;
                        pointerSprite = Sprite.loadPaletted("/pointers_new.spr", pointerPalette, 8, paletteSize / 3,
                                paletteCount, true);
                        pointerPositions = new short[6];
                        pointerBlink = new boolean[3];
                        scoreBoardY = 9;
                        scoreTextY = 9;
                        // Six characters; the digits are written in place at 1..2 and 4..5,
                        // character 0 serving for hundreds.
                        timeText = new TextBuffer(6, 1);
                        timeText.append(" 00:00");
                        scoreText = new TextBuffer(2, 1);
                        cardIconSprite = Sprite.load("/mcards.spr");
                        scoreBoardSprite = Sprite.load("/score.png");
                        playerNameSprite = Sprite.load("/plrname.png");
                        // Name bar 9 pixels above the bottom, name text 1 below its top, stamina
                        // bar 15 below it.
                        playerNameY = screenHeight - playerNameSprite.height(0) - 9;
                        playerNameTextY = playerNameY + 1;
                        staminaBarY = playerNameY + 15;
                        goalLettersSprite = Sprite.load("/goal.spr");
                        goalLetterChars = new char[]{'G', 'O', 'A', 'L', '!', 'B', 'U', 'T', 'E', 'R', '\ufffd', ' '};
                        TextBuffer goalText = new TextBuffer();
                        goalLetterCount = MenuScreen.loadText(goalText, 332, 16);
                        goalLetterFrames = new int[goalLetterCount];
                        goalTextX = 0;
                        for (int n = 0; n < goalLetterCount; n++) {
                            char letter = goalText.charAt(n);
                            int frame;
                            for (frame = 0; letter != goalLetterChars[frame]; frame++) {}
                            goalLetterFrames[n] = frame;
                        }
                        // The letters are centred on screen: 5 letters 30 wide at 1.2 spacing give
                        // (240-144)/2 = 48, so their centres run from 48 to 192.
                        goalTextX = screenWidth - (goalLetterCount - 1) * goalLettersSprite.width(0) * 1200 / 1000 >> 1;
                        goalTextOffsetY = -(screenHeight * 300 / 1000);
                        break;
                    }
                case 1:
                    penaltySprite = Sprite.load("/penalties.spr");
                    stippleImage = ResourceLoader.loadImage("/stippleblock.png");
                    panelState = 5;
                    crosshairSprite = Sprite.load("/crosshair.spr");
                    break;
                case 2:
                    {
                        skillBarSprite = Sprite.load("/skill_bar.spr");
                        skillBarFillSprite = Sprite.load("/microgamegreen.png");
                        formationPanelHeight = 163;
                        formationSprites = new Sprite[2];
                        int[] colors = new int[10];
                        // Formation shirts use the first 10 colours: entry 0 plus three shades
                        // each of the team's first colour (parts 0 and 1) and its second (part 2).
                        for (int team = 0; team < 2; team++) {
                            colors[0] = MenuScreen.teamColors[team << 1];
                            colors[1] = MenuScreen.teamColors[team << 1];
                            colors[2] = MenuScreen.teamColors[(team << 1) + 1];
                            byte[] palette = buildKitPalette(colors);
                            formationSprites[team] = Sprite.loadPaletted("/formation.spr", palette, 0, 10, 1, false);
                        }
                        formationSlots = new int[2][11][3];
                        formationLineCounts = new int[2][6];
                        layoutFormation(0);
                        layoutFormation(1);
                        sparkData = new int[1200];
                        sparkAge = new byte[300];
                        sparkLarge = new boolean[300];
                        // Every spark slot starts free.
                        for (int n = 0; n < 300; n++) {
                            sparkAge[n] = -1;
                        }
                        return;
                    }
                default:
                    return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Places 64 confetti pieces at random screen spots with random colours, each channel one of
     * four levels from 64 up. Confetti starts active only in game mode 1.
     */
    private static void initConfetti() {
        if (checkKey15 != SplashCanvas.keyTable[15]) {
            return;
        }
        confettiCount = 64;
        confetti = new int[confettiCount << 2];
        int piece = 0;
        int base = 0;
        while (piece < confettiCount) {
            confetti[base] = 240 * (MathUtil.nextRandom() & 0xff) >> 8;
            confetti[base + 1] = 320 * (MathUtil.nextRandom() & 0xff) >> 8;
            int red = ((MathUtil.nextRandom() & 3) << 6) + 64;
            int green = ((MathUtil.nextRandom() & 3) << 6) + 64;
            int blue = ((MathUtil.nextRandom() & 3) << 6) + 64;
            confetti[base + 2] = red << 16 | green << 8 | blue;
            confetti[base + 3] = 0;
            piece++;
            base += 4;
        }
        confettiAmount = confettiCount << 8;
        if (MatchState.gameMode == 1) {
            confettiActive = true;
            return;
        }
        confettiActive = false;
    }

    /**
     * Sets the manager's mood and, for kinds with a line, opens panel screen 8 with text from
     * table 454 picked by goal difference (kinds 0 and 1) or by fixed range (2..4), or
     * managerLineIndex from table 497 (kind 8) or 539 (kind 9). Kind 5 only sets a mood and asks
     * to open the panel.
     */
    public static void showManagerComment(int kind) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        int firstLine = -1;
        int lineCount = 0;
        int goalDifference = MatchData.teams[MatchState.userTeam()][6] - MatchData.teams[(MatchState.userTeam() + 1) % 2][6];
        MenuScreen.labels[0][0] = MenuScreen.teamNames[MatchState.userTeam()];
        int owner = MatchData.ball[14];
        // The ball owner is team ball[14] bit 0, index ball[14]>>1; its player[13] picks the name.
        int squadSlot = MatchData.players[owner & 1][owner >> 1][13];
        if (kind != 5) {
            MenuScreen.labels[0][1] = MenuScreen.decodeUtf8(MenuScreen.squads[0][squadSlot * 3], 0, -1);
        }
        switch (kind) {
            case 0:
                if (goalDifference <= -2) {
                    managerMood = 5;
                    firstLine = 3;
                    lineCount = 3;
                    break;
                }
                if (goalDifference == -1) {
                    managerMood = 4;
                    firstLine = 0;
                    lineCount = 3;
                    break;
                }
                if (goalDifference == 0) {
                    managerMood = 3;
                    firstLine = 6;
                    lineCount = 4;
                    break;
                }
                if (goalDifference == 1) {
                    managerMood = 2;
                    firstLine = 10;
                    lineCount = 3;
                    break;
                }
                if (goalDifference >= 2) {
                    lineCount = 2;
                    managerMood = 2;
                    firstLine = 13;
                }
                break;
            case 1:
                if (goalDifference <= -2) {
                    managerMood = 2;
                    firstLine = 19;
                    lineCount = 3;
                    break;
                }
                if (goalDifference == -1) {
                    managerMood = 2;
                    firstLine = 15;
                    lineCount = 4;
                    break;
                }
                if (goalDifference == 0) {
                    managerMood = 2;
                    firstLine = 22;
                    lineCount = 4;
                    break;
                }
                if (goalDifference == 1) {
                    managerMood = 1;
                    firstLine = 26;
                    lineCount = 5;
                    break;
                }
                if (goalDifference >= 2) {
                    managerMood = 1;
                    firstLine = 31;
                    lineCount = 2;
                }
                break;
            case 2:
                firstLine = 33;
                lineCount = 4;
                managerMood = 4;
                break;
            case 3:
                firstLine = 37;
                lineCount = 2;
                managerMood = 5;
                break;
            case 4:
                firstLine = 39;
                lineCount = 3;
                managerMood = 4;
                break;
            case 5:
                managerMood = 2;
                setPanelState(0, 42);
                break;
            case 6:
                managerMood = 0;
                break;
            case 7:
                managerMood = 1;
                break;
            case 8:
                managerMood = 0;
                firstLine = managerLineIndex;
                break;
            case 9:
                managerMood = 2;
                firstLine = managerLineIndex;
                break;
            default:
                break;
        }
        if (firstLine >= 0) {
            MenuScreen.updateScreen(8);
            if (kind != 8 && kind != 9) {
                managerTextBase = 454;
                managerTextLine = firstLine + (MathUtil.nextRandom() & 0xff) % lineCount;
            } else {
                if (kind == 8) {
                    managerTextBase = 497;
                } else {
                    managerTextBase = 539;
                }
                managerTextLine = firstLine;
            }
            MenuScreen.counterTable[0] = managerTextBase + managerTextLine;
            MenuScreen.frameCounter = 1;
            // A negative hold makes setPanelState accept the opening whatever the current state.
            panelHoldTicks = -1;
            setPanelState(0, 42);
        }
    }

    /**
     * Draws the manager inside the panel at x 40, in the stand at pitch pixel (1080,-18) during
     * state 1 sub-states in mask 0x7800000, or on training screen 5; otherwise nothing. In
     * training the mood comes from TrainingState.coachMood. The frame is mood*2 plus the current
     * phase.
     */
    private static void drawManager(Graphics g, boolean inPanel) {
        if (checkKey14 != SplashCanvas.keyTable[14]) {
            return;
        }
        int x;
        int y;
        if (inPanel) {
            x = 40;
            y = panelY + 54;
            if (MatchState.gameMode == 5) {
                managerMood = TrainingState.coachMood;
            }
            g.setClip(0, panelClipY, panelWidth, panelClipHeight);
        } else if (MatchState.state == 1 && (MatchState.subState & 0x7800000) != 0) {
            x = 1080 - viewX;
            y = -18 - viewY;
        } else {
            if (MatchState.gameMode != 5 || MenuScreen.screenState != 5) {
                return;
            }
            g.setClip(0, panelClipY, panelWidth, panelClipHeight);
            x = 40;
            y = panelY + 54;
            managerMood = TrainingState.coachMood;
        }
        int frame = managerAnimTicks / managerFrameDelays[managerMood];
        managerSprite.draw(g, x, y, MANAGER_FRAMES[(managerMood << 1) + frame], 0, 20, 0);
    }

    /**
     * Shows text base+line on message screen 7 and asks the panel to open with an 84-tick hold.
     */
    public static void showMessage(int base, int line) {
        if (checkKey17 != SplashCanvas.keyTable[17]) {
            return;
        }
        MenuScreen.updateScreen(7);
        MenuScreen.counterTable[0] = base + line;
        MenuScreen.frameCounter = 1;
        setPanelState(0, 84);
    }
}
