import java.util.Random;
import javax.microedition.lcdui.Image;
import engine.text.util.TextBuffer;
import ui.GameScreen;

final class MenuScreen {

    private static AppController controller;
    private static Image backBuffer;
    private static Random random;
    private static int menuState;
    private static int menuFlags;
    public static int frameCounter;
    private static Sprite[] backgroundImages;
    public static int adviceCode;
    public static int selectedRow;
    public static int selectedColumn;
    public static int[] flags;
    private static int[] slotOrder;
    public static int[] counterTable;
    private static byte[] counterLimits;
    public static int counter;
    public static int screenState;
    public static int keyCode;
    public static int lineIndex;
    public static TextBuffer encodeBuffer;
    public static TextBuffer[][] labels;
    public static TextBuffer[] itemNames;
    public static TextBuffer[] rightImages;
    public static int[] charMap;
    public static boolean hasSave;
    public static int[] defaultValues;
    private static boolean holdFlag;
    private static int[] lookupA;
    private static byte[] data;
    private static int[][] colorTable;
    public static int[] paletteRow;
    private static byte[][] auxRows;
    public static boolean editMode;
    private static Sprite[] cachedImages;
    public static int actionResult;
    private static int roundsLeft;
    public static int homeSlot;
    public static int awaySlot;
    public static int activeMode;
    public static int fieldD;
    public static int difficultyLevel;
    public static char[][][] cellGrid;
    private static int[][] gridTable;
    public static byte[][] byteRows;
    private static byte[] lengthTable;
    public static int[] scoreTable;
    public static int boardWidth;
    public static int boardHeight;
    public static int[] matchPairs;
    public static int guardKey8 = 37318;
    public static int guardKey9 = 29182;
    public static int guardKey10 = 54383;
    public static int guardKey12 = 51987;
    public static int guardKey13 = 19667;


