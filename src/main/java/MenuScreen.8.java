import lib.text.core.TextBuffer;
import java.util.Random;

final class MenuScreen {
    private static TextPaginator primaryCache;
    private static TextPaginator lineBuffer;
    private static Random random;
    private static Sprite[] backgroundImages;
    public static int hitState;
    public static int selectedIndex;
    public static int[] flags;
    public static int[] counterTable;
    public static int counter;
    private static boolean changed;
    public static int adviceCode;
    public static int lastIndex2;
    public static TextBuffer encodeBuffer;
    public static TextBuffer[][] labels;
    public static TextBuffer[] itemNames;
    public static boolean needsRefresh;
    public static int[] defaultValues;
    private static boolean holdFlag;
    public static TextBuffer currentText;
    private static byte[] data;
    public static int[] paletteRow;
    public static int auxValue;
    public static int difficulty;
    public static char[][][] cellGrid;
    private static short[][] boardCells;
    public static int boardWidth;
    public static int boardHeight;
    public static int guardKey8 = 37318;
    public static int guardKey9 = 29182;
    public static int guardKey10 = 54383;
    public static int guardKey11 = 52514;
    public static int guardKey12 = 51987;
    public static int guardKey13 = 19667;

    private static void applyRatings(int[] slots, int[] ratings) {
        if (guardKey11 != SplashCanvas.keyTable[11]) return;
        slots[28] = ratings[0];
        slots[29] = ratings[1];
        slots[30] = ratings[2];
        slots[32] = ratings[3];
        slots[33] = ratings[4];
        // Maps a rating of 0..255 onto 130..229; for example a rating of 128 gives 130 + 12800 >>
        // 8 = 130 + 50 = 180.
        slots[39] = 130 + (ratings[5] * 100 >> 8);
        slots[34] = ratings[6];
        slots[35] = ratings[7];
        slots[36] = 100 + ratings[8];
        slots[37] = ratings[9];
        slots[44] = ratings[10];
        if (difficulty == 1) slots[36] += 55;
        // Easy difficulty adds 55 before the cap, so the result stays at or below 255.
        slots[36] = MathUtil.min(slots[36], 255);
        // Precedence makes this (255 - slots[39]) >> 3, taken before slots[39] is capped; with a
        // rating of 0, slots[39] is 130 and this gives 15, and any slots[39] above 255 gives a
        // negative value.
        slots[38] = 255 - slots[39] >> 3;
        slots[39] = MathUtil.min(slots[39], 280);
        // Slots 42 and 31 mirror 32 and 30 as they stand after the copies above, so these two
        // lines must stay after them.
        slots[42] = slots[32];
        slots[31] = slots[30];
    }

    /**
     * Fills flags[140..140+count-1] with a random permutation of 0..count-1 by rejecting
     * duplicates; with count 0 it does nothing.
     */
    private static void shuffleSlotOrder(int count) {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        int index = 0;
        while (index < count) {
            // draw until the value is not already used by an earlier slot
            while (true) {
                // The mask keeps the value non-negative before the modulo, so each entry lands in
                // 0..count-1.
                MenuScreen.flags[index + 140] = (random.nextInt() & 0xFFFF) % count;
                int duplicate = 0;
                for (int j = 0; j < index; j++) {
                    if (MenuScreen.flags[j + 140] == MenuScreen.flags[index + 140]) {
                        duplicate = 1;
                        break;
                    }
                }
                if (duplicate == 0) {
                    index++;
                    break;
                }
            }
        }
    }

    private static int readTableEntry(int row, int col) {
        if (guardKey9 != SplashCanvas.keyTable[9]) return 0;
        // Column offsets form a little-endian 16-bit table starting at data[1], two bytes per
        // column.
        int offset = data[1 + (col << 1)] & 0xFF | (data[1 + (col << 1) + 1] & 0xFF) << 8;
        int value;
        // The entry is a little-endian 16-bit value in the column block found above, two bytes per
        // row, so it is always 0..65535.
        return value = data[offset + 1 + (row << 1)] & 0xFF | (data[offset + 1 + (row << 1) + 1] & 0xFF) << 8;
    }

