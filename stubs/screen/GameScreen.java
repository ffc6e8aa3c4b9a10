package screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator SDK's start screen: asks whether to turn sound on (left soft key yes,
 * right soft key no), keeps the answer in {@code soundEnabled}, then shows the game canvas and starts
 * its loop thread.
 */
public final class GameScreen extends Canvas {
    public static boolean soundEnabled;
    private final MIDlet midlet;
    private final Canvas game;
    private final Thread loop;
    private final int yesKey;
    private final int noKey;

    public GameScreen(MIDlet midlet, Canvas game, Thread loop, int yesKey, int noKey) {
        this.midlet = midlet;
        this.game = game;
        this.loop = loop;
        this.yesKey = yesKey;
        this.noKey = noKey;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", getWidth() / 2, getHeight() / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("\u662f", 4, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u5426", getWidth() - 4, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int key) {
        if (key == yesKey || key == noKey) {
            soundEnabled = key == yesKey;
            Display.getDisplay(midlet).setCurrent(game);
            if (!loop.isAlive()) {
                loop.start();
            }
        }
    }
}
