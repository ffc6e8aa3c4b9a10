import engine.text.layout.TextBuffer;
import engine.text.layout.ScreenLoader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen {
    private static TextPaginator primaryCache;
    private static TextPaginator lineBuffer;
    private static int menuState;
    public static int frameCounter;
    public static int menuId;
    private static byte[] menuData;
    private static int readPos;
    private static int frameLimit;
    private static int frameCount;
    private static int endOffset;
    private static int entryOffset;
    private static byte[] commands;
    private static short[][] cellTable;
    private static int cellCount;
    private static Graphics canvas;
    private static Sprite[] backgroundImages;
    private static byte[] digitBuffer;
    private static TextBuffer numberText;
    private static short[] timeTable;
    public static int hitState;
    public static int selectedIndex;
    public static int cursorPos2;
    public static int[] flags;
    private static int[] slotOrder;
    public static int[] counterTable;
    private static byte[] counterLimits;
    public static int counter;
    private static int lengthA;
    private static boolean changed;
    private static int lastIndex;
    public static int screenState;
    private static int[] animState;
    public static short[] rectBuf;
    public static int lastIndex2;
    private static int lastMode;
    public static TextBuffer[][] labels;
    private static TextBuffer keyText;
    public static TextBuffer currentText;
    private static int[][] auxIndex;
    public static int[] timeTable2;
    private static int comboCount;
    private static int delayTicks;
    private static int boardOffset;
    public static int guardKey8 = 37318;
    public static int guardKey9 = 29182;
    public static int guardKey10 = 54383;
    public static int guardKey12 = 51987;
    public static int guardKey13 = 19667;

    private static void drawElement(int offset, boolean useGivenSize, int x, int y, int width, int height, int align) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        int clipX = x;
        int clipY = y;
        // During a match transition on menu 3, drawing is limited to the band MatchRenderer
        // reports. Otherwise it uses the full 240x320 screen.
        if (MenuScreen.menuId == 3 && MatchRenderer.matchPhase != 5 && (MenuScreen.screenState == 6 || MenuScreen.screenState == 7 || MenuScreen.screenState == 8 || MenuScreen.screenState == 9 || MenuScreen.screenState == 5 || MenuScreen.screenState == 10)) {
            MenuScreen.canvas.setClip(0, MatchRenderer.transitionX, 240, MatchRenderer.transitionY);
        } else {
            MenuScreen.canvas.setClip(0, 0, 240, 320);
        }
        int anchor;
        // Alignment 1 anchors at the right edge, 2 at the horizontal centre, and anything else at
        // the left edge. Text adds the TOP flag 16 to this anchor.
        if (align == 1) {
            x += width;
            anchor = 8;
        } else if (align == 2) {
            x += width / 2;
            anchor = 1;
        } else {
            anchor = 4;
        }

        switch (MenuScreen.commands[offset] & 255) {
            case 1: // CLIPPED IMAGE
                MenuScreen.canvas.setClip(clipX, clipY, width, height);
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.backgroundImages[MenuScreen.commands[offset + 2] & 255].drawFrame(MenuScreen.canvas, x, y,
                            MenuScreen.commands[offset + 3] & 255, MenuScreen.commands[offset + 4] & 255, anchor, 0);
                    return;
                }
                break;
            case 3: // IMAGE
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.backgroundImages[MenuScreen.commands[offset + 2] & 255].drawFrame(MenuScreen.canvas, x, y, 0,
                            MenuScreen.commands[offset + 3] & 255, anchor, 0);
                    return;
                }
                break;
            case 4: // 3x3 GRID
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 3, 3);
                    return;
                }
                break;
            case 5: // RECT FILL+OUTLINE
                if (MenuScreen.commands[offset + 1] != 0) {
                    // The box uses the stored size unless the caller asks for the layout size.
                    int boxWidth = !useGivenSize ? MenuScreen.commands[offset + 2] & 255 : width;
                    int boxHeight = !useGivenSize ? MenuScreen.commands[offset + 3] & 255 : height;
                    MenuScreen.canvas.setClip(0, 0, 240, 320);
                    // A negative byte 13 (high bit set) adds a shadow one pixel down and right. It
                    // is drawn first so the fill covers all of it except the edge.
                    if (MenuScreen.commands[offset + 13] < 0) {
                        MenuScreen.canvas.setColor(MenuScreen.commands[offset + 10] & 255, MenuScreen.commands[offset + 11] & 255, MenuScreen.commands[offset + 12] & 255);
                        fillRect(MenuScreen.canvas, x + 1, y + 1, boxWidth, boxHeight);
                    }

                    MenuScreen.canvas.setColor(MenuScreen.commands[offset + 4] & 255, MenuScreen.commands[offset + 5] & 255, MenuScreen.commands[offset + 6] & 255);
                    fillRect(MenuScreen.canvas, x, y, boxWidth, boxHeight);
                    MenuScreen.canvas.setColor(MenuScreen.commands[offset + 7] & 255, MenuScreen.commands[offset + 8] & 255, MenuScreen.commands[offset + 9] & 255);
                    // drawRect spans width+1 pixels, so the -1 makes the outline match the filled
                    // area.
                    MenuScreen.canvas.drawRect(x, y, boxWidth - 1, boxHeight - 1);
                    return;
                }
                break;
            case 6: // REPEATED IMAGE
                if (MenuScreen.commands[offset + 1] != 0) {
                    // This is a big-endian 32-bit current value. When it is below the maximum in
                    // byte 4, the width shrinks in proportion. For example, value 3, maximum 6 and
                    // width 100 give 50.
                    int value = (MenuScreen.commands[offset + 5] & 255) << 24 | (MenuScreen.commands[offset + 6] & 255) << 16
                            | (MenuScreen.commands[offset + 7] & 255) << 8 | MenuScreen.commands[offset + 8] & 255;
                    if (value < MenuScreen.commands[offset + 4]) {
                        width = value * width / MenuScreen.commands[offset + 4];
                    }

                    MenuScreen.canvas.setClip(x, y, width, height);
                    int repeat = MenuScreen.commands[offset + 3] & 255;

                    // Copies of the image are laid side by side. The clip set above cuts them at
                    // the reduced width.
                    while (repeat > 0) {
                        MenuScreen.backgroundImages[MenuScreen.commands[offset + 2] & 255].drawFrame(MenuScreen.canvas, x, y, 0,
                                MenuScreen.commands[offset + 9] & 255, anchor, 0);
                        x += MenuScreen.backgroundImages[MenuScreen.commands[offset + 2] & 255].getFrameWidth(0);
                        --repeat;
                    }

                    return;
                }
                break;
            case 7:
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.currentText = getSprite(MenuScreen.currentText,
                            (MenuScreen.commands[offset + 4] & 255) << 8 | MenuScreen.commands[offset + 5] & 255,
                            MenuScreen.commands[offset + 6] & 255);

                    // All 21 labels are loaded as tokens before the text is set, so the text can
                    // refer to them.
                    for (int k = 0; k < 21; ++k) {
                        MenuScreen.lineBuffer.setToken(k, MenuScreen.labels[0][k].toString());
                    }

                    try {
                        MenuScreen.lineBuffer.setText(MenuScreen.currentText.toString());
                    } catch (Exception ignored) {
                    }

                    drawTextLine(x, y, MenuScreen.commands[offset + 7] & 255, MenuScreen.currentText, 0,
                            MenuScreen.currentText.length(), MenuScreen.commands[offset + 8] & 255, 16 | anchor);
                    return;
                }
                break;
            case 8: // PAGED TEXT
                boolean centered = false;
                MenuScreen.menuState = 0;
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.currentText = getSprite(MenuScreen.currentText,
                            (MenuScreen.commands[offset + 4] & 255) << 8 | MenuScreen.commands[offset + 5] & 255,
                            MenuScreen.commands[offset + 6] & 255);

                    for (int k = 0; k < 21; ++k) {
                        MenuScreen.primaryCache.setToken(k, MenuScreen.labels[0][k].toString());
                    }

                    MenuScreen.primaryCache.setText(MenuScreen.currentText.toString());
                    MenuScreen.primaryCache.setSize(width - 10, height);
                    int fontIndex = MenuScreen.commands[offset + 7] & 255;
                    int textLength = MenuScreen.currentText.length();
                    MenuScreen.backgroundImages[MenuScreen.menuData[MenuScreen.endOffset + fontIndex * 6] & 255].selectPalette(0);
                    MenuScreen.lastIndex2 = -1;
                    ScreenLoader.layoutText(MenuScreen.currentText, 0, textLength, MenuScreen.timeTable, width, (short) 92);
                    Font textFont = Font.getFont(64, 0, 8);
                    int lineHeight = textFont.getHeight() + 2;
                    MenuScreen.cursorPos2 = MenuScreen.primaryCache.visibleLines;
                    MenuScreen.hitState = MenuScreen.primaryCache.lineCount;
                    // Slot 253 is set when there is a line before the current one, and slot 254
                    // when more lines remain after the visible page.
                    if (MenuScreen.selectedIndex <= 0) {
                        MenuScreen.counterTable[253] = 0;
                    } else {
                        MenuScreen.counterTable[253] = 1;
                    }

                    if (MenuScreen.selectedIndex + MenuScreen.cursorPos2 >= hitState) {
                        MenuScreen.counterTable[254] = 0;
                    } else {
                        MenuScreen.counterTable[254] = 1;
                    }

                    int textHeight = MenuScreen.hitState * lineHeight;
                    if (MenuScreen.commands[offset + 9] == 0) {
                        // Short text is centred vertically. For example, a height of 100 with 60
                        // pixels of text moves y down by 20.
                        if (textHeight < height) {
                            y += (height - textHeight) / 2;
                            height = textHeight;
                            centered = true;
                        }

                        MenuScreen.canvas.setClip(0, 0, 240, 320);
                        MenuScreen.canvas.setColor(MenuScreen.commands[offset + 10] & 255, MenuScreen.commands[offset + 11] & 255, MenuScreen.commands[offset + 12] & 255);
                        // The colour 0xFFFFFE turns off the background fill.
                        if (((MenuScreen.commands[offset + 10] & 255) << 16 | (MenuScreen.commands[offset + 11] & 255) << 8
                                | MenuScreen.commands[offset + 12] & 255) != 16777214) {
                            fillRect(MenuScreen.canvas, x - 1, y, width + 4, height);
                        }
                    }

                    int centerX = x + width / 2;
                    if (centered) {
                        y -= 10;
                    }

                    MenuScreen.canvas.setColor(255, 255, 255);
                    int lineFont = MenuScreen.commands[offset + 7] & 255;
                    int lineColor = MenuScreen.commands[offset + 8] & 255;
                    ScreenLoader.setGraphics(MenuScreen.canvas);
                    if (MenuScreen.lastIndex2 != lineFont || MenuScreen.lastMode != lineColor) {
                        MenuScreen.backgroundImages[MenuScreen.menuData[MenuScreen.endOffset + lineFont * 6] & 255].selectPalette(lineColor);
                        MenuScreen.lastMode = lineColor;
                        MenuScreen.lastIndex2 = lineFont;
                    }

                    // The line used for paging is at least 1. Any value above 1 is advanced by
                    // one, and values past the last line wrap to 1.
                    int line = MenuScreen.selectedIndex;
                    if (line < 1) {
                        line = 1;
                    }
                    if (line != 1) {
                        line++;
                    }
                    if (line > MenuScreen.hitState) {
                        line = 1;
                    }
                    // The page only changes when the line starts a new page
                    if (line % MenuScreen.cursorPos2 == 1
                            && (MenuScreen.menuState = line / MenuScreen.cursorPos2) > MenuScreen.primaryCache.getPageCount() - 1) {
                        MenuScreen.menuState = MenuScreen.primaryCache.getPageCount() - 1;
                    }

                    // When flag 205 is 0, the text is drawn in a fixed 160x60 area at y 160
                    // instead of the layout position.
                    if (MenuScreen.flags[205] == 0) {
                        MenuScreen.primaryCache.setSize(160, 60);
                        MenuScreen.primaryCache.drawPage(MenuScreen.canvas, centerX, 160, 17, MenuScreen.menuState);
                        break;
                    }

                    if (MenuScreen.screenState != 19 && MenuScreen.screenState != 16) {
                        if (MenuScreen.screenState == 14) {
                            y -= 30;
                        }
                    } else {
                        y -= 50;
                    }

                    MenuScreen.primaryCache.drawPage(MenuScreen.canvas, centerX, y + 2, 17, MenuScreen.menuState);
                    return;
                }
                break;
            case 10:
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 1, 3);
                    return;
                }
                break;
            case 12:
                if (MenuScreen.commands[offset + 1] != 0) {
                    int number = (MenuScreen.commands[offset + 6] & 255) << 24 | (MenuScreen.commands[offset + 7] & 255) << 16
                            | (MenuScreen.commands[offset + 8] & 255) << 8 | MenuScreen.commands[offset + 9] & 255;
                    int length;
                    // Values below 1000 are formatted directly. For example, -42 becomes "-42".
                    if (number < 1000) {
                        int start;
                        if (number < 0) {
                            start = 1;
                            MenuScreen.keyText.setCharAt(0, '-');
                            number = -number;
                        } else {
                            start = 0;
                        }

                        if (number < 10) {
                            length = start + 1;
                            MenuScreen.keyText.setCharAt(start, (char) (number + 48));
                        } else if (number < 100) {
                            length = start + 2;
                            MenuScreen.keyText.setCharAt(start, (char) (number / 10 + 48));
                            MenuScreen.keyText.setCharAt(start + 1, (char) (number % 10 + 48));
                        } else {
                            length = start + 3;
                            MenuScreen.keyText.setCharAt(start, (char) (number / 100 + 48));
                            MenuScreen.keyText.setCharAt(start + 1, (char) (number % 100 / 10 + 48));
                            MenuScreen.keyText.setCharAt(start + 2, (char) (number % 10 + 48));
                        }

                        drawTextLine(x, y, MenuScreen.commands[offset + 4] & 255, MenuScreen.keyText, 0, length,
                                MenuScreen.commands[offset + 5] & 255, 16 | anchor);
                        return;
                    }

                    byte[] buffer = MenuScreen.digitBuffer;
                    byte digitCount = MenuScreen.commands[offset + 2];
                    boolean leadingZeros = MenuScreen.commands[offset + 3] != 0;
                    int remaining = digitCount;
                    length = 0;
                    if (number < 0) {
                        buffer[length++] = 45;
                        number = -number;
                    }

                    int divisor = 1;

                    // divisor becomes 10^(digitCount-1). For example, 4 digits give 1000.
                    for (int k = digitCount - 1; k > 0; --k) {
                        divisor *= 10;
                    }

                    while (remaining > 0) {
                        int digit = number / divisor % 10;
                        // The last digit is always written, so 0 shows as "0". After the first
                        // digit is written, inner zeros are kept. For example, 42 in 4 digits
                        // shows as "42", or as "0042" when leading zeros are requested.
                        if (remaining == 1 || leadingZeros || digit != 0) {
                            leadingZeros = true;
                            buffer[length + 0] = (byte) (digit + 48);
                            ++length;
                        }

                        divisor /= 10;
                        --remaining;
                    }

                    MenuScreen.numberText = decodeBytes(MenuScreen.digitBuffer, 0, length);
                    drawTextLine(x, y, MenuScreen.commands[offset + 4] & 255, MenuScreen.numberText, 0, length,
                            MenuScreen.commands[offset + 5] & 255, 16 | anchor);
                    return;
                }
                break;
            default:
                break;
        }

    }

    // Number of command bytes taken by the element at the given offset.
    private static int elementSize(int offset) {
        // Returns 0 bytes, and each method below does nothing, unless its guard key matches the
        // table entry.
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        int size = 0;
        // Unknown element types count as 0 bytes.
        switch (MenuScreen.commands[offset] & 255) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            // A 3x3 grid is a 2-byte header plus 9 child elements. Types 10 and 11 have 3
            // children.
            case 4:
                offset += 2;
                size += 2;
                for (int k = 0; k < 9; k++) {
                    size += elementSize(offset);
                }
                break;
            case 5:
                size = 15;
                break;
            case 6:
                size = 10;
                break;
            case 7:
                size = 9;
                break;
            case 8:
                size = 13;
                break;
            case 10:
            case 11:
                offset += 2;
                size += 2;
                for (int k = 0; k < 3; k++) {
                    size += elementSize(offset);
                }
                break;
            default:
                break;
        }
        return size;
    }

    private static void loadCommands() {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        // Copies the bytes from frameCount up to endOffset back into commands, which undoes any
        // patches.
        int length = MenuScreen.endOffset - MenuScreen.frameCount;
        System.arraycopy(MenuScreen.menuData, MenuScreen.frameCount, MenuScreen.commands, 0, length);
    }

    // Reads a list of byte patches for the command data; they are only written when apply is set.
    private static void decodeCommands(boolean apply) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        int patchCount = readByte();

        int slot;
        int pos;
        int kind;

        for (int patch = 0; patch < patchCount; ++patch) {
            slot = readByte();
            int start = readByte() + 1;
            // The patch target is the element's start offset, taken from the two-byte
            // little-endian table entry slot*2, plus the start byte plus 1. This skips the
            // element's type byte.
            pos = start + ((MenuScreen.commands[slot << 1] & 255) | (MenuScreen.commands[(slot << 1) + 1] & 255) << 8);
            int source = 0;
            // A source byte follows only when bit 64 or bit 128 is set. The low three bits give
            // the number of bytes to write, from 0 to 7.
            if (((kind = readByte()) & 192) != 0) {
                source = readByte();
            }

            // pos moves on every pass even when apply is false, but readPos only moves for inline
            // bytes.
            for (int n = 0; n < (kind & 7); ++pos) {
                int value;
                if ((kind & 64) != 0) {
                    value = 0;
                    // Bit 64 writes 1 when the list is scrolling or has more lines than fit, and
                    // writes 0 otherwise.
                    if (MenuScreen.animState[7] > 0 || MenuScreen.hitState > MenuScreen.cursorPos2) {
                        value = 1;
                    }
                } else if ((kind & 128) != 0) {
                    // Bit 128 writes the counter big-endian. For a count of 2 and a value of
                    // 0x1234, the first byte is 0x12 and the second is 0x34.
                    value = MenuScreen.counterTable[source] >> ((kind & 7) - 1 - n << 3) & 255;
                } else {
                    value = readByte();
                }

                if (apply) {
                    MenuScreen.commands[pos] = (byte) value;
                }

                ++n;
            }
        }

    }

    // Reads one layout node, draws its element and walks its children; returns the running node index.
    private static int runElement(int index, int mode, int offsetX, int offsetY) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return 0;
        }
        int closingElement = 255;
        short[] rect = MenuScreen.rectBuf;
        int header = readByte();

        for (int k = 0; k < 4; ++k) {
            int value = (MenuScreen.menuData[MenuScreen.readPos] & 255) | (MenuScreen.menuData[MenuScreen.readPos + 1] & 255) << 8;
            MenuScreen.readPos += 2;
            rect[k] = (short) value;
        }

        // Bit 0 of mode marks a scrolled list. The scroll offsets are subtracted once here and the
        // bit is cleared, so nested nodes are not shifted again.
        if ((mode & 1) != 0) {
            mode = 0;
            rect[0] -= MenuScreen.animState[1];
            rect[1] -= MenuScreen.animState[6];
            // When scrolling is active, a row above the top or at or beyond the window height
            // (animState[8]) gets mode 2, which hides it and all its children.
            if (MenuScreen.animState[7] > 0 && (rect[1] < 0 || rect[1] >= MenuScreen.animState[8])) {
                mode = 2;
            }
        }

        rect[0] += offsetX;
        rect[1] += offsetY;
        int baseX = rect[0];
        short baseY = rect[1];
        int element;
        int childCount;
        int drawMode;
        // A header with low bits 0 or 1 is a container with children. A header with low bits 2 is
        // a leaf that has an element and a draw mode and no children.
        if ((header & 3) < 2) {
            int altElement = 255;
            element = 255;
            childCount = readByte();
            if ((header & 128) != 0) {
                element = readByte();
            }

            if ((header & 64) != 0) {
                altElement = readByte();
            }

            // A non-255 alternate element replaces the normal one while this subtree is the
            // current one.
            if (MenuScreen.changed && altElement != 255) {
                element = altElement;
            }

            // The byte is read and ignored. Its presence makes the children use scroll mode.
            if ((header & 32) != 0) {
                readByte();
                mode = 1;
            }

            // Only the children's base is shifted by the horizontal scroll. This node's own
            // rectangle keeps its position.
            if ((header & 16) != 0) {
                baseX -= MenuScreen.animState[1];
            }

            if ((header & 8) != 0) {
                closingElement = readByte();
            }

            // Saves this node's rectangle in rect[4..7] as the parent frame. The placement kinds
            // below position the element relative to this frame.
            System.arraycopy(rect, 0, rect, 4, 4);
            drawMode = 0;
        } else {
            // Header type 3 is a template reference. The command table is reset, patched, the
            // target layout is run at this node's position, and the table is then reset again so
            // later nodes see unpatched commands.
            if ((header & 3) == 3) {
                int target = readByte();
                loadCommands();
                decodeCommands(true);
                if ((header & 128) != 0) {
                    // The node becomes the current one when nothing is selected (lengthA 0) or
                    // when its running index equals counter. After that, alternate elements and
                    // the patches at line 524 take effect.
                    if (MenuScreen.lengthA == 0 || MenuScreen.counter == index) {
                        MenuScreen.changed = true;
                        MenuScreen.lastIndex = MenuScreen.readPos;
                    }

                    // Skips four bytes, then a length byte and that many bytes, so readPos lands
                    // on the next sibling.
                    MenuScreen.readPos += 4;
                    int skip = readByte();
                    MenuScreen.readPos += skip;
                    ++index;
                }

                int savedPos = MenuScreen.readPos;
                // frameLimit holds a table of little-endian 16-bit start offsets, one per target.
                // For example, target 3 reads the two bytes at frameLimit + 6.
                MenuScreen.readPos = (MenuScreen.menuData[MenuScreen.frameLimit + (target << 1)] & 255) | (MenuScreen.menuData[MenuScreen.frameLimit + (target << 1) + 1] & 255) << 8;
                readByte();
                // These patches are read either way, so readPos advances past them. They are only
                // written into commands when this node is the current one.
                decodeCommands(MenuScreen.changed);
                // The result of this call is dropped. Only the index counted by this reference
                // node is returned.
                runElement(index, mode, baseX, baseY);
                MenuScreen.changed = false;
                loadCommands();
                // Restores the position so the caller keeps reading its own layout after the
                // template.
                MenuScreen.readPos = savedPos;
                return index;
            }

            element = readByte();
            drawMode = readByte();
            childCount = 0;
        }

        // Hidden nodes draw neither their element nor their closing element, but their children
        // are still walked so readPos and index advance.
        if ((mode & 2) != 0) {
            element = 255;
            closingElement = 255;
        }

        if (element != 255 && (mode & 2) == 0) {
            // The command table starts with little-endian 16-bit offsets, two bytes per element
            // number.
            int elementOffset = (MenuScreen.commands[element << 1] & 255) | (MenuScreen.commands[(element << 1) + 1] & 255) << 8;
            int kind = drawMode >> 2;
            boolean draw = true;
            switch (MenuScreen.menuId) {
                case 1:
                    if (kind == 33) {
                        short barX = rect[0];
                        short barY = rect[1];
                        short barWidth = rect[2];
                        short barHeight = rect[3];
                        int slot = MenuScreen.slotOrder[MenuScreen.comboCount + MenuScreen.animState[5]];
                        // A time value of 5000 fills the whole bar. For example, 2500 with a width
                        // of 100 fills 50 pixels.
                        int filled = MenuScreen.timeTable2[slot] * barWidth / 5000;
                        MenuScreen.canvas.setClip(0, 0, 240, 320);
                        MenuScreen.canvas.setColor(13631488);
                        MenuScreen.canvas.fillRect(barX, barY, barWidth, barHeight);
                        MenuScreen.canvas.setColor(53248);
                        MenuScreen.canvas.fillRect(barX, barY, filled, barHeight);
                        MenuScreen.canvas.setColor(0);
                        MenuScreen.canvas.drawRect(barX, barY, barWidth, barHeight);
                        // Each bar drawn moves on to the next slot in slotOrder for the following
                        // bar in the same pass.
                        ++MenuScreen.comboCount;
                        draw = false;
                    }

                    if (kind == 35 && MenuScreen.changed) {
                        MenuScreen.delayTicks = 15;
                    }

                    if (kind == 36) {
                        MenuScreen.delayTicks = 0;
                    }

                    // Centres the element vertically in the parent. For example, parent y 10 and
                    // height 40 with own height 20 gives y 20.
                    if (kind == 1) {
                        rect[0] = rect[4];
                        rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
                    }

                    if (kind >= 2 && kind <= 11) {
                        // Kinds 2 to 11 use row kind-1 of auxIndex. Column 1 scales the x position
                        // across the parent width and column 0 scales the y position across the
                        // parent height.
                        rect[0] = (short) (rect[4] + MenuScreen.auxIndex[kind - 1][1] * rect[6] / 32015);
                        rect[1] = (short) (rect[5] + MenuScreen.auxIndex[kind - 1][0] * rect[7] / 16942);
                        rect[1] -= rect[3] / 2 - 1;
                    }

                    if (kind == 30) {
                        rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                        rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 4);
                        if (MenuScreen.counterTable[1] == 4) {
                            rect[1] -= (short) ((rect[7] - rect[3]) / 6);
                        }

                        if (MenuScreen.counterTable[1] == 3) {
                            rect[1] -= (short) ((rect[7] - rect[3]) / 8);
                        }
                    } else if (kind == 31) {
                        rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                        rect[1] = (short) (rect[5] + (rect[7] - rect[3]) * 3 / 4);
                        if (MenuScreen.counterTable[1] == 4) {
                            rect[1] += (short) ((rect[7] - rect[3]) / 4);
                        }

                        if (MenuScreen.counterTable[1] == 3) {
                            rect[1] += (short) ((rect[7] - rect[3]) / 8);
                        }
                    } else if (kind == 32) {
                        rect[0] = (short) (rect[4] + (rect[6] - rect[2]) * 3 / 4);
                        rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 2);
                        if (MenuScreen.counterTable[1] == 3) {
                            rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                        }
                    }

                    if (MenuScreen.counterTable[1] == 1 && kind >= 30 && kind <= 32) {
                        rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                    }
                    break;
                case 3:
                    if (kind == 35 && MenuScreen.changed) {
                        MenuScreen.delayTicks = 10;
                    }

                    if (kind == 36) {
                        MenuScreen.delayTicks = 0;
                    }
                    break;
                default:
                    break;
            }

            if (MenuScreen.delayTicks > 0) {
                rect[0] += MenuScreen.boardOffset;
            }

            // boardOffset grows by one per drawn element until it reaches delayTicks. frameCounter
            // is set to 1 while it is still moving.
            if (MenuScreen.boardOffset < MenuScreen.delayTicks) {
                ++MenuScreen.boardOffset;
                MenuScreen.frameCounter = 1;
            }

            if (draw) {
                // On this menu, in these screen states, the element is pinned 18 pixels above
                // MatchRenderer.bottomY and made 4 pixels taller.
                if (MenuScreen.menuId == 3 && (MenuScreen.screenState == 6 || MenuScreen.screenState == 7 || MenuScreen.screenState == 8 || MenuScreen.screenState == 9 || MenuScreen.screenState == 5 || MenuScreen.screenState == 10)) {
                    rect[1] = (short) (MatchRenderer.bottomY - 18 - rect[3]);
                    rect[3] += 4;
                }

                // Draw mode 2 makes the element fill the layout rectangle. Any other mode uses the
                // sizes stored in the command. The low two bits select the alignment.
                drawElement(elementOffset, drawMode != 2, rect[0], rect[1], rect[2], rect[3], drawMode & 3);
            }
        }

        // At most 8 closing elements can be pending at once. Deeper ones are dropped.
        if (closingElement != 255 && MenuScreen.cellCount < 8) {
            System.arraycopy(rect, 0, MenuScreen.cellTable[MenuScreen.cellCount++], 0, 4);
        } else {
            closingElement = 255;
        }

        for (int k = 0; k < childCount; ++k) {
            index = runElement(index, mode, baseX, baseY);
        }

        // The closing element is drawn after the children, so it lies on top of them, using the
        // rectangle saved before they ran.
        if (closingElement != 255) {
            short[] cell = MenuScreen.cellTable[--MenuScreen.cellCount];
            int closingOffset = MenuScreen.commands[closingElement << 1] & 255 | (MenuScreen.commands[(closingElement << 1) + 1] & 255) << 8;
            drawElement(closingOffset, drawMode != 2, cell[0], cell[1], cell[2], cell[3], drawMode & 3);
        }

        return index;
    }

    // Exchanges values between counterTable and flags, or loads constants into counterTable, per the entry table.
    private static void syncVariables(boolean store) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        // A negative entryOffset means there is nothing to exchange.
        if (MenuScreen.entryOffset >= 0) {
            int savedPos = MenuScreen.readPos;
            MenuScreen.readPos = MenuScreen.entryOffset;
            MenuScreen.readPos += 7;
            // Records are 6 bytes each: slot, kind, and a 4-byte little-endian value. The length
            // byte is therefore divided by 6.
            int count = readByte() / 6;

            for (int k = 0; k < count; ++k) {
                int slot = readByte();
                int kind = readByte();
                // The kind byte is kept per slot in counterLimits on every pass.
                MenuScreen.counterLimits[slot] = (byte) kind;
                int value = MenuScreen.menuData[MenuScreen.readPos] & 255 | (MenuScreen.menuData[MenuScreen.readPos + 1] & 255) << 8
                        | (MenuScreen.menuData[MenuScreen.readPos + 2] & 255) << 16 | (MenuScreen.menuData[MenuScreen.readPos + 3] & 255) << 24;
                MenuScreen.readPos += 4;
                // Kind bit 64 makes the value an index into flags. Storing copies the slot out to
                // flags, and loading copies it back.
                if ((kind & 64) != 0) {
                    if (store) {
                        MenuScreen.flags[value] = MenuScreen.counterTable[slot];
                    } else {
                        MenuScreen.counterTable[slot] = MenuScreen.flags[value];
                    }
                } else if (!store) {
                    MenuScreen.counterTable[slot] = value;
                }
            }

            // Restores readPos so the caller's layout reading is unaffected.
            MenuScreen.readPos = savedPos;
        }

    }
}