    private static void initPlayerSlot(int[] slots, int slot, int heroIndex, int role, int team) {
        if (guardKey10 != SplashCanvas.keyTable[10]) return;
        slots[13] = slot;
        slots[54] = heroIndex;
        slots[45] = role;
        slots[10] = 0;
        slots[43] = 0;
        // Bit 0 of the team's first stat chooses 128 or 0 for this slot.
        slots[53] = (Hero.teamStats[team][0] & 1) == 1 ? 128 : 0;
        slots[11] = 243;
        slots[12] = 486;
        // Bit 3 of the hero's flag cell gives four ratings a bonus of 10, so the ratings must
        // already be in the slots; a call before applyRatings has its bonus overwritten.
        if ((MenuScreen.cellGrid[0][heroIndex * 3 + 2][0] & 8) != 0) {
            slots[36] += 10;
            slots[28] += 10;
            slots[35] += 10;
            slots[29] += 10;
        }
    }

    private static void buildStatsText() {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MenuScreen.labels[0][0] = MenuScreen.itemNames[0];
        MenuScreen.labels[0][1] = MenuScreen.itemNames[1];
        int zero = 0;
        if (Hero.teamStats[0][7] > 0) {
            // Percentage share of stat 7; for example 30 against 10 gives 3000 / 40 = 75, so the
            // other side gets 25. When team 0's value is 0 or less, team 0 gets 0 and team 1 gets
            // 100.
            MenuScreen.counterTable[100] = Hero.teamStats[0][7] * 100 / (Hero.teamStats[0][7] + Hero.teamStats[1][7]);
        } else {
            MenuScreen.counterTable[100] = 0;
        }
        MenuScreen.counterTable[101] = 100 - MenuScreen.counterTable[100];
        MenuScreen.counterTable[102] = Hero.teamStats[0][6];
        MenuScreen.counterTable[103] = Hero.teamStats[1][6];
        MenuScreen.counterTable[104] = Hero.teamStats[0][8];
        MenuScreen.counterTable[105] = Hero.teamStats[1][8];
        MenuScreen.counterTable[106] = Hero.teamStats[0][9];
        MenuScreen.counterTable[107] = Hero.teamStats[1][9];
        MenuScreen.counterTable[108] = Hero.teamStats[0][10];
        MenuScreen.counterTable[109] = Hero.teamStats[1][10];
        int statId = 100;
        // Stores counterTable[100..109] in order into positions 2..11 of image row 0, so the pairs
        // above must keep this order.
        for (int k = 0; k < 10; k++) {
            storeImage(0, k + 2, MenuScreen.counterTable[statId++]);
        }
        MenuScreen.encodeBuffer.setLength(0);
        MenuScreen.encodeBuffer.append(MenuScreen.itemNames[0]);
        MenuScreen.encodeBuffer.append(" ");
        measureSprite(MenuScreen.currentText, 59, 0);
        MenuScreen.encodeBuffer.append(MenuScreen.currentText);
        MenuScreen.encodeBuffer.append(" ");
        MenuScreen.encodeBuffer.append(MenuScreen.itemNames[1]);
        // labels[0][1] first gets the plain item name and is then replaced by the joined text
        // built here.
        MenuScreen.labels[0][1] = MenuScreen.encodeBuffer.finish();
    }

