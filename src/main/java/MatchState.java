/**
 * Match flow: the state machine, the clock, the periods and who the user is. States are one-hot
 * bits (1 sequences such as kick-off with subState 8, 2 open play, 4 stoppage, 8 end of a period,
 * 128 pause, 1024 penalty, 0x40000000 final result); MatchRenderer picks its camera, HUD and
 * messages from them.
 * This is the flow without the football: players stand on their spots while the clock runs
 * through both halves to the result.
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
    private static int clockTicks;

    public static int humanTeam;
    /** 222 when team 0 kicks off, 244 when team 1 does. */
    public static int startPosition;
    public static int options;
    /** A prepared match state waiting to be applied; none is kept yet. */
    public static int[] pendingData;
    public static int lastKey;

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
    public static int amount;
    public static int stage;
    public static int phase;
    public static int timer;
    public static int delay;
    /** Scenario: minutes left (rows), seconds per minute (rowWidth), seconds left (slots, cellCount). */
    public static int rows;
    public static int rowWidth = 60;
    public static int slots;
    public static int cellCount;
    public static int side;
    public static int[] teamIds = new int[2];
    /** Strength ranks of the user's defence, midfield and attack; below 3 the manager advises. */
    public static int rankA = 3;
    public static int rankB = 3;
    public static int rankC = 3;

    private static int pausedState;
    private static int pausedSubState;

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
        rankA = 3;
        rankB = 3;
        rankC = 3;
        MatchResult.outcome = 0;
    }

    /** The user's side: the team whose teams[t][0] has bit 1, team 0 when neither or both have it. */
    public static int userTeam() {
        return (MatchData.teams[0][0] & 2) == 0 && (MatchData.teams[1][0] & 2) != 0 ? 1 : 0;
    }

    public static boolean isTargeting() {
        return targeting;
    }

    public static int currentPeriod() {
        return period;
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
     * Changes state; -1 keeps a value. State 128 pauses, and asking for it again while paused
     * brings back the state that was paused.
     */
    public static void setState(int newState, int newSubState, int newEventState, int newEventKind) {
        if (newState == 128) {
            if (state == 128) {
                state = pausedState;
                subState = pausedSubState;
                return;
            }
            pausedState = state;
            pausedSubState = subState;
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
        stateTimer = 0;
    }

    /** Last three loading ticks of scene 5: places the teams, opens the match, clears the replay. */
    public static void loadStep(int step) {
        if (resumed) {
            return;
        }
        switch (step) {
            case 0:
                humanTeam = userTeam();
                Formations.apply();
                GameSetup.reset();
                break;
            case 1:
                setState(1, 8, 0, 0);
                break;
            case 2:
                MatchRenderer.clearReplay();
                break;
        }
    }

    public static void handleKey(int keyCode) {
        lastKey = keyCode;
    }

    /** One tick: kick-off pause, the clock in open play, half-time, full time, then leave. */
    public static void update(boolean redraw) {
        stateTimer++;
        switch (state) {
            case 1:
                if (subState == 8 && stateTimer > 24) {
                    setState(2, 0, -1, -1);
                }
                break;
            case 2:
                // 45 match minutes take halfLength real minutes at about 12 ticks a second.
                clockTicks += 2700;
                while (clockTicks >= halfLength * 720) {
                    clockTicks -= halfLength * 720;
                    if (++seconds == 60) {
                        seconds = 0;
                        minutes++;
                    }
                }
                if (minutes >= 45) {
                    setState(8, 0, -1, -1);
                }
                break;
            case 8:
                if (stateTimer > 36) {
                    if (period == 0) {
                        period = 1;
                        minutes = 0;
                        seconds = 0;
                        clockTicks = 0;
                        MatchData.teams[0][0] ^= 1;
                        MatchData.teams[1][0] ^= 1;
                        Formations.apply();
                        GameSetup.reset();
                        setState(1, 8, -1, -1);
                    } else {
                        showResults();
                    }
                }
                break;
            case 0x40000000:
                if (stateTimer == 48) {
                    exitRequested = true;
                }
                break;
        }
    }

    public static void startRound(int next) {
        round = next;
    }

    /** Ends the match where it stands. */
    public static void closeRound() {
        period = 1;
        minutes = 45;
        seconds = 0;
    }

    /** Shows the final result (won, drawn or lost for the user's side). */
    public static void showResults() {
        setState(0x40000000, 0, -1, -1);
    }

    public static void startMusic(int track) {
        SoundPlayer.playTrack(track, -1);
    }

    public static void playSound(int track) {
        SoundPlayer.playTrack(track, 1);
    }
}
