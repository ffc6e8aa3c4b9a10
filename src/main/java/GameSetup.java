/**
 * Restart set-up: the ball on the centre spot with the kicking-off side, nobody on the ball. The
 * players keep their places (Formations.apply puts them on their spots), so a prepared scenario
 * can move some of them first.
 */
final class GameSetup {
    public static void init() {
        reset();
    }

    /** The ball to the centre spot, last touched by the kicking-off side's centre forward. */
    public static void reset() {
        for (int i = 0; i < 16; i++) {
            MatchData.ball[i] = 0;
        }
        MatchData.ball[0] = 8471;
        MatchData.ball[1] = 16007;
        // Only 244 means team 1 kicks off; any other value gives team 0.
        int team = MatchState.startPosition == 244 ? 1 : 0;
        // Slot 10 is the last toucher: team 1 kicking off stores 21, team 0 stores 20.
        MatchData.ball[14] = 10 << 1 | team;
        MatchData.ballOwner = null;
        MatchData.ballTarget = null;
        // Control starts on the user side's slot 10, whichever team kicks off.
        MatchData.controlledPlayer = MatchData.players[MatchState.userTeam()][10];
    }

    /** Starts play from a prepared position: everybody on the pitch to his spot, the kick-off, then open play. */
    public static void startPlay() {
        MatchState.kickOff(MatchState.kickoffTeam);
        MatchState.setState(1, 8, 0, 0);
    }
}