    public static void applySettings() {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        MenuScreen.needsRefresh = false;
        Hero.teamStats[0][6] = (short) MenuScreen.defaultValues[2];
        Hero.teamStats[1][6] = (short) MenuScreen.defaultValues[3];
        // Derived stats are only rolled when either side's stat 6 is non-zero. Stat 9 adds 0..2 to
        // stat 6, and stat 8 adds 0..2 more, so stat 8 >= stat 9 >= stat 6.
        if (Hero.teamStats[0][6] != 0 || Hero.teamStats[1][6] != 0) {
            for (int side = 0; side < 2; side++) {
                Hero.teamStats[side][9] = (short) (Hero.teamStats[side][6] + MathUtil.abs(MathUtil.nextRandom() % 3));
                Hero.teamStats[side][8] = (short) (Hero.teamStats[side][9] + MathUtil.abs(MathUtil.nextRandom() % 3));
            }
            // A tie gives the 60 share to team 1.
            if (Hero.teamStats[0][6] > Hero.teamStats[1][6]) {
                Hero.teamStats[0][7] = 60;
                Hero.teamStats[1][7] = 40;
            } else {
                Hero.teamStats[0][7] = 40;
                Hero.teamStats[1][7] = 60;
            }
        }
        MatchState.kind = MenuScreen.defaultValues[1];
        // rows * rowWidth + rowWidth - 1; for example 3 rows of width 10 give 39, written to both
        // slots and cellCount.
        MatchState.slots = MatchState.cellCount = (MatchState.rows = MenuScreen.defaultValues[0]) * MatchState.rowWidth + (MatchState.rowWidth - 1);
        MatchState.side = MenuScreen.defaultValues[6];
        Hero.heroIndices[0] = MenuScreen.defaultValues[8];
        Hero.heroIndices[1] = MenuScreen.defaultValues[9];
        if (MenuScreen.defaultValues[4] != 0) {
            int count = 0;
            int firstIndex = -1;
            int spare = 0;
            int action = 0;
            int wanted = -1;
            int repeats = 0;
            switch (MenuScreen.defaultValues[4]) {
                case 1:
                    wanted = 1;
                    action = 2;
                    repeats = 1;
                    break;
                case 2:
                    wanted = 0;
                    action = 2;
                    repeats = 2;
                    break;
                case 3:
                    wanted = 3;
                    action = 4;
                    repeats = 1;
                    break;
                default:
                    break;
            }
            // For code 2, wanted is 0 and the range is fixed to cells 1..10, so the scan result is
            // replaced. For the other codes no matching cell leaves count 0, and the modulo below
            // then divides by zero.
            for (int round = 0; round < repeats; round++) {
                for (int cell = 0; cell < 11; cell++) {
                    if (Hero.heroCells[0][cell][40] == wanted) {
                        if (firstIndex < 0) {
                            firstIndex = cell;
                        }
                        count++;
                    }
                }
                if (wanted == 0) {
                    firstIndex = 1;
                    count = 10;
                }
                int cell;
                // pick a random matching cell whose tile is not flagged yet
                do {
                    cell = firstIndex + (MathUtil.nextRandom() & 0xFF) % count;
                } while ((MenuScreen.cellGrid[0][Hero.heroCells[0][cell][54] * 3 + 2][0] & 7) != 0);
                if (action != 4) {
                    Hero.heroCells[0][cell][0] = -6553600;
                    Hero.heroCells[0][cell][1] = -6553600;
                    if (action == 2) {
                        Hero.heroCells[0][cell][43] = 2;
                    }
                } else {
                    Hero.heroCells[0][cell][0] = -262144;
                    Hero.heroCells[0][cell][1] = 1049395200;
                    Hero.setPosition(Hero.heroCells[0][cell], 0, 0, 0, 81);
                }
                int row = Hero.heroCells[0][cell][54];
                // Marks the tile with the action bits, which stops later rounds from picking the
                // same cell again.
                MenuScreen.cellGrid[0][row * 3 + 2][0] |= (char) action;
            }
        }
        switch (MenuScreen.defaultValues[7]) {
            case 0:
                startMatch(64, 131072);
                return;
            case 1:
                startMatch(67108864, -1);
                return;
            case 2:
                startMatch(16777216, -1);
                return;
            case 3:
                return;
            case 4:
                // Case 4 falls through to default on purpose; nothing else runs after startPlay.
                GameSetup.startPlay();
            default:
                break;
        }
    }