    private static void dispatchState(int code, int subCode) {
        // Every method here starts by comparing a guard field with the matching
        // SplashCanvas.keyTable entry; on a mismatch it returns at once, so the whole state change
        // is skipped and nothing is reset.
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        boolean resumed = true;
        outer: switch (code) {
            case 1:
                switch (subCode) {
                    case 0: {
                        Hero.resetTeams();
                        editMode = false;
                        MatchState.options = flags[9];
                        resumed = false;
                        for (int z = 0; z < 2; z++) {
                            for (int t = 0; t < 11; t++) {
                                Hero.players[z][t][43] = 0;
                            }
                        }
                        MatchState.pendingData = null;
                        MatchState.reset();
                        int awayStartPos = flags[201];
                        int[] visibleTeamsPositions = {flags[200], flags[230], awayStartPos, flags[232]};
                        holdFlag = false;
                        // flags[4] is inverted into the difficulty level, so a flags[4] of 0 gives
                        // level 3, and Hero's factor is 20 for each level.
                        difficultyLevel = 3 - flags[4];
                        Hero.difficultyFactor = 20 * difficultyLevel;
                        Hero.setupTeams();
                        Hero.setupPitch();
                        boolean initialSide = true;

                        int leftScreenId = flags[230];
                        int rightScreenId = flags[232];
                        int leftScreenPos = flags[200];
                        int rightScreenPos = flags[201];
                        for (int z = 0; z < 2; z++) {
                            itemNames[z] = new TextBuffer();
                            rightImages[z] = new TextBuffer();
                        }
                        if (flags[194] == 2) {
                            fixPositions();

                            leftScreenPos = flags[233];
                            rightScreenPos = flags[234];
                            actionResult = 1;

                            sortPlayers();
                            if (flags[192] == leftScreenPos) {
                                homeSlot = findPlayerSlot(leftScreenPos);
                                awaySlot = findPlayerSlot(rightScreenPos);
                                activeMode = getPlayerValue(leftScreenPos);
                                fieldD = getPlayerValue(rightScreenPos);
                                charMap[60] = rightScreenPos | (rightScreenId << 8);
                            } else {
                                initialSide = false;
                                homeSlot = findPlayerSlot(rightScreenPos);
                                awaySlot = findPlayerSlot(leftScreenPos);
                                activeMode = getPlayerValue(rightScreenPos);
                                fieldD = getPlayerValue(leftScreenPos);

                                charMap[60] = leftScreenPos | (leftScreenId << 8);
                            }
                        } else if (flags[194] == 3) {
                            if (!editMode) {
                                int pos5 = flags[239] * 13;
                                int array101_len = 13;
                                int[] teams = new int[array101_len];
                                for (int i6 = 0; i6 < array101_len; i6++) {
                                    teams[i6] = lookupA[pos5 + i6];
                                }
                                clearTileFlags();
                                for (int i10 = 0; i10 < array101_len; i10++) {
                                    defaultValues[i10] = teams[i10];
                                }
                                hasSave = true;

                                int ranCPosIdx;
                                int ranCPos;

                                int ranATPosIdx;
                                int ranATPos;

                                // pick random teams until their values match the preset
                                do {
                                    // These loops only end when a randomly picked cell equals the
                                    // preset value. If no cell in the five tables holds that
                                    // value, the loop never ends.
                                    ranCPosIdx = (MathUtil.nextRandom() & 0xff) % 5;
                                    int off0 = readShort((ranCPosIdx << 1) + 1);
                                    byte lentc = data[off0];
                                    // The random value is masked to 0..255 before the modulo. If a
                                    // table's length byte is 0 this throws ArithmeticException,
                                    // and a negative length gives a negative index.
                                    ranCPos = (MathUtil.nextRandom() & 0xff) % lentc;
                                } while (cellValue(ranCPosIdx, ranCPos) != teams[10]);
                                do {
                                    ranATPosIdx = (MathUtil.nextRandom() & 0xff) % 5;
                                    int off1 = readShort((ranATPosIdx << 1) + 1);
                                    byte lentb = data[off1];
                                    ranATPos = (MathUtil.nextRandom() & 0xff) % lentb;
                                } while (cellValue(ranATPosIdx, ranATPos) != teams[11]);
                                flags[200] = ranCPos;
                                flags[230] = ranCPosIdx;
                                flags[201] = ranATPos;
                                flags[232] = ranATPosIdx;
                                leftScreenId = flags[230];
                                rightScreenId = flags[232];
                                leftScreenPos = flags[200];
                                rightScreenPos = flags[201];
                            }
                            actionResult = 3;
                            MatchState.mode = 1;
                        }
                        int[] array224 = new int[12];

                        computePalette(leftScreenId, leftScreenPos, rightScreenId, rightScreenPos, true);
                        // A team record is reached through two levels of short offsets. The screen
                        // id picks a table, then the position picks a record in it. Bytes 0..15
                        // hold the name (NUL-terminated), 16..18 a three-character short name, and
                        // from byte 30 the player texts.
                        int pos88 = readShort((leftScreenPos << 1) + readShort((leftScreenId << 1) + 1) + 1);
                        // Screen id 5 takes its names from label tables 242 and 252 instead of
                        // from the record bytes.
                        if (leftScreenId == 5) {
                            loadLabel(rightImages[0], 242, leftScreenPos);
                            loadLabel(itemNames[0], 252, leftScreenPos);
                        } else {
                            itemNames[0] = decodeText(data, pos88 + 16, 3);
                            int pos111LEN = 0;
                            while (pos111LEN < 16 && data[pos88 + pos111LEN] != 0) {
                                pos111LEN++;
                            }
                            rightImages[0] = decodeText(data, pos88, pos111LEN);
                        }
                        array224[0] = 1;
                        if ((flags[194] == 2) && (leftScreenPos != flags[192])) {
                            // In mode 2, a team that is not the flags[192] team takes its
                            // formation from the high nibble of record byte 27 instead of from the
                            // stored flags[202] and flags[203].
                            array224[1] = data[pos88 + 27] >> 4 & 0xf;
                            array224[2] = 1;
                        } else {
                            array224[1] = (byte) flags[202];
                            array224[2] = (byte) flags[203];
                        }
                        array224[3] = 0;
                        array224[4] = 0;
                        for (int i121 = 0; i121 < 5; i121++) {
                            array224[5 + i121] = colorTable[0][i121];
                        }
                        array224[10] = cellValue(leftScreenId, leftScreenPos);
                        MatchState.setTeam(0, array224);
                        pos88 += 30;

                        loadTexts(0, pos88, array224, initialSide);

                        int pos134 = readShort((rightScreenPos << 1) + readShort((rightScreenId << 1) + 1) + 1);
                        if (rightScreenId == 5) {
                            loadLabel(rightImages[1], 242, rightScreenPos);
                            loadLabel(itemNames[1], 252, rightScreenPos);
                        } else {
                            int pos111LEN = 0;
                            while (pos111LEN < 16 && data[pos134 + pos111LEN] != 0) {
                                pos111LEN++;
                            }
                            rightImages[1] = decodeText(data, pos134, pos111LEN);
                            itemNames[1] = decodeText(data, pos134 + 16, 3);
                        }
                        array224[0] = 0;
                        if ((flags[194] == 2) && (rightScreenPos != flags[192])) {
                            array224[1] = data[pos134 + 27] >> 4 & 0xf;
                            array224[2] = 1;
                        } else {
                            array224[1] = (byte) flags[202];
                            array224[2] = (byte) flags[203];
                        }
                        array224[3] = 1;
                        array224[4] = 0;
                        for (int i157 = 0; i157 < 5; i157++) {
                            array224[5 + i157] = colorTable[1][i157];
                        }
                        array224[10] = cellValue(rightScreenId, rightScreenPos);
                        MatchState.setTeam(1, array224);
                        pos134 += 30;

                        loadTexts(1, pos134, array224, !initialSide);

                        for (int z = 0; z < 2; z++) {
                            short[] array226 = Hero.teamState[z];
                            // visibleTeamsPositions holds pairs of (position, screen id): entries
                            // 2z and 2z+1 belong to team z. Note that readTableEntry takes them in
                            // that order.
                            int pos172 = readTableEntry(visibleTeamsPositions[z << 1],
                                    visibleTeamsPositions[(z << 1) + 1]);
                            array226[14] = (short) (data[pos172 + 29] & 0xff);
                            array226[2] = 3;
                            array226[1] = 0;
                            array226[10] = 0;
                            array226[7] = 0;
                            array226[11] = 0;
                            array226[9] = 0;
                            array226[8] = 0;
                            array226[12] = 0;
                            array226[6] = 0;
                            if (MatchState.mode == 5) {
                                // Bit 1 of teamState[0] marks the human-controlled side and bit 0
                                // the team index. Mode 5 always gives control to team 0, and mode
                                // 2 gives it to whichever side holds the flags[192] entry.
                                array226[0] |= (short) ((z == 0) ? 2 : 0);
                                array226[0] |= (short) z;
                            } else if (flags[194] == 2) {
                                if (visibleTeamsPositions[z << 1] == flags[192]) {
                                    array226[0] |= 2;
                                } else {
                                    // This assignment leaves the value unchanged, so the
                                    // non-controlled side in mode 2 keeps its existing bits.
                                    array226[0] = (short) array226[0];
                                }
                            } else {
                                array226[0] |= (short) ((z == 0) ? 2 : 0);
                            }

                            if ((array226[0] & 2) == 2) {
                                Hero.activePlayer = Hero.players[z][1];
                                if ((visibleTeamsPositions[z << 1] == flags[241]) && (visibleTeamsPositions[(z << 1) + 1] == flags[242])) {
                                    holdFlag = true;
                                }
                            }
                            // The goalkeeper in slot 0 gets line 0. The other slots are numbered
                            // by formation line, using the per-line counts stored in
                            // layouts[formation][1..n].
                            Hero.players[z][0][40] = 0;
                            int slot = 1;
                            for (int line = 1; line < Formations.layouts[array226[4]][0] + 1; line++) {
                                for (int count = 0; count < Formations.layouts[array226[4]][line]; count++) {
                                    Hero.players[z][slot++][40] = line;
                                }
                            }

                            for (int a10 = 0; a10 < 11; a10++) {
                                initPlayer(Hero.players[z][a10], a10, a10, slotOrder[a10], z);
                            }
                        }
                        // The compare uses awayStartPos, which was captured before flags[201]
                        // could be overwritten by the random pick in mode 3.
                        if ((MatchState.mode != 5) && (flags[194] == 2) && (awayStartPos == flags[192])) {
                            flags[200] = awayStartPos;
                            flags[202] = flags[189];
                            flags[203] = flags[190];
                        }
                        Formations.apply();
                        MatchState.setDuration(lengthTable[flags[3]]);
                        switch (flags[194]) {
                            case 0:
                                if (MatchState.mode != 3) {
                                    MatchRenderer.kickoffTeam = 0;
                                    break;
                                } else {
                                    MatchRenderer.kickoffTeam = random.nextInt() & 1;
                                    break;
                                }
                            case 1:
                                MatchRenderer.kickoffTeam = flags[195];
                                break;
                            default:
                                MatchRenderer.kickoffTeam = random.nextInt() & 1;
                                break;
                        }
                        // startPosition depends only on which team kicks off: 222 for team 0 and
                        // 244 for team 1.
                        if (MatchRenderer.kickoffTeam == 0) {
                            MatchState.startPosition = 222;
                            break;
                        } else {
                            MatchState.startPosition = 244;
                            break;
                        }
                    }
                    case 1:
                        // The menu state is saved only if flags has been set up.
                        if (flags != null) {
                            saveMenu();
                        }
                        GameCanvas.setStage(4);
                        break outer;
                    case 2:
                        break;
                    case 3:
                        editMode = false;
                        GameCanvas.selection = 2;
                        runWithTable(charMap, 31, false);
                        runWithTable(scoreTable, 32, false);
                        GameCanvas.setScene(3);
                        updateScreen(2);
                        holdFlag = false;
                        break outer;
                    case 4:
                        if (editMode) {
                            // In edit mode, subcode 4 re-enters with subcode 2, which falls
                            // through to the shared resume code below. Otherwise it only refreshes
                            // the screen.
                            dispatchState(code, 2);
                            return;
                        }
                        updateScreen(2);
                        return;
                    case 5:
                        break outer;
                    default:
                        return;
                }
                // Resuming from edit mode reloads stats and rebuilds each substituted player, for
                // pair indices from boardWidth up to but not including boardHeight.
                if (editMode) {
                    int period = MatchState.currentPeriod();
                    int teamOffset = readTableEntry(flags[200], flags[230]) + 30;
                    for (int pair = boardWidth; pair < boardHeight; pair++) {
                        int slot = matchPairs[(pair << 1) + 1];
                        int order = slotOrder[slot];
                        int[] stats = readStats(order, period, teamOffset);
                        applyStats(Hero.playerSlots[(pair << 1) + 1], stats);
                        initPlayer(Hero.playerSlots[(pair << 1) + 1], slot, slot, order, period);
                    }
                }
                MatchRenderer.timer = 0;
                roundsLeft = flags[1];
                GameCanvas.setScene(5);
                MatchState.resumed = resumed;
                Hero.settings[0] = (byte) (flags[5] + 1);
                Hero.settings[1] = (byte) (flags[6] + 1);
                Hero.settings[2] = (byte) (flags[7] + 1);
                break;

            case 2:
                GameCanvas.selection = -1;
                SoundPlayer.setSoundEnabled(GameScreen.soundEnabled);
                menuFlags = GameScreen.soundEnabled ? 0 : 1;
                buildLabelImage();
                GameCanvas.setScene(2);
                return;

            case 3:
                if (MatchRenderer.menuOpen) {
                    setCursor(329, 28);
                    MatchRenderer.showScore = false;
                    MatchRenderer.showClock = false;
                    MatchRenderer.showSubs = false;
                    MatchRenderer.showHelp = false;
                } else if ((MatchState.inputMode == 1) && ((MatchState.keyFlags & 0x1001) != 0)) {
                    setCursor(28, 330);
                } else {
                    setCursor(28, 28);
                }
                switch (subCode) {
                    case 0:
                        MatchState.resumed = false;
                        if (flags[1] > 0) {
                            // Rounds remain only while flags[1] is positive. The round counter is
                            // pre-incremented before it is passed.
                            MatchState.startRound(++MatchState.round);
                        } else {
                            // An unfinished round is closed before results are shown only when the
                            // two pair bounds differ.
                            if (boardWidth != boardHeight) {
                                MatchState.closeRound();
                            }
                            MatchState.showResults();
                        }
                        GameCanvas.setScene(6);
                        frameCounter = 0;
                        return;
                    case 1:
                        editMode = false;
                        runWithTable(charMap, 31, false);
                        runWithTable(scoreTable, 32, false);
                        GameCanvas.selection = -1;
                        GameCanvas.setScene(3);
                        holdFlag = false;
                        return;
                    case 2:
                    case 3:
                        if (subCode == 2) {
                            GameCanvas.selection = 32;
                        } else {
                            GameCanvas.selection = 5;
                        }
                        editMode = true;
                        GameCanvas.setScene(3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public static void storeImage(int category, int slot, int value) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        encodeBuffer.setLength(0);
        encodeBuffer.append(value);
        // Only labels[0] is written, so the category argument has no effect. The copy is needed
        // because encodeBuffer is reused on every call.
        labels[0][slot] = encodeBuffer.copy();
    }

    private static void buildShirts(boolean withSecondTeam) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        loadStrings(0, counterTable[0]);

        int pos36 = counterTable[0];
        int pos37 = counterTable[1];
        int k38 = 0;
        int l38 = 0;
        int pos39 = cellValue(pos36, pos37);
        setThresholdFlags(pos39, 20);
        // The 0x80 bit is ORed into the stored limit, so the byte keeps the table length in its
        // low bits together with that marker bit.
        counterLimits[1] = (byte) (data[readShort((counterTable[0] << 1) + 1)] | 0x80);
        if (withSecondTeam) {
            loadStrings(1, counterTable[2]);
            k38 = counterTable[2];
            l38 = counterTable[3];
            int pos42 = cellValue(k38, l38);
            setThresholdFlags(pos42, 30);
            counterLimits[3] = (byte) (data[readShort((counterTable[2] << 1) + 1)] | 0x80);
        }

        computePalette(pos36, pos37, k38, l38, withSecondTeam);

        backgroundImages[2] = cachedImages[counterTable[0]];
        if (withSecondTeam) {
            backgroundImages[3] = cachedImages[counterTable[2]];
        }
        backgroundImages[0] = Sprite.load("/mshirt.png", auxRows[0], 0, 13, 1, false);
        if (withSecondTeam) {
            backgroundImages[1] = Sprite.load("/mshirt.png", auxRows[1], 0, 13, 1, false);
        }
    }

    private static void refreshShirt(int swapMode) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        boolean flag = (swapMode == 2);
        // Each team owns two adjacent counterTable entries, with the table id at an even index and
        // the position after it. For counter 2 or 3 this gives pos52 = 3, meaning team 1's
        // position.
        int pos52 = (counter / 2 << 1) + 1;
        int len53 = data[readShort((counterTable[pos52 - 1] << 1) + 1)];
        // An even counter means the table itself changed, so the position resets to 0 and the
        // limit and strings are reloaded for the new table.
        if ((counter & 1) == 0) {
            counterTable[pos52] = 0;
            counterLimits[pos52] = (byte) (len53 | 0x80);
            loadStrings(counter / 2, counterTable[pos52 - 1]);
        }
        // wrap the selection around the available entries
        if (counterTable[pos52] < 0) {
            // This wraps in both directions: -1 becomes the last entry, and len53 becomes 0.
            counterTable[pos52] = len53 - 1;
        }
        if (counterTable[pos52] >= len53) {
            counterTable[pos52] = 0;
        }
        computePalette(
                counterTable[0],
                counterTable[1],
                counterTable[2],
                counterTable[3],
                flag);

        backgroundImages[0] = Sprite.load("/mshirt.png", auxRows[0], 0, 13, 1, false);
        backgroundImages[2] = cachedImages[counterTable[0]];
        if (flag) {
            backgroundImages[3] = cachedImages[counterTable[2]];
        }

        int pos58 = cellValue(
                counterTable[0], counterTable[1]);
        setThresholdFlags(pos58, 20);
        if (flag) {
            backgroundImages[1] = Sprite.load("/mshirt.png", auxRows[1], 0, 13, 1, false);
            int pos60 = cellValue(
                    counterTable[2], counterTable[3]);
            setThresholdFlags(pos60, 30);
        }
    }

    private static void computePalette(int homeScreenId, int homePos, int awayScreenId, int awayPos, boolean awayNeedsShirt) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        int[] values66 = {0, 0};
        int[] array741 = {0, 0};
        values66[0] = readShort((homePos << 1) + readShort((homeScreenId << 1) + 1) + 1);
        if (awayNeedsShirt) {
            values66[1] = readShort((awayPos << 1) + readShort((awayScreenId << 1) + 1) + 1);
        }

        // try the alternative kits while both teams' kits clash
        if (awayNeedsShirt && isMatch(values66[0], values66[1], array741[0], array741[1])) {
            // The alternatives are tried in a fixed order: away kit at offset 4, then home at 4
            // with away at 0, then away at 4 with home at 0. The last choice is kept even if it
            // still clashes.
            array741[1] = 4;
            if (isMatch(values66[0], values66[1], array741[0], array741[1])) {
                array741[0] = 4;
                array741[1] = 0;
                if (isMatch(values66[0], values66[1], array741[0], array741[1])) {
                    array741[1] = 4;
                    array741[0] = 0;
                }
            }
        }

        // The colour table starts just past a table of data[0] shorts. The low six bits of a kit
        // byte select one 4-byte entry in it, so at most 64 colours can be addressed.
        int colorE = (data[0] << 1) + 1;
        for (int i82 = 0; i82 < 2; i82++) {
            int value83 = 0;
            // The top two bits of the kit byte give the pattern. Case 1 copies the second kit
            // colour into slots 3 and 1, case 2 copies it into slot 3 only, and any other value
            // keeps the base colour.
            int pos113 = data[values66[i82] + 20 + array741[i82]] >> 6 & 0x3;
            colorTable[i82][0] = readInt(
                    colorE + ((data[values66[i82] + 20 + array741[i82]] & 0x3f) << 2)) & 0xffffff;
            colorTable[i82][3] = readInt(
                    colorE + ((data[values66[i82] + 20 + array741[i82]] & 0x3f) << 2)) & 0xffffff;
            colorTable[i82][1] = readInt(
                    colorE + ((data[values66[i82] + 20 + array741[i82]] & 0x3f) << 2)) & 0xffffff;
            colorTable[i82][4] = readInt(
                    colorE + ((data[values66[i82] + 22 + array741[i82]] & 0x3f) << 2)) & 0xffffff;
            colorTable[i82][2] = readInt(
                    colorE + ((data[values66[i82] + 19 + array741[i82]] & 0x3f) << 2)) & 0xffffff;
            value83 = i82 << 1;
            paletteRow[value83] = colorTable[i82][0];
            value83++;
            paletteRow[value83] = readInt(
                    colorE + ((data[values66[i82] + 21 + array741[i82]] & 0x3f) << 2)) & 0xffffff;

            switch (pos113) {
                default:
                    break;
                case 2:
                    colorTable[i82][3] = paletteRow[value83];
                    break;
                case 1:
                    colorTable[i82][3] = paletteRow[value83];
                    colorTable[i82][1] = paletteRow[value83];
                    break;
            }
        }

        for (int i114 = 0; i114 < 2; i114++) {
            int i115;

            // The first three bytes of each auxRows row are zeroed, so the colour shades start at
            // index 3. With 4 colours x 3 shades x 3 channels, each row needs at least 39 entries.
            for (i115 = 0; i115 < 3; i115++) {
                auxRows[i114][i115] = 0;
            }

            // three progressively darker shades of each colour, one byte per channel
            for (int i117 = 0; i117 < 4; i117++) {
                for (int i118 = 0; i118 < 3; i118++) {
                    for (int i119 = 0; i119 < 3; i119++) {
                        // The shift amount -(i119 - 2) << 3 comes to 16, 8 and 0 for i119 = 0, 1,
                        // 2, so the three bytes hold red, green and blue of the packed 0xRRGGBB
                        // colour.
                        auxRows[i114][i115] = (byte) (colorTable[i114][i117] >> (-(i119 - 2) << 3));

                        // Shade i118 darkens each channel by (50 - 10 * i118) * i118, which is 0,
                        // 40 and 60 for shades 0, 1 and 2. A channel below that amount is clamped
                        // to 0 rather than allowed to wrap as a byte.
                        if ((auxRows[i114][i115] & 0xff) - (50 - 10 * i118) * i118 < 0) {
                            auxRows[i114][i115] = 0;
                        } else {
                            auxRows[i114][i115] -= (50 - 10 * i118) * i118;
                        }

                        i115++;
                    }
                }
            }
        }
    }

