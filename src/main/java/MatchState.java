import javax.microedition.lcdui.Canvas;

/**
 * Match flow: the state machine, the clock, the periods and who the user is. States are one-hot
 * bits (1 sequences such as kick-off with subState 8, 2 open play, 4 stoppage, 8 end of a period,
 * 128 pause, 1024 penalty, 0x40000000 final result); MatchRenderer picks its camera, HUD and
 * messages from them.
 * update plays the match in the renderer's pitch units: the intro, kick-offs, open play with the
 * user's player on the keys and everybody else on the computer, restarts, goals with their replay,
 * the halves and the result.
 */
final class MatchState {
    public static int state;
    public static int subState;
    /** In state 4, which stoppage (64, 16777216, 67108864, 268435456 pick the restart message). */
    public static int eventState;
    /** 3 booking (state 65536), 4 in state 4 with eventState 268435456. */
    public static int eventKind;
    /** Ticks since the last state change. */
    public static int stateTimer;
    /** 0 friendly, 1 competition, 2 practice against the keeper, 3 penalty shoot-out, 5 training. */
    public static int gameMode;
    public static boolean exitRequested;
    /** True when the match goes on after the line-up was edited in the pause menu. */
    public static boolean resumed;

    /** 0 and 1 the halves, 2 and 3 extra time, 4 the shoot-out. */
    public static int period;
    public static int[] periodStartMinutes = {0, 45, 90, 105, 120};
    public static int minutes;
    public static int seconds;
    /** Real minutes per half (match length option). */
    public static int halfLength = 3;
    /**
     * Accumulates 2700 per tick. Every halfLength * 720 of it is one match second (see clock).
     */
    private static int clockTicks;

    public static int humanTeam;
    /** 222 when team 0 kicks off, 244 when team 1 does. */
    public static int startPosition;
    public static int options;
    /** A prepared match state waiting to be applied; none is kept yet. */
    public static int[] pendingData;

    public static int[] targetPoint = new int[3];
    private static boolean targeting;
    public static int[] setPiecePlayer;
    public static int[] markedPlayerA;
    public static int[] markedPlayerAltA;
    public static int[] markedPlayerB;
    public static int[] markedPlayerAltB;
    public static int[] markedPlayerAltC;
    public static int[] highlightedPlayer;
    public static boolean highlightSwitch;
    /** Per team, the pitch y of its offside line. */
    public static int[] offsideLines = {0, 32015};
    public static int[] bookedPlayer;
    public static int focusTeam;
    public static int focusIndex;
    /** Line-up presentation: team 0 or 1 (2 none) and its highlighted line (-1 or 7 hide it). */
    public static int formationTeam = 2;
    public static int formationLine = -1;
    public static int penaltyCount;
    public static boolean[][] penaltyResults = new boolean[2][5];
    public static int[] penaltyTaker;
    public static int penaltyTeam;
    public static int[] scorer;
    public static int scorerTeam;

    /** Scenario and training bookkeeping (MenuScreen sets and reads these). */
    public static int kind;
    public static int round;
    public static int passMark;
    public static int stage;
    public static int phase;
    public static int timer;
    public static int delay;
    /** Scenario clock as set at its start; secondsLeft and scenarioSeconds hold the same. */
    public static int minutesLeft;
    public static int secondsPerMinute = 60;
    public static int secondsLeft;
    public static int scenarioSeconds;
    public static int side;
    public static int[] teamIds = new int[2];
    /** Ranks of the user's attack, defence and tempo (set by rate); below 3 the manager advises. */
    public static int attackRank = 3;
    public static int defenceRank = 3;
    public static int tempoRank = 3;

    private static int pausedState;
    private static int pausedSubState;
    private static int pausedTimer;
    /** MenuScreen.flags[194] when the match was set up: 0 friendly set-up, 1 friendly, 2 league, 3 scenario. */
    static int type;
    /** Continue was chosen after the result: the next tick goes back to the menus. */
    private static boolean finished;

    public static void init() {
        reset();
    }

    /** Back to the start of a match: first half, 0:00, no markers, no penalties. */
    public static void reset() {
        state = 1;
        subState = 8;
        eventState = 0;
        eventKind = 0;
        stateTimer = 0;
        exitRequested = false;
        period = 0;
        minutes = 0;
        seconds = 0;
        clockTicks = 0;
        targeting = false;
        setPiecePlayer = null;
        markedPlayerA = null;
        markedPlayerAltA = null;
        markedPlayerB = null;
        markedPlayerAltB = null;
        markedPlayerAltC = null;
        highlightedPlayer = null;
        highlightSwitch = false;
        bookedPlayer = null;
        formationTeam = 2;
        formationLine = -1;
        penaltyCount = 0;
        for (int i = 0; i < 5; i++) {
            penaltyResults[0][i] = false;
            penaltyResults[1][i] = false;
        }
        penaltyTaker = null;
        scorer = null;
        // -1 means no fire charge is running.
        charge = -1;
        kicker = null;
        receiver = null;
        recorded = 0;
        offsideCalled = 0;
        LevelOscillator.reset();
        SkillBar.state = 0;
        attackRank = 3;
        defenceRank = 3;
        tempoRank = 3;
        MatchResult.outcome = 0;
        // Without the menu flags array the match counts as type 0.
        type = MenuScreen.flags != null ? MenuScreen.flags[194] : 0;
        finished = false;
        kind = 0;
        phase = 0;
        TrainingState.step = 0;
        // The first tip shown is the one of the current training stage.
        MatchResult.offset = stage;
    }

    /** The user's side: the team whose teams[t][0] has bit 1, team 0 when neither or both have it. */
    public static int userTeam() {
        // Team 1 is the user only if it alone has bit 1. Neither or both give team 0.
        return (MatchData.teams[0][0] & 2) == 0 && (MatchData.teams[1][0] & 2) != 0 ? 1 : 0;
    }

    public static boolean isTargeting() {
        return targeting;
    }

    /**
     * The side whose line-up the menus rebuild after it was edited in a pause (the user's;
     * MenuScreen passes it on as the team). Asked just before the rebuild, it takes the formation
     * and line push chosen there (flags[202], flags[203]) and points MatchData.playerSlots at the
     * players of the substitutions recorded since the last ones were carried out.
     */
    public static int applyLineUpChanges() {
        int t = userTeam();
        MatchData.teams[t][4] = (short) MenuScreen.flags[202];
        MatchData.teams[t][5] = (short) MenuScreen.flags[203];
        // Pairs already carried out, below substitutionsDone, keep their slot pointers.
        for (int pair = MenuScreen.substitutionsDone; pair < MenuScreen.substitutionCount; pair++) {
            MatchData.playerSlots[pair << 1] = MatchData.players[t][MenuScreen.substitutionPairs[(pair << 1) + 1]];
            // Both entries take the field slot (the odd pair entry), the array MenuScreen then
            // rebuilds as the player coming on.
            MatchData.playerSlots[(pair << 1) + 1] = MatchData.players[t][MenuScreen.substitutionPairs[(pair << 1) + 1]];
        }
        return t;
    }

    /**
     * Takes a team from the menus: [1] formation, [2] tactic, [5..9] kit colours, [10] rating
     * ([0] home flag and [3] side are implied by the team index).
     */
    public static void setTeam(int team, int[] setup) {
        MatchData.teams[team][4] = (short) setup[1];
        MatchData.teams[team][5] = (short) setup[2];
        MatchData.teams[team][14] = (short) setup[10];
        for (int i = 0; i < 5; i++) {
            MatchRenderer.teamKitColors[team][i] = setup[5 + i];
        }
    }

    public static void setDuration(int minutesPerHalf) {
        halfLength = MathUtil.max(1, minutesPerHalf);
    }

    /**
     * Changes state; -1 keeps a value. State 128 pauses and keeps the state it paused (asking
     * again while paused changes nothing); resumePlay brings that state back.
     */
    public static void setState(int newState, int newSubState, int newEventState, int newEventKind) {
        if (newState == 128) {
            // A second pause must not overwrite the saved state with 128, or resume could never
            // leave the pause.
            if (state == 128) {
                return;
            }
            // State, subState and timer are saved so resumePlay continues the paused moment
            // exactly.
            pausedState = state;
            pausedSubState = subState;
            pausedTimer = stateTimer;
            // Keys held at the pause are remembered, so they are not read as new presses in the
            // pause menu.
            menuKeys = SoundPlayer.frameKeys;
        }
        if (newState != -1) {
            state = newState;
        }
        if (newSubState != -1) {
            subState = newSubState;
        }
        if (newEventState != -1) {
            eventState = newEventState;
        }
        if (newEventKind != -1) {
            eventKind = newEventKind;
        }
        // Every change restarts the state timer, even when all four values are -1.
        stateTimer = 0;
        // The skill bar ends with its set piece; setPiece shows it again while the free kick waits.
        SkillBar.state = 0;
    }

    /** Last three loading ticks of scene 5: places the teams, opens the match, clears the replay. */
    public static void loadStep(int step) {
        // Back from an edited line-up the running match is kept: no placing, kick-off or replay
        // clearing.
        if (resumed) {
            return;
        }
        switch (step) {
            case 0:
                // Keys pressed in the menus do not act in the match.
                firePressed = skipPressed = pausePressed = false;
                humanTeam = userTeam();
                ids();
                // Substitutions recorded in the menus before the match are dropped, not carried
                // out.
                MenuScreen.substitutionsDone = MenuScreen.substitutionCount = 0;
                advised = false;
                for (int n = 0; n < 11; n++) {
                    noticed[n] = false;
                }
                kickoffTeam = startPosition == 244 ? 1 : 0;
                kickOff(kickoffTeam);
                if (type == 3) {
                    // A scenario plays the last minutes of the second half, each in 27 s.
                    period = 1;
                    // For a scenario with 2 minutes to play the clock starts at 43:00 of the
                    // second half. With halfLength 20 a match minute lasts 320 ticks, about 27 s.
                    minutes = 45 - MenuScreen.defaultValues[0];
                    halfLength = 20;
                }
                break;
            case 1:
                // Friendly and competition matches open with the stadium pan and the line-ups,
                // the shoot-out mode with its first kick, practice and training with their drill.
                if (gameMode == 3) {
                    shootout();
                } else if (gameMode == 2) {
                    again();
                } else {
                    // Friendly and competition start with the stadium pan (4096); other modes go
                    // straight to the kick-off (8).
                    setState(1, gameMode < 2 ? 4096 : 8, 0, 0);
                }
                break;
            case 2:
                MatchRenderer.clearReplay();
                recorded = 0;
                break;
        }
    }