    private static void startMatch(int primary, int secondary) {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MatchState.teamIds[0] = Hero.heroIndices[0];
        MatchState.teamIds[1] = Hero.heroIndices[1];
        for (int side = 0; side < 2; side++) {
            // Only the side chosen in MatchState.side gains bit 2; bits already set are kept.
            Hero.teamStats[side][0] |= MatchState.side == side ? 4 : 0;
        }
        GameSetup.reset();
        Hero.setStatus(0, 5);
        Hero.setStatus(1, 5);
        MatchState.configure(primary, secondary, -1, -1);
    }

    private static void swapTileRows(int rowA, int rowB) {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        for (int k = 0; k < 3; k++) {
            char[] tmp = MenuScreen.cellGrid[0][rowA * 3 + k];
            MenuScreen.cellGrid[0][rowA * 3 + k] = MenuScreen.cellGrid[0][rowB * 3 + k];
            MenuScreen.cellGrid[0][rowB * 3 + k] = tmp;
        }
    }

    private static void swapValues(int[] first, int[] second, int index) {
        if (guardKey12 != SplashCanvas.keyTable[12]) return;
        int tmp = first[index];
        first[index] = second[index];
        second[index] = tmp;
    }

    private static void saveMyTeamStats() {
        if (guardKey11 != SplashCanvas.keyTable[11]) return;
        int teamId = MenuScreen.flags[241];
        int matchId = MenuScreen.flags[242];
        // Each team owns six shorts; base + 2 through base + 7 cover teamId * 6 to teamId * 6 + 5,
        // so teamId must be 0..19.
        int base = teamId * 6 - 2;
        // Bit 1 of team 0's first stat marks it as the player's side; otherwise team 1 is.
        int mine = (Hero.teamStats[0][0] & 2) == 2 ? 0 : 1;
        MenuScreen.boardCells[matchId][base + 2]++;
        MenuScreen.boardCells[matchId][base + 7] += Hero.teamStats[mine ^ 1][6];
        MenuScreen.boardCells[matchId][base + 6] += Hero.teamStats[mine][6];
        if (Hero.teamStats[mine][6] > Hero.teamStats[mine ^ 1][6]) {
            MenuScreen.boardCells[matchId][base + 3]++;
        } else if (Hero.teamStats[mine][6] < Hero.teamStats[mine ^ 1][6]) {
            MenuScreen.boardCells[matchId][base + 5]++;
        } else {
            MenuScreen.boardCells[matchId][base + 4]++;
        }
        holdFlag = false;
        int errorCode = 0;
        // 5 x 20 x 6 shorts, stored high byte first
        byte[] buffer = new byte[1200];
        int pos = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 20; col++) {
                for (int slot = 0; slot < 6; slot++) {
                    buffer[pos] = (byte) (MenuScreen.boardCells[row][col * 6 + slot] >> 8);
                    buffer[pos + 1] = (byte) MenuScreen.boardCells[row][col * 6 + slot];
                    pos += 2;
                }
            }
        }
        boolean saved;
        if (!(saved = ResourceLoader.saveRecord("myteamstats", buffer, 1200))) {
            errorCode = 1;
        }
        int result = errorCode;
    }

    private static void setThresholdFlags(int value, int baseIndex) {
        if (guardKey12 != SplashCanvas.keyTable[12]) return;
        for (int step = 0; step < 5; step++) {
            // Step 0 is always cleared; step s is set when value < 50 + 10s, so a value of 65 sets
            // steps 2, 3 and 4.
            if (step != 0 && value < 50 + step * 10) {
                MenuScreen.counterTable[baseIndex + step] = 1;
            } else {
                MenuScreen.counterTable[baseIndex + step] = 0;
            }
        }
    }

    private static void clearTileFlags() {
        if (guardKey13 != SplashCanvas.keyTable[13]) return;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 20; col++) {
                MenuScreen.cellGrid[row][col * 3 + 2][0] = '\0';
            }
        }
    }

    private static int pickTactic() {
        if (guardKey12 != SplashCanvas.keyTable[12]) return 0;
        // Goal difference from the active side's view: a deficit of more than 2 on lower
        // difficulties, or a lead of more than 2 on higher ones, raises advice 10.
        int diff = Hero.teamStats[MatchState.activeSide()][6] - Hero.teamStats[MatchState.activeSide() ^ 1][6];
        int sumA = 0;
        int sumB = 0;
        int sumC = 0;
        int sumD = 0;
        int flagged = 0;
        int[] reasons = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int row = 0; row < 20; row++) {
            sumA += Hero.heroStats[row][1];
            sumB += Hero.heroStats[row][2];
            sumC += Hero.heroStats[row][7];
            sumD += Hero.heroStats[row][6];
        }
        if (diff < -2 && MenuScreen.difficulty < 3) {
            storeImage(0, 0, -diff);
            MenuScreen.adviceCode = 10;
            reasons[0] = 1;
            flagged = 1;
        }
        if (diff > 2 && MenuScreen.difficulty > 1) {
            storeImage(0, 0, diff);
            MenuScreen.adviceCode = 10;
            reasons[1] = 1;
            flagged = 1;
        }
        if (sumA < 2) {
            MenuScreen.adviceCode = 11;
            reasons[2] = 1;
            flagged = 1;
        }
        if (sumB < 2) {
            MenuScreen.adviceCode = 11;
            reasons[3] = 1;
            flagged = 1;
        }
        if (MatchState.rankA < 3) {
            MenuScreen.adviceCode = 11;
            reasons[4] = 1;
            flagged = 1;
        }
        if (MatchState.rankB < 3) {
            MenuScreen.adviceCode = 11;
            reasons[5] = 1;
            flagged = 1;
        }
        if (MatchState.rankC < 3) {
            MenuScreen.adviceCode = 11;
            reasons[6] = 1;
            flagged = 1;
        }
        if (sumD < 8) {
            MenuScreen.adviceCode = 11;
            reasons[7] = 1;
            flagged = 1;
        }
        if (sumC > 8) {
            MenuScreen.adviceCode = 11;
            reasons[8] = 1;
            flagged = 1;
        }
        int pick;
        // choose one of the flagged reasons at random
        if (flagged != 0) {
            do {
                pick = (MathUtil.nextRandom() & 0xFF) % 9;
            } while (reasons[pick] < 0);
        } else {
            pick = 0;
        }
        return pick;
    }

    private static void loadBackgroundImage() {
        if (guardKey12 != SplashCanvas.keyTable[12]) return;
        int startIndex = 0;
        int endIndex = 20;
        int imageId = ResourceLoader.findEntry("/mbg.png");
        byte[] tint = new byte[3];
        MenuScreen.backgroundImages[4] = null;
        byte[] imageData = ResourceLoader.loadBytes("/mbg.png");
        int slot = readShort((MenuScreen.flags[241] << 1) + readShort((MenuScreen.flags[242] << 1) + 1) + 1);
        int mode = MenuScreen.data[slot + 20] >> 6 & 3;
        // The palette table starts after data[0] two-byte entries plus the leading byte. Entries
        // are four bytes, and this reads the fourth byte of the entry chosen by the low six bits.
        byte paletteType = MenuScreen.data[(MenuScreen.data[0] << 1) + 1 + 3 + ((MenuScreen.data[slot + 20] & 0x3F) << 2)];
        byte paletteAlt = MenuScreen.data[(MenuScreen.data[0] << 1) + 1 + 3 + ((MenuScreen.data[slot + 21] & 0x3F) << 2)];
        // In mode 1 the alternate entry, read from byte 21, replaces a primary type of 1, or a
        // type of 0 when the alternate is not 1.
        if (mode == 1) {
            if (paletteType == 0) {
                if (paletteAlt != 1) {
                    endIndex = 21;
                    paletteType = paletteAlt;
                }
            } else if (paletteType == 1) {
                endIndex = 21;
                paletteType = paletteAlt;
            }
        }
        int colour = MenuScreen.readInt((MenuScreen.data[0] << 1) + 1 + ((MenuScreen.data[slot + endIndex] & 0x3F) << 2)) & 0xFFFFFF;
        for (int channel = 0; channel < 3; channel++) {
            // Shifts 16, 8 and 0 for channels 0, 1 and 2, so the tint holds the red, green and
            // blue bytes of the 24-bit colour.
            tint[channel] = (byte) (colour >> (-(channel - 2) << 3));
            if (paletteType == 8) {
                tint[channel] += 40;
            }
        }
        // recolour the palette entries of the image with the tint
        int pixel = Sprite.findPixelOffset(imageData, imageId);
        // The byte five before the palette gives its length in bytes; dividing by 3 gives the
        // number of RGB entries.
        int count = (imageData[pixel - 5] & 0xFF) / 3;
        for (int p = 0; p < count; p++) {
            // Entries at or below 128 are scaled toward the tint, for example tint 200 and value
            // 64 give 100. Brighter entries blend from the tint toward 255.
            if ((imageData[pixel] & 0xFF) <= 128) {
                for (int ch = 0; ch < 3; ch++) {
                    imageData[pixel + ch] = (byte) ((tint[ch] & 0xFF) * (imageData[pixel + ch] & 0xFF) / 128);
                }
            } else {
                for (int ch = 0; ch < 3; ch++) {
                    int scale = (255 - (tint[ch] & 0xFF) << 8) / 128;
                    imageData[pixel + ch] = (byte) (((imageData[pixel + ch] & 0xFF) - 128) * scale >> 8);
                    imageData[pixel + ch] += tint[ch];
                }
            }
            pixel += 3;
        }
        // The palette was edited, so its trailing checksum is rewritten, high byte first, at 41 +
        // 3 * count.
        int checksum = Sprite.checksum(imageData, 41);
        imageData[41 + count * 3] = (byte) (checksum >>> 24);
        imageData[41 + count * 3 + 1] = (byte) (checksum >> 16);
        imageData[41 + count * 3 + 2] = (byte) (checksum >> 8);
        imageData[41 + count * 3 + 3] = (byte) checksum;
        MenuScreen.backgroundImages[4] = Sprite.createSprite("/mbg.png", imageData, null, 1, count, 1, false);
    }

    private static void setGameParams(int rowA, int rowB, int colA, int colB, int flagBits, int mode, int speed, int spare, int timeout) {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MenuScreen.flags[206] = rowA;
        MenuScreen.flags[207] = rowB;
        MenuScreen.flags[253] = flagBits;
        if (mode == 1) {
            MenuScreen.flags[253] |= 0x1000000;
        }
        updateScreen(38);
        MenuScreen.counterTable[4] = timeout;
        MenuScreen.counterTable[3] = speed;
        setCursor(colA, colB);
    }

    private static int loadMyTeamStats() {
        if (guardKey13 != SplashCanvas.keyTable[13]) return 0;
        int error = 0;
        try {
            byte[] bytes;
            if ((bytes = ResourceLoader.readRecord("myteamstats")) != null) {
                int pos = 0;
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 20; col++) {
                        for (int slot = 0; slot < 6; slot++) {
                            // Reads the big-endian shorts written by saveMyTeamStats. A record
                            // shorter than 1200 bytes throws, and this reports it as error 1, as
                            // it does for a missing record.
                            MenuScreen.boardCells[row][col * 6 + slot] = (short) ((bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF);
                            pos += 2;
                        }
                    }
                }
            } else {
                error = 1;
            }
        } catch (Exception e) {
            error = 1;
        }
        return error;
    }

}
