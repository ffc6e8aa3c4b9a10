package billing.order.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ext.core.event.Listener;

/**
 * Stand-in for the operator's billing helper (the billing service cannot be had here). It always
 * answers unpaid: nothing in the game sets {@code ordered}, only a test's own call does. The order
 * screen shows the description, explains that the order cannot be placed here and goes back on a
 * soft key, calling the listener from that later key press.
 */
public final class OrderHelper {
    private static boolean ordered;

    public OrderHelper(int mode) {
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void openOrderScreen(final Display display, final Displayable back, final int leftKey, final int rightKey,
            final String text, final Listener listener, String url, boolean confirm, int width, int height,
            int upKey, int downKey) {
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                Font font = Font.getFont(64, 0, 8);
                g.setFont(font);
                String all = text + "\u672c\u673a\u65e0\u6cd5\u5b8c\u6210\u8ba2\u8d2d\u3002";
                int y = 10;
                int start = 0;
                for (int i = 1; i <= all.length(); i++) {
                    if (i == all.length() || font.substringWidth(all, start, i + 1 - start) > getWidth() - 20) {
                        g.drawSubstring(all, start, i - start, 10, y, 20);
                        y += font.getHeight() + 2;
                        start = i;
                    }
                }
                g.drawString("\u8fd4\u56de", getWidth() - 4, getHeight() - 2, 40);
            }

            protected void keyPressed(int key) {
                if (key == leftKey || key == rightKey) {
                    display.setCurrent(back);
                    listener.onReset();
                }
            }
        };
        screen.setFullScreenMode(true);
        display.setCurrent(screen);
    }
}