    /** Key presses arrive here from the event thread; update acts on them at the next tick. */
    public static void handleKey(int keyCode) {
        // Fire comes from -5 or key 5.
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            firePressed = true;
        } else if (keyCode == -6 && state != 131072 && state != 524288) {
            pausePressed = true;
        } else if (keyCode == -6 || keyCode == -7) {
            skipPressed = true;
        } else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == -3 || keyCode == -4) {
            // The or keeps the flag set once a replay has been touched.
            replayTouched |= state == 131072 || state == 524288;
        }
    }

    // ---- The football. Ball velocity is ball[4..6] (x, y, z per tick), ball[11..12] the dribble
    // offset; player [3], [4] velocity, [6] action ticks left, [7] slot << 1 | team. ----

    /** Animation ids of the animation file (MatchRenderer.loadAnimations); 14..20 are the keeper's own. */
    static final int STAND = 0, WALK = 1, RUN = 2, SHOOT = 4, PASS = 5, SLIDE = 6, FALL = 8, THROW = 10,
            CHEER = 12, KEEPER = 14, DIVE = 15, HOLD = 18, KEEPER_KICK = 20, DRIBBLE = 21, WALK_OUT = 28;
    /** Gravity per tick, crossbar height, half the goal width, the penalty area depth. */
    static final int GRAVITY = 14, BAR = 680, POST = 1024, BOX = 5030;
    /** Restart kinds: throw-in, corner, goal kick, free kick, penalty. */
    static final int THROW_IN = 0, CORNER = 1, GOAL_KICK = 2, FREE_KICK = 3, PENALTY = 4;

    static boolean firePressed;
    static boolean skipPressed;
    static boolean pausePressed;
    /** The keys held at the last tick of the pause menu (it acts on new presses only). */
    private static int menuKeys;
    /** Half-time advice given; outfield players of the user already told to be tired. */
    private static boolean advised;
    private static boolean[] noticed = new boolean[11];
    private static int charge = -1;
    static int kickoffTeam;
    private static int[] kickTaker;
    static int restartKind;
    static int restartTeam;
    static int restartX;
    static int restartY;
    /** The last kicker, who may not touch the ball again for kickWait ticks. */
    static int[] kicker;
    static int kickWait;
    /** The intended receiver of the ball in flight, and whether he stood offside when it was played. */
    static int[] receiver;
    static boolean receiverOffside;
    private static int passLine;
    /** The keeper who already tried for the shot in flight. */
    private static int[] beaten;
    private static boolean shotCounted;
    /** The player used the replay's pause or seek keys: it then runs until skipped. */
    private static boolean replayTouched;
    /** Ticks of open play recorded since the replay was last cleared. */
    static int recorded;
    private static int[] bounds = {55, 85};
    private static int[] spot = new int[2];

    static int rnd(int n) {
        // The remainder is taken before abs, so the result is 0..n-1 for n > 0. n = 0 throws
        // ArithmeticException.
        return MathUtil.abs(MathUtil.nextRandom() % n);
    }

    static int dist(int dx, int dy) {
        // The squares stay inside int across the clamped board: 33415² + 18342² is about 1.45e9.
        return MathUtil.sqrt(dx * dx + dy * dy);
    }

    static int dist(int[] a, int[] b) {
        return dist(a[0] - b[0], a[1] - b[1]);
    }

    /** +1 if team t attacks towards y = 32015, -1 towards y = 0. */
    static int dir(int t) {
        return (MatchData.teams[t][0] & 1) != 0 ? -1 : 1;
    }

    /** Distance of pitch y from the goal team t defends. */
    static int along(int t, int y) {
        // Example: y = 30000 for the side defending y = 32015 gives 2015.
        return dir(t) > 0 ? y : 32015 - y;
    }

    static int team(int[] p) {
        // Only valid after ids has stamped [7], which update does every tick.
        return p[7] & 1;
    }

    static boolean active(int[] p) {
        // In practice mode 2 only team 1's keeper counts: p[7] > 1 means a slot above 0.
        return p[43] != 2 && !(gameMode == 2 && (p[7] & 1) == 1 && p[7] > 1);
    }

    static boolean human(int[] p) {
        // A null player is never human.
        return p != null && (MatchData.teams[p[7] & 1][0] & 2) != 0;
    }

    /** Sets the animation, restarting its tick when it changes; ids the .anim file lacks give 0. */
    static void anim(int[] p, int id) {
        // Clamping keeps MatchRenderer from indexing past its animation table.
        if (id >= MatchRenderer.animInfo.length) {
            id = 0;
        }
        // The tick restarts only on a change, so calling this each tick with the same id keeps the
        // animation running.
        if (p[51] != id) {
            p[51] = id;
            p[50] = 0;
        }
    }

    /** Moves p towards (x, y) by at most speed, turning him that way; returns the distance left. */
    static int steer(int[] p, int x, int y, int speed) {
        int dx = x - p[0];
        int dy = y - p[1];
        int d = dist(dx, dy);
        // Within 40 units the player stops. This avoids dividing by a tiny distance and shaking on
        // the spot.
        if (d < 40) {
            p[3] = 0;
            p[4] = 0;
            return d;
        }
        int step = MathUtil.min(speed, d);
        // The velocity is scaled to exactly step. Example: dx 300, dy 400, d 500, speed 200 gives
        // (120, 160).
        p[3] = dx * step / d;
        p[4] = dy * step / d;
        // Players may go up to 700 units past each line. Throw-in takers stand 150 outside and the
        // tunnel is at -600.
        p[0] = MathUtil.max(-700, MathUtil.min(17642, p[0] + p[3]));
        p[1] = MathUtil.max(-700, MathUtil.min(32715, p[1] + p[4]));
        p[17] = MathUtil.angleOf(dy, dx) & 0xff;
        return d - step;
    }

    static int speed(int[] p) {
        // Base 128. Rating [39] above 130 adds up to 25 (capped at 230). Condition costs 1 per 200
        // below 5000, so 1000 costs 20.
        int s = 128 + MathUtil.max(0, MathUtil.min(p[39] - 130, 100)) / 4 - (5000 - MenuScreen.playerCondition[p[45]]) / 200;
        // The computer is faster by difficultyFactor / 6; 60 (level 3) adds 10.
        return human(p) ? s : s + MatchData.difficultyFactor / 6;
    }

    /** The nearest active player of team t to (x, y), leaving out skip (and keepers if outfield). */
    static int[] nearest(int t, int x, int y, int[] skip, boolean outfield) {
        int[] best = null;
        // best stays null when no player of team t qualifies.
        int bestDist = 0x7fffffff;
        // Outfield searches start at slot 1, leaving the keeper out.
        for (int n = outfield ? 1 : 0; n < 11; n++) {
            int[] p = MatchData.players[t][n];
            int d = dist(p[0] - x, p[1] - y);
            if (p != skip && active(p) && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /** Kicks the ball from p towards (x, y) at speed with lift; flags 0x20 pass, 0x40 shot. */
    static void kick(int[] p, int x, int y, int speed, int lift, int flags) {
        int[] ball = MatchData.ball;
        // The distance is at least 1, so a target on the ball itself does not divide by zero.
        int d = MathUtil.max(1, dist(x - ball[0], y - ball[1]));
        ball[4] = (x - ball[0]) * speed / d;
        ball[5] = (y - ball[1]) * speed / d;
        ball[6] = lift;
        // Flight progress restarts for every kick.
        ball[3] = 0;
        ball[10] = flags;
        ball[14] = p[7];
        MatchData.ballOwner = null;
        p[10] &= ~0x2000;
        kicker = p;
        // For 4 ticks the kicker cannot pick the ball up again (see moveBall).
        kickWait = 4;
        beaten = null;
        shotCounted = false;
        p[17] = MathUtil.angleOf(y - p[1], x - p[0]) & 0xff;
        p[6] = 6;
        // p[7] <= 1 is slot 0 of either team, the keeper, who gets the keeper kick animation.
        anim(p, p[7] <= 1 ? KEEPER_KICK : (flags & 0x40) != 0 ? SHOOT : PASS);
    }

    /** A pass to m: along the ground when near, lofted when far; marks offside at the moment of the pass. */
    static void pass(int[] p, int[] m, boolean checkOffside) {
        int[] ball = MatchData.ball;
        int d = dist(m[0] - ball[0], m[1] - ball[1]);
        int t = team(p);
        // The ball is aimed 300 units ahead of the receiver in the attacking direction.
        int lead = dir(t) * 300;
        if (d > 9000) {
            int speed = 420;
            // Lift is half of gravity times the flight time, so the ball lands near the target.
            // Example: 12600 at 420 takes 30 ticks and gets lift 210.
            kick(p, m[0], m[1] + lead, speed, (d / speed) * GRAVITY / 2, 0x20);
        } else {
            // Ground passes get faster with distance, from 220 to 620: 3000 units gives 310.
            kick(p, m[0], m[1] + lead, MathUtil.max(220, MathUtil.min(620, d / 12 + 60)), 0, 0x20);
        }
        receiver = m;
        count(p, 6);
        MatchState.markedPlayerAltB = m;
        MatchData.ballTarget = m;
        passLine = offsideLine(t ^ 1);
        // Offside means nearer the opponents' goal than both their second-last defender and the
        // ball at the moment of the pass. It is never checked in training (mode 5).
        receiverOffside = checkOffside && gameMode != 5 && along(t ^ 1, m[1]) < MathUtil.min(passLine, along(t ^ 1, ball[1]));
        if (receiverOffside) {
            // The line is converted back to pitch y for drawing.
            MatchRenderer.offsideY = dir(t) > 0 ? 32015 - passLine : passLine;
        }
    }

    /** Second-last defender of team t, as a distance from t's goal, no further than halfway. */
    static int offsideLine(int t) {
        // Both start at the far end. With fewer than two active players the line falls to halfway
        // through the cap below.
        int first = 32015;
        int second = 32015;
        for (int n = 0; n < 11; n++) {
            int[] p = MatchData.players[t][n];
            int a = along(t, p[1]);
            if (!active(p)) {
                continue;
            } else if (a < first) {
                second = first;
                first = a;
            } else if (a < second) {
                second = a;
            }
        }
        // The line is never deeper than halfway: no one is offside in his own half.
        return MathUtil.min(second, 16007);
    }

    /** A shot at the goal team t attacks; error widens the aim, power lifts it. */
    static void shoot(int[] p, int error, int power) {
        int t = team(p);
        int goalY = dir(t) > 0 ? 32015 + 600 : -600;
        // Aim x is 8471 - 874 .. 8471 + 873 inside the posts, then spread by -error..+error.
        int x = 8471 + rnd(2 * POST - 300) - POST + 150 + rnd(2 * error + 1) - error;
        // Power 0..6 gives speed 700..820, and adds 7 lift per step to a random 0..69.
        kick(p, x, goalY, 700 + power * 20, rnd(70) + power * 7, 0x40 | 0x2000);
        // The ball is headed for the opposing keeper, so the renderer can follow the shot.
        MatchData.ballTarget = MatchData.players[t ^ 1][0];
        MatchData.teams[t][8]++;
        count(p, 1);
        receiver = null;
    }

    /** The team-mate of p best placed for a pass in direction facing (or furthest forward if facing < 0). */
    static int[] mate(int[] p, int facing) {
        int t = team(p);
        int[] best = null;
        int bestScore = 0x7fffffff;
        for (int n = 1; n < 11; n++) {
            int[] m = MatchData.players[t][n];
            int d = dist(m, p);
            // Only mates 1200 to 16000 away count: nearer ones are too close to pass to, further
            // ones out of reach.
            if (m == p || !active(m) || d < 1200 || d > 16000) {
                continue;
            }
            int score;
            if (facing >= 0) {
                // Lower scores win: 80 per angle unit off the facing, plus a quarter of the
                // distance.
                score = MathUtil.angleDiff(facing, MathUtil.angleOf(m[1] - p[1], m[0] - p[0]) & 0xff) * 80 + d / 4;
            } else {
                int[] o = nearest(t ^ 1, m[0], m[1], null, false);
                // Forward mates score lower, as do mates with up to 3000 of space from their
                // nearest opponent. Up to 4000 of randomness varies the choice.
                score = -dir(t) * (m[1] - p[1]) - MathUtil.min(dist(o, m), 3000) + rnd(4000);
            }
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** Open-play spot of players[t][n]: the formation shifted along with the ball and across towards it. */
    static void spot(int t, int n) {
        int[] ball = MatchData.ball;
        int[] home = Formations.homes[t][n];
        int depth = along(t, home[1]);
        int ballAlong = along(t, ball[1]);
        int a;
        if (n == 0) {
            // The keeper moves out with the ball: ball at halfway gives 900 from his line. He
            // tracks a sixth of the ball's offset across, kept 200 inside the posts.
            a = 500 + ballAlong / 40;
            spot[0] = 8471 + MathUtil.max(-POST + 200, MathUtil.min(POST - 200, (ball[0] - 8471) / 6));
        } else {
            boolean attacking = MatchData.ballOwner != null && team(MatchData.ballOwner) == t;
            // The user's tactics (1..3): long balls send the runners further up, pressing holds
            // the line higher, dropping back sits deeper.
            int plan = human(MatchData.players[t][n]) ? MatchData.settings[attacking ? 0 : 1] - 2 : 0;
            // Example: home depth 4800, ball at halfway, in possession gives 6000 + 8003 - 500 =
            // 13503 from the own goal.
            a = depth * 5 / 4 + ballAlong / 2 - (attacking ? 500 : 2500) + plan * 1200;
            spot[0] = MathUtil.max(600, MathUtil.min(16342, home[0] + (ball[0] - 8471) / 3));
        }
        // Spots stay 300 or more inside each goal line.
        a = MathUtil.max(300, MathUtil.min(31400, a));
        spot[1] = dir(t) > 0 ? a : 32015 - a;
    }

    // ---- flow ----

    /** Counts a match statistic of the user's player p: [1] shots, [2] on target, [6] passes, [7] fouls. */
    static void count(int[] p, int column) {
        if (human(p)) {
            // [13] % 20 keeps the row inside the 20 rows of heroStats.
            MatchData.heroStats[p[13] % 20][column]++;
        }
    }

    /**
     * Rates the user's tactics for the manager's advice (ranks below 3 ask for a change: attack
     * when the other side shoots more, defence when it hits the target more, tempo below 40 %
     * possession); true when the manager has something to say (MenuScreen.pickTactic's reasons).
     */
    static boolean rate() {
        int t = userTeam();
        short[] a = MatchData.teams[t];
        short[] b = MatchData.teams[t ^ 1];
        attackRank = a[8] < b[8] ? 2 : 3;
        defenceRank = b[9] > a[9] + 1 ? 2 : 3;
        // Below 40 % possession drops the tempo rank. 35 to 65 ticks gives 350 < 400.
        tempoRank = a[7] * 10 < (a[7] + b[7]) * 4 ? 2 : 3;
        int[] sum = new int[10];
        for (int row = 0; row < 20; row++) {
            for (int i = 0; i < 10; i++) {
                sum[i] += MatchData.heroStats[row][i];
            }
        }
        // The stats rule can ask for advice even when all three ranks are 3: fewer than 2 shots or
        // 2 on target, fewer than 8 passes, more than 8 fouls, or a goal margin above 2.
        return attackRank + defenceRank + tempoRank < 9 || sum[1] < 2 || sum[2] < 2 || sum[6] < 8 || sum[7] > 8
                || MathUtil.abs(a[6] - b[6]) > 2;
    }

    /** At a stoppage, a user's outfield player worn below 1500 is named once on screen 12 (suggesting a change). */
    static boolean tired() {
        for (int n = 1; n < 11; n++) {
            int[] p = MatchData.players[userTeam()][n];
            // Each player is named once per match (noticed), and only in friendlies and
            // competitions.
            if (!noticed[n] && active(p) && MenuScreen.playerCondition[p[45]] < 1500 && gameMode < 2) {
                noticed[n] = true;
                MatchData.tiredPlayer = p[45];
                pause(12);
                return true;
            }
        }
        return false;
    }

    /** Stamps each player with his slot << 1 | team in [7]. */
    static void ids() {
        for (int t = 0; t < 2; t++) {
            for (int n = 0; n < 11; n++) {
                MatchData.players[t][n][7] = n << 1 | t;
            }
        }
    }

    /** One tick, as GameCanvas calls it in scene 6. */
    public static void update(boolean redraw) {
        stateTimer++;
        // [7] is restamped every tick, so it always matches the slot whatever was copied into the
        // array.
        ids();
        // Pausing is ignored in replays, on the result and while a training result (kind 4) takes
        // the keys.
        if (pausePressed && state != 128 && state != 131072 && state != 524288 && state != 0x40000000 && kind != 4) {
            pause(0);
        }
        pausePressed = false;
        // Training runs before the state dispatch, so a drill change takes effect in the same
        // tick.
        if (gameMode == 5 && state != 128) {
            train();
        }
        switch (state) {
            case 128:
                pauseMenu(redraw);
                break;
            case 1:
                if (subState == 16777216) {
                    substitute();
                    break;
                }
                sequence();
                break;
            case 2:
                play();
                recorded++;
                if (gameMode != 5) {
                    clock();
                }
                break;
            case 1024:
                penalty();
                break;
            case 64:
            case 16777216:
            case 67108864:
                scenario();
                break;
            case 4:
                if (gameMode == 2 || gameMode == 5) {
                    again();
                    break;
                }
                // Checked only on the second tick of a stoppage: after a notice pause the same
                // stoppage does not ask again.
                if (stateTimer == 2 && tired()) {
                    break;
                }
                formation(8);
                // After 18 ticks (1.5 s) of walking back the restart is placed, on every later
                // tick until the state changes.
                if (stateTimer > 18) {
                    placeRestart();
                }
                clock();
                break;
            case 16:
            case 32:
            case 2048:
            case 4096:
                formation(8);
                setPiece();
                clock();
                break;
            case 65536:
                if (stateTimer > 30) {
                    // A sent-off player leaves the pitch beside halfway before play goes on.
                    if (bookedPlayer[43] == 2) {
                        bookedPlayer[0] = -1500;
                        bookedPlayer[1] = 16007;
                    }
                    setState(4, 0, 268435456, 0);
                }
                break;
            case 131072:
            case 524288:
                // 4 and 6 (or left and right) seek while held, 5 pauses; untouched, the replay ends
                // when the renderer has shown its newest frame and paused on the oldest again.
                int keys = replayTouched ? SoundPlayer.heldKeys | SoundPlayer.frameKeys : 0;
                MatchRenderer.rewindHeld = (keys & 1) != 0;
                MatchRenderer.forwardHeld = (keys & 2) != 0;
                replayTouched |= firePressed;
                if (skipPressed || !MatchRenderer.replayActive
                        || !replayTouched && (MatchRenderer.replayPaused || ++timer > 360)) {
                    MatchRenderer.rewindHeld = MatchRenderer.forwardHeld = false;
                    MatchRenderer.setReplayActive(false);
                    recorded = 0;
                    if (state == 524288) {
                        setState(4, 0, 268435456, 0);
                        // With the timer at 18 the next tick, at 19, places the offside free kick
                        // without waiting.
                        stateTimer = 18;
                    } else {
                        kickOff(restartTeam);
                    }
                }
                break;
            case 8:
                // The advice comes once, after 3 s of half time, in the first half of friendlies
                // and competitions only.
                if (stateTimer > 36 && period == 0 && !advised && gameMode < 2) {
                    advised = true;
                    if (rate()) {
                        pause(13);
                        break;
                    }
                }
                if (stateTimer > 36) {
                    if (period == 0 && gameMode != 2) {
                        period = 1;
                        minutes = 0;
                        seconds = 0;
                        clockTicks = 0;
                        // The sides swap ends for the second half.
                        MatchData.teams[0][0] ^= 1;
                        MatchData.teams[1][0] ^= 1;
                        // The side that did not kick off the first half starts the second.
                        kickOff(kickoffTeam ^ 1);
                        setState(1, 4096, -1, -1);
                    } else if (gameMode == 1 && type == 1 && MatchData.teams[0][6] == MatchData.teams[1][6]) {
                        shootout();
                    } else {
                        if (type == 3) {
                            // The scenario is won with a win, or with a draw where kind 0 asks
                            // for one; MenuScreen offers the reward (screen 15) when it reloads.
                            short[] a = MatchData.teams[userTeam()];
                            short[] b = MatchData.teams[userTeam() ^ 1];
                            // The whole or is the condition: any win, or a draw when kind is 0,
                            // gives 7.
                            kind = MatchResult.outcome = a[6] > b[6] || a[6] == b[6] && kind == 0 ? 7 : 6;
                            MenuScreen.scenarioWon = kind == 7;
                        }
                        setState(0x40000000, 0, -1, -1);
                    }
                }
                break;
            case 0x40000000:
                // The result shows for 4 s, then the menu of scene 7 (a scenario's outcome on
                // screen 14); its continue ends the match.
                if (finished) {
                    end();
                } else if (stateTimer >= 48) {
                    exitRequested = true;
                    if (type == 3) {
                        MenuScreen.screenState = 14;
                    }
                }
                break;
        }
        for (int t = 0; t < 2; t++) {
            for (int n = 0; n < 11; n++) {
                int[] p = MatchData.players[t][n];
                int v = MathUtil.abs(p[3]) + MathUtil.abs(p[4]);
                // Action ticks keep the current animation, such as a kick, slide or fall, until
                // they run out.
                if (p[6] > 0) {
                    p[6]--;
                } else if (v == 0) {
                    anim(p, n > 0 ? STAND : (p[10] & 0x2000) != 0 ? HOLD : KEEPER);
                } else {
                    // Above 110 units per tick (x plus y) a player runs.
                    anim(p, state == 1 && subState == 1 ? WALK_OUT : p == MatchData.ballOwner ? DRIBBLE
                            : v > 110 ? RUN : WALK);
                }
                // Velocity is cleared each tick, so a player not steered again next tick stands.
                p[3] = 0;
                p[4] = 0;
            }
        }
        firePressed = false;
        skipPressed = false;
    }

    /**
     * Pauses in state 128. Screen 0 is the pause panel, which menu 3 draws in scene 7 only: the
     * match asks GameCanvas for scene 7 (which shows panel 0, or 3 in modes 2, 3 and 5), and its
     * continue (MenuScreen.handleAction(3, 0)) calls resumePlay and returns to scene 6. Screens
     * 2 (statistics), 12 (a tired player) and 13 (the manager's advice) stay in scene 6 over the
     * camera sweeping the stands.
     */
    static void pause(int screen) {
        setState(128, -1, -1, -1);
        MatchRenderer.startCommentary(false, -1);
        if (screen == 0) {
            // Screen 0 only asks for scene 7, where the pause panel is drawn.
            exitRequested = true;
        } else {
            MenuScreen.updateScreen(screen);
        }
    }

    /**
     * State 128 in scene 6: the screen shown takes the keys pressed since the last tick; when it
     * goes back to screen 0 (or continues) the paused state comes back. Back from menu 1 (line-up
     * or tactics, resumed set), the new shape is taken and the substitutions recorded there are
     * carried out first.
     */
    private static void pauseMenu(boolean redraw) {
        // Nothing happens until GameCanvas has switched to the menus.
        if (exitRequested) {
            return;
        }
        if (resumed) {
            resumed = false;
            // New homes come from the edited shape; nobody is moved (see spots).
            Formations.spots();
            if (MenuScreen.substitutionsDone < MenuScreen.substitutionCount) {
                // The substitution walk runs as state 1. The saved pause state stays, so the last
                // walk can still restore it.
                setState(1, 16777216, -1, -1);
                substitute();
                return;
            }
            resumePlay();
            return;
        }
        if (MenuScreen.screenState == 0) {
            resumePlay();
            return;
        }
        MenuScreen.frameCounter = 1;
        int keys = SoundPlayer.frameKeys;
        // Only keys not held at the last tick reach the menu.
        int pressed = keys & ~menuKeys;
        menuKeys = keys;
        // Training screens with kind 2 or 4, and round 7 of kind 3, get no keys here.
        if (!(gameMode == 5 && (kind == 2 || kind == 4) || kind == 3 && round == 7)) {
            MenuScreen.update(pressed, redraw);
        }
    }

    /**
     * State 1, subState 16777216: the substitute of pair MenuScreen.substitutionsDone walks on from the
     * tunnel (the actor, the manager beside the tunnel, the announcement of screen 9) while the
     * player he replaces walks to the touchline; then the player array holds the substitute there
     * and the next pair follows, or the paused play goes on.
     */
    private static void substitute() {
        int t = userTeam();
        int pair = MenuScreen.substitutionsDone;
        int[] on = MatchData.players[t][MenuScreen.substitutionPairs[(pair << 1) + 1]];
        int[] actor = MatchData.actors[0];
        if (stateTimer == 0) {
            // The actor shows the substitute walking on while the field array itself walks to the
            // touchline.
            System.arraycopy(on, 0, actor, 0, MatchData.PLAYER_SIZE);
            actor[0] = -600;
            actor[1] = 16007 + 300;
            actor[22] = 1;
            actor[50] = 0;
            MatchData.visibleActor = 0;
            MatchData.focusActor = 0;
            MatchData.substitutionSlotA = MenuScreen.substitutionPairs[pair << 1];
            MatchData.substitutionSlotB = MenuScreen.substitutionPairs[(pair << 1) + 1];
            MenuScreen.updateScreen(9);
            MatchRenderer.setPanelState(0, 42);
        }
        // Both remaining distances are summed, so the walk ends only when both have arrived.
        int left = steer(actor, 100, 16007 + 300, 110) + steer(on, 100, 16007 - 300, 200);
        anim(actor, WALK);
        MatchRenderer.advanceAnimation(actor);
        // 90 ticks (7.5 s) cap the walk even if someone is blocked.
        if (left < 100 || stateTimer > 90) {
            actor[22] = 0;
            on[0] = 100;
            on[1] = 16007 + 300;
            // The substitute comes on without cards.
            on[43] = 0;
            MenuScreen.substitutionsDone = pair + 1;
            if (pair + 1 < MenuScreen.substitutionCount) {
                // -1 becomes 0 after the next tick's increment, so the next pair starts its
                // set-up.
                stateTimer = -1;
            } else {
                // Setting 128 directly lets resumePlay bring back the state saved at the pause.
                state = 128;
                resumePlay();
            }
        }
    }

    /** State 1: stadium pan (4096), line-ups (2), walk-out (1), kick-off (8), goal (512). */
    private static void sequence() {
        switch (subState) {
            case 4096:
                // Read as (more than 3 ticks and camera settled) or 200 ticks or skip.
                if (stateTimer > 3 && MatchRenderer.cameraSettled || stateTimer > 200 || skipPressed) {
                    // Line-ups are shown before the first half only, and a skip goes straight to
                    // the kick-off.
                    if (period == 0 && !skipPressed) {
                        setState(1, 2, -1, -1);
                        formationTeam = 0;
                        formationLine = -1;
                    } else {
                        setState(1, 8, -1, -1);
                    }
                }
                break;
            case 2:
                if (stateTimer % 10 == 1) {
                    int lines = Formations.layouts[MatchData.teams[formationTeam][4]][0];
                    if (++formationLine > lines) {
                        formationLine = 0;
                        formationTeam++;
                    }
                    if (formationTeam < 2) {
                        MatchRenderer.showFormationLine(formationTeam, formationLine);
                    } else {
                        MatchRenderer.setPanelState(3, 0);
                    }
                }
                if (formationTeam > 1 || skipPressed) {
                    formationTeam = 2;
                    formationLine = -1;
                    setState(1, 1, -1, -1);
                    for (int t = 0; t < 2; t++) {
                        for (int n = 0; n < 11; n++) {
                            // Everybody starts in a column beside the tunnel, team 1 one step
                            // further out, ready for the walk-out.
                            MatchData.players[t][n][0] = -400 - t * 300;
                            MatchData.players[t][n][1] = 15200 + n * 150;
                        }
                    }
                }
                break;
            case 1:
                int left = 0;
                for (int t = 0; t < 2; t++) {
                    for (int n = 0; n < 11; n++) {
                        int[] home = Formations.homes[t][n];
                        left += steer(MatchData.players[t][n], home[0], home[1], 260);
                    }
                }
                // The walk-out ends when all 22 are within 100 units in total, after 100 ticks, or
                // on skip.
                if (left < 100 || stateTimer > 100 || skipPressed) {
                    kickOff(kickoffTeam);
                }
                break;
            case 8:
                // 24 ticks (2 s) after the set-up the taker gets the ball and play opens.
                if (stateTimer > 24) {
                        setState(2, 0, -1, -1);
                    own(kickTaker);
                }
                break;
            case 512:
                int[] scorer = MatchData.players[focusTeam][focusIndex];
                if (stateTimer < 30) {
                    // For 30 ticks the scorer runs 3000 across towards his nearer touchline, then
                    // cheers.
                    steer(scorer, 8471 + (scorer[0] < 8471 ? -3000 : 3000), scorer[1], 120);
                } else {
                    scorer[6] = 2;
                    anim(scorer, CHEER);
                }
                if (stateTimer > 50) {
                    // A replay needs more than 24 recorded ticks (2 s); otherwise the kick-off
                    // follows at once.
                    if (recorded > 24) {
                        replay(131072);
                    } else {
                        kickOff(restartTeam);
                    }
                }
                break;
        }
    }

    /** Plays the recorded play back in replay state s from its oldest frame (the renderer loads it paused). */
    static void replay(int s) {
        MatchRenderer.setReplayActive(true);
        MatchRenderer.replayPaused = false;
        replayTouched = false;
        timer = 0;
        setState(s, 0, -1, -1);
    }

    /** Everyone to his kick-off spot, the ball on the centre spot with team's forward beside it. */
    static void kickOff(int team) {
        // Everyone goes to his home spot first, so only the taker then stands apart.
        Formations.apply();
        // startPosition must be set before GameSetup.reset reads it.
        startPosition = team == 1 ? 244 : 222;
        GameSetup.reset();
        int[] taker = nearest(team, 8471, 16007, null, true);
        taker[0] = 8471;
        // The taker stands 250 behind the centre spot in his own half, facing the other goal.
        taker[1] = 16007 - dir(team) * 250;
        taker[17] = dir(team) > 0 ? 0 : 128;
        MatchData.ball[14] = taker[7];
        kickTaker = taker;
        kicker = null;
        receiver = null;
        setPiecePlayer = null;
        markedPlayerA = null;
        markedPlayerAltB = null;
        if (human(taker)) {
            MatchData.controlledPlayer = taker;
        }
        restartTeam = team;
        // During the stadium pan the state stays, and the pan moves on to the kick-off itself.
        if (state != 1 || subState != 4096) {
            setState(1, 8, 0, 0);
        }
    }

    /**
     * The clock: 45 match minutes take halfLength real minutes at 12 ticks a second. Each match
     * minute costs the user's players on the pitch condition (MenuScreen.playerCondition, 5000 fresh).
     */
    private static void clock() {
        // With halfLength 3 a match second is 2160, so a tick adds 1.25 s. 45 minutes take 2160
        // ticks, 180 real seconds.
        clockTicks += 2700;
        while (clockTicks >= halfLength * 720) {
            clockTicks -= halfLength * 720;
            if (++seconds == 60) {
                seconds = 0;
                minutes++;
                for (int n = 1; n < 11; n++) {
                    int[] p = MatchData.players[userTeam()][n];
                    if (active(p)) {
                        // A user outfield player loses 20..31 condition per match minute, never
                        // below 0.
                        MenuScreen.playerCondition[p[45]] = MathUtil.max(0, MenuScreen.playerCondition[p[45]] - 20 - rnd(12));
                    }
                }
            }
        }
        // Every period ends at minute 45, since minutes restart at 0 for the second half.
        if (minutes >= 45) {
            minutes = 45;
            seconds = 0;
            MatchData.ballOwner = null;
            MatchData.ball[10] = 0;
            setState(8, 0, -1, -1);
        }
    }

    /** Gives p the ball at his feet. */
    static void own(int[] p) {
        int[] ball = MatchData.ball;
        // A ball won from the other side by a user outfield player counts for a tackling drill.
        if (human(p) && p[7] > 1 && (ball[14] & 1) != team(p)) {
            event(TACKLES);
        }
        MatchData.ballOwner = p;
        // Owned is the only flag left; the shot, pass and held bits go.
        ball[10] = 0x80;
        ball[14] = p[7];
        ball[4] = ball[5] = ball[6] = ball[2] = 0;
        ball[11] = 0;
        // The dribble starts 200 ahead in the attacking direction.
        ball[12] = dir(team(p)) * 200;
        receiver = null;
        MatchState.markedPlayerAltB = null;
        // Control only passes to outfield players; keepers (p[7] <= 1) stay on the computer.
        if (human(p) && p[7] > 1) {
            MatchData.controlledPlayer = p;
        }
    }

    // ---- open play ----

    private static void play() {
        int[] ball = MatchData.ball;
        int[] owner = MatchData.ballOwner;
        int[] me = MatchData.controlledPlayer;
        int user = userTeam();
        if (kickWait > 0) {
            kickWait--;
        }
        // Control: the player on the ball, the receiver of a pass, else the team-mate nearest the ball.
        int[] near = nearest(user, ball[0], ball[1], null, true);
        // Control goes first to a user outfield player on the ball, then the user's pass receiver,
        // then the nearest mate.
        if (owner != null && team(owner) == user && owner[7] > 1) {
            me = owner;
        } else if (receiver != null && team(receiver) == user) {
            me = receiver;
        } else if (near != null && (me == null || !active(me) || dist(me, ball) > dist(near, ball) + 1500)) {
            me = near;
        }
        MatchData.controlledPlayer = me;
        for (int t = 0; t < 2; t++) {
            int l = offsideLine(t);
            // Lines are kept as pitch y for the renderer.
            offsideLines[t] = dir(t) > 0 ? l : 32015 - l;
        }
        int keys = SoundPlayer.heldKeys | SoundPlayer.frameKeys;
        // While the ball is held in hands (0x20000) by the controlled owner, no keys apply.
        if (me != null && !(owner == me && (ball[10] & 0x20000) != 0)) {
            int dx = ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
            int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
            if ((dx | dy) != 0) {
                // Aiming 1000 ahead keeps the step at full speed. With the ball the player is 15
                // slower.
                steer(me, me[0] + dx * 1000, me[1] + dy * 1000, speed(me) - (owner == me ? 15 : 0));
            } else if (me == receiver && ball[2] == 0) {
                // Left alone, the receiver of a pass along the ground runs to meet the ball.
                steer(me, ball[0] + ball[4] * 3, ball[1] + ball[5] * 3, speed(me));
            }
            if (firePressed) {
                // Fire starts a charge; it grows while 0x10 is held, up to 12 ticks.
                charge = 0;
            }
            if (charge >= 0) {
                if ((SoundPlayer.heldKeys & 0x10) != 0 && charge < 12) {
                    charge++;
                } else {
                    // Release, or 12 ticks, acts with the charge reached.
                    humanAction(me, charge);
                    charge = -1;
                }
            }
        }
        // Everybody else: hold the shape, chase the ball, play it.
        for (int t = 0; t < 2; t++) {
            // Each side chases where the ball will be in 4 ticks.
            int[] chaser = nearest(t, ball[0] + ball[4] * 4, ball[1] + ball[5] * 4, null, true);
            for (int n = 0; n < 11; n++) {
                int[] p = MatchData.players[t][n];
                // Once something in this loop stops play (a foul), nobody else moves this tick.
                if (p == me || !active(p) || state != 2) {
                    continue;
                }
                owner = MatchData.ballOwner;
                if (p == owner) {
                    cpuOnBall(p);
                } else if (n == 0 && along(t, ball[1]) < 4000 && owner == null && (ball[10] & 0x40) == 0
                        && MathUtil.abs(ball[0] - 8471) < 6000) {
                    steer(p, ball[0], ball[1], speed(p));
                } else if (n > 0 && (p == receiver || p == chaser && !human(p)
                        && (owner == null || team(owner) != t))) {
                    steer(p, ball[0] + ball[4] * 3, ball[1] + ball[5] * 3, speed(p));
                    // Tackle chance per tick is 6 % plus difficultyFactor / 5: 60 gives 18 %.
                    if (owner != null && dist(p, owner) < 320 && rnd(100) < 6 + MatchData.difficultyFactor / 5) {
                        tackle(p, owner);
                    }
                } else {
                    spot(t, n);
                    // Players holding the shape move at two thirds of their speed.
                    steer(p, spot[0], spot[1], speed(p) * 2 / 3);
                }
            }
        }
        // A foul or tackle that stopped play leaves the ball where it is.
        if (state != 2) {
            return;
        }
        moveBall();
    }

    /** Fire: with the ball a tap passes (or shoots near goal) and a hold shoots; without it, tackle or switch. */
    private static void humanAction(int[] me, int held) {
        int[] owner = MatchData.ballOwner;
        int t = team(me);
        if (owner == me) {
            int toGoal = MathUtil.abs((dir(t) > 0 ? 32015 : 0) - me[1]);
            // Read as (held 4+ and within 16007) or (within 8000 and within 6000 of the centre).
            // Power is the ticks held.
            if (held >= 4 && toGoal < 16007 || toGoal < 8000 && MathUtil.abs(me[0] - 8471) < 6000) {
                shoot(me, 500, held);
            } else {
                // A tap passes the way the player faces; a hold passes to the best forward option.
                int[] m = mate(me, held >= 4 ? -1 : me[17]);
                if (m != null) {
                    pass(me, m, true);
                }
            }
        } else if (owner != null && team(owner) != t && dist(me, owner) < 700) {
            tackle(me, owner);
        } else {
            int[] m = nearest(t, MatchData.ball[0], MatchData.ball[1], me, true);
            if (m != null) {
                MatchData.controlledPlayer = m;
            }
        }
    }

    /** A tackle on the owner: wins the ball, misses, or fouls (free kick, perhaps a card). */
    static void tackle(int[] p, int[] owner) {
        int roll = rnd(100);
        p[6] = 8;
        anim(p, SLIDE);
        // 15 % foul, 55 % ball knocked loose, 30 % nothing happens.
        if (roll < 15) {
            foul(p, owner);
        } else if (roll < 70) {
            MatchData.ballOwner = null;
            MatchData.ball[10] = 0;
            // The ball runs on along its offset from the owner, halved, with ±50 of randomness.
            MatchData.ball[4] = (MatchData.ball[0] - owner[0]) / 2 + rnd(100) - 50;
            MatchData.ball[5] = (MatchData.ball[1] - owner[1]) / 2 + rnd(100) - 50;
            // The old owner counts as kicker, so he cannot win it back for 6 ticks.
            kicker = owner;
            kickWait = 6;
            owner[6] = 6;
            anim(owner, STAND);
        }
    }

    static void foul(int[] p, int[] victim) {
        int t = team(p);
        victim[6] = 20;
        anim(victim, FALL);
        MatchData.teams[t][10]++;
        count(p, 7);
        int x = victim[0];
        int y = victim[1];
        // A foul in the area gives a penalty.
        stop(along(t, y) < BOX && MathUtil.abs(x - 8471) < 5700 ? PENALTY : FREE_KICK, t ^ 1, x, y);
        int roll = rnd(100);
        if (roll < 20) {
            // 20 % of fouls get a card: 2 % straight red, and a second yellow also sends off.
            p[43] = roll < 2 || p[43] == 1 ? 2 : 1;
            bookedPlayer = p;
            setState(65536, 0, 0, 3);
        } else {
            setState(4, 0, 268435456, 0);
        }
    }

    /** The computer on the ball: shoot when near goal, pass under pressure or now and then, else dribble on. */
    private static void cpuOnBall(int[] p) {
        int t = team(p);
        int[] ball = MatchData.ball;
        // Keepers (slot 0) and balls held in hands take this branch.
        if ((ball[10] & 0x20000) != 0 || p[7] <= 1) {
            // The keeper holds the ball a moment (the user's as long as his tempo says), then
            // kicks it out to a team-mate (in a drill the attempt is over).
            p[3] = p[4] = 0;
            if (stateTimer > 20 && (gameMode == 2 || gameMode == 5)) {
                again();
            } else if (stateTimer > (human(p) ? 50 - 10 * MatchData.settings[2] : 20) && rnd(8) == 0) {
                int[] m = mate(p, -1);
                if (m != null) {
                    // The ball leaves the hands at height 100.
                    ball[2] = 100;
                    p[10] &= ~0x2000;
                    pass(p, m, false);
                }
            }
            return;
        }
        int goalY = dir(t) > 0 ? 32015 : 0;
        int toGoal = dist(8471 - p[0], goalY - p[1]);
        int[] o = nearest(t ^ 1, p[0], p[1], null, false);
        // Shooting range is 6500 + 30 × difficultyFactor (8300 at 60), with a 1 in 6 chance per
        // tick.
        if (toGoal < 6500 + MatchData.difficultyFactor * 30 && rnd(6) == 0) {
            // The aim error shrinks with difficulty: 60 gives 680.
            shoot(p, 1400 - MatchData.difficultyFactor * 12, rnd(4));
        } else if (dist(o, p) < 700 && rnd(5) == 0 || rnd(45) == 0) {
            int[] m = mate(p, -1);
            if (m != null) {
                pass(p, m, true);
                return;
            }
        }
        // After a shot the ball is no longer his, so he stops dribbling.
        if (MatchData.ballOwner == p) {
            // The dribble heads for goal, halving his distance from the centre line.
            steer(p, 8471 + (p[0] - 8471) / 2, goalY, speed(p) - 20);
        }
    }

    /** Ball flight, bounces, the ball at the owner's feet, pick-ups, saves, goals and the lines. */
    private static void moveBall() {
        int[] ball = MatchData.ball;
        int[] owner = MatchData.ballOwner;
        if (owner != null) {
            int t = team(owner);
            // Possession counts ticks on the ball.
            MatchData.teams[t][7]++;
            if ((ball[10] & 0x20000) != 0) {
                ball[0] = owner[0];
                ball[1] = owner[1];
                // A ball held in hands rides with the keeper at height 300.
                ball[2] = 300;
                return;
            }
            if (owner[3] != 0 || owner[4] != 0) {
                int v = MathUtil.max(1, dist(owner[3], owner[4]));
                // The ball stays 200 ahead along the run; when he stops it keeps the last offset.
                ball[11] = owner[3] * 200 / v;
                ball[12] = owner[4] * 200 / v;
            }
            ball[0] = owner[0] + ball[11];
            ball[1] = owner[1] + ball[12];
            ball[2] = 0;
        } else {
            ball[0] += ball[4];
            ball[1] += ball[5];
            ball[2] += ball[6];
            ball[6] -= GRAVITY;
            if (ball[2] <= 0) {
                ball[2] = 0;
                // Only a fall faster than 40 bounces, with 2/5 of the speed (-100 gives 40).
                // Rolling loses 1/16 per tick on the ground.
                ball[6] = ball[6] < -40 ? -ball[6] * 2 / 5 : 0;
                ball[4] = ball[4] * 15 / 16;
                ball[5] = ball[5] * 15 / 16;
            }
            // Flight progress grows 40 per tick and stops at 255.
            ball[3] = MathUtil.min(255, ball[3] + 40);
            if (MathUtil.abs(ball[4]) + MathUtil.abs(ball[5]) < 60) {
                // A ball slower than 60 loses its pass, shot and 0x2000 bits, so keepers no longer
                // try for it.
                ball[10] &= ~0x2060;
            }
            // Saves: each keeper tries once for a shot coming at his goal.
            for (int t = 0; t < 2; t++) {
                int[] k = MatchData.players[t][0];
                // A keeper tries once per shot (beaten): within 900 and below 800, against the
                // other side's kick.
                if ((ball[10] & 0x40) != 0 && k != beaten && kicker != null && team(kicker) != t && dist(k, ball) < 900
                        && ball[2] < 800 && active(k)) {
                    beaten = k;
                    k[6] = 8;
                    anim(k, DIVE + (ball[0] > k[0] ? 2 : 0));
                    // On target is judged 2 ticks ahead, within 200 of the posts. It counts once
                    // per shot.
                    boolean onTarget = MathUtil.abs(ball[0] + ball[4] * 2 - 8471) < POST + 200;
                    if (onTarget && !shotCounted) {
                        MatchData.teams[t ^ 1][9]++;
                        count(kicker, 2);
                        shotCounted = true;
                    }
                    // Save chance: the user's keeper 55 %, the computer's 45 % + difficultyFactor
                    // / 2.
                    if (rnd(100) < (human(k) ? 55 : 45 + MatchData.difficultyFactor / 2)) {
                        own(k);
                        ball[10] = 0x80 | 0x20000;
                        k[10] |= 0x2000;
                        // The hold time in cpuOnBall counts from the save.
                        stateTimer = 0;
                        return;
                    }
                }
            }
            // Pick-ups: the nearest player the ball passes close to while low.
            int reach = 260 + dist(ball[4], ball[5]) / 2;
            int[] best = null;
            for (int t = 0; t < 2; t++) {
                for (int n = 0; n < 11; n++) {
                    int[] p = MatchData.players[t][n];
                    int d = dist(p, ball);
                    // Only a ball below 250 is picked up. The recent kicker and the keeper just
                    // beaten cannot take it.
                    if (ball[2] < 250 && d < reach && active(p) && !(p == kicker && kickWait > 0) && p != beaten) {
                        reach = d;
                        best = p;
                    }
                }
            }
            if (best != null) {
                if (best == receiver && receiverOffside) {
                    offside(best);
                    return;
                }
                // A mate's pickup of a kick by the same side counts as a completed pass in a
                // passing drill.
                if (kicker != null && kicker != best && team(kicker) == team(best) && human(best)) {
                    event(PASSES);
                }
                own(best);
                owner = best;
            }
        }
        // Lines are checked with the ball at the feet too, so dribbling out gives a restart.
        lines();
    }

    /** Goal, goal line or touchline crossed by the loose ball. */
    private static void lines() {
        int[] ball = MatchData.ball;
        int last = ball[14] & 1;
        if (ball[1] < 0 || ball[1] > 32015) {
            // defender is the side whose goal is at the end the ball crossed.
            int defender = dir(0) > 0 == ball[1] < 0 ? 0 : 1;
            // Between the posts (within 1024 of centre) and under 680 is a goal.
            if (MathUtil.abs(ball[0] - 8471) < POST && ball[2] < BAR) {
                goal(defender ^ 1);
            } else if (last == defender) {
                stop(CORNER, defender ^ 1, ball[0] < 8471 ? 0 : 16942, ball[1] < 0 ? 0 : 32015);
                setState(4, 0, 67108864, 0);
            } else {
                // The goal kick is taken 1500 off centre and 1650 out from the line.
                stop(GOAL_KICK, defender, 8471 + (ball[0] < 8471 ? -1500 : 1500), ball[1] < 0 ? 1650 : 32015 - 1650);
                setState(4, 0, 0, 0);
            }
        } else if (ball[0] < 0 || ball[0] > 16942) {
            // The side that did not touch it last throws in.
            stop(THROW_IN, last ^ 1, ball[0] < 0 ? 0 : 16942, ball[1]);
            setState(4, 0, 16777216, 0);
        }
    }

    /** Play stops for a restart of kind for team at (x, y). */
    static void stop(int kind, int team, int x, int y) {
        restartKind = kind;
        restartTeam = team;
        restartX = x;
        restartY = y;
        int[] ball = MatchData.ball;
        ball[4] = ball[5] = ball[6] = 0;
        ball[10] = 0;
        MatchData.ballOwner = null;
        receiver = null;
        charge = -1;
        markedPlayerAltB = null;
    }

    static void goal(int team) {
        int[] ball = MatchData.ball;
        MatchData.teams[team][6]++;
        if (gameMode == 2 || gameMode == 5) {
            if (team == userTeam()) {
                event(GOALS);
            }
            again();
            return;
        }
        // A goal from an uncounted shot still counts on target. Own goals (last touch by the
        // conceding side) do not.
        if (!shotCounted && (ball[14] & 1) == team) {
            MatchData.teams[team][9]++;
            count(MatchData.players[team][ball[14] >> 1], 2);
        }
        scorer = MatchData.players[ball[14] & 1][ball[14] >> 1];
        scorerTeam = team;
        focusTeam = ball[14] & 1;
        focusIndex = ball[14] >> 1;
        // restartTeam becomes the conceding side, which kickOff uses after the celebration.
        stop(THROW_IN, team ^ 1, 8471, 16007);
        // The ball is shown 400 inside the net.
        ball[1] = ball[1] < 0 ? -400 : 32415;
        ball[10] = 0x100;
        MatchRenderer.netWobbleStrength = 2;
        MatchRenderer.netWobbling = true;
        setState(1, 512, -1, -1);
        MatchRenderer.startCommentary(true, 5);
    }

    /** Offside: whistle, the replay with the line, then a free kick to the defenders where he stood. */
    static void offside(int[] p) {
        int t = team(p);
        stop(FREE_KICK, t ^ 1, p[0], p[1]);
        setState(4, 0, 64, 0);
        offsideCalled = 1;
    }

    /**
     * 1 after an offside whistle: placeRestart shows its replay first.
     */
    private static int offsideCalled;

    /** After the whistle: the taker to the spot, the ball before him, a receiver picked. */
    private static void placeRestart() {
        // The replay needs more than 24 recorded ticks. The flag is cleared before it, so the next
        // call places the free kick.
        if (offsideCalled > 0 && recorded > 24) {
            offsideCalled = 0;
            replay(524288);
            return;
        }
        offsideCalled = 0;
        int t = restartTeam;
        int[] ball = MatchData.ball;
        if (restartKind == PENALTY) {
            spotKick(t, nearest(t, restartX, restartY, null, true));
            return;
        }
        int[] taker = restartKind == GOAL_KICK ? MatchData.players[t][0]
                : nearest(t, restartX, restartY, null, true);
        ball[0] = restartX;
        ball[1] = restartY;
        ball[2] = 0;
        ball[14] = taker[7];
        // The thrower stands 150 outside his touchline; other takers stand 200 behind the ball.
        taker[0] = restartX + (restartKind == THROW_IN ? (restartX == 0 ? -150 : 150) : 0);
        taker[1] = restartY - (restartKind == THROW_IN ? 0 : dir(t) * 200);
        // Opponents stand back 900 units.
        for (int n = 0; n < 11; n++) {
            int[] o = MatchData.players[t ^ 1][n];
            int d = dist(o, ball);
            if (d < 900) {
                // Opponents are pushed out along their line from the ball to 900. One standing on
                // the ball goes 900 along y.
                o[0] = ball[0] + (o[0] - ball[0]) * 900 / MathUtil.max(d, 1);
                o[1] = ball[1] + (o[1] - ball[1]) * 900 / MathUtil.max(d, 1) + (d == 0 ? 900 : 0);
            }
        }
        setPiecePlayer = taker;
        int[] target;
        if (restartKind == CORNER) {
            int goalY = dir(t) > 0 ? 32015 - 3300 : 3300;
            target = nearest(t, 8471, goalY, taker, true);
        } else if (restartKind == THROW_IN) {
            target = nearest(t, restartX, restartY, taker, true);
        } else {
            target = mate(taker, -1);
        }
        // With no target the taker marks himself, and the kick then goes 8000 straight forward.
        markedPlayerA = target != null ? target : taker;
        if (human(taker)) {
            MatchData.controlledPlayer = taker;
        }
        if (restartKind == FREE_KICK && human(taker)) {
            LevelOscillator.begin(1, 4000, 0, 0);
        }
        setState(restartKind == THROW_IN ? 16 : restartKind == CORNER ? 32 : restartKind == GOAL_KICK ? 4096 : 2048,
                0, -1, -1);
    }

    /** Set pieces: the computer takes them after a moment, the player with fire (free kicks on the skill bar). */
    private static void setPiece() {
        int[] taker = setPiecePlayer;
        int[] target = markedPlayerA;
        boolean mine = human(taker);
        if (state == 2048 && mine) {
            LevelOscillator.update(bounds);
            if (firePressed) {
                LevelOscillator.stop();
            }
            SkillBar.update();
        }
        taker[17] = target != null ? MathUtil.angleOf(target[1] - taker[1], target[0] - taker[0]) & 0xff
                : dir(team(taker)) > 0 ? 0 : 128;
        // The user kicks on fire, after 96 ticks (8 s) or when the bar stops; the computer after
        // 20 ticks.
        if (mine ? firePressed || stateTimer > 96 || LevelOscillator.state == 2 : stateTimer > 20) {
            // Only the user's free kick is graded by the bar; everything else counts as quality 2.
            int quality = state == 2048 && mine ? LevelOscillator.getResult() : 2;
            LevelOscillator.reset();
            setState(2, 0, -1, -1);
            int t = team(taker);
            int toGoal = along(t ^ 1, taker[1]);
            // Free kicks within 9000 of goal and 6000 of the centre are shot. Quality 2 shoots
            // tighter and softer.
            if (restartKind == FREE_KICK && toGoal < 9000 && MathUtil.abs(taker[0] - 8471) < 6000) {
                shoot(taker, quality == 2 ? 300 : 1500, quality == 2 ? 2 : 6);
            } else if (target != taker) {
                pass(taker, target, false);
                if (restartKind == THROW_IN) {
                    // A throw starts at height 200.
                    MatchData.ball[2] = 200;
                    anim(taker, THROW);
                }
            } else {
                kick(taker, taker[0], taker[1] + dir(t) * 8000, 420, 120, 0x20);
            }
            setPiecePlayer = null;
            markedPlayerA = null;
        }
    }

    /** Outside open play everyone walks back into the shape around the ball. */
    private static void formation(int pace) {
        for (int t = 0; t < 2; t++) {
            for (int n = 0; n < 11; n++) {
                int[] p = MatchData.players[t][n];
                if (p != setPiecePlayer && active(p)) {
                    spot(t, n);
                    // Pace 8 walks 80 units a tick.
                    steer(p, spot[0], spot[1], pace * 10);
                }
            }
        }
    }

    // ---- penalties: a foul in the area, the shoot-out (period 4, and game mode 3) ----

    /** The goal line the penalty is taken at (+1 the one at y = 32015), the keeper's dive. */
    private static int end;
    private static int diveX;
    private static int[] keeper;
    /** -1 before the kick, then 1 scored or 0 not; saving while the keeper is still to parry it. */
    private static int scored;
    private static boolean saving;

    /**
     * A penalty for team t (state 1024): the ball on the spot, the taker behind it, the keeper on
     * his line and everybody else outside the area; subState 16384 while the user aims.
     */
    static void spotKick(int t, int[] taker) {
        // Shoot-out kicks all go at the goal at y = 32015.
        end = period == 4 ? 1 : dir(t);
        int line = end > 0 ? 32015 : 0;
        // The spot is 3355 from the line.
        stop(PENALTY, t, 8471, line - end * 3355);
        keeper = MatchData.players[t ^ 1][0];
        for (int s = 0; s < 2; s++) {
            for (int n = 0; n < 11; n++) {
                int[] p = MatchData.players[s][n];
                if (active(p)) {
                    // Everybody else stands in a row beyond the box: x from 2500 in steps of 1100,
                    // team 1 500 further along and 500 further out.
                    p[0] = 2500 + n * 1100 + s * 500;
                    p[1] = line - end * (BOX + 700 + s * 500);
                }
            }
        }
        keeper[0] = 8471;
        // The keeper stands 120 off his line, facing the taker.
        keeper[1] = line - end * 120;
        keeper[17] = end > 0 ? 128 : 0;
        taker[0] = 8471;
        taker[1] = line - end * (3355 + 450);
        taker[17] = end > 0 ? 0 : 128;
        int[] ball = MatchData.ball;
        ball[0] = 8471;
        ball[1] = line - end * 3355;
        ball[2] = 0;
        ball[14] = taker[7];
        penaltyTeam = t;
        penaltyTaker = setPiecePlayer = taker;
        targeting = human(taker);
        taker[22] = targeting ? 12 : 0;
        targetPoint[0] = 8471;
        targetPoint[1] = line;
        targetPoint[2] = 300;
        // The user controls the taker, or his own keeper when the computer shoots.
        MatchData.controlledPlayer = targeting || !human(keeper) ? taker : keeper;
        scored = -1;
        setState(1024, targeting ? 16384 : 0, -1, -1);
    }

    /**
     * State 1024: the user aims (up/down across the goal, left/right lower/higher) and shoots with
     * fire, the computer picks a spot and shoots after a moment. The keeper dives left, right or
     * stays (the user's keeper as an arrow is held at the kick) and saves most shots on his side.
     */
    private static void penalty() {
        int[] ball = MatchData.ball;
        int line = end > 0 ? 32015 : 0;
        int keys = SoundPlayer.heldKeys | SoundPlayer.frameKeys;
        int[] aim = targetPoint;
        if (scored < 0) {
            if (targeting) {
                // Aim across stays within 400 outside each post, 7047..9895. Height stays 0..880.
                aim[0] = MathUtil.max(8471 - POST - 400, MathUtil.min(8471 + POST + 400,
                        aim[0] + ((keys & 8) != 0 ? 60 : 0) - ((keys & 4) != 0 ? 60 : 0)));
                aim[2] = MathUtil.max(0, MathUtil.min(BAR + 200, aim[2] + ((keys & 2) != 0 ? 25 : 0) - ((keys & 1) != 0 ? 25 : 0)));
            } else if (stateTimer == 1) {
                aim[0] = 8471 + rnd(2 * POST) - POST;
                aim[2] = rnd(BAR - 100);
            }
            if (targeting ? firePressed || stateTimer > 240 : stateTimer > 30) {
                // More than 350 off centre counts as a side; the keeper guessing 0 stays.
                int side = aim[0] < 8471 - 350 ? -1 : aim[0] > 8471 + 350 ? 1 : 0;
                int guess = human(keeper) ? ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0) : rnd(3) - 1;
                // On target means within 964 of centre and under 640.
                boolean on = MathUtil.abs(aim[0] - 8471) < POST - 60 && aim[2] < BAR - 40;
                // An on-target kick scores if the keeper guessed wrong, and 25 % of the time even
                // if right.
                scored = on && (guess != side || rnd(100) < 25) ? 1 : 0;
                saving = on && scored == 0;
                // Lift is aim height / 6 plus 35.
                kick(penaltyTaker, aim[0], line, 560, aim[2] / 6 + GRAVITY * 5 / 2, 0x40);
                // The keeper dives 800 to the guessed side.
                diveX = 8471 + guess * 800;
                keeper[6] = 24;
                anim(keeper, guess == 0 ? KEEPER : guess > 0 ? DIVE + 2 : DIVE);
                targeting = false;
                penaltyTaker[22] = 0;
                setState(1024, 0, -1, -1);
            }
            return;
        }
        steer(keeper, diveX, keeper[1], 150);
        ball[0] += ball[4];
        ball[1] += ball[5];
        ball[2] = MathUtil.max(0, ball[2] + ball[6]);
        ball[6] -= GRAVITY;
        // A save parries the ball back at a quarter speed once it reaches the keeper, 150 before
        // him.
        if (saving && end * (ball[1] - keeper[1]) > -150) {
            saving = false;
            ball[4] /= 4;
            ball[5] = -ball[5] / 4;
        }
        // The ball stops 400 past the line.
        if (end * (ball[1] - line) > 400) {
            ball[4] = ball[5] = ball[6] = 0;
            MatchRenderer.netWobbling = scored == 1;
        }
        // The result is judged after 36 ticks (3 s).
        if (stateTimer < 36) {
            return;
        }
        int t = penaltyTeam;
        if (period == 4) {
            // (penaltyCount >> 1) % 5 is the side's kick number; sudden-death kicks reuse the five
            // marks.
            penaltyResults[t][(penaltyCount >> 1) % 5] = scored == 1;
            MatchData.teams[t][15] += scored;
            // Shoot-out goals add to the match score only in the shoot-out mode (3).
            MatchData.teams[t][6] += gameMode == 3 ? scored : 0;
            penaltyCount++;
            if (winner() >= 0) {
                setState(0x40000000, 0, -1, -1);
            } else {
                // penaltyCount & 1 alternates the sides, team 0 first.
                spotKick(penaltyCount & 1, taker(penaltyCount & 1));
            }
        } else if (scored == 1) {
            goal(t);
        } else {
            own(keeper);
            ball[10] |= 0x20000;
            keeper[10] |= 0x2000;
            setState(2, 0, -1, -1);
        }
    }

    /** The shoot-out (period 4): five kicks each, home first, then sudden death. */
    static void shootout() {
        period = 4;
        penaltyCount = 0;
        spotKick(0, taker(0));
    }

    /** Team t's next taker: its outfield players from the last slot down, again after ten. */
    static int[] taker(int t) {
        // Count 0 takes slot 10, count 9 slot 1, count 10 slot 10 again.
        int n = 10 - (penaltyCount >> 1) % 10;
        while (!active(MatchData.players[t][n])) {
            // Inactive players are passed over downwards, wrapping from 1 to 10.
            n = n > 1 ? n - 1 : 10;
        }
        return MatchData.players[t][n];
    }

    /**
     * The shoot-out's winner, or -1 while open: a side wins when the other cannot catch up with
     * the kicks it has left of five, or (in sudden death) of the same number as the first side.
     */
    static int winner() {
        // Team 0 has taken ceil(count / 2) kicks, team 1 floor(count / 2).
        int k0 = penaltyCount + 1 >> 1;
        int k1 = penaltyCount >> 1;
        int n = MathUtil.max(5, k0);
        int g0 = MatchData.teams[0][15];
        int g1 = MatchData.teams[1][15];
        // After 6 kicks at 3:0, team 1 can reach only 0 + 5 - 3 = 2, so team 0 wins. At 11 kicks,
        // 5:4 gives -1 and team 1 kicks.
        return g0 + n - k0 < g1 ? 1 : g1 + n - k1 < g0 ? 0 : -1;
    }

    // ---- scenarios (MenuScreen.applySettings starts them) ----

    /**
     * Scenario start states: 64 a free kick to the user's side on the edge of the area, 67108864
     * the user's side on the ball in midfield, 16777216 the other side attacking. Players the
     * set-up took off the pitch (sent off, or moved) stand off it or walk back to their places.
     */
    private static void scenario() {
        int t = userTeam();
        for (int n = 0; n < 11; n++) {
            int[] p = MatchData.players[t][n];
            // Players the set-up moved below -9999 are parked beside halfway.
            if (p[0] < -9999) {
                p[0] = -1500;
                p[1] = 16007;
            }
        }
        if (state == 64) {
            // The free kick is 7500 from the goal attacked, within 3000 of the centre.
            stop(FREE_KICK, t, 8471 + rnd(6000) - 3000, dir(t) > 0 ? 32015 - 7500 : 7500);
            placeRestart();
            return;
        }
        int s = state == 67108864 ? t : t ^ 1;
        int[] p = nearest(s, 8471, 16007, null, true);
        p[0] = 8471;
        // The player on the ball starts 1500 into the half his side attacks.
        p[1] = 16007 + dir(s) * 1500;
        MatchData.ball[14] = p[7];
        own(p);
        setState(2, 0, -1, -1);
    }

    // ---- training (game mode 5) and practice against the keeper (mode 2) ----

    /** What a drill counts: goals, completed passes, balls won, runs into the area. */
    static final int GOALS = 0, PASSES = 1, TACKLES = 2, RUNS = 3;
    /** How an attempt starts: the user on the ball, the other side on the ball, a free kick, a corner, a penalty. */
    static final int OPEN = 0, DEFEND = 1, FREE = 2, CORNERS = 3, SPOT = 4;

    /**
     * Training stages 0-14 (text 497 + stage explains each) and, last, the practice against the
     * keeper: what counts, how an attempt starts, the user's and the other side's players on the
     * pitch (bit n = slot n, 0 the keeper, 10 the forward who starts on the ball), the pass mark
     * and the seconds given.
     */
    static final int[][] STAGES = {
        {PASSES, OPEN, 1248, 0, 4, 40},
        {PASSES, OPEN, 1248, 12, 4, 40},
        {GOALS, OPEN, 1024, 1, 2, 40},
        {GOALS, OPEN, 1024, 5, 2, 40},
        {RUNS, OPEN, 1024, 12, 2, 40},
        {RUNS, OPEN, 1024, 14, 2, 40},
        {TACKLES, DEFEND, 13, 1024, 2, 40},
        {TACKLES, DEFEND, 31, 1792, 3, 50},
        {PASSES, OPEN, 1632, 12, 6, 50},
        {GOALS, OPEN, 1632, 13, 1, 50},
        {GOALS, FREE, 1024, 1, 2, 60},
        {GOALS, CORNERS, 1920, 13, 1, 60},
        {GOALS, SPOT, 1024, 1, 3, 80},
        {GOALS, OPEN, 2016, 63, 2, 60},
        {GOALS, OPEN, 2047, 2047, 2, 90},
        {GOALS, OPEN, 1024, 1, 0, 0},
    };

    /**
     * Training, before each tick's play. Phase 0 sets the stage up and the coach gives its tip
     * (phase 3), phase 1 runs it (TrainingState.step 1 shows the score) until the pass mark or the
     * time; then play stops and menu 3 screen 10 (kind 4 gives it the keys) says passed (phase 6)
     * or failed (5); its item 10 goes on to the next stage (phase 0) or, after a level's last
     * stage, to phase 4 (the closing dialog, then the training screen).
     */
    private static void train() {
        int[] row = STAGES[stage];
        int[] o = MatchData.ballOwner;
        if (phase == 0) {
            phase = 3;
            delay = 36;
            kind = 0;
            passMark = row[4];
            // The seconds of the stage are counted as 12 ticks each.
            timer = row[5] * 12;
            TrainingState.score = 0;
            TrainingState.step = 0;
            TrainingState.coachMood = 0;
            setState(1, 0, -1, -1);
            MatchRenderer.managerLineIndex = stage;
            MatchRenderer.showManagerComment(8);
        } else if (phase == 3 && (--delay < 0 || firePressed)) {
            phase = 1;
            TrainingState.step = 1;
            again();
        } else if (phase == 1 && (--timer < 0 || TrainingState.score >= passMark)) {
            phase = TrainingState.score >= passMark ? 6 : 5;
            kind = 4;
            TrainingState.step = 0;
            TrainingState.coachMood = phase == 6 ? 1 : 4;
            setState(1, 0, -1, -1);
            MenuScreen.updateScreen(10);
            MenuScreen.counterTable[0] = phase == 6 ? 521 : 523;
            MenuScreen.counterTable[1] = TrainingState.score;
        } else if (phase == 1 && row[0] == RUNS && state == 2 && o != null && human(o)
                && along(team(o) ^ 1, o[1]) < BOX && MathUtil.abs(o[0] - 8471) < 5700) {
            event(RUNS);
            again();
        } else if (phase == 4) {
            TrainingState.step = 4;
            if (--delay < 0) {
                end();
            }
        }
    }

    /** Something a drill counts happened: a point when the running stage counts it. */
    static void event(int what) {
        if (gameMode == 5 && phase == 1 && STAGES[stage][0] == what) {
            TrainingState.score++;
            TrainingState.coachMood = 2;
        }
    }

    /**
     * A new attempt of the drill: its players on their spots (the others off the pitch), the
     * ball as the exercise starts.
     */
    static void again() {
        // Practice against the keeper always uses the last row.
        int[] row = STAGES[gameMode == 2 ? 15 : stage];
        for (int t = 0; t < 2; t++) {
            for (int n = 0; n < 11; n++) {
                int[] p = MatchData.players[t][n];
                // Bit n of the stage mask puts slot n on the pitch. 1248 gives slots 5, 6, 7 and
                // 10.
                p[43] = (row[2 + t] >> n & 1) != 0 ? 0 : 2;
                // Everybody is parked off the pitch first; apply then moves only the players left
                // on.
                p[0] = -1500;
                p[1] = 16007;
                p[10] = 0;
            }
        }
        // Nobody is moved here; the restart below places the ball and the players.
        Formations.apply();
        int t = row[1] == DEFEND ? 1 : 0;
        int[] p = MatchData.players[t][10];
        // Every attempt first stops play. The default spot is a team-0 free kick 6500..8499 from
        // the goal at y = 32015, within 3000 of the centre.
        stop(FREE_KICK, 0, 8471 + rnd(6000) - 3000, 32015 - 6500 - rnd(2000));
        kicker = null;
        setPiecePlayer = null;
        markedPlayerA = null;
        if (row[1] == FREE) {
            placeRestart();
        } else if (row[1] == CORNERS) {
            // The corner is at either flag of that goal.
            stop(CORNER, 0, rnd(2) * 16942, 32015);
            placeRestart();
        } else if (row[1] == SPOT) {
            spotKick(0, p);
        } else {
            p[0] = 8471 + rnd(4000) - 2000;
            // In open play the starter begins 3000..4999 into his own half, within 2000 of the
            // centre.
            p[1] = 16007 - dir(t) * (3000 + rnd(2000));
            MatchData.ball[14] = p[7];
            own(p);
            setState(2, 0, -1, -1);
        }
    }

    /** Continue with rounds left (MenuScreen flags[1] > 0): counts the round and goes on as resumePlay. */
    public static void startRound(int next) {
        round = next;
        resumePlay();
    }

    /**
     * Continue with substitutions still pending (recorded but not carried out, which the return
     * from menu 1 does): they count as made.
     */
    public static void closeSubstitutions() {
        // Pending pairs are marked done without the walk-on.
        MenuScreen.substitutionsDone = MenuScreen.substitutionCount;
    }

    /**
     * Continue from the pause menu (MenuScreen.handleAction(3, 0)): the paused state comes back
     * where it stood. After an interruption or after the match the state was never paused and
     * stays as it is.
     */
    public static void resumePlay() {
        if (state == 128) {
            state = pausedState;
            subState = pausedSubState;
            stateTimer = pausedTimer;
        }
        // finished is set only when the state standing now is the result; the next tick then
        // leaves the match.
        finished = state == 0x40000000;
    }

    /**
     * Back to the menus after the result, saving as quitting does: a league match to its round
     * result (menu 1 screen 36, which plays the round), a scenario to the scenarios (22; a won one
     * opens its reward first), practice and training to the training screen (11), others to screen
     * 2 and the main menu. The saved records come back (false loads), a league match adds its
     * season statistics to them and saves them. A match of the favourite team (myTeamPlaying) adds to
     * its record here, as a pending advised screen (adviceCode) opens instead of the one asked for.
     */
    static void end() {
        finished = false;
        MenuScreen.editMode = false;
        // The opponent is read before the load replaces seasonRecord.
        int opponent = MenuScreen.seasonRecord[60];
        MenuScreen.saveOrLoadRecord(MenuScreen.seasonRecord, 31, false);
        MenuScreen.saveOrLoadRecord(MenuScreen.conditionRecord, 32, false);
        if (type == 2) {
            season(MenuScreen.seasonRecord, opponent);
            MenuScreen.saveOrLoadRecord(MenuScreen.seasonRecord, 31, true);
        }
        GameCanvas.entryScreen = type == 2 ? 36 : type == 3 ? 22 : gameMode == 2 || gameMode == 5 ? 11 : 2;
        if (GameCanvas.entryScreen != 11 && MenuScreen.myTeamPlaying) {
            MenuScreen.saveMyTeamStats();
        }
        GameCanvas.setScene(3);
    }

    /**
     * The user's season statistics (menu 1 screen 26) after a league match against opponent
     * (seasonRecord[60], pos | table << 8): c[61] most goals scored in a match and c[62] against whom,
     * c[63], c[64] most conceded, c[65..68] the biggest win (margin, opponent, score user:other;
     * -101 none yet) and c[69..72] the heaviest defeat.
     */
    static void season(int[] c, int opponent) {
        int u = userTeam();
        int f = MatchData.teams[u][6];
        int a = MatchData.teams[u ^ 1][6];
        if (f > c[61]) {
            c[61] = f;
            c[62] = opponent;
        }
        if (a > c[63]) {
            c[63] = a;
            c[64] = opponent;
        }
        int i = f > a ? 65 : 69;
        // Draws never reach a record. The first win or defeat always does, since the stored margin
        // starts at -101.
        if (f != a && MathUtil.abs(f - a) > c[i]) {
            c[i] = MathUtil.abs(f - a);
            c[i + 1] = opponent;
            c[i + 2] = f;
            c[i + 3] = a;
        }
    }

    public static void startMusic(int track) {
        SoundPlayer.playTrack(track, -1);
    }

    public static void playSound(int track) {
        SoundPlayer.playTrack(track, 1);
    }
}
