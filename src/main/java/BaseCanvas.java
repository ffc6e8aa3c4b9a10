import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas base of the game canvas. Full-screen mode gives the whole 240x320 display
 * to paint; without it the emulator leaves a smaller area.
 */
abstract class BaseCanvas extends Canvas {
    /**
     * Every subclass gets full-screen mode from construction, before its first paint.
     */
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