    private static void buildSlotLayout() {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        int k73 = 0;
        int l73 = 10;
        int i74 = flags[202] + 1;
        int[] ai75 = {12355349, 1094478, 2663930, 15478582, 0};

        for (int l75 = 0; l75 < 5; l75++) {
            // gridTable[i74] holds the player count per formation line. Row 0 holds each line's
            // colour, and i74 is the formation index plus one.
            for (int j76 = gridTable[i74][l75]; j76 > 0; j76--) {
                counterTable[l73] = gridTable[0][l75];
                // Rows alternate between two background colours, each with its own style code at
                // offset 220.
                if ((k73 & 1) == 0) {
                    counterTable[k73 + 10] = 3026477;
                    counterTable[k73 + 220] = 2;
                } else {
                    counterTable[k73 + 10] = 5395024;
                    counterTable[k73 + 220] = 1;
                }
                counterTable[k73 + 61] = ai75[l75];
                if (l75 < 4) {
                    counterTable[k73 + 240] = 4 + l75;
                }
                // Nonzero bits 3..8 of the player's charMap entry grey out the colour in the slot.
                if ((charMap[slotOrder[l73 - 10]] & 0x1f8) != 0) {
                    counterTable[l73] = 12040119;
                }
                if ((cellGrid[0][k73 * 3 + 2][0] & 0x40) != 0) {
                    counterTable[k73 + 10] = 12040119;
                }
                l73++;
                k73++;
            }
        }
        if (screenState != 0) {
            int k76;
            // counterTable[9] holds a marked slot, with 255 meaning none. When the marked slot is
            // the cursor row it is highlighted alone; otherwise the cursor row turns white and the
            // marked slot gets its own colour.
            if ((k76 = counterTable[9]) == counter) {
                counterTable[10 + counter] = 16070205;
                counterTable[220 + counter] = 4;
            } else {
                counterTable[10 + counter] = 16777215;
                counterTable[220 + counter] = 0;
                if (k76 != 255) {
                    counterTable[10 + k76] = 14688552;
                    counterTable[220 + k76] = 4;
                }
            }
        }
        int i78 = 30;
        int j78 = flags[202];
        int pos79 = 0;
        while (pos79 < 11) {
            counterTable[i78] = byteRows[j78][pos79];
            i78++;
            pos79++;
        }
    }

