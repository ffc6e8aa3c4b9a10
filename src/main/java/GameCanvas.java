/*
 * Drives the program from one canvas. The constructor builds the sine and arctangent lookup
 * tables, initialises the other subsystems and enters scene 0 at stage 1. After that, run loops
 * each frame through key polling, update, repaint and a short sleep. Two static counters steer
 * everything: stage (1 start-up, 2 running, 3 paused, 4 handed over to scene 9) decides whether
 * update and scene drawing run at all, and scene picks which subsystem update and paint call.
 * Loading scenes 0, 3 and 5 step a tick counter and then switch to nextScene, while scenes 9 and
 * 10 show a two-choice screen driven by transitionStep and menuChoice. Key events, hideNotify,
 * showNotify and paint change this shared static state from outside the run thread.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.text.ScreenLoader;

final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Background for scenes 9 and 10. setScene loads it only when null, and run sets it (and
     * wapButtonImage) back to null on every frame in any other scene, so each visit loads it
     * again.
     */
    private static Image lastImage;
    /**
     * A strip of 24-pixel-wide button frames; drawButton shows one frame at a time through a 24x24
     * clip.
     */
    private static Image wapButtonImage;
    /**
     * Runs 0 to 10 in scenes 9 and 10: update counts it up to 5 and waits there, keyPressed moves
     * it to 6, and reaching 10 triggers the action chosen by menuChoice.
     */
    private static int transitionStep;
    /**
     * While true, run spins without updating or painting. keyPressed sets it after
     * midlet.checkOrder, and only start clears it.
     */
    public static volatile boolean busy;
    public boolean running;
    /**
     * Bounces between 0 and 15 while scenes 9 and 10 paint; scrollDirection 0 counts up and 1
     * counts down.
     */
    private int scrollPos;
    private byte scrollDirection;
    public static ProjectMain midlet;
    /**
     * Set only by setStage(1); until then paint returns without drawing.
     */
    private static boolean initialized;
    /**
     * 1 start-up (run loads sounds), 2 running, 3 paused, 4 makes run release the player and
     * switch to scene 9.
     */
    private static int stage;
    public static int scene;
    private static int logoIndex;
    private static int logoStartMs;
    /**
     * Loading progress for scenes 0, 3 and 5: it starts at -2 and finishes at sceneLength + 2, as
     * checked by isLoadingDone.
     */
    private static int sceneTick;
    private static int sceneLength;
    private static int nextScene;
    private static int nextMenuId;
    public static int entryScreen;
    /**
     * Non-zero makes the current loading tick repeat; update clears it at the start of every
     * loading step.
     */
    public static int loadFailed;
    private static long fpsWindowStart;
    private static int frameCount;
    private static int fps;
    public static boolean showFps;
    private static long lastFrameTime;
    /**
     * Re-entry guard for paint; volatile because it is read by whichever thread calls paint.
     */
    private static volatile boolean painting;
    private static final int logoDelayMs;
    public static boolean introPlayed;
    public static boolean introSkipped;
    public static boolean menuReady;
    public static int keyState;
    /**
     * resume sets it to 12 and update decrements it every call, so sounds reload on the 12th
     * update after a resume.
     */
    private static int soundCountdown;
    private static String lastMessage;
    private static int textOffsetY;
    /**
     * 0 when key -7 confirmed the scene 9 or 10 screen, 1 when key -6 did.
     */
    private static byte menuChoice;

    static {
        // -1 is passed to MenuScreen.handleInput as the entry screen during loading and is
        // restored when loading finishes.
        entryScreen = -1;
        logoDelayMs = 1000;
        introPlayed = false;
        soundCountdown = -1;
        lastMessage = null;
        textOffsetY = 0;
        menuChoice = 0;
    }

    public GameCanvas(ProjectMain mainMidlet) {
        scrollPos = 0;
        scrollDirection = 0;
        midlet = mainMidlet;
        // SoundPlayer and ResourceLoader are initialised before the first loadBytes call below.
        SoundPlayer.initialize(mainMidlet, this);
        ResourceLoader.init(mainMidlet);
        
        // Load sin table
        byte[] sinData = ResourceLoader.loadBytes("/sintab.bin");
        // 256 entries in 16.16 fixed point, where 65536 is the peak at index 64. The file holds
        // one quarter wave as little-endian 16-bit values; if it fails to load, every entry stays
        // 0.
        int[] sinTable = new int[256];
        if (sinData != null) {
            int idx = 0;
            for (int i = 0; i < 2; i++) {
                int step = 2;
                int angle = 0;
                int pos = 0;
                while (angle < 128) {
                    int val;
                    // At angle 64 the peak is written without reading, and step flips to -2, so
                    // pos goes back from 128 to 126. Angle 65 therefore reads bytes 126-127 like
                    // angle 63, mirroring the quarter wave.
                    if (angle == 64) {
                        val = 65536;
                        step = -step;
                    } else {
                        val = ((sinData[pos] & 255) | ((sinData[pos + 1] & 255) << 8));
                    }
                    // The second pass repeats the same half wave negated, filling entries 128 to
                    // 255.
                    if (i == 1) {
                        val = -val;
                    }
                    sinTable[idx++] = val;
                    angle++;
                    pos += step;
                }
            }
        }
        MathUtil.sineTable = sinTable;
        
        // Load atan table
        byte[] atanData = ResourceLoader.loadBytes("/atan.bin");
        // 8 segments of 64 entries fill bytes 0 to 511; the last 8 bytes come straight from
        // atanData[24..31].
        byte[] atanTable = new byte[520];
        System.arraycopy(atanData, 24, atanTable, 512, 8);
        int srcIdx = 0;
        int dstIdx = 0;
        for (int i = 0; i < 16; i += 2) {
            // Header bytes 0 to 15 hold a start value and a step for each of the 8 segments.
            int start = atanData[srcIdx];
            int step = atanData[srcIdx + 1];
            // every segment reads the same 64 step bits starting at byte 16
            int pos = 16;
            int bit = 7;
            int val = start;
            for (int j = 0; j < 64; j++) {
                atanTable[dstIdx + j] = (byte) val;
                // Bits are read most significant first, and a set bit adds step after the current
                // entry is written. For example, start 10, step 3 and bits 1,0,1 give 10, 13, 13,
                // 16.
                if ((atanData[pos] & (1 << bit)) != 0) {
                    val += step;
                }
                bit--;
                if (bit < 0) {
                    bit = 7;
                    pos++;
                }
            }
            srcIdx += 2;
            dstIdx += 64;
        }
        MathUtil.atanTable = atanTable;
        
        MathUtil.segmentEnds = new int[4][2];
        MathUtil.intersectionPoint = new int[2];
        
        MatchState.init();
        GameSetup.init();
        MatchData.init();
        ScreenLoader.init(mainMidlet);
        MenuScreen.init(this);
        MatchRenderer.initPitchLines();
        
        // setScene(0) comes before setStage(1) so the first frame sees the loading scene. Stage 1
        // marks the canvas initialised, and run then loads sounds and moves to stage 2.
        setScene(0);
        setStage(1);
    }

    /**
     * run exits as soon as it sees running false, so start must be called before the run thread
     * begins.
     */
    public final synchronized void start() {
        running = true;
        busy = false;
    }

    public final synchronized void stop() {
        running = false;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        SoundPlayer.setKey(keyCode, false);
    }

    public final void keyPressed(int keyCode) {
        // In menu scene 4 at stage 2, on screenState 3 of menu 1, when orderHelper reports not
        // ordered and counter is 0, keys -6, -5 and 5 call checkOrder and freeze the run loop
        // through busy. The key goes nowhere else.
        if (!ProjectMain.orderHelper.isOrdered() && MenuScreen.counter == 0) {
            if (scene == 4 && stage == 2) {
                if (MenuScreen.screenState == 3 && MenuScreen.menuId == 1) {
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        midlet.checkOrder();
                        busy = true;
                        return;
                    }
                }
            }
        }
        // With counter 1, the same keys on the same screen open the scene 10 confirmation instead.
        if (MenuScreen.counter == 1 && scene == 4 && stage == 2) {
            if (MenuScreen.screenState == 3 && MenuScreen.menuId == 1) {
                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                    setScene(10);
                    return;
                }
            }
        }
        // Key -11 in the match is remapped before it reaches SoundPlayer and MatchState: to -7 on
        // screens 12 and 2, to -6 on other screens, and on screen 13 it switches to screen 12 and
        // keeps its code.
        if (scene == 6 && keyCode == -11) {
            if (MenuScreen.screenState == 12 || MenuScreen.screenState == 2) {
                keyCode = -7;
            } else if (MenuScreen.screenState == 13) {
                MenuScreen.updateScreen(12);
            } else {
                keyCode = -6;
            }
        }
        SoundPlayer.setKey(keyCode, true);
        MatchState.handleKey(keyCode);
        
        // Only while the confirmation waits at step 5: -7 picks choice 0, -6 picks choice 1, and
        // step 6 lets update count on to 10.
        if ((scene == 9 || scene == 10) && transitionStep == 5) {
            switch (keyCode) {
                case -7:
                    menuChoice = 0;
                    transitionStep = 6;
                    return;
                case -6:
                    menuChoice = 1;
                    transitionStep = 6;
                    return;
            }
        }
    }

    public final void hideNotify() {
        pause(0);
    }

    public final void showNotify() {
        resume(0);
    }

    /**
     * Only a running game can pause, and only if SoundPlayer.acceptPause accepts the caller code
     * (0 from hideNotify, 2 from a slow frame, 3 from paint while hidden).
     */
    public static void pause(int param) {
        if (stage == 2) {
            if (SoundPlayer.acceptPause(param)) {
                setStage(3);
            }
        }
    }

    /**
     * Keys are cleared so presses from before the pause do not act after it, and soundCountdown
     * schedules a sound reload 12 updates later.
     */
    public static void resume(int param) {
        if (stage == 3) {
            if (SoundPlayer.acceptResume(param)) {
                SoundPlayer.frameKeys = 0;
                SoundPlayer.heldKeys = 0;
                setStage(2);
                soundCountdown = 12;
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                // While busy, the loop spins at once without sleeping, updating or repainting.
                if (busy) {
                    continue;
                }

                // Takes the same class lock as the static synchronized setScene, so scene and the
                // two images are not changed in the middle of this check.
                synchronized (GameCanvas.class) {
                    // Scenes 9 and 10 force stage 2 on every frame, so their countdown and drawing
                    // keep going even after a pause.
                    if (scene == 9 || scene == 10) {
                        setStage(2);
                    } else {
                        lastImage = null;
                        wapButtonImage = null;
                    }
                }

                SoundPlayer.updateKeys();

                if (stage == 1) {
                    loadSounds();
                    setStage(2);
                }

                if (stage == 2) {
                    update(SoundPlayer.takeRedrawRequest());
                }

                if (stage == 4) {
                    SoundPlayer.releasePlayer();
                    setScene(9);
                }

                SoundPlayer.publishKeys();
                repaint();
                serviceRepaints();

                // lastFrameTime is taken after the sleep, so this measures only the work of the
                // current frame; more than 2500 ms pauses the game with code 2.
                long frameTime = System.currentTimeMillis() - lastFrameTime;
                if (frameTime > 2500) {
                    pause(2);
                }

                // Frames counted in each window of at least one second become the fps value shown
                // by paint.
                if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
                    fps = frameCount;
                    frameCount = 0;
                    fpsWindowStart = System.currentTimeMillis();
                }
                frameCount++;

                long sleepMs;
                // The match is paced to about 84 ms per frame: a frame whose work took 30 ms
                // sleeps 54 ms. Other scenes sleep 1 ms, which is also the minimum.
                if (scene == 6) {
                    sleepMs = 84 - frameTime;
                } else {
                    sleepMs = 1;
                }
                if (sleepMs < 1) {
                    sleepMs = 1;
                }

                try {
                    if (sleepMs > 0) {
                        Thread.sleep(sleepMs);
                    }
                } catch (Exception e) {
                }

                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws one 24x24 frame of buttonImg by shifting the image left by the frame offset under a
     * fixed clip; y follows textOffsetY so the buttons bob by 0 to 3 pixels.
     */
    private static void drawButton(Graphics g, Image buttonImg, int buttonType) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int xOffset = 0;
        
        switch (buttonType) {
            case 1: xOffset = 0; break;
            case 2: xOffset = 24; break;
            case 3: xOffset = 48; break;
        }
        
        // Type 2 is drawn at the right edge (x 214), and types 1 and 3 at the left (x 2).
        if (buttonType == 2) {
            g.setClip(214, 297 + textOffsetY, 24, 24);
            g.drawImage(buttonImg, 214 - xOffset, 297 + textOffsetY, 0);
        } else {
            g.setClip(2, 297 + textOffsetY, 24, 24);
            g.drawImage(buttonImg, 2 - xOffset, 297 + textOffsetY, 0);
        }
    }

    public final void paint(Graphics g) {
        try {
            if (!initialized) {
                return;
            }
            // A paint while the canvas is not shown pauses the game, and the next paint while
            // shown resumes it.
            if (!isShown()) {
                pause(3);
            } else if (stage == 3) {
                resume(3);
            }
            // Re-entry guard; an exception during the paint clears it, so the next paint draws again.
            if (painting) {
                return;
            }
            painting = true;
            
            switch (stage) {
                case 2:
                    switch (scene) {
                        case 0:
                        case 3:
                            MenuScreen.drawLoadingBar(g, sceneTick, sceneLength);
                            break;
                        case 1:
                            // Scenes 1 and 7 run MenuScreen.paint on a 1x1 offscreen image, so its
                            // side effects happen without drawing to the screen.
                            MenuScreen.paint(Image.createImage(1, 1).getGraphics());
                            break;
                        case 4:
                            MenuScreen.paint(g);
                            break;
                        case 5:
                            MenuScreen.drawLoadingBar(g, sceneTick, sceneLength);
                            if (introPlayed) {
                                MenuScreen.frameCounter = 1;
                                MenuScreen.paint(g);
                            }
                            break;
                        case 6:
                            try {
                                MatchRenderer.paint(g);
                            } catch (Exception e) {
                            }
                            break;
                        case 7:
                            if (MenuScreen.frameCounter > 0) {
                                try {
                                    MatchRenderer.paint(g);
                                } catch (Exception e) {
                                }
                            }
                            MenuScreen.paint(Image.createImage(1, 1).getGraphics());
                            break;
                        case 9:
                        case 10:
                            // scrollPos bounces 0 to 15 to 0, one step per paint, and textOffsetY
                            // = scrollPos / 5 moves the buttons by 0 to 3 pixels.
                            if (scrollPos == 0) {
                                scrollDirection = 0;
                            }
                            if (scrollPos == 15) {
                                scrollDirection = 1;
                            }
                            // Text lines are stacked one font height plus 6 pixels apart around y
                            // 160, horizontally centred on their baselines (anchor 65 is HCENTER |
                            // BASELINE).
                            int lineHeight = 6 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(lastImage, 0, 0, 0);
                            g.setColor(16777215);
                            // Scene 9 shows three texts from ProjectMain, and scene 10 shows two
                            // fixed lines above and on y 160.
                            if (scene == 9) {
                                g.drawString(ProjectMain.channelText, 120, 160, 65);
                                g.drawString(ProjectMain.moreGamesText, 120, 160 - lineHeight, 65);
                                g.drawString(ProjectMain.blankText, 120, lineHeight + 160, 65);
                            } else if (scene == 10) {
                                g.drawString("并退出游戏吗?", 120, 160, 65);
                                g.drawString("你确定访问游戏频道", 120, 160 - lineHeight, 65);
                            }
                            if (scrollDirection == 0) {
                                scrollPos++;
                            } else {
                                scrollPos--;
                            }
                            textOffsetY = scrollPos / 5;
                            drawButton(g, wapButtonImage, 1);
                            drawButton(g, wapButtonImage, 2);
                            break;
                    }
                    // The fps overlay is drawn last, in a black 48x16 box at the top left, so it
                    // sits above every scene.
                    Graphics debugG = g;
                    if (showFps) {
                        debugG.setClip(0, 0, 240, 320);
                        debugG.setColor(0, 0, 0);
                        debugG.fillRect(0, 0, 48, 16);
                        debugG.setColor(255, 255, 255);
                        debugG.drawString(new StringBuffer().append("").append(fps).append(" fps").toString(), 0, 0, 20);
                    }
                    break;
                // Every stage other than 2 draws only a black screen.
                default:
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    break;
            }
            painting = false;
        } catch (Exception e) {
            painting = false;
        }
    }

    /**
     * Every stage change clears frameKeys. Stage 3 during a match either opens state 128 (except
     * on screens 13, 2 and 12) or requests exit to scene 7.
     */
    public static void setStage(int newStage) {
        SoundPlayer.frameKeys = 0;
        stage = newStage;
        switch (newStage) {
            // Stage 1 only marks the canvas as initialised so that paint starts drawing.
            case 1:
                initialized = true;
                return;
            case 2:
                // Stage 2 resets MenuScreen.frameCounter to 5 each time it is entered, including
                // on resume.
                MenuScreen.frameCounter = 5;
                return;
            case 3:
                if (scene == 6) {
                    if (MatchState.state == 128) {
                        if (MenuScreen.screenState == 13 || MenuScreen.screenState == 2) {
                            return;
                        }
                        if (MenuScreen.screenState != 12) {
                            MatchState.setState(128, -1, -1, -1);
                        }
                    } else {
                        MenuScreen.dialogArgs[1] = 0;
                        MatchState.exitRequested = true;
                    }
                }
                return;
        }
    }

    /**
     * Every scene change clears both key sets, so a key that triggered the change is not seen
     * again by the new scene.
     */
    public static synchronized void setScene(int newScene) {
        SoundPlayer.frameKeys = 0;
        SoundPlayer.heldKeys = 0;
        scene = newScene;
        switch (newScene) {
            case 0:
                // Loading scenes start at tick -2 with 16 working ticks. update reaches tick 0 on
                // its 2nd call, and isLoadingDone becomes true at tick 18 (the 20th call), which
                // switches to nextScene: 0 goes to 1, 3 goes to 4, 5 goes to 6.
                sceneTick = -2;
                nextMenuId = 2;
                sceneLength = 16;
                nextScene = 1;
                return;
            case 2:
                // On the first update in scene 2, logoIndex moves from -1 to 0, which sets
                // logoLoaded and switches to scene 3.
                logoIndex = -1;
                return;
            case 3:
                MenuScreen.buildLabelImage();
                sceneTick = -2;
                nextMenuId = 1;
                sceneLength = 16;
                nextScene = 4;
                SoundPlayer.stopTrack();
                return;
            case 4:
                MenuScreen.lastFont = -1;
                // Menu music is started only if nothing is playing already.
                if (!SoundPlayer.isPlaying()) {
                    MatchState.startMusic(0);
                }
                MenuScreen.enterMenu();
                return;
            case 5:
                MenuScreen.buildLabelImage();
                sceneTick = -2;
                nextMenuId = 3;
                loadFailed = 0;
                sceneLength = 16;
                nextScene = 6;
                introPlayed = false;
                introSkipped = false;
                SoundPlayer.stopTrack();
                return;
            case 6:
                // Settings still pending from the menu are applied before the match begins.
                if (MenuScreen.scenarioPending) {
                    MenuScreen.applySettings();
                }
                
                // Some mode and kind combinations (mode 5 with kind 2, or kind 3 in round 7) open
                // screen 5 with dialog 497 and the current pass mark.
                if ((MatchState.gameMode == 5 && MatchState.kind == 2) || 
                    (MatchState.kind == 3 && MatchState.round == 7)) {
                    MenuScreen.dialogArgs[2] = 497;
                    MenuScreen.dialogArgs[3] = MatchState.passMark;
                    MenuScreen.updateScreen(5);
                }
                return;
            case 7:
                // Leaving a match chooses the result screen: modes 2, 3 and 5, or screen 14, show
                // screen 14 for kinds 6 and 7 and screen 3 otherwise; every other case shows
                // screen 0.
                if (MatchState.gameMode == 3 || MatchState.gameMode == 2 || 
                    MatchState.gameMode == 5 || MenuScreen.screenState == 14) {
                    if (MatchState.kind == 6 || MatchState.kind == 7) {
                        MenuScreen.updateScreen(14);
                    } else {
                        MenuScreen.updateScreen(3);
                    }
                } else if (MatchState.gameMode == 3) {
                    MenuScreen.updateScreen(3);
                } else {
                    MenuScreen.updateScreen(0);
                }
                return;
            case 9:
            case 10:
                // Both images are loaded only when null; run sets them back to null in other
                // scenes.
                if (lastImage == null) {
                    lastImage = ResourceLoader.loadImage("/last.png");
                }
                if (wapButtonImage == null) {
                    wapButtonImage = ResourceLoader.loadImage("/button_wap.png");
                }
                transitionStep = 0;
                return;
        }
    }

    private static void update(boolean requestedRedraw) {
        boolean wantRedraw = requestedRedraw;
        // Keys are polled again here, after the poll run makes before calling update.
        SoundPlayer.updateKeys();
        if (--soundCountdown == 0) {
            loadSounds();
        }
        
        switch (scene) {
            case 0:
            case 3:
            case 5:
                // loadFailed is cleared before each step so that only a failure in this step is
                // seen.
                sceneTick++;
                loadFailed = 0;
                if (sceneTick == 0) {
                    try {
                        switch (scene) {
                            case 0:
                            case 3:
                            case 5:
                                // Tick 0 frees menu and match resources before any loading step
                                // runs.
                                MenuScreen.releaseResources();
                                MatchRenderer.unload();
                                break;
                        }
                        // A load failure raised during loading moves back to tick -1, so tick 0
                        // and the resource load come round again.
                        if (loadFailed != 0) {
                            sceneTick = -1;
                        }
                    } catch (Exception e) {
                        sceneTick = -1;
                    }
                }
                if (isLoadingDone()) {
                    entryScreen = -1;
                    setScene(nextScene);
                } else if (sceneTick >= 0 && sceneTick < sceneLength) {
                    switch (scene) {
                        case 0:
                        case 3:
                            MenuScreen.handleInput(nextMenuId, sceneTick, entryScreen, 0);
                            break;
                        case 5:
                            // Scene 5 schedule: ticks 0 to 5 go to MenuScreen.handleInput, and
                            // tick 5 also opens screen 4 and marks the intro played. Ticks 6 to 12
                            // call MatchRenderer.load(0..6), and ticks 13 to 15 call
                            // MatchState.loadStep(0..2).
                            if (sceneTick < 6) {
                                MenuScreen.handleInput(nextMenuId, sceneTick, entryScreen, 0);
                                if (sceneTick == 5) {
                                    MenuScreen.updateScreen(4);
                                    introPlayed = true;
                                }
                            } else if (sceneTick < 13) {
                                MatchRenderer.load(sceneTick - 6);
                            } else if (sceneTick < 16) {
                                MatchState.loadStep(sceneTick - 13);
                            }
                            // Yields after every loading step so other threads can run between
                            // them.
                            Thread.yield();
                            break;
                    }
                }
                // A load failure repeats the current tick instead of advancing.
                if (loadFailed != 0 && sceneTick > 0) {
                    sceneTick--;
                }
                break;
            case 1:
            case 4:
            case 7:
                if (scene == 7) {
                    // Scene 7 sets frameCounter to 1 on every update, which also makes paint draw
                    // the match under the menu.
                    MenuScreen.frameCounter = 1;
                }
                // In the menu, the update that reloads sounds after a resume also restarts the
                // music.
                if (scene == 4 && soundCountdown == 0) {
                    MatchState.startMusic(0);
                }
                MenuScreen.update(SoundPlayer.frameKeys, wantRedraw);
                // frameKeys are consumed by this update so the next frame starts with no keys.
                SoundPlayer.frameKeys = 0;
                break;
            case 2:
                // logo
                int logoLoaded = -1;
                int elapsed = (int) System.currentTimeMillis() - logoStartMs;
                if (logoIndex < 0) {
                    MenuScreen.releaseResources();
                }
                if (elapsed > logoDelayMs || logoIndex < 0) {
                    logoIndex++;
                    if (logoIndex < 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("/logo");
                        sb.append(logoIndex);
                        sb.append(".png");
                        ResourceLoader.loadImage(sb.toString());
                    } else {
                        logoLoaded = 3;
                    }
                    logoStartMs = (int) System.currentTimeMillis();
                }
                if (logoLoaded >= 0) {
                    if (scene != 9) {
                        setScene(3);
                    }
                }
                break;
            case 6:
                // exitRequested is set by setStage(3) when a match is paused outside state 128,
                // and it moves to scene 7. MatchRenderer.update runs in both cases.
                if (MatchState.exitRequested) {
                    MatchState.exitRequested = false;
                    setScene(7);
                } else {
                    // The menu overlay updates alongside the match for the same mode and kind
                    // combinations that setScene(6) checks, plus mode 5 with kind 4.
                    if ((MatchState.gameMode == 5 && (MatchState.kind == 2 || MatchState.kind == 4)) ||
                        (MatchState.kind == 3 && MatchState.round == 7)) {
                        MenuScreen.update(SoundPlayer.frameKeys, wantRedraw);
                    }
                    MatchState.update(wantRedraw);
                }
                MatchRenderer.update();
                break;
            case 9:
                // Counts up to 5 and waits for keyPressed. At 10, choice 0 exits the application,
                // and choice 1 calls openPortal and then exits.
                if (transitionStep != 5) {
                    if (transitionStep == 10) {
                        transitionStep = 0;
                        if (menuChoice == 0) {
                            midlet.exitApp();
                        } else {
                            try {
                                midlet.openPortal();
                                midlet.exitApp();
                            } catch (Exception e) {
                            }
                        }
                    } else if (transitionStep < 10) {
                        transitionStep++;
                    }
                }
                break;
            case 10:
                // Same countdown as scene 9, but choice 0 returns to menu scene 4 instead of
                // exiting.
                if (transitionStep != 5) {
                    if (transitionStep == 10) {
                        transitionStep = 0;
                        if (menuChoice == 0) {
                            setScene(4);
                        } else {
                            try {
                                midlet.openPortal();
                                midlet.exitApp();
                            } catch (Exception e) {
                            }
                        }
                    } else if (transitionStep < 10) {
                        transitionStep++;
                    }
                }
                break;
        }
        
        SoundPlayer.publishKeys();
    }

    private static void loadSounds() {
        // Builds the track names snd0 to snd8 and passes all 9 to SoundPlayer.
        String[] sndFiles = new String[9];
        for (int i = 0; i < 9; i++) {
            sndFiles[i] = new StringBuffer().append("snd").append(i).toString();
        }
        SoundPlayer.loadTracks(sndFiles, 9);
    }

    public static boolean isLoadingDone() {
        // True once sceneTick is two past sceneLength, for example tick 18 with length 16.
        return sceneTick < sceneLength + 2 ? false : true;
    }
}
