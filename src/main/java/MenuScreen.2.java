import game.engine.text.ScreenLoader;
import game.engine.text.TextBuffer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen {

    private static TextPaginator paginator;

    public static int menuId;

    private static byte[] menuData;

    private static int readPos;

    private static int dataCursor;

    private static int endOffset;

    private static byte[] commands;

    private static int[] cursorPos;

    private static Graphics canvas;

    private static Sprite[] backgroundImages;

    public static int hitState;

    public static int selectedIndex;

    public static int cursorPos2;

    public static int[] flags;

    public static int[] counterTable;

    public static int counter;

    public static int screenState;

    public static int lastIndex2;

    private static int lastMode;

    public static TextBuffer[][] labels;

    public static TextBuffer currentText;

    // Integrity keys; each method does nothing unless its key matches GuardTable.keys
    public static int guardKey8 = 37318;
    public static int guardKey9 = 29182;
    public static int guardKey10 = 54383;
    public static int guardKey11 = 52514;
    public static int guardKey12 = 51987;
    public static int guardKey13 = 19667;

    public static void drawBottomBar(int offsetX, int base, int slot, int layout) {
        int leftWidth;
        int rightWidth;
        int thirdWidth;
        if (guardKey9 != GuardTable.keys[9]) {
            return;
        }
        if (GameCanvas.scene != 3 && GameCanvas.scene != 5) {
            // The bar is skipped only when both cursor labels are 28 and the transition has ended
            // (or this is scene 6), unless scene 6 is in event phase 1 with flag bits 0x1001 set.
            if (cursorPos[0] != 28 || cursorPos[1] != 28 || !GameCanvas.isTransitionDone() && GameCanvas.scene != 6
                    || GameCanvas.scene == 6 && MatchState.eventPhase == 1 && (MatchState.eventFlags & 0x1001) != 0) {
                canvas.setClip(0, 0, 240, 320);
                if (slot != 255) {
                    loadCommands();
                    // Each slot has a two-byte little-endian command offset; slot 3 reads bytes 6
                    // and 7, so bytes 0x10, 0x02 give offset 0x0210.
                    int cellCode = (commands[slot << 1] & 255) | ((commands[(slot << 1) + 1] & 255) << 8);
                    int height = measureHeight(cellCode);
                    // The bar's element is drawn flush with the bottom of the 240x320 screen at
                    // its own measured height.
                    drawElement(cellCode, true, 0, 320 - height, 240, height, 0);
                    if (menuId == 1) {
                        leftWidth = backgroundImages[11].getFrameWidth(0);
                        rightWidth = backgroundImages[11].getFrameWidth(2);
                        thirdWidth = backgroundImages[11].getFrameWidth(3);
                        if (counterTable[251] == 1 || screenState == 22) {
                            // The four icons are spread around x = 120 and vertically centred on
                            // the bar's top edge (320 - height/2).
                            backgroundImages[11].draw(canvas, (120 - leftWidth) - rightWidth - 1, 320 - (height >> 1), 0, 0, 2, 0);
                        }
                        if (counterTable[253] == 1) {
                            backgroundImages[11].draw(canvas, 120 - rightWidth, 320 - (height >> 1), 2, 0, 2, 0);
                        }
                        if (counterTable[254] == 1) {
                            backgroundImages[11].draw(canvas, 120, 320 - (height >> 1), 3, 0, 2, 0);
                        }
                        if (counterTable[252] == 1 || screenState == 22) {
                            backgroundImages[11].draw(canvas, (thirdWidth + 120) + 1, 320 - (height >> 1), 1, 0, 2, 0);
                        }
                    }
                } else {
                    // With slot 255 there is no command element, so a plain black strip from y =
                    // 301 takes the bar's place.
                    canvas.setColor(0);
                    canvas.fillRect(0, 301, 240, 320);
                }
                int width0 = measureSprite(currentText, cursorPos[0], 0);
                // The low four bits of layout give the inset from each side and the rest give the
                // lift from the bottom, so 0x1A5 draws at x 5 and 235, y 294.
                drawTextLine(layout & 15, 320 - (layout >> 4), offsetX, currentText, 0, width0, base, 36);
                int width1 = measureSprite(currentText, cursorPos[1], 0);
                drawTextLine(240 - (layout & 15), 320 - (layout >> 4), offsetX, currentText, 0, width1, base, 40);
            }
        } else if (GameCanvas.isTransitionDone()) {
            return;
        }
    }

    private static String readString(StringBuffer buffer) {
        if (guardKey10 != GuardTable.keys[10]) {
            return null;
        }
        buffer.setLength(0);
        int index = 0;
        while (true) {
            // Each byte is widened to one char, so strings are single-byte characters ending in a
            // zero byte, and readPos ends just past that zero.
            char ch = (char) readByte();
            if (ch == 0) {
                return buffer.toString();
            }
            buffer.insert(index, ch);
            index++;
        }
    }

    private static int readPosByte() {
        if (guardKey9 != GuardTable.keys[9]) {
            return 0;
        }
        int value = menuData[dataCursor] & 255;
        dataCursor++;
        return value;
    }

    private static int readByte() {
        if (guardKey11 != GuardTable.keys[11]) {
            return 0;
        }
        int value = menuData[readPos] & 255;
        readPos++;
        return value;
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        if (guardKey13 != GuardTable.keys[13]) {
            return;
        }
        graphics.fillRect(x, y, width, height);
    }

    public static int measureSprite(TextBuffer sprite, int index, int base) {
        if (guardKey12 != GuardTable.keys[12]) {
            return 0;
        }
        ScreenLoader.load(index + base, sprite);
        return sprite.length();
    }

    private static TextBuffer getSprite(TextBuffer tb, int id, int index) {
        if (guardKey11 != GuardTable.keys[11]) {
            return null;
        }
        // Bit 15 of id selects an entry in the labels table using the low 15 bits; otherwise id +
        // index is a ScreenLoader text number.
        if ((id & 32768) != 0) {
            int key = id & 32767;
            int n = labels[key][index].length();
            // For a label the result is a slice of it, not the tb that was passed in.
            tb = labels[key][index].slice(0, n);
        } else {
            ScreenLoader.load(id + index, tb);
        }
        return tb;
    }

    public static void drawMenuText(Graphics graphics, int x, int y, int anchor, TextBuffer text, int width, int height, int id1, int id2, int anchorType) {
        if (guardKey13 != GuardTable.keys[13]) {
            return;
        }
        String raw = text.toString();
        boolean has = false;
        // A purely numeric string never takes the system-font path on the CJK test, but a %k?%
        // placeholder always does.
        if ((raw.length() == 4 && raw.charAt(0) == '%' && raw.charAt(1) == 'k' && raw.charAt(3) == '%') || !isNumeric(raw) && containsCjk(raw)) {
            has = true;
        }
        if (has) {
            graphics.setFont(Font.getFont(64, 0, 8));
            // These two labels are drawn with anchor 20 (TOP|LEFT); every other CJK label uses 65
            // (BASELINE|HCENTER).
            if (raw.equals("\u8f7d\u5165\u4e2d") || raw.equals("\u5373\u65f6\u56de\u653e")) {
                drawOutlinedText(graphics, raw, x, y, 20, 16777215, 8355711);
            } else {
                drawOutlinedText(graphics, raw, x, y, 65, 16777215, 8355711);
            }
            return;
        }
        // The target is stored in the shared canvas field because drawTextLine and drawBottomBar
        // draw to it, not to a parameter.
        canvas = graphics;
        ScreenLoader.setGraphics(graphics);
        drawTextLine(x, y, anchor, text, 0, height, id1, anchorType);
    }

    public static void drawMenuItem(Graphics graphics, int x0, int y0, int anchor, TextBuffer text, int width, int height, int id1, int id2) {
        if (guardKey9 != GuardTable.keys[9]) {
            return;
        }
        canvas = graphics;
        ScreenLoader.setGraphics(graphics);
        int x = x0;
        int y = y0;
        if (lastIndex2 != 1 || lastMode != 5) {
            // Entry 1 reads its sprite byte from endOffset + 6, the same slot drawTextLine uses
            // for index 1, and forces animation 5.
            Sprite sprite = backgroundImages[menuData[endOffset + 6] & 255];
            sprite.setAnimation(5);
            lastMode = 5;
            lastIndex2 = 1;
        }
        canvas.setFont(Font.getFont(64, 0, 8));
        ScreenLoader.drawText(text, 0, 2, x, y, 20);
    }

    private static void drawTextLine(int x, int y, int index, TextBuffer text, int seg, int height, int id, int anchor) {
        if (guardKey13 != GuardTable.keys[13]) {
            return;
        }
        int drawX = x;
        int drawY = y;
        // The sprite animation is changed only when the index or mode differs from the last call,
        // so repeated draws skip setAnimation.
        if (lastIndex2 != index || lastMode != id) {
            // Each menu entry takes six bytes in menuData starting at endOffset, and its first
            // byte picks the background sprite.
            Sprite sprite = backgroundImages[menuData[endOffset + (index * 6)] & 255];
            sprite.setAnimation(id);
            lastMode = id;
            lastIndex2 = index;
        }
        canvas.setFont(Font.getFont(64, 0, 8));
        String raw = text.toString();
        boolean translate = false;
        if ((raw.length() == 4 && raw.charAt(0) == '%' && raw.charAt(1) == 'k' && raw.charAt(3) == '%') || containsCjk(raw)) {
            translate = true;
        }
        if (screenState == 23) {
            translate = true;
        }
        if (screenState == 20) {
            translate = true;
        }
        if (screenState == 21) {
            translate = true;
        }
        // This runs after the screenState overrides, so a numeric label always goes through
        // ScreenLoader, even on screens 20, 21 and 23.
        if (isNumeric(raw)) {
            translate = false;
        }
        if (translate) {
            // Substitutions 0 to 20 come from labels[0], so that row must hold at least 21 entries
            // before any translated text is drawn.
            for (int i = 0; i < 21; i++) {
                paginator.setSubstitution(i, labels[0][i].toString());
            }
            try {
                // Text on screen 3 of menu 1 is drawn one pixel higher than on other screens.
                if (screenState == 3 && menuId == 1) {
                    // On this menu each label is shown as the one before it, the first highlighted in red
                    if (raw.equals("\u9009\u9879")) {
                        paginator.setText("\u66f4\u591a\u6e38\u620f");
                        drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY - 1, anchor, 16777215, 16711680);
                        return;
                    } else if (raw.equals("\u5173\u4e8e")) {
                        paginator.setText("\u9009\u9879");
                        drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else if (raw.equals("\u5e2e\u52a9")) {
                        paginator.setText("\u5173\u4e8e");
                        drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else if (raw.equals("\u82f1\u8bed")) {
                        paginator.setText("\u5e2e\u52a9");
                        drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else {
                        paginator.setText(raw);
                        drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    }
                } else {
                    paginator.setText(raw);
                    drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY, anchor, 16777215, 8355711);
                    return;
                }
            } catch (Exception e) {
                drawOutlinedText(canvas, paginator.text.toString(), drawX, drawY, anchor, 16777215, 8355711);
                return;
            }
        }
        ScreenLoader.drawText(text, seg, height, x, y, anchor);
    }

    public static boolean containsCjk(String str) {
        if (guardKey9 != GuardTable.keys[9]) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            // Only the CJK Unified Ideographs range U+4E00 to U+9FA5 counts; kana, Hangul and CJK
            // punctuation do not.
            if (str.charAt(i) >= '\u4e00' && str.charAt(i) <= '\u9fa5') {
                result = true;
            }
        }
        return result;
    }

    private static boolean isNumeric(String str) {
        if (guardKey12 != GuardTable.keys[12]) {
            return false;
        }
        try {
            // An empty string and any text with spaces or signs other than one leading sign are
            // not numeric.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int fill, int outline) {
        if (guardKey9 != GuardTable.keys[9]) {
            return;
        }
        // The outline is four copies offset by one pixel left, right, up and down, drawn under the
        // fill so the fill stays on top.
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws a grid of elements; the middle row and column are repeated to fill the area
    private static void drawTiled(int cursor, int left, int top, int totalWidth, int totalHeight, int cols, int rows) {
        int col;
        if (guardKey8 != GuardTable.keys[8]) {
            return;
        }
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        // The first two bytes of the tiled command are skipped; its cells follow, row by row, each
        // as long as measureElement reports.
        int cursor2 = cursor + 2;
        int startCursor = cursor2;
        for (int row2 = 0; row2 < rows; row2++) {
            for (int col2 = 0; col2 < cols; col2++) {
                // Column widths come from the first row and row heights from the first column, so
                // every cell in a row or column is assumed to match them.
                if (row2 == 0) {
                    colWidths[col2] = measureWidth(cursor2);
                }
                if (col2 == 0) {
                    rowHeights[row2] = measureHeight(cursor2);
                }
                cursor2 += measureElement(cursor2);
            }
        }
        int cursor3 = startCursor;
        int drawY = top;
        for (int i = 0; i < rows; i++) {
            int rowCount = 1;
            if (i == 1) {
                // The middle row repeats enough times to cover the gap between the first and last
                // rows, plus one, so 100 high with rows 8, 10, 8 repeats 9 times; a zero middle
                // height throws ArithmeticException.
                rowCount = ((totalHeight - (rowHeights[0] + rowHeights[2])) / rowHeights[1]) + 1;
            }
            int rowStart = cursor3;
            while (rowCount > 0) {
                int drawX2 = left;
                // The cell cursor is rewound for each repeat so a repeated row redraws the same
                // cells.
                cursor3 = rowStart;
                int j = 0;
                while (true) {
                    col = j;
                    if (col >= cols) {
                        break;
                    }
                    int colCount = 1;
                    if (col == 1) {
                        colCount = ((totalWidth - (colWidths[0] + colWidths[2])) / colWidths[1]) + 1;
                    }
                    int w = colWidths[col];
                    while (colCount > 0) {
                        // The last repeat of the middle column is clipped so it ends where the
                        // last column starts, and the last column is then placed flush with the
                        // right edge.
                        if (col == 1 && colWidths[col] + drawX2 >= (totalWidth + left) - colWidths[2]) {
                            w = ((left + totalWidth) - colWidths[2]) - drawX2;
                        }
                        drawElement(cursor3, false, drawX2, drawY, w, rowHeights[i], 0);
                        drawX2 += colWidths[col];
                        colCount--;
                    }
                    if (col == 1) {
                        drawX2 = (left + totalWidth) - colWidths[2];
                    }
                    cursor3 += measureElement(cursor3);
                    j = col + 1;
                }
                drawY += rowHeights[i];
                rowCount--;
            }
        }
    }

    private static int measureWidth(int cu) {
        if (guardKey9 != GuardTable.keys[9]) {
            return 0;
        }
        int width = 0;
        switch (commands[cu] & 255) {
            case 1:
                width = backgroundImages[commands[cu + 2] & 255].getFrameWidth(commands[cu + 3] & 255);
                break;
            case 3:
                width = backgroundImages[commands[cu + 2] & 255].getFrameWidth(0);
                break;
            case 4:
            case 10:
                cu += 2;
                // A type 4 or 10 element holds three children side by side, so its width is their
                // sum; type 11 takes the width of its first child only.
                for (int i = 0; i < 3; i++) {
                    width += measureWidth(cu);
                    cu += measureElement(cu);
                }
                break;
            case 5:
                width = commands[cu + 2] & 255;
                break;
            case 6:
                width = backgroundImages[commands[cu + 2] & 255].getFrameWidth(0) * (commands[cu + 3] & 255);
                break;
            case 7:
            case 8:
            case 12:
                width = commands[cu + 2] & 255;
                break;
            case 11:
                cu += 2;
                width = 0 + measureWidth(cu);
                break;
        }
        return width;
    }

    private static int measureHeight(int cu) {
        if (guardKey10 != GuardTable.keys[10]) {
            return 0;
        }
        int height = 0;
        switch (commands[cu] & 255) {
            case 1:
                height = backgroundImages[commands[cu + 2] & 255].getFrameHeight(commands[cu + 3] & 255);
                break;
            case 3:
                height = backgroundImages[commands[cu + 2] & 255].getFrameHeight(0);
                break;
            case 4:
                cu += 2;
                // Type 4 stacks three rows of three children, so height adds the first child of
                // each row and skips all three cells per row.
                for (int i = 0; i < 3; i++) {
                    height += measureHeight(cu);
                    for (int j = 0; j < 3; j++) {
                        cu += measureElement(cu);
                    }
                }
                break;
            case 5:
                height = commands[cu + 3] & 255;
                break;
            case 6:
                height = backgroundImages[commands[cu + 2] & 255].getFrameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = commands[cu + 3] & 255;
                break;
            case 10:
                cu += 2;
                height = 0 + measureHeight(cu);
                break;
            case 11:
                // Type 11 stacks three children vertically and sums their heights, while type 10
                // takes only the first child's height.
                cu += 2;
                for (int i2 = 0; i2 < 3; i2++) {
                    height += measureHeight(cu);
                    cu += measureElement(cu);
                }
                break;
        }
        return height;
    }
}
