/**
 * Training (game mode 5) as the renderer shows it: step 1 shows the score dialog (text 566), 4
 * the hint dialog (496), 6 and 7 the stage result; coachMood 0..5 picks the coach's face.
 */
final class TrainingState {
    public static int step;
    public static int score;
    /**
     * Nothing here clamps step, score or coachMood.
     */
    public static int coachMood;
}
