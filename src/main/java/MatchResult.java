/**
 * What a finished match or training stage left for the menus: outcome 6 or 7 picks the training
 * result text (538 or 550), and offset is the first training tip of the stage.
 */
final class MatchResult {
    /**
     * For a scenario, 7 is won and 6 is lost; MatchState sets it at full time.
     */
    public static int outcome;
    public static int offset;
}