    private static void sortPlayers() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        byte[] array56 = new byte[22];
        int count57 = flags[193];
        int i58 = 0;
        // The table has 22 entries, so flags[193] must not exceed 22. Each team has five stat
        // fields starting at flags[30 + 5*id].
        while (i58 < count57) {
            array56[i58] = (byte) i58;
            i58++;
        }
        // bubble sort by points, then by the fifth table column
        int flag59 = 1;
        while (flag59 != 0) {
            flag59 = 0;
            int pos60 = 0;
            while (pos60 < count57 - 1) {
                int p2 = array56[pos60];
                int id45 = array56[pos60 + 1];
                // This sorts in descending order: first by field 0, then by field 4 to break ties.
                // Teams that are still equal keep their earlier order, because the sort only swaps
                // on a strict difference.
                if (flags[30 + p2 * 5] < flags[30 + id45 * 5]
                        || (flags[30 + p2 * 5] == flags[30 + id45 * 5]
                        && flags[34 + p2 * 5] < flags[34 + id45 * 5])) {

                    array56[pos60] = (byte) id45;
                    array56[pos60 + 1] = (byte) p2;
                    flag59 = 1;
                }
                pos60++;
            }
        }
        int pos96 = 0;
        while (pos96 < count57) {
            int p2 = array56[pos96];
            // The sorted results go into rows of six at counterTable[10 + 6*rank]: the team id
            // first, then its five stats.
            counterTable[10 + pos96 * 6] = p2;
            counterTable[pos96 * 6 + 11] = flags[30 + p2 * 5];
            counterTable[pos96 * 6 + 12] = flags[31 + p2 * 5];
            counterTable[pos96 * 6 + 13] = flags[32 + p2 * 5];
            counterTable[pos96 * 6 + 14] = flags[33 + p2 * 5];
            counterTable[pos96 * 6 + 15] = flags[34 + p2 * 5];
            pos96++;
        }
    }

    private static int findPlayerSlot(int id) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return 0;
        }
        for (int i2 = 0; i2 < flags[193]; i2++) {
            // If the id is not found, this returns 0, which is the same as the top-ranked slot.
            if (counterTable[10 + i2 * 6] == id) {
                return i2;
            }
        }
        return 0;
    }

    private static int getPlayerValue(int playerSlot) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        return flags[30 + playerSlot * 5];
    }

}
