/*
 * Runs the game's menus from a binary menu file and builds the match setup from them. handleInput
 * loads the file and its sprites in numbered steps. updateScreen picks a screen record and fills
 * counterTable. update turns key bits into the commands stored in that record, and paint walks the
 * screen's layout tree with runElement, which draws command elements through drawElement. Two
 * shared int arrays carry state: flags persists through saveMenu and loadMenu, while counterTable
 * holds per-screen values that syncVariables exchanges with flags. Team, squad and season data are
 * read from the byte table data and feed handleAction when a match starts.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.text.ScreenLoader;
import engine.core.text.TextBuffer;

import screen.GameScreen;

final class MenuScreen {
   /**
    * Lays out the multi-page text drawn by the paged-text element in drawElement. Each time that
    * element is drawn, its linesPerPage and totalLines are copied into the public fields of the
    * same names.
    */
   private static TextPaginator pagedText = new TextPaginator();
   /**
    * Lays out one line with the labels[0] substitutions, for the outlined system-font path of
    * drawTextLine and for the single-line text element. Its s field holds the result that gets
    * drawn.
    */
   private static TextPaginator lineText = new TextPaginator();
   /**
    * Page of pagedText to draw. drawElement sets it to 0 and recomputes it from selectedIndex on
    * every draw of the paged-text element, so it carries nothing from one frame to the next.
    */
   private static int textPage = 0;
   /**
    * Sizes and draws only the loading label image. labelHeight is taken from this font, and
    * drawLoadingBar uses it to place the image above the bar.
    */
   private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Off-screen 240 x 320 image created by load message 6. On menu 1, paint draws into it and
    * copies it to the real Graphics at the end, so menu 1 keeps its last picture on frames where
    * nothing is redrawn.
    */
   private static Image backBuffer = null;
   private static Graphics backGraphics = null;
   /**
    * Created in init and advanced once per update call. update, updateScreen, shuffleSlotOrder,
    * playRound and handleAction draw from it; other random choices in this class come from
    * MathUtil.nextRandom.
    */
   private static Random random = null;
   /**
    * Text set selected in ScreenLoader. loadMenu reads it from byte 0 of the record of menus 1 and
    * 3, and saveMenu writes it back into byte 0 of every record it saves.
    */
   private static int textSet = -1;
   /**
    * Text set waiting to take effect. When it is non-negative and menu 1 is active, updateScreen
    * moves it into textSet and flags[2] and then sets it back to -1.
    */
   private static int pendingTextSet = -1;
   /**
    * Value stored in byte 1 of the saved menu record. releaseResources copies flags[0] into it on
    * menu 1, and handleAction code 2 sets it from GameScreen.soundEnabled.
    */
   private static int menuFlags = 0;
   /**
    * Frames that paint must still redraw. paint decrements it and skips all screen drawing once it
    * reaches 0. A change sets it to 1, a finished load to 10 and a reset in update to 4.
    */
   public static int frameCounter;
   public static int menuId;
   private static StringBuffer nameBuffer = null;
   private static StringBuffer pathBuffer = null;
   /**
    * Bytes of the current /menuNN.bin file. Its header holds little-endian words: bytes 2-3 the
    * screen table, 4-5 the node-offset table, 6-7 and 8-9 the start and end of the command block,
    * and 12-13 the sprite list. Byte 16 is the default screen.
    */
   private static byte[] menuData = null;
   /**
    * Cursor of readByte into menuData, used for the sprite list, screen records and layout tree.
    * syncVariables and the reference-node path of runElement save it and restore it around their
    * own reads.
    */
   private static int readPos;
   /**
    * Cursor of readPosByte into menuData, used by updateScreen for the screen record header and by
    * update for input records. It moves independently of readPos.
    */
   private static int dataCursor;
   /**
    * Offset of a table of 16-bit node offsets. A reference node in runElement reads its target's
    * offset at frameLimit + 2 * target.
    */
   private static int frameLimit;
   /**
    * Start of the command block inside menuData; loadCommands copies from here.
    */
   private static int frameCount;
   /**
    * End of the command block. The bytes after it act as the font table: menuData[endOffset + 6 *
    * font] is the index of the sprite that draws text in that font.
    */
   private static int endOffset;
   /**
    * Offset of the current screen's record in menuData. It is -1 when screenState is not below the
    * screen count in the table, and then paint and syncVariables skip the record.
    */
   private static int entryOffset;
   /**
    * Working copy of the command block. It begins with 16-bit little-endian element offsets by
    * element number, so element e starts at commands[2e] | commands[2e+1] << 8. decodeCommands
    * patches it and loadCommands restores the unpatched bytes.
    */
   private static byte[] commands = null;
   /**
    * Stack of up to 8 rectangles kept by runElement for closing elements, which are drawn only
    * after the node's children; closingCount is the stack depth.
    */
   private static short[][] closingRects = new short[8][4];
   private static int closingCount;
   /**
    * Text ids of the left and right soft keys drawn by drawBottomBar. The pair 28, 28 is the case
    * that drawBottomBar and setSoftKeys test for.
    */
   private static int[] softKeyLabels = new int[2];
   private static Graphics canvas = null;
   private static Sprite[] menuSprites = null;
   /**
    * ASCII digits of a number element of 1000 or more, written by drawElement before readText
    * turns them into numberText.
    */
   private static byte[] digitBuffer = null;
   private static TextBuffer numberText = null;
   /**
    * Line-break output of ScreenLoader.layoutText for the paged-text element, with room for 150
    * entries.
    */
   private static short[] lineBreaks = null;
   public static int totalLines;
   /**
    * First line of the paged-text selection. update moves it in steps of linesPerPage, the
    * paged-text element turns it into a page number, and updateScreen sets it to 0.
    */
   public static int selectedIndex;
   public static int linesPerPage;
   /**
    * The 256 persistent settings that saveMenu stores as big-endian ints after two header bytes.
    * Uses seen here: flags[30 + 5*team] to flags[34 + 5*team] for standings, flags[140 + round]
    * for round order, flags[162 + team] for games played, and flags[10..29] for the line-up.
    */
   public static int[] flags;
   /**
    * Maps each of the 20 squad display slots to a player record index. resetOrder makes it the
    * identity, and line-up swaps exchange its entries.
    */
   private static int[] slotOrder = null;
   /**
    * Per-screen values read by layout patches and input records. updateScreen clears all 256 on
    * every screen change. Entries 251 to 254 hold the visibility of the left, right, up and down
    * arrows.
    */
   public static int[] counterTable;
   /**
    * Per-counter limit bytes set by syncVariables. Bits 0-5 hold the count, bit 7 makes the
    * counter wrap instead of clamping, and bit 6 links the counter to a flags entry.
    */
   private static byte[] counterLimits = null;
   /**
    * Cursor over the current screen's selectable items, from 0 to itemCount - 1. runElement
    * compares each selectable node's running index with it.
    */
   public static int counter;
   /**
    * Number of selectable items on the current screen, taken from byte 6 of its record. A value of
    * 0 stops cursor movement in update and makes every selectable node count as selected.
    */
   private static int itemCount;
   /**
    * Offset of the selected node's input record, found by runElement during paint. updateScreen
    * sets it to -1, so update ignores input until the new screen has been painted once.
    */
   private static int lastIndex;
   /**
    * Screen that input commands 2 and 3 return to. Command 1 stores the current screen here before
    * switching.
    */
   private static int lastScreen;
   public static int screenState;
   /**
    * Two five-int scroll blocks filled by updateScreen, each holding [0] position, [1] value read
    * from its table, [2] largest position or -1, [3] a 16-bit word and [4] table offset. The
    * second block, entries 5-9, also drives list scrolling: first visible item, scroll offset,
    * limit, window height and position table.
    */
   private static int[] animState = new int[10];
   /**
    * Shared rectangle of runElement. Entries 0-3 hold the node being drawn and entries 4-7 the
    * last container's rectangle, which leaf kinds use as their parent area.
    */
   public static short[] rectBuf = new short[8];
   /**
    * True while runElement walks the selected node, so alternate elements and selection-only
    * patches take effect; it is cleared after that subtree.
    */
   private static boolean changed;
   /**
    * Pre-rendered loading label drawn under the progress bar, built lazily by buildLabelImage.
    */
   private static Image labelImage = null;
   private static int labelHeight;
   private static int[] animFrames = null;
   private static Font[] fonts = null;
   /**
    * Screen that load message 5 shows instead of the normal first screen, or -1. It is consumed
    * once and set back to -1.
    */
   public static int adviceCode;
   /**
    * Font index last given to a text sprite; -1 forces the next text draw to set the sprite
    * animation again.
    */
   public static int lastFont = -1;
   private static int lastColor = -1;
   /**
    * Shared text builder reused by many methods. Each result is taken through build, so reusing
    * the builder later does not change labels already stored.
    */
   public static TextBuffer scratchText = new TextBuffer(200, 0);
   /**
    * Text slots 0-20 per row. drawTextLine and the text elements substitute labels[0] into layout
    * texts, and resolveText reads a slot directly when bit 15 of the id is set.
    */
   public static TextBuffer[][] labels;
   private static TextBuffer keyText = null;
   private static TextBuffer[] rowTexts = new TextBuffer[2];
   private static TextBuffer timeText = null;
   public static TextBuffer[] shortNames = new TextBuffer[2];
   public static TextBuffer[] teamNames = new TextBuffer[2];
   public static TextBuffer nameText = null;
   /**
    * Season data saved as record 31. For each player it holds bit fields 0-2, 3-5 and 6-8. Entries
    * 20 + player hold packed scores, 40 + player a bonus mark, 61-72 summary values, and 73 a
    * player index chosen at random.
    */
   public static int[] seasonRecord;
   public static boolean scenarioPending = false;
   /**
    * The 13 values of the active scenario preset, copied from presets by handleAction and applied
    * by applySettings.
    */
   public static int[] defaultValues = new int[13];
   /**
    * Set when the team stored in flags[242] and flags[241] plays the current match;
    * saveMyTeamStats records the result and clears it.
    */
   static boolean myTeamPlaying = false;
   private static int[] presets = null;
   public static TextBuffer currentText = new TextBuffer();
   private static byte[] data = null;
   private static byte[][] roundFixtures = null;
   /**
    * Five kit colours per team, computed by computePalette. They feed both the shirt palette and
    * MatchState.setTeam.
    */
   private static int[][] kitColors = null;
   /**
    * Two colours per team: index 2*team is the main kit colour and 2*team + 1 the secondary one.
    */
   public static int[] teamColors;
   /**
    * Shirt palettes per team: 3 zero bytes, then 4 colours x 3 shades x 3 channels. They are
    * loaded into menuSprites[0] and [1].
    */
   private static byte[][] kitPalettes = null;
   private static int[][] formationSpots = null;
   /**
    * True when the menus were opened from a running match. It changes the line-up rules in
    * filterKeys and makes handleAction rebuild substituted players on resume.
    */
   public static boolean editMode;
   /**
    * Vibration preference byte taken from flags in releaseResources. It stays -1 until then, and
    * while it is -1 dispatchState leaves flags[1] as loaded.
    */
   private static byte soundMode = -1;
   private static int[] versionParts = new int[]{0, 0, 0};
   public static boolean scenarioWon = false;
   private static Sprite[] tableSprites = null;
   public static int offsideWarning;
   public static int optionValue;
   private static boolean clearFlag = false;
   public static int selectionBase;
   private static int selectionStep;
   public static int activeColumn;
   public static int loadState;
   public static int vibrationSetting;
   public static int helpTitle;
   public static int helpFirstPage;
   private static int rowOffset;
   private static int generation;
   private static int helpText;
   private static int helpPageCount;
   private static int cashValue;
   private static int lineEnd;
   /**
    * Two tables of 60 char arrays, three per squad row: row*3 holds up to 17 name chars, row*3 + 1
    * the shirt number in element 0, and row*3 + 2 status bits in element 0.
    */
   public static char[][][] squads = null;
   public static int gridWidth = 0;
   /**
    * Squad table used for the non-user team by loadSquad and getShirtNumber.
    */
   public static int altPage = 1;
   private static int[][] formationLines = null;
   public static byte[][] positionCodes = null;
   /**
    * Match lengths indexed by flags[3] and passed to MatchState.setDuration.
    */
   private static byte[] lengthTable = new byte[]{2, 3, 5};
   public static int[] conditionRecord = null;
   /**
    * Player condition on a 0-5000 scale. A condition bar fills playerCondition * width / 5000
    * pixels.
    */
   public static int[] playerCondition = null;
   /**
    * Condition bars drawn so far in this paint. It is added to the first visible row to pick the
    * player for the next bar.
    */
   private static int barsDrawn;
   /**
    * Set while a bonus item waits for the user to pick a player; filterKeys applies the bonus on
    * the next slot choice.
    */
   private static boolean bonusPending = false;
   private static int bottomBarState;
   /**
    * Stats of the user's team, in rows by flags[242] with 6 shorts per team starting at
    * 6*flags[241]. The six are played, won, drawn, lost, goals scored and goals conceded. Saved as
    * record myteamstats.
    */
   private static short[][] myTeamStats = null;
   /**
    * While positive, elements slide; boardOffset grows by one pixel per painted frame up to this
    * value.
    */
   private static int delayTicks;
   public static int substitutionsDone;
   public static int substitutionCount;
   /**
    * Four substitution pairs, pair n stored as two slots at 2n and 2n + 1.
    */
   public static int[] substitutionPairs = new int[8];
   private static int boardOffset;
   public static int matchSetupType;
   public static int tablePosition;
   public static int userPoints;
   public static int userRank;
   public static int opponentRank;
   public static int opponentPoints;
   public static int difficulty;
   private static int randomSpan;
   public static int selectedMode;
   private static int roundsLeft;
   private static int arrowMode;
   public static int[] dialogArgs = new int[4];
   // Integrity values compared against SplashCanvas.keyTable before each entry point runs.
   public static int guardKey8 = 37318;
   public static int guardKey9 = 29182;
   public static int guardKey10 = 54383;
   public static int guardD = 52514;
   public static int guardKey12 = 51987;
   public static int guardKey13 = 19667;

   static {
      String[] names = {"spr", "monyhn", "tetris"};
   }

   /**
    * Renders the current text into the label image with the small font,
    * sized to the text width. Retries until no exception occurs.
    */
   public static void buildLabelImage() {
      // Returns without building when guardKey9 differs from keyTable[9]; most methods here open
      // with the same comparison against a different entry.
      if (guardKey9 != SplashCanvas.keyTable[9]) {
         return;
      }

      boolean hadException;
      do {
         hadException = false;

         try {
            // Builds only when no image is cached; clearLabelImage nulls it so the next call
            // rebuilds. Any exception restarts the whole attempt until one completes.
            if (labelImage == null) {
               ScreenLoader.getText(textSet, 5, currentText);
               labelHeight = smallFont.getHeight();
               // The image is 2 pixels larger than the text in each direction, so text drawn at
               // (1,1) keeps a 1-pixel border of the fill colour on every side.
               int textWidth = smallFont.stringWidth(currentText.toString().substring(0, currentText.length()));
               labelImage = Image.createImage(textWidth + 2, labelHeight + 2);
               Graphics graphics = labelImage.getGraphics();
               graphics.setClip(0, 0, textWidth + 2, labelHeight + 2);
               graphics.setColor(3422012);
               graphics.fillRect(0, 0, textWidth + 2, labelHeight + 2);
               // drawMenuText uses its height argument as the character count, so the full text
               // length is passed in that position; width 0 and 255 are passed but not read.
               drawMenuText(graphics, 1, 1, 1, currentText, 0, currentText.length(), 2, 255, 4);
            }
         } catch (Exception e) {
            hadException = true;
         }
      } while (hadException);
   }

   /**
    * Clears the cached label image so a fresh one is built next time.
    */
   public static void clearLabelImage() {
      if (guardD != SplashCanvas.keyTable[11]) {
         return;
      }

      labelImage = null;
   }

   /**
    * Sets up buffers, text tables and lookup tables used by the menus.
    *
    * @param gc the game canvas.
    */
   public static void init(GameCanvas gc) {
      if (guardKey13 != SplashCanvas.keyTable[13]) {
         return;
      }

      // Must run before any other entry point, since update, filterKeys and the buffer code use
      // random, nameBuffer and pathBuffer without null checks.
      random = new Random();
      nameBuffer = new StringBuffer(32);
      pathBuffer = new StringBuffer(32);
      adviceCode = -1;
      textSet = -1;
      pendingTextSet = -1;
      myTeamStats = new short[5][120];

      // Zeroes all 5 x 120 stats; if the myteamstats record is missing, loadMyTeamStats leaves
      // them at zero.
      for (int i = 0; i < 5; ++i) {
         for (int j = 0; j < 20; ++j) {
            for (int k = 0; k < 6; ++k) {
               myTeamStats[i][j * 6 + k] = 0;
            }
         }
      }

      loadMyTeamStats();

      // Exceptions in this block are swallowed, so a missing /hdr or text entry still lets the
      // buffers below be created.
      try {
         ScreenLoader.init(GameCanvas.midlet);
         byte[] hdr = ResourceLoader.loadBytes("/hdr");
         ScreenLoader.setHeader(hdr);
         flags = new int[256];
         menuId = 2;
         // loadMenu returns 0 on success, and flags[2] then holds the saved text set; otherwise -1
         // is looked up. flags has to exist before this call because loadMenu writes into it.
         int entryId = loadMenu(1) == 0 ? flags[2] : -1;
         menuId = 2;
         int found = ScreenLoader.findEntry(entryId);
         // A negative result encodes an index as -1 - index; textSet is then reset to 0 below
         // in either case.
         if (found < 0) {
            textSet = -1 - found;
            GameCanvas.entryScreen = -7;
         }

         textSet = 0;
         pendingTextSet = 0;
         ScreenLoader.selectEntry(0);
         ScreenLoader.loadBlock(2);
      } catch (Exception e) {
      }

      // Three-character buffer used by the number element for values below 1000, including a
      // leading minus sign.
      keyText = new TextBuffer(3, 1);
      keyText.append("000");
      nameText = new TextBuffer(20, 0);
      nameText.append("                    ");

      int i;
      int k;
      for (i = 0; i < 2; ++i) {
         rowTexts[i] = new TextBuffer(6, 0);

         for (k = 0; k < 6; ++k) {
            rowTexts[i].append(" ");
         }
      }

      timeText = new TextBuffer(6, 1);
      timeText.append(" 00:00");
      // Each team table has 60 rows, three per player for 20 players: name, shirt number and
      // status.
      squads = new char[2][60][];

      for (i = 0; i < 20; ++i) {
         squads[0][i * 3] = new char[17];
         squads[0][i * 3 + 1] = new char[1];
         squads[0][i * 3 + 2] = new char[1];
         squads[1][i * 3] = new char[17];
         squads[1][i * 3 + 1] = new char[1];
         squads[1][i * 3 + 2] = new char[1];
      }

      fonts = new Font[3];
      fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      new TextBuffer();
      // flags is created afresh and zeroed here, discarding what the earlier loadMenu read; the
      // loadMenu(1) call below fills it again.
      flags = new int[256];
      seasonRecord = new int[256];
      conditionRecord = new int[256];
      playerCondition = new int[256];

      // Every entry starts at full condition, 5000.
      for (i = 0; i < 256; ++i) {
         conditionRecord[i] = 5000;
         playerCondition[i] = 5000;
      }

      for (i = 0; i < 256; ++i) {
         flags[i] = 0;
      }

      loadMenu(1);
      presets = LookupTables.scenarioValues;
      formationLines = LookupTables.formationLines;
      positionCodes = LookupTables.positionCodes;
      teamColors = new int[4];
      slotOrder = new int[20];
      // Both rows get 21 empty slots, the range drawTextLine and the text elements substitute.
      labels = new TextBuffer[2][21];

      for (i = 0; i < 21; ++i) {
         labels[0][i] = new TextBuffer();
         labels[1][i] = new TextBuffer();
      }

   }

   /**
    * Performs staged loading: message picks the step and action carries the menu id for step 0.
    * Any exception in a step sets GameCanvas.loadFailed to 1 and leaves the rest of that step
    * undone.
    */
   public static void handleInput(int action, int message, int param, int extra) {
      if (guardKey8 != SplashCanvas.keyTable[8]) {
         return;
      }
      try {
         switch (message) {
         // Selects the menu and clears the font and colour cache so the first text draw sets the
         // sprite animation again.
         case 0:
            lastFont = -1;
            lastColor = -1;
            menuId = action;
            return;
         // Loads an extra ScreenLoader block per menu: block 3 for menu 1 and block 4 for menu 3.
         case 1: {
            int current = menuId;
            if (current == 1) {
               ScreenLoader.loadBlock(3);
            }
            if (current == 3) {
               ScreenLoader.loadBlock(4);
            }
            return;
         }
         // Allocates per-menu buffers and builds the file name from menuId; for menu 3, characters
         // 5 and 6 become '0' and '3', giving /menu03.bin.
         case 2: {
            digitBuffer = new byte[128];
            lineBreaks = new short[150];
            counterTable = new int[256];
            counterLimits = new byte[256];
            changed = false;
            nameBuffer.setLength(0);
            nameBuffer.insert(0, "/menu00.bin");
            nameBuffer.setCharAt(5, (char) (48 + menuId / 10));
            nameBuffer.setCharAt(6, (char) (48 + menuId % 10));
            menuData = ResourceLoader.loadBytes(nameBuffer.toString());
            // The sprite list is a count byte followed by entries of three zero-terminated
            // strings: sprite name, optional palette sheet path, and a third string that is
            // skipped.
            readPos = (menuData[12] & 255) | (menuData[13] & 255) << 8;
            int count = readByte();
            menuSprites = new Sprite[count];

            for (int i = 0; i < count; ++i) {
               readString(nameBuffer);
               readString(pathBuffer);
               if (nameBuffer.length() > 0) {
                  if (pathBuffer.length() > 0) {
                     // The palette sheet stores the byte length of one palette at bytes 4-5 and
                     // the palettes from byte 8, three bytes per colour. A 776-byte sheet with
                     // length 48 gives 48/3 = 16 colours and (776-8)/48 = 16 palettes.
                     byte[] sheet = ResourceLoader.loadBytes(pathBuffer.toString());
                     int paletteLength = (sheet[4] & 255) | (sheet[5] & 255) << 8;
                     int paletteCount = (sheet.length - 8) / paletteLength;
                     menuSprites[i] = Sprite.loadPaletted(nameBuffer.toString(), sheet, 8,
                              paletteLength / 3, paletteCount, true);
                  } else {
                     // An entry with an empty name leaves its slot null, and later code indexes
                     // menuSprites directly, so the menu data must name every sprite it draws.
                     menuSprites[i] = Sprite.load(nameBuffer.toString());
                  }
               }

               readString(nameBuffer);
            }
            break;
         }
         case 3:
            return;
         case 4:
            // Team data is loaded only for action 1; tables read through readShort and readInt
            // need it.
            if (action == 1) {
               data = ResourceLoader.loadBytes("/tdata.bin");
               return;
            }
            break;
         case 5: {
            // Sized to the command block, endOffset - frameCount, which is exactly the length
            // loadCommands copies.
            commands = new byte[((menuData[8] & 255) | (menuData[9] & 255) << 8)
                     - ((menuData[6] & 255) | (menuData[7] & 255) << 8)];
            // dispatchState runs per-menu setup and returns param, or 0 for menu 2. A result of 0
            // or less falls back to header byte 16, and a pending adviceCode overrides both.
            int screen = dispatchState(menuId, param);
            if (screen <= 0) {
               screen = menuData[16] & 255;
            }

            if (adviceCode > 0) {
               screen = adviceCode;
               adviceCode = -1;
            }

            updateScreen(screen);
            frameCounter = 10;
            return;
         }
         case 6:
            // Menu 1 paints into this image, so step 6 must run before its first paint.
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         GameCanvas.loadFailed = 1;
      }

   }

   /**
    * Writes menu options back to flags and SoundPlayer, then drops all per-menu data. Sprites are
    * released before their references are cleared. Exceptions set GameCanvas.loadFailed.
    */
   public static void releaseResources() {
      if (guardKey12 != SplashCanvas.keyTable[12]) {
         return;
      }

      try {
         GameCanvas.menuReady = false;
         if (menuData != null) {
            switch (menuId) {
            // Menu 1 stores options inverted: flags[0] == 0 means sound on and flags[1] == 0
            // vibration on. Menu 3 uses flags[0] == 1 and flags[16] == 1 for the same settings.
            case 1:
               if (flags != null) {
                  SoundPlayer.setSoundEnabled(flags[0] == 0);
                  menuFlags = flags[0];
                  soundMode = (byte) flags[1];
                  SoundPlayer.setVibrationEnabled(soundMode == 0);
               }

               animFrames = null;
               if (flags != null) {
                  // saveMenu writes to the record named after menuId, so menu 1's flags go to
                  // record menu1.
                  saveMenu();
               }

               data = null;
               roundFixtures = null;
               if (kitColors != null) {
                  kitColors[0] = null;
                  kitColors[1] = null;
               }

               kitColors = null;
               formationSpots = null;
               if (tableSprites != null) {
                  tableSprites[0] = null;
                  tableSprites[1] = null;
                  tableSprites[2] = null;
                  tableSprites[3] = null;
                  tableSprites[4] = null;
                  tableSprites[5] = null;
               }

               tableSprites = null;
               if (flags != null) {
                  // Bit 0 of flags[236] is inverted into offsideWarning.
                  offsideWarning = flags[236] ^ 1;
                  optionValue = flags[237];
               }

               if (tableSprites != null) {
                  for (int i = 0; i < 6; ++i) {
                     tableSprites[i] = null;
                  }

                  tableSprites = null;
               }
               break;
            // Menu 3 saves first, then reads its own sound and vibration flags.
            case 3:
               if (flags != null) {
                  saveMenu();
                  SoundPlayer.setSoundEnabled(flags[0] == 1);
                  soundMode = (byte) flags[16];
                  SoundPlayer.setVibrationEnabled(soundMode == 1);
               }
               break;
            default:
               break;
            }
         }

         // Releases every loaded sprite; slots left null for nameless entries are skipped.
         if (menuSprites != null) {
            for (int i = 0; i < menuSprites.length; ++i) {
               if (menuSprites[i] != null) {
                  menuSprites[i].release();
                  menuSprites[i] = null;
               }
            }
         }

         // All per-menu data is dropped, so handleInput steps 2, 5 and 6 have to run again before
         // the next paint or update.
         menuSprites = null;
         menuData = null;
         commands = null;
         digitBuffer = null;
         lineBreaks = null;
         counterTable = null;
         counterLimits = null;
         animFrames = null;
         backGraphics = null;
         backBuffer = null;
      } catch (Exception e) {
         GameCanvas.loadFailed = 1;
      }

   }

   /**
    * Handles one frame of input. keys is a bitmask: bits 1 and 2 step the first scroll block, 4
    * and 8 move up and down, 16 and 64 are what filterKeys treats as choosing, 32 is the other
    * choice key, and 256 is remapped below.
    */
   public static void update(int keys, boolean reset) {
      if (guardKey13 != SplashCanvas.keyTable[13]) {
         return;
      }

      // A reset forces 4 redraw frames.
      if (reset) {
         frameCounter = 4;
      }

      // Advancing the generator each frame makes later random picks depend on how many frames have
      // passed.
      random.nextInt();
      // Bit 256 depends on menu and screen. On menu 1 it becomes bit 32, except on screens 2-4
      // where it switches to screen 31. On menu 3 it becomes bit 64 in scene 6, and in scene 7 it
      // becomes bit 32 or calls handleAction(3, 0).
      if ((keys & 256) != 0) {
         if (menuId == 1) {
            if (screenState != 2 && screenState != 3 && screenState != 4) {
               keys |= 32;
            } else {
               updateScreen(31);
            }
         } else if (menuId == 3) {
            if (GameCanvas.scene == 6) {
               keys |= 64;
            } else if (GameCanvas.scene == 7) {
               if (screenState != 0 && screenState != 3) {
                  keys |= 32;
               } else {
                  handleAction(3, 0);
               }
            }
         }
      }

      // Bit 16 also sets bit 64, so records that test group 6 respond to either key.
      if ((keys & 16) != 0) {
         keys |= 64;
      }

      int active = keys;
      handled: {
         // Runs only after a paint has found a selected node; updateScreen sets lastIndex to -1.
         if (lastIndex > 0) {
            dataCursor = lastIndex;
            // On screen 3 of menu 1, the record used is the one before the selected record in a
            // fixed chain: 4141 reads 4115, 4115 reads 4082, and 4082 reads 4055.
            if (screenState == 3 && menuId == 1) {
               if (lastIndex == 4082) {
                  dataCursor = 4055;
               } else if (lastIndex == 4115) {
                  dataCursor = 4082;
               } else if (lastIndex == 4141) {
                  dataCursor = 4115;
               }
            }

            boolean jump = false;
            int jumpTarget = 0;
            int nextScreen = -1;
            int handledGroups = 0;
            // The 32-bit little-endian record header holds a filter id in its top byte and two
            // signed 6-bit steps: bits 12-17 for key bit 0 and bits 18-23 for key bit 1. All six
            // bits of a step set give -1.
            int header = (menuData[dataCursor] & 255) | (menuData[dataCursor + 1] & 255) << 8
                     | (menuData[dataCursor + 2] & 255) << 16 | (menuData[dataCursor + 3] & 255) << 24;
            dataCursor += 4;
            int filterId = header >>> 24;

            // Each entry: opcode (group in bits 4-6, command in bits 0-3), operand, optional condition and target.
            for (int remaining = readPosByte(); remaining > 0; remaining -= 2) {
               // Each entry takes two bytes. Conditional entries take two more, and commands 7-9
               // one more; remaining counts these down.
               int opcode = readPosByte();
               int operand = readPosByte();
               int target = 0;
               // With bit 7 set, a counter index and an alternative operand follow, and the
               // alternative is used when that counter is 0.
               if ((opcode & 128) != 0) {
                  int condIndex = readPosByte();
                  target = readPosByte();
                  remaining -= 2;
                  if (counterTable[condIndex] == 0) {
                     operand = target;
                  }
               }

               int command = opcode & 15;
               int group = opcode >> 4 & 7;
               // Commands 7-9 carry the flags index they write.
               if (command == 7 || command == 9 || command == 8) {
                  target = readPosByte();
                  --remaining;
               }

               // A command runs only when its key group bit is active. Its group is then recorded
               // so that the default handling below ignores that key.
               if ((active & 1 << group) != 0) {
                  switch (command) {
                  // Command 0 stores the counters into flags and falls through to command 1, which
                  // switches screens and remembers the current one.
                  case 0:
                     syncVariables(true);
                  case 1:
                     lastScreen = screenState;
                     nextScreen = operand;
                     break;
                  // Command 2 stores the counters and falls through to command 3, which returns to
                  // lastScreen.
                  case 2:
                     syncVariables(true);
                  case 3:
                     nextScreen = lastScreen;
                     break;
                  // Counts up to the limit in the low 6 bits. With limit byte 0x85, bit 7 set and
                  // limit 5, a 5 wraps to 0; with 0x05 the value stops at 4.
                  case 4:
                     ++counterTable[operand];
                     if (counterTable[operand] >= (counterLimits[operand] & 63)) {
                        if ((counterLimits[operand] & 128) == 0) {
                           counterTable[operand] = (counterLimits[operand] & 63) - 1;
                        } else {
                           counterTable[operand] -= counterLimits[operand] & 63;
                        }
                     }
                     break;
                  // Below 0, the value clamps to 0, or wraps to limit - 1 when bit 7 is set.
                  case 5:
                     --counterTable[operand];
                     if (counterTable[operand] < 0) {
                        if ((counterLimits[operand] & 128) == 0) {
                           counterTable[operand] = 0;
                        } else {
                           counterTable[operand] = (counterLimits[operand] & 63) - 1;
                        }
                     }
                     break;
                  // Stores the counters and defers handleAction until the whole record has been
                  // read.
                  case 6:
                     jump = true;
                     jumpTarget = operand;
                     syncVariables(true);
                     break;
                  case 7:
                  case 8:
                  case 9:
                     flags[target] = operand;
                     break;
                  default:
                     break;
                  }

                  handledGroups |= 1 << group;
               }
            }

            // filterKeys runs the menu's handler for this item id (255 means none) and returns the
            // keys it was given.
            if (filterId != 255) {
               active = filterKeys(menuId, active, filterId);
            }

            // Keys already consumed by record commands do not also move the cursor.
            active &= ~handledGroups;
            if (nextScreen >= 0) {
               updateScreen(nextScreen);
            }

            // A jump ends input handling for this frame: paged selection, stepSelection and the
            // arrow update are skipped, though the repaint request below still happens.
            if (jump) {
               handleAction(menuId, jumpTarget);
               break handled;
            }

            // Moves the item cursor. Up and down wrap; with itemCount 5, up from 0 gives 4 and
            // down from 4 gives 0.
            if (itemCount != 0) {
               if ((active & 1) != 0) {
                  counter += header << 14 >> 26;
               }

               if ((active & 2) != 0) {
                  counter += header << 8 >> 26;
               }

               if ((active & 4) != 0) {
                  // Up and down wrap the cursor around the list of itemCount items and reset the
                  // repeat delay.
                  if (counter > 0) {
                     counter--;
                  } else {
                     counter = itemCount - 1;
                  }

                  delayTicks = 0;
               }

               if ((active & 8) != 0) {
                  if (counter < itemCount - 1) {
                     counter++;
                  } else {
                     counter = 0;
                  }

                  delayTicks = 0;
               }

               // For a scrolling list, the commands table at animState[9] gives each item's 16-bit
               // position. The loops move the first visible item (animState[5], offset
               // animState[6]) until the selected item lies between the offset and the offset plus
               // the window height animState[8].
               if (animState[7] > 0) {
                  int itemPos = ((commands[animState[9] + (counter << 1)] & 255)
                           | (commands[animState[9] + (counter << 1) + 1] & 255)
                           << 8);

                  while (itemPos < animState[6] && animState[5] > 0) {
                     --animState[5];
                     animState[6] = ((commands[animState[9] + (animState[5] << 1)] & 255)
                              | (commands[animState[9] + (animState[5] << 1) + 1] & 255)
                              << 8);
                  }

                  while (itemPos > animState[6] + animState[8]
                           && animState[5] < animState[7]) {
                     ++animState[5];
                     animState[6] = ((commands[animState[9] + (animState[5] << 1)] & 255)
                              | (commands[animState[9] + (animState[5] << 1) + 1] & 255)
                              << 8);
                  }
               }
            }
         }

         // A negative animState[7] switches to paged selection in steps of linesPerPage, kept within
         // 0 and totalLines.
         if (animState[7] < 0) {
            // Moving up also clears SoundPlayer.heldKeys; a step below 0 clamps to 0.
            if ((active & 4) != 0) {
               if (selectedIndex > 0) {
                  selectedIndex -= linesPerPage;
                  SoundPlayer.heldKeys = 0;
               }

               if (selectedIndex < 0) {
                  selectedIndex = 0;
               }
            }

            // Moves down only while another page exists after the current one.
            if ((active & 8) != 0 && selectedIndex + linesPerPage < totalLines) {
               selectedIndex += linesPerPage;
               SoundPlayer.heldKeys = 0;
            }
         }

         // Bits 1 and 2 always step the first scroll block; when the screen has no items, bits 4
         // and 8 step the second block as well.
         stepSelection(active, 1, 0);
         if (itemCount == 0) {
            stepSelection(active, 4, 5);
         }

         // Recomputes the arrow counters after every move.
         updateScrollArrows();
      }

      // Any key requests a repaint. Menu 1 screen 1 rebuilds its slot colours so the highlight
      // follows counter.
      if (keys != 0) {
         frameCounter = 1;
         if (menuId == 1 && screenState == 1) {
            buildSlotLayout();
         }
      }

   }

   /**
    * Draws the current screen while frameCounter is positive. Menu 1 draws into backBuffer and
    * copies it out at the end, while other menus draw straight to g.
    */
   public static void paint(Graphics g) {
      if (guardKey12 != SplashCanvas.keyTable[12]) {
         return;
      }

      // Condition bars index slotOrder from the first visible row on each paint.
      barsDrawn = 0;
      if (menuId == 1) {
         canvas = backGraphics;
      } else {
         canvas = g;
      }

      // ScreenLoader text is drawn onto the same target as the elements.
      ScreenLoader.setGraphics(canvas);
      if (frameCounter > 0) {
         --frameCounter;
         // The screen record holds: bar font, bar colour, two soft-key bytes, background element,
         // bar layout, item count, variable-table length, the table itself plus 2 bytes, and two
         // length-prefixed scroll blocks. The layout tree follows.
         if (entryOffset >= 0) {
            readPos = entryOffset;
            int barX = readByte();
            int barY = readByte();
            readByte();
            readByte();
            int barColor = readByte();
            int barStyle = readByte();
            readByte();
            int skip = readByte();
            readPos += skip + 2;
            skip = readByte();
            readPos += skip;
            skip = readByte();
            readPos += skip;
            // Restores the unpatched commands before the tree is walked, so patches from the last
            // frame do not persist.
            loadCommands();
            // Menu 3 screen 0 outside scene 7 draws nothing at all.
            if (menuId == 3 && screenState == 0 && GameCanvas.scene != 7) {
               return;
            }

            // The root node is walked at offset (0,0), with index 0 and no list mode.
            runElement(0, 0, 0, 0);
            if (menuId != 3) {
               drawBottomBar(barX, barY, barColor, barStyle);
            } else if (screenState == 5 || screenState == 22) {
               int width0 = menuSprites[5].width(0);
               int width2 = menuSprites[5].width(2);
               int width3 = menuSprites[5].width(3);
               int offsetY = menuSprites[5].height(0) + 2;
               canvas.setClip(0, 0, 240, 320);
               if (counterTable[251] == 1 || screenState == 22) {
                  menuSprites[5].draw(canvas, (MatchRenderer.screenWidth >> 1) - width0 - width2 - 1, MatchRenderer.screenHeight - offsetY, 0, 0, 0, 0);
               }

               if (counterTable[253] == 1) {
                  menuSprites[5].draw(canvas, (MatchRenderer.screenWidth >> 1) - width2, MatchRenderer.screenHeight - offsetY, 2, 0, 0, 0);
               }

               if (counterTable[254] == 1) {
                  menuSprites[5].draw(canvas, MatchRenderer.screenWidth >> 1, MatchRenderer.screenHeight - offsetY, 3, 0, 0, 0);
               }

               if (counterTable[252] == 1 || screenState == 22) {
                  menuSprites[5].draw(canvas, (MatchRenderer.screenWidth >> 1) + width3 + 1, MatchRenderer.screenHeight - offsetY, 1, 0, 0, 0);
               }
            }
         }
      }

      // After loading, menu 3 redraws its bar every frame even when nothing else is redrawn.
      if (menuId == 3 && GameCanvas.isLoadingDone()) {
         drawBottomBar(0, 0, 255, 2);
      }

      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the back buffer covers the screen from
      // (0,0).
      if (menuId == 1) {
         g.drawImage(backBuffer, 0, 0, 20);
      }

   }

   /**
    * Called when the loaded menu becomes interactive; the menu needs nothing more then.
    */
   public static void enterMenu() {
   }

    /**
     * Draws the soft-key bar. In scenes 3 and 5 nothing is drawn. Otherwise it draws when either
     * label is not 28, while loading outside scene 6, or in scene 6 when MatchState is in state 1
     * with subState bits 0x1001. offsetX is the text font, base the text colour, slot the
     * background element and layout the text offsets.
     */
    public static void drawBottomBar(int offsetX, int base, int slot, int layout) {
        int leftWidth;
        int rightWidth;
        int thirdWidth;
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        if (GameCanvas.scene != 3 && GameCanvas.scene != 5) {
            if (softKeyLabels[0] != 28 || softKeyLabels[1] != 28 || !GameCanvas.isLoadingDone() && GameCanvas.scene != 6
                    || GameCanvas.scene == 6 && MatchState.state == 1 && (MatchState.subState & 0x1001) != 0) {
                canvas.setClip(0, 0, 240, 320);
                // Slot 255 fills a black strip instead of a background element. Otherwise the
                // element is measured and drawn flush with the bottom edge at 320.
                if (slot != 255) {
                    loadCommands();
                    int cellCode = (commands[slot << 1] & 255) | ((commands[(slot << 1) + 1] & 255) << 8);
                    int height = measureHeight(cellCode);
                    drawElement(cellCode, true, 0, 320 - height, 240, height, 0);
                    // Menu 1 also draws the four arrow frames of sprite 11, centred on x = 120 at
                    // half the bar height.
                    if (menuId == 1) {
                        leftWidth = menuSprites[11].width(0);
                        rightWidth = menuSprites[11].width(2);
                        thirdWidth = menuSprites[11].width(3);
                        if (counterTable[251] == 1 || screenState == 22) {
                            menuSprites[11].draw(canvas, (120 - leftWidth) - rightWidth - 1, 320 - (height >> 1), 0, 0, 2, 0);
                        }
                        if (counterTable[253] == 1) {
                            menuSprites[11].draw(canvas, 120 - rightWidth, 320 - (height >> 1), 2, 0, 2, 0);
                        }
                        if (counterTable[254] == 1) {
                            menuSprites[11].draw(canvas, 120, 320 - (height >> 1), 3, 0, 2, 0);
                        }
                        if (counterTable[252] == 1 || screenState == 22) {
                            menuSprites[11].draw(canvas, (thirdWidth + 120) + 1, 320 - (height >> 1), 1, 0, 2, 0);
                        }
                    }
                } else {
                    canvas.setColor(0);
                    canvas.fillRect(0, 301, 240, 320);
                }
                // layout packs the label margins: the low nibble is the x inset and the high
                // nibble the distance above the bottom. paint's call with layout 2 puts the labels
                // 2 pixels in from each side at y = 320.
                int leftLength = loadText(currentText, softKeyLabels[0], 0);
                // Anchor 36 is BOTTOM | LEFT for the left label and 40 is BOTTOM | RIGHT for the
                // right label.
                drawTextLine(layout & 15, 320 - (layout >> 4), offsetX, currentText, 0, leftLength, base, 36);
                int rightLength = loadText(currentText, softKeyLabels[1], 0);
                drawTextLine(240 - (layout & 15), 320 - (layout >> 4), offsetX, currentText, 0, rightLength, base, 40);
            }
        } else if (GameCanvas.isLoadingDone()) {
            return;
        }
    }

    /**
     * Reads bytes from readPos up to a zero byte, each byte as one char, and leaves readPos just
     * past the terminator; inserting at a growing index appends in order.
     */
    private static String readString(StringBuffer buffer) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return null;
        }
        buffer.setLength(0);
        int index = 0;
        while (true) {
            char ch = (char) readByte();
            if (ch == 0) {
                return buffer.toString();
            }
            buffer.insert(index, ch);
            index++;
        }
    }

    /**
     * Reads one unsigned byte at dataCursor and advances it; it never touches readPos.
     */
    private static int readPosByte() {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return 0;
        }
        int value = menuData[dataCursor] & 255;
        dataCursor++;
        return value;
    }

    /**
     * Reads one unsigned byte at readPos and advances it; it never touches dataCursor.
     */
    private static int readByte() {
        if (guardD != SplashCanvas.keyTable[11]) {
            return 0;
        }
        int value = menuData[readPos] & 255;
        readPos++;
        return value;
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Loads text number id + offset into text and returns the text's length, which callers pass on
     * as the character count to draw.
     */
    public static int loadText(TextBuffer text, int id, int offset) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        ScreenLoader.load(id + offset, text);
        return text.length();
    }

    /**
     * With bit 15 set in id, the low 15 bits select a labels row and index selects the slot;
     * otherwise text id + index is loaded into tb.
     */
    private static TextBuffer resolveText(TextBuffer tb, int id, int index) {
        if (guardD != SplashCanvas.keyTable[11]) {
            return null;
        }
        if ((id & 32768) != 0) {
            int key = id & 32767;
            int n = labels[key][index].length();
            tb = labels[key][index].slice(0, n);
        } else {
            ScreenLoader.load(id + index, tb);
        }
        return tb;
    }

    /**
     * A 4-character %k?% placeholder, or a non-numeric string containing CJK characters, is drawn
     * with the outlined system font; everything else goes to drawTextLine with height as the
     * character count.
     */
    public static void drawMenuText(Graphics graphics, int x, int y, int font, TextBuffer text, int width, int height, int color, int id2, int anchor) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        String raw = text.toString();
        boolean has = false;
        if ((raw.length() == 4 && raw.charAt(0) == '%' && raw.charAt(1) == 'k' && raw.charAt(3) == '%') || !isNumeric(raw) && containsCjk(raw)) {
            has = true;
        }
        if (has) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Two particular strings are drawn with anchor 20 (TOP | LEFT); others use 65 (HCENTER
            // | BASELINE), which centres them on x.
            if (raw.equals("\u8f7d\u5165\u4e2d") || raw.equals("\u5373\u65f6\u56de\u653e")) {
                drawOutlinedText(graphics, raw, x, y, 20, 16777215, 8355711);
            } else {
                drawOutlinedText(graphics, raw, x, y, 65, 16777215, 8355711);
            }
            return;
        }
        canvas = graphics;
        ScreenLoader.setGraphics(graphics);
        drawTextLine(x, y, font, text, 0, height, color, anchor);
    }

    /**
     * Sets animation 5 on the font 1 sprite once and caches it, then passes 0 and 2 to
     * ScreenLoader.drawText where drawTextLine passes the start segment and character count.
     */
    public static void drawMenuItem(Graphics graphics, int x, int y, int anchor, TextBuffer text, int width, int height, int id1, int id2) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        canvas = graphics;
        ScreenLoader.setGraphics(graphics);
        if (lastFont != 1 || lastColor != 5) {
            Sprite sprite = menuSprites[menuData[endOffset + 6] & 255];
            sprite.setAnimation(5);
            lastColor = 5;
            lastFont = 1;
        }
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        ScreenLoader.drawText(text, 0, 2, x, y, 20);
    }

    /**
     * Draws text in a font with a colour. The font picks the sprite menuSprites[menuData[endOffset
     * + 6*font]] and the colour its animation; lastFont and lastColor skip setAnimation when both
     * are unchanged.
     */
    private static void drawTextLine(int x, int y, int font, TextBuffer text, int seg, int height, int color, int anchor) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        int drawX = x;
        int drawY = y;
        if (lastFont != font || lastColor != color) {
            Sprite sprite = menuSprites[menuData[endOffset + (font * 6)] & 255];
            sprite.setAnimation(color);
            lastColor = color;
            lastFont = font;
        }
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String raw = text.toString();
        boolean translate = false;
        // The outlined system-font path is taken for placeholders, CJK text and screens 20, 21 and
        // 23. A string that parses as an integer always uses the bitmap path, so "12" on screen 20
        // is drawn by ScreenLoader.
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
        if (isNumeric(raw)) {
            translate = false;
        }
        // Every labels[0] slot is registered as a substitution before the text is set, so
        // placeholders in raw resolve against the current labels.
        if (translate) {
            for (int i = 0; i < 21; i++) {
                lineText.setSubstitution(i, labels[0][i].toString());
            }
            try {
                if (screenState == 3 && menuId == 1) {
                    // On this menu each label is shown as the one before it, the first highlighted in red
                    if (raw.equals("\u9009\u9879")) {
                        lineText.setText("\u66f4\u591a\u6e38\u620f");
                        drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY - 1, anchor, 16777215, 16711680);
                        return;
                    } else if (raw.equals("\u5173\u4e8e")) {
                        lineText.setText("\u9009\u9879");
                        drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else if (raw.equals("\u5e2e\u52a9")) {
                        lineText.setText("\u5173\u4e8e");
                        drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else if (raw.equals("\u82f1\u8bed")) {
                        lineText.setText("\u5e2e\u52a9");
                        drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    } else {
                        lineText.setText(raw);
                        drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY - 1, anchor, 16777215, 8355711);
                        return;
                    }
                } else {
                    lineText.setText(raw);
                    drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY, anchor, 16777215, 8355711);
                    return;
                }
            } catch (Exception e) {
                // If layout throws, whatever lineText.s already holds is drawn at the unshifted
                // position.
                drawOutlinedText(canvas, lineText.s.toString(), drawX, drawY, anchor, 16777215, 8355711);
                return;
            }
        }
        // Bitmap path: segment seg and height characters of text at x,y with the given anchor.
        ScreenLoader.drawText(text, seg, height, x, y, anchor);
    }

    /**
     * Scans the whole string and reports any char in U+4E00 to U+9FA5, the main CJK Unified
     * Ideographs range.
     */
    public static boolean containsCjk(String str) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= '\u4e00' && str.charAt(i) <= '\u9fa5') {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when Integer.parseInt accepts the whole string, so "-3" counts as numeric and an empty
     * string does not.
     */
    private static boolean isNumeric(String str) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return false;
        }
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Four copies one pixel left, right, up and down in the outline colour form a border, and the
     * fill copy is drawn last so it lies on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int fill, int outline) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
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
        // A cols x rows grid is expected; cols and rows are 3 or 1 here, matching the three-slot
        // width and height arrays.
        int col;
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        // The first two bytes of the tiled command are skipped; its cells follow, row by row, each
        // as long as elementSize reports.
        int measureCursor = cursor + 2;
        int startCursor = measureCursor;
        // Column widths come from row 0 and row heights from column 0; each cell's size in bytes
        // moves measureCursor to the next cell.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < cols; column++) {
                if (row == 0) {
                    colWidths[column] = measureWidth(measureCursor);
                }
                if (column == 0) {
                    rowHeights[row] = measureHeight(measureCursor);
                }
                measureCursor += elementSize(measureCursor);
            }
        }
        int drawCursor = startCursor;
        int drawY = top;
        for (int i = 0; i < rows; i++) {
            int rowCount = 1;
            if (i == 1) {
                // The middle row repeats to fill the height. With total 100, outer rows 10 and 10
                // and middle row 16, it gives 80/16 + 1 = 6 repeats.
                rowCount = ((totalHeight - (rowHeights[0] + rowHeights[2])) / rowHeights[1]) + 1;
            }
            // Each repeat of a row reads its cells again from rowStart.
            int rowStart = drawCursor;
            while (rowCount > 0) {
                int drawX = left;
                drawCursor = rowStart;
                int j = 0;
                while (true) {
                    col = j;
                    if (col >= cols) {
                        break;
                    }
                    int colCount = 1;
                    if (col == 1) {
                        // The middle column repeats the same way. With total width 100, edges 8
                        // and 8 and middle 20 at left 0, pieces go at 8, 28, 48, 68 and 88, and
                        // the last is cut to 92 - 88 = 4 pixels.
                        colCount = ((totalWidth - (colWidths[0] + colWidths[2])) / colWidths[1]) + 1;
                    }
                    int w = colWidths[col];
                    while (colCount > 0) {
                        if (col == 1 && colWidths[col] + drawX >= (totalWidth + left) - colWidths[2]) {
                            w = ((left + totalWidth) - colWidths[2]) - drawX;
                        }
                        drawElement(drawCursor, false, drawX, drawY, w, rowHeights[i], 0);
                        drawX += colWidths[col];
                        colCount--;
                    }
                    // The right column is placed flush with the right edge whatever the middle
                    // column covered.
                    if (col == 1) {
                        drawX = (left + totalWidth) - colWidths[2];
                    }
                    drawCursor += elementSize(drawCursor);
                    j = col + 1;
                }
                drawY += rowHeights[i];
                rowCount--;
            }
        }
    }

    /**
     * Width of an element by type: a sprite frame (1, 3), the first three children side by side
     * (4, 10), byte 2 (5, 7, 8, 12), frame 0 width times repeat count (6), or the first child
     * (11). Other types give 0.
     */
    private static int measureWidth(int offset) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return 0;
        }
        int width = 0;
        switch (commands[offset] & 255) {
            case 1:
                width = menuSprites[commands[offset + 2] & 255].width(commands[offset + 3] & 255);
                break;
            case 3:
                width = menuSprites[commands[offset + 2] & 255].width(0);
                break;
            case 4:
            case 10:
                offset += 2;
                for (int i = 0; i < 3; i++) {
                    width += measureWidth(offset);
                    offset += elementSize(offset);
                }
                break;
            case 5:
                width = commands[offset + 2] & 255;
                break;
            case 6:
                width = menuSprites[commands[offset + 2] & 255].width(0) * (commands[offset + 3] & 255);
                break;
            case 7:
            case 8:
            case 12:
                width = commands[offset + 2] & 255;
                break;
            case 11:
                offset += 2;
                width = measureWidth(offset);
                break;
        }
        return width;
    }

    /**
     * Height by type: the first child of each of the three rows of a 3x3 grid (4), byte 3 (5, 7,
     * 8, 12), a sprite frame (1, 3, 6), the first child (10), or three stacked children (11).
     */
    private static int measureHeight(int offset) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return 0;
        }
        int height = 0;
        switch (commands[offset] & 255) {
            case 1:
                height = menuSprites[commands[offset + 2] & 255].height(commands[offset + 3] & 255);
                break;
            case 3:
                height = menuSprites[commands[offset + 2] & 255].height(0);
                break;
            case 4:
                offset += 2;
                for (int i = 0; i < 3; i++) {
                    height += measureHeight(offset);
                    for (int j = 0; j < 3; j++) {
                        offset += elementSize(offset);
                    }
                }
                break;
            case 5:
                height = commands[offset + 3] & 255;
                break;
            case 6:
                height = menuSprites[commands[offset + 2] & 255].height(0);
                break;
            case 7:
            case 8:
            case 12:
                height = commands[offset + 3] & 255;
                break;
            case 10:
                offset += 2;
                height = measureHeight(offset);
                break;
            case 11:
                offset += 2;
                for (int i = 0; i < 3; i++) {
                    height += measureHeight(offset);
                    offset += elementSize(offset);
                }
                break;
        }
        return height;
    }

    /**
     * Draws the element at offset in the box x,y,width,height. Byte 0 is its type and byte 1 must
     * be non-zero for it to draw. useGivenSize makes a rectangle use the box instead of its own
     * size, and align 1 or 2 anchors right or centre.
     */
    private static void drawElement(int offset, boolean useGivenSize, int x, int y, int width, int height, int align) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        int clipX = x;
        int clipY = y;
        // On menu 3, when the panel is not in state 5, screens 5-10 are clipped to MatchRenderer's
        // panel strip; everything else gets the full screen.
        if (MenuScreen.menuId == 3 && MatchRenderer.panelState != 5 && (MenuScreen.screenState == 6 || MenuScreen.screenState == 7 || MenuScreen.screenState == 8 || MenuScreen.screenState == 9 || MenuScreen.screenState == 5 || MenuScreen.screenState == 10)) {
            MenuScreen.canvas.setClip(0, MatchRenderer.panelClipY, 240, MatchRenderer.panelClipHeight);
        } else {
            MenuScreen.canvas.setClip(0, 0, 240, 320);
        }
        int anchor;
        // Anchor 8 is RIGHT and 1 is HCENTER, so x moves to the right edge or the centre of the
        // box to match.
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
                // Clipped to the box. Byte 2 is the sprite, byte 3 the frame and byte 4 a further
                // draw argument.
                MenuScreen.canvas.setClip(clipX, clipY, width, height);
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.menuSprites[MenuScreen.commands[offset + 2] & 255].draw(MenuScreen.canvas, x, y,
                            MenuScreen.commands[offset + 3] & 255, MenuScreen.commands[offset + 4] & 255, anchor, 0);
                    return;
                }
                break;
            case 3: // IMAGE
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.menuSprites[MenuScreen.commands[offset + 2] & 255].draw(MenuScreen.canvas, x, y, 0,
                            MenuScreen.commands[offset + 3] & 255, anchor, 0);
                    return;
                }
                break;
            case 4: // 3x3 GRID
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawTiled(offset, x, y, width, height, 3, 3);
                    return;
                }
                break;
            case 5: // RECT FILL+OUTLINE
                if (MenuScreen.commands[offset + 1] != 0) {
                    // A rectangle uses its own size in bytes 2-3 unless the caller gives one.
                    // Bytes 4-6 are the fill RGB and 7-9 the outline RGB. A negative byte 13 first
                    // draws a shadow in RGB 10-12, one pixel down and right.
                    int boxWidth = !useGivenSize ? MenuScreen.commands[offset + 2] & 255 : width;
                    int boxHeight = !useGivenSize ? MenuScreen.commands[offset + 3] & 255 : height;
                    MenuScreen.canvas.setClip(0, 0, 240, 320);
                    if (MenuScreen.commands[offset + 13] < 0) {
                        MenuScreen.canvas.setColor(MenuScreen.commands[offset + 10] & 255, MenuScreen.commands[offset + 11] & 255, MenuScreen.commands[offset + 12] & 255);
                        fillRect(MenuScreen.canvas, x + 1, y + 1, boxWidth, boxHeight);
                    }

                    MenuScreen.canvas.setColor(MenuScreen.commands[offset + 4] & 255, MenuScreen.commands[offset + 5] & 255, MenuScreen.commands[offset + 6] & 255);
                    fillRect(MenuScreen.canvas, x, y, boxWidth, boxHeight);
                    MenuScreen.canvas.setColor(MenuScreen.commands[offset + 7] & 255, MenuScreen.commands[offset + 8] & 255, MenuScreen.commands[offset + 9] & 255);
                    MenuScreen.canvas.drawRect(x, y, boxWidth - 1, boxHeight - 1);
                    return;
                }
                break;
            case 6: // REPEATED IMAGE
                if (MenuScreen.commands[offset + 1] != 0) {
                    // Bytes 5-8 hold a big-endian value. When it is below byte 4, the drawn width
                    // shrinks in proportion: value 3 with byte 4 set to 10 on a 100-pixel box
                    // leaves 30 pixels visible.
                    int value = (MenuScreen.commands[offset + 5] & 255) << 24 | (MenuScreen.commands[offset + 6] & 255) << 16
                            | (MenuScreen.commands[offset + 7] & 255) << 8 | MenuScreen.commands[offset + 8] & 255;
                    if (value < MenuScreen.commands[offset + 4]) {
                        width = value * width / MenuScreen.commands[offset + 4];
                    }

                    MenuScreen.canvas.setClip(x, y, width, height);
                    // Byte 3 copies of the sprite are laid side by side, each advanced by its
                    // frame 0 width, and the clip cuts off what extends past the box.
                    int repeat = MenuScreen.commands[offset + 3] & 255;

                    while (repeat > 0) {
                        MenuScreen.menuSprites[MenuScreen.commands[offset + 2] & 255].draw(MenuScreen.canvas, x, y, 0,
                                MenuScreen.commands[offset + 9] & 255, anchor, 0);
                        x += MenuScreen.menuSprites[MenuScreen.commands[offset + 2] & 255].width(0);
                        --repeat;
                    }

                    return;
                }
                break;
            case 7:
                if (MenuScreen.commands[offset + 1] != 0) {
                    // The text id is big-endian in bytes 4-5 and the index is byte 6. Byte 7 is
                    // the font and byte 8 the colour. Adding 16 to the anchor adds TOP.
                    MenuScreen.currentText = resolveText(MenuScreen.currentText,
                            (MenuScreen.commands[offset + 4] & 255) << 8 | MenuScreen.commands[offset + 5] & 255,
                            MenuScreen.commands[offset + 6] & 255);

                    for (int k = 0; k < 21; ++k) {
                        MenuScreen.lineText.setSubstitution(k, MenuScreen.labels[0][k].toString());
                    }

                    try {
                        MenuScreen.lineText.setText(MenuScreen.currentText.toString());
                    } catch (Exception ignored) {
                    }

                    drawTextLine(x, y, MenuScreen.commands[offset + 7] & 255, MenuScreen.currentText, 0,
                            MenuScreen.currentText.length(), MenuScreen.commands[offset + 8] & 255, 16 | anchor);
                    return;
                }
                break;
            case 8: // PAGED TEXT
                boolean centered = false;
                // Paged text shares the text fields of the single-line element. Byte 9 equal to 0
                // enables vertical centring and a background fill in RGB 10-12.
                MenuScreen.textPage = 0;
                if (MenuScreen.commands[offset + 1] != 0) {
                    MenuScreen.currentText = resolveText(MenuScreen.currentText,
                            (MenuScreen.commands[offset + 4] & 255) << 8 | MenuScreen.commands[offset + 5] & 255,
                            MenuScreen.commands[offset + 6] & 255);

                    for (int k = 0; k < 21; ++k) {
                        MenuScreen.pagedText.setSubstitution(k, MenuScreen.labels[0][k].toString());
                    }

                    MenuScreen.pagedText.setText(MenuScreen.currentText.toString());
                    MenuScreen.pagedText.setSize(width - 10, height);
                    int fontIndex = MenuScreen.commands[offset + 7] & 255;
                    int textLength = MenuScreen.currentText.length();
                    MenuScreen.menuSprites[MenuScreen.menuData[MenuScreen.endOffset + fontIndex * 6] & 255].setAnimation(0);
                    MenuScreen.lastFont = -1;
                    ScreenLoader.layoutText(MenuScreen.currentText, 0, textLength, MenuScreen.lineBreaks, width, (short) 92);
                    Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    int lineHeight = textFont.getHeight() + 2;
                    MenuScreen.linesPerPage = MenuScreen.pagedText.linesPerPage;
                    MenuScreen.totalLines = MenuScreen.pagedText.totalLines;
                    // Sets the up-arrow counter 253 when the selection is past the first line and
                    // the down-arrow counter 254 when lines remain below the window.
                    if (MenuScreen.selectedIndex <= 0) {
                        MenuScreen.counterTable[253] = 0;
                    } else {
                        MenuScreen.counterTable[253] = 1;
                    }

                    if (MenuScreen.selectedIndex + MenuScreen.linesPerPage >= totalLines) {
                        MenuScreen.counterTable[254] = 0;
                    } else {
                        MenuScreen.counterTable[254] = 1;
                    }

                    int textHeight = MenuScreen.totalLines * lineHeight;
                    if (MenuScreen.commands[offset + 9] == 0) {
                        // Short text is centred in the box and the box shrinks to the text height.
                        // A background equal to 16777214 skips the fill.
                        if (textHeight < height) {
                            y += (height - textHeight) / 2;
                            height = textHeight;
                            centered = true;
                        }

                        MenuScreen.canvas.setClip(0, 0, 240, 320);
                        MenuScreen.canvas.setColor(MenuScreen.commands[offset + 10] & 255, MenuScreen.commands[offset + 11] & 255, MenuScreen.commands[offset + 12] & 255);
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
                    if (MenuScreen.lastFont != lineFont || MenuScreen.lastColor != lineColor) {
                        MenuScreen.menuSprites[MenuScreen.menuData[MenuScreen.endOffset + lineFont * 6] & 255].setAnimation(lineColor);
                        MenuScreen.lastColor = lineColor;
                        MenuScreen.lastFont = lineFont;
                    }

                    int line = MenuScreen.selectedIndex;
                    if (line < 1) {
                        line = 1;
                    }
                    if (line != 1) {
                        line++;
                    }
                    if (line > MenuScreen.totalLines) {
                        line = 1;
                    }
                    // The page only changes when the line starts a new page
                    if (line % MenuScreen.linesPerPage == 1
                            && (MenuScreen.textPage = line / MenuScreen.linesPerPage) > MenuScreen.pagedText.getPageCount() - 1) {
                        MenuScreen.textPage = MenuScreen.pagedText.getPageCount() - 1;
                    }

                    // With flags[205] still 0, the text is drawn in a 160 x 60 area at y = 160
                    // instead of in the element's box.
                    if (MenuScreen.flags[205] == 0) {
                        MenuScreen.pagedText.setSize(160, 60);
                        MenuScreen.pagedText.drawPage(MenuScreen.canvas, centerX, 160, 17, MenuScreen.textPage);
                        break;
                    }

                    // Screens 16 and 19 raise the text by 50 pixels and screen 14 by 30.
                    if (MenuScreen.screenState != 19 && MenuScreen.screenState != 16) {
                        if (MenuScreen.screenState == 14) {
                            y -= 30;
                        }
                    } else {
                        y -= 50;
                    }

                    MenuScreen.pagedText.drawPage(MenuScreen.canvas, centerX, y + 2, 17, MenuScreen.textPage);
                    return;
                }
                break;
            case 10:
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawTiled(offset, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if (MenuScreen.commands[offset + 1] != 0) {
                    drawTiled(offset, x, y, width, height, 1, 3);
                    return;
                }
                break;
            case 12:
                if (MenuScreen.commands[offset + 1] != 0) {
                    // Bytes 6-9 hold a big-endian number, byte 4 the font and byte 5 the colour.
                    // Below 1000 it is written into keyText with a leading minus when negative: -7
                    // becomes "-7" with length 2.
                    int number = (MenuScreen.commands[offset + 6] & 255) << 24 | (MenuScreen.commands[offset + 7] & 255) << 16
                            | (MenuScreen.commands[offset + 8] & 255) << 8 | MenuScreen.commands[offset + 9] & 255;
                    int length;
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
                    // From 1000 up, byte 2 gives the digit count and byte 3 turns on leading
                    // zeros. Once a non-zero digit appears, later zeros are kept: 1005 in 5 digits
                    // gives "1005", or "01005" with leading zeros.
                    byte digitCount = MenuScreen.commands[offset + 2];
                    boolean leadingZeros = MenuScreen.commands[offset + 3] != 0;
                    int remaining = digitCount;
                    length = 0;
                    if (number < 0) {
                        buffer[length++] = 45;
                        number = -number;
                    }

                    int divisor = 1;

                    for (int k = digitCount - 1; k > 0; --k) {
                        divisor *= 10;
                    }

                    while (remaining > 0) {
                        int digit = number / divisor % 10;
                        if (remaining == 1 || leadingZeros || digit != 0) {
                            leadingZeros = true;
                            buffer[length] = (byte) (digit + 48);
                            ++length;
                        }

                        divisor /= 10;
                        --remaining;
                    }

                    MenuScreen.numberText = readText(MenuScreen.digitBuffer, 0, length);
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
        // Each child starts where the previous child ends. A type not listed gives size 0.
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        int size = 0;
        switch (MenuScreen.commands[offset] & 255) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            case 4:
                offset += 2;
                size += 2;
                for (int k = 0; k < 9; k++) {
                    // Each child starts where the one before it ends.
                    size += elementSize(offset + size - 2);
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
                    size += elementSize(offset + size - 2);
                }
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Copies the original command block over the working copy, undoing every patch made by
     * decodeCommands.
     */
    private static void loadCommands() {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        int length = MenuScreen.endOffset - MenuScreen.frameCount;
        System.arraycopy(MenuScreen.menuData, MenuScreen.frameCount, MenuScreen.commands, 0, length);
    }

    // Reads a list of byte patches for the command data; they are only written when apply is set.
    private static void decodeCommands(boolean apply) {
        // Each patch names an element slot and a start byte. Because 1 is added to the start, a
        // patch never overwrites the element's type byte. When apply is false, the bytes are still
        // read, so readPos moves past the list either way.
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
            pos = start + ((MenuScreen.commands[slot << 1] & 255) | (MenuScreen.commands[(slot << 1) + 1] & 255) << 8);
            int source = 0;
            if (((kind = readByte()) & 192) != 0) {
                source = readByte();
            }

            for (int n = 0; n < (kind & 7); ++pos) {
                int value;
                // Low 3 bits of kind give the byte count. Bit 6 writes 1 when the list scrolls or
                // the paged text overflows, else 0. Bit 7 writes counterTable[source] most
                // significant byte first; with count 2 and value 0x0102 that gives 1 then 2.
                // Otherwise literal bytes follow.
                if ((kind & 64) != 0) {
                    value = 0;
                    if (MenuScreen.animState[7] > 0 || MenuScreen.totalLines > MenuScreen.linesPerPage) {
                        value = 1;
                    }
                } else if ((kind & 128) != 0) {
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
        // Reads a header byte and a little-endian x,y,width,height. Types 0-1 are containers, type
        // 2 is a leaf with an element, and type 3 refers to another node. It draws the node, walks
        // its children, and returns the running index of selectable items.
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

        // In list mode the rectangle moves by the horizontal scroll and the list offset. When the
        // list scrolls, a node outside the window (y below 0 or at least animState[8]) is walked
        // but not drawn.
        if ((mode & 1) != 0) {
            mode = 0;
            rect[0] -= MenuScreen.animState[1];
            rect[1] -= MenuScreen.animState[6];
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
        // Container header bits: 7 element, 6 alternate element used while changed, 5 one skipped
        // byte and list mode for the children, 4 horizontal scroll, 3 closing element.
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

            if (MenuScreen.changed && altElement != 255) {
                element = altElement;
            }

            if ((header & 32) != 0) {
                readByte();
                mode = 1;
            }

            if ((header & 16) != 0) {
                baseX -= MenuScreen.animState[1];
            }

            if ((header & 8) != 0) {
                closingElement = readByte();
            }

            // The container's rectangle is copied to entries 4-7 so leaf kinds can place
            // themselves inside it.
            System.arraycopy(rect, 0, rect, 4, 4);
            drawMode = 0;
        } else {
            // A reference node patches the commands for this frame. A selectable one compares its
            // running index with counter and skips its 4-byte input header and variable bytes.
            if ((header & 3) == 3) {
                int target = readByte();
                loadCommands();
                decodeCommands(true);
                if ((header & 128) != 0) {
                    // The node becomes the current one when nothing is selected (itemCount 0) or
                    // when its running index equals counter. After that, alternate elements and
                    // the patches at line 524 take effect.
                    if (MenuScreen.itemCount == 0 || MenuScreen.counter == index) {
                        MenuScreen.changed = true;
                        MenuScreen.lastIndex = MenuScreen.readPos;
                    }

                    MenuScreen.readPos += 4;
                    int skip = readByte();
                    MenuScreen.readPos += skip;
                    ++index;
                }

                int savedPos = MenuScreen.readPos;
                // Jumps to the target node through the frameLimit table. A second patch list
                // applies only while the node is selected. The unpatched commands and the old
                // readPos are restored afterwards, so the jump does not disturb the walk of the
                // parent.
                MenuScreen.readPos = (MenuScreen.menuData[MenuScreen.frameLimit + (target << 1)] & 255) | (MenuScreen.menuData[MenuScreen.frameLimit + (target << 1) + 1] & 255) << 8;
                readByte();
                decodeCommands(MenuScreen.changed);
                runElement(index, mode, baseX, baseY);
                MenuScreen.changed = false;
                loadCommands();
                MenuScreen.readPos = savedPos;
                return index;
            }

            // Leaf: drawMode's low 2 bits are the alignment, and drawMode >> 2 is the kind handled
            // below. A drawMode of exactly 2 keeps an element's own size.
            element = readByte();
            drawMode = readByte();
            childCount = 0;
        }

        if ((mode & 2) != 0) {
            element = 255;
            closingElement = 255;
        }

        if (element != 255 && (mode & 2) == 0) {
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
                        // Kind 33 draws a condition bar: red base, green part for the condition,
                        // black outline. With condition 2500 and width 40, 20 pixels are green.
                        int slot = MenuScreen.slotOrder[MenuScreen.barsDrawn + MenuScreen.animState[5]];
                        int filled = MenuScreen.playerCondition[slot] * barWidth / 5000;
                        MenuScreen.canvas.setClip(0, 0, 240, 320);
                        MenuScreen.canvas.setColor(13631488);
                        MenuScreen.canvas.fillRect(barX, barY, barWidth, barHeight);
                        MenuScreen.canvas.setColor(53248);
                        MenuScreen.canvas.fillRect(barX, barY, filled, barHeight);
                        MenuScreen.canvas.setColor(0);
                        MenuScreen.canvas.drawRect(barX, barY, barWidth, barHeight);
                        ++MenuScreen.barsDrawn;
                        draw = false;
                    }

                    // Kind 35 starts a slide of 15 pixels (10 on menu 3) while selected; kind 36
                    // stops it.
                    if (kind == 35 && MenuScreen.changed) {
                        MenuScreen.delayTicks = 15;
                    }

                    if (kind == 36) {
                        MenuScreen.delayTicks = 0;
                    }

                    // Kind 1 keeps the parent's x and centres the node vertically in the parent.
                    if (kind == 1) {
                        rect[0] = rect[4];
                        rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
                    }

                    if (kind >= 2 && kind <= 11) {
                        // Kinds 2 to 11 use row kind-1 of formationSpots. Column 1 scales the x position
                        // across the parent width and column 0 scales the y position across the
                        // parent height.
                        rect[0] = (short) (rect[4] + MenuScreen.formationSpots[kind - 1][1] * rect[6] / 32015);
                        rect[1] = (short) (rect[5] + MenuScreen.formationSpots[kind - 1][0] * rect[7] / 16942);
                        rect[1] -= rect[3] / 2 - 1;
                    }

                    // Kinds 30-32 sit at a quarter, three quarters or the middle of the parent.
                    // counterTable[1] values 1, 3 and 4 shift them further.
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

            // While sliding, x moves right by boardOffset. Each paint adds one pixel until
            // delayTicks is reached and asks for another frame.
            if (MenuScreen.delayTicks > 0) {
                rect[0] += MenuScreen.boardOffset;
            }

            if (MenuScreen.boardOffset < MenuScreen.delayTicks) {
                ++MenuScreen.boardOffset;
                MenuScreen.frameCounter = 1;
            }

            if (draw) {
                // On this menu, in these screen states, the element is pinned 18 pixels above
                // MatchRenderer.screenHeight and made 4 pixels taller.
                if (MenuScreen.menuId == 3 && (MenuScreen.screenState == 6 || MenuScreen.screenState == 7 || MenuScreen.screenState == 8 || MenuScreen.screenState == 9 || MenuScreen.screenState == 5 || MenuScreen.screenState == 10)) {
                    rect[1] = (short) (MatchRenderer.screenHeight - 18 - rect[3]);
                    rect[3] += 4;
                }

                // drawMode != 2 tells drawElement to use the node's box as the element size.
                drawElement(elementOffset, drawMode != 2, rect[0], rect[1], rect[2], rect[3], drawMode & 3);
            }
        }

        // Up to 8 nested closing elements are kept. A deeper one is dropped, because the shared
        // rect will be overwritten by the children.
        if (closingElement != 255 && MenuScreen.closingCount < 8) {
            System.arraycopy(rect, 0, MenuScreen.closingRects[MenuScreen.closingCount++], 0, 4);
        } else {
            closingElement = 255;
        }

        for (int k = 0; k < childCount; ++k) {
            index = runElement(index, mode, baseX, baseY);
        }

        // The closing element is drawn after the children, over them, in the rectangle saved
        // before they ran.
        if (closingElement != 255) {
            short[] cell = MenuScreen.closingRects[--MenuScreen.closingCount];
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
        // The variable table starts at record byte 8. Each 6-byte entry holds a counter slot, a
        // limit byte and a 4-byte little-endian value, and the length byte at 7 is divided by 6 to
        // get the entry count.
        if (MenuScreen.entryOffset >= 0) {
            int savedPos = MenuScreen.readPos;
            MenuScreen.readPos = MenuScreen.entryOffset;
            MenuScreen.readPos += 7;
            int count = readByte() / 6;

            for (int k = 0; k < count; ++k) {
                int slot = readByte();
                int kind = readByte();
                MenuScreen.counterLimits[slot] = (byte) kind;
                int value = MenuScreen.menuData[MenuScreen.readPos] & 255 | (MenuScreen.menuData[MenuScreen.readPos + 1] & 255) << 8
                        | (MenuScreen.menuData[MenuScreen.readPos + 2] & 255) << 16 | (MenuScreen.menuData[MenuScreen.readPos + 3] & 255) << 24;
                MenuScreen.readPos += 4;
                // With bit 6 of the limit byte, the value is a flags index, and storing copies the
                // counter out while loading copies the flag in. For entry (5, 0x45, 200),
                // counterTable[5] follows flags[200] with limit 5 and no wrap. Other entries load
                // a constant and are ignored when storing.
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

            // readPos is restored so the call can be made between reads of other records.
            MenuScreen.readPos = savedPos;
        }

    }

	// Menu screen handling: per-screen setup, menu record loading and saving, and the
	// loading-bar painter.

	public static void setSoftKeys(int leftLabel, int rightLabel) {
		if (guardKey13 != SplashCanvas.keyTable[13])
			return;

		// During match state 1 with subState bits 0x1001, a request for 28 on both keys is
		// ignored, so the labels already shown stay.
		if (GameCanvas.scene == 6 && MatchState.state == 1 && (MatchState.subState & 0x1001) != 0 && leftLabel == 28 && rightLabel == 28)
			return;

		softKeyLabels[0] = leftLabel;
		softKeyLabels[1] = rightLabel;
	}

	/**
	 * Switches to newScreen. Leave actions run for the current screen first. Then selection state
	 * is reset, the new record is located, all counters are cleared and reloaded from the variable
	 * table, and enter actions run for the new screen.
	 */
	public static void updateScreen(int newScreen) {
		if (guardD != SplashCanvas.keyTable[11])
			return;

		int i = 0;
		// Re-entering screen 36 while the intro is unskipped takes one from flags[185], cancelling
		// the increment that leaving screen 36 adds below.
		if (newScreen == screenState && newScreen == 36 && !GameCanvas.introSkipped)
			flags[185]--;

		totalLines = 0;
		selectedIndex = 0;
		switch (MenuScreen.menuId) {
			case 1: // '\001'
				switch (screenState) {
					case 0: // '\0'
						if (newScreen != 38)
							bonusPending = false;
						break;

					case 1: // '\001'
						if (newScreen != 38)
							bonusPending = false;
						// Leaving screen 1 in league mode (flags[194] == 2) outside edit mode
						// stores the slot order in flags[10..29] so the next record load keeps it.
						if (flags[194] == 2 && !editMode) {
							for (int j = 0; j < 20; j++)
								flags[j + 10] = slotOrder[j];

						}
						break;

					case 10: // '\n'
						saveMenu();
						break;

					case 19: // '\023'
						lastScreen = 32;
						break;

					case 23: // '\027'
						// Screen 23 stores the chosen teams in flags. The first time, unless
						// counterTable[0] is 5, it also records them as the user's team in
						// flags[242] and flags[241] and sets flags[205].
						flags[230] = counterTable[0];
						flags[232] = counterTable[2];
						flags[200] = counterTable[1];
						flags[201] = counterTable[3];
						if (flags[205] == 0 && counterTable[0] != 5) {
							flags[242] = counterTable[0];
							flags[241] = counterTable[1];
							flags[205] = 1;
						}
						// In game mode 3, leaving screen 23 starts the match at once through
						// handleAction subcode 0.
						if (MatchState.gameMode == 3) {
							matchSetupType = 2;
							syncVariables(true);
							handleAction(MenuScreen.menuId, 0);
						}
						resetSaveData(false);
						resetOrder();
						break;

					case 27: // '\033'
						if (flags[194] == 2) {
							flags[189] = flags[202];
							flags[190] = flags[203];
						}
						break;

					case 28: // '\034'
						if (flags[194] == 2) {
							flags[186] = flags[5];
							flags[187] = flags[6];
							flags[188] = flags[7];
						}
						// Leaving screen 28 for screen 32 copies the three options into
						// MatchData.settings as 1-based values.
						if (newScreen == 32) {
							MatchData.settings[0] = (byte) (flags[5] + 1);
							MatchData.settings[1] = (byte) (flags[6] + 1);
							MatchData.settings[2] = (byte) (flags[7] + 1);
						}
						break;

					case 29: // '\035'
						saveMenu();
						break;

					case 36: // '$'
						flags[185]++;
						break;
				}
				break;

			case 3: // '\003'
				setSoftKeys(28, 28);
				break;
		}
		// On menu 1, a request for screen 2 before a team is chosen (flags[205] == 0) goes to
		// screen 18 instead. Otherwise i becomes 6, the only value that the switch below maps, and
		// screen 2 is shown using screen 3's record.
		if (MenuScreen.menuId == 1 && newScreen == 2) {
			if (flags[205] == 0) {
				updateScreen(18);
				return;
			}
			i = 6;
			if (myTeamPlaying)
				saveMyTeamStats();
		}
		switch (i) {
			case 6:
			case 7:
				newScreen = 3;
				break;
		}
		selectedIndex = 0;
		linesPerPage = 0;
		counter = 0;
		changed = false;
		lastIndex = -1;
		screenState = newScreen;
		frameCounter = 1;

		// Read frameLimit (2 bytes: ranges 4-5, little-endian)
		frameLimit = (menuData[4] & 0xff) | ((menuData[5] & 0xff) << 8);

		// Read frameCount (2 bytes: ranges 6-7, little-endian)
		frameCount = (menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8);

		// Read endOffset (2 bytes: ranges 8-9, little-endian)
		endOffset = (menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8);
		// Bytes 2-3 point to the screen table: a count byte, then 16-bit offsets. A screen number
		// at or above the count gets entryOffset -1.
		dataCursor = menuData[2] & 0xff | (menuData[3] & 0xff) << 8;
		if (screenState < (menuData[dataCursor] & 0xff)) {
			dataCursor++;
			entryOffset = dataCursor + (screenState << 1);
			dataCursor = menuData[entryOffset] & 0xff | (menuData[entryOffset + 1] & 0xff) << 8;
			entryOffset = dataCursor;
			dataCursor += 6;
			// Record byte 6 is the item count and byte 7 the variable-table length; the table and
			// 2 further bytes are skipped to reach the scroll blocks.
			itemCount = readPosByte();
			int skip = readPosByte();
			dataCursor += skip;
			dataCursor += 2;
			// Soft-key labels change only when both record bytes are non-zero.
			if (menuData[entryOffset + 2] != 0 && menuData[entryOffset + 3] != 0) {
				setSoftKeys(menuData[entryOffset + 2], menuData[entryOffset + 3]);
			}
			int block = 0;
			// Reads the two scroll blocks into animState 0-4 and 5-9. A block of length 0 keeps
			// limit -1. Otherwise a limit byte and a 16-bit word follow, and the rest is the value
			// table; a length of 7 leaves 4 bytes, two entries.
			for (int base = 0; block < 2; base += 5) {
				animState[base] = 0;
				animState[base + 1] = 0;
				animState[base + 2] = -1;
				int blockLength;
				if ((blockLength = readPosByte()) > 0) {
					animState[base + 2] = readPosByte();
					animState[base + 3] = menuData[dataCursor] & 0xff | (menuData[dataCursor + 1] & 0xff) << 8;
					dataCursor += 2;
					animState[base + 4] = dataCursor;
					dataCursor += blockLength - 3;
				}
				block++;
			}
		} else {
			entryOffset = -1;
		}
		// Every counter and limit is cleared, so only what the variable table and the enter
		// actions below set reaches the new screen.
		for (int index = 0; index < 256; index++) {
			counterTable[index] = 0;
			counterLimits[index] = 0;
		}
		syncVariables(false);
		if (pendingTextSet >= 0 && MenuScreen.menuId == 1) {
			textSet = pendingTextSet;
			flags[2] = textSet;
			pendingTextSet = -1;
		}

		int screen = screenState;
		// Arrow counters are set before the enter actions, which may overwrite entries 251-254.
		updateScrollArrows();
		dispatch: switch (MenuScreen.menuId) {
			case 1: // '\001'
				switch (screen) {
					case 0: // '\0'
						// Screens 0 and 1 show the table sprite of flags[230], apply the stored
						// formation and rebuild the slot layout and player stats.
						menuSprites[2] = tableSprites[flags[230]];
						Formations.setup(flags[203], flags[202], formationSpots);
						buildSlotLayout();
						loadPlayerStats(false);
						loadScores();
						if (bonusPending)
							setSoftKeys(104, 27);
						break dispatch;

					case 1: // '\001'
						menuSprites[2] = tableSprites[flags[230]];
						// Screen 1 shows both horizontal arrows when the first block can scroll,
						// and starts with the up arrow hidden and the down arrow shown.
						if (animState[2] > 0) {
							counterTable[251] = 1;
							counterTable[252] = 1;
						} else {
							counterTable[251] = 0;
							counterTable[252] = 0;
						}
						counterTable[253] = 0;
						counterTable[254] = 1;
						Formations.setup(flags[203], flags[202], formationSpots);
						buildSlotLayout();
						loadPlayerStats(false);
						break dispatch;

					case 7: // '\007'
						scratchText.setLength(0);
						// The version label reads major.minor.micro from versionParts, for example
						// 1.2.3.
						scratchText.append(versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
						labels[0][0] = scratchText.build();
						break dispatch;

					case 8: // '\b'
						counterTable[0] = helpTitle;
						counterTable[1] = helpFirstPage;
						counterTable[2] = 0;
						// Help pages wrap: with helpPageCount 5, the limit byte 0x85 takes page 4
						// forward to page 0.
						counterLimits[2] = (byte) (helpPageCount | 0x80);
						counterTable[3] = helpText;
						break dispatch;

					case 9: // '\t'
						counterTable[0] = helpTitle;
						counterTable[3] = helpText;
						helpPageCount = 0;
						break dispatch;

					case 12: // '\f'
						counterTable[1] = 0;
						break dispatch;

					case 14: // '\016'
						if (counterTable[0] == 0) {
							setSoftKeys(28, 27);
						}
						break dispatch;

					case 15: // '\017'
						counterTable[0] = flags[240] - 1;
						break dispatch;

					case 16: // '\020'
						if (clearFlag)
							counterTable[0] = 1;
						break dispatch;

					case 19: // '\023'
					{
						// Labels 0 and 1 get the names of the second and first player of the
						// pending substitution pair.
						int slot = substitutionPairs[(substitutionCount << 1) + 1];
						char secondName[] = squads[0][slot * 3];
						labels[0][0] = decodeUtf8(secondName, 0, -1);
						slot = substitutionPairs[substitutionCount << 1];
						char firstName[] = squads[0][slot * 3];
						labels[0][1] = decodeUtf8(firstName, 0, -1);
						break dispatch;
					}

					case 20: // '\024'
						// Screens 20, 21 and 23 end with plain break instead of break dispatch, so
						// they go on to the shirt and stats code after this switch.
						break;

					case 21: // '\025'
					case 23: // '\027'
					{
						random.nextInt();
						int groupOffset = 0;
						// Once a team is chosen, slot 0-1 is the user's team and only the opponent
						// is random. Otherwise both teams are random: a table from 0 to 4, then a
						// position below that table's size byte. Every condition is reset to full.
						if (flags[205] == 1) {
							counterTable[0] = flags[242];
							counterTable[1] = flags[241];
							counterTable[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
							groupOffset = readShort((counterTable[2] << 1) + 1);
							byte secondCount = data[groupOffset];
							counterTable[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % secondCount;
						} else {
							counterTable[0] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
							groupOffset = readShort((counterTable[0] << 1) + 1);
							byte firstCount = data[groupOffset];
							counterTable[1] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % firstCount;
							counterTable[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
							groupOffset = readShort((counterTable[2] << 1) + 1);
							byte secondCount = data[groupOffset];
							counterTable[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % secondCount;
						}
						for (int k = 0; k < 256; k++)
							playerCondition[k] = 5000;

						break;
					}

					case 22: // '\026'
						// The message on first arrival shows once, because flags[199] is set to 1
						// the first time.
						if (flags[199] == 0) {
							flags[199] = 1;
							showMessage(270, 0, 33, 28, 22, 0, -1, 0, 304);
						}
						if (myTeamPlaying)
							saveMyTeamStats();
						setNumberLabel(0, 0, counterTable[0] + 1);
						flags[194] = 3;
						MatchState.gameMode = 1;
						resetSaveData(false);
						resetOrder();
						break dispatch;

					case 25: // '\031'
						// Starting the league hub reloads season and condition records and copies
						// conditions into playerCondition.
						flags[194] = 2;
						flags[230] = flags[191];
						flags[232] = flags[191];
						flags[200] = flags[192];
						flags[184] = 1;
						saveOrLoadRecord(seasonRecord, 31, false);
						saveOrLoadRecord(conditionRecord, 32, false);

						System.arraycopy(conditionRecord, 0, playerCondition, 0, 256);

						for (int k = 0; k < 20; k++)
							slotOrder[k] = flags[k + 10];

						// Any of the first 11 slots whose player has bits 3-8 set in seasonRecord
						// is swapped with a bench slot, searched from slot 11 upward and stopping
						// by 19, and flags[10+] is updated for both slots.
						for (int pos = 0; pos < 20; pos++)
							if (pos < 11 && (seasonRecord[slotOrder[pos]] & 0x1f8) > 0) {
								int swapSlot = 11;
								do {
									boolean taken = false;
									for (int j = 0; j < 11; j++)
										if (slotOrder[j] == swapSlot || (seasonRecord[slotOrder[swapSlot]] & 0x1f8) > 0) {
											taken = true;
											swapSlot++;
											break;
										}

									if (!taken || swapSlot >= 19)
										break;
								} while (true);
								int saved = slotOrder[pos];
								slotOrder[pos] = slotOrder[swapSlot];
								slotOrder[swapSlot] = saved;
								flags[pos + 10] = slotOrder[pos];
								flags[swapSlot + 10] = slotOrder[swapSlot];
							}

						// Rebuilds the squad status bits from the saved records, restores the
						// league formation and options from flags 186-190, rebuilds this round's
						// fixtures and saves.
						applyHistoryFlags(true);
						flags[202] = flags[189];
						flags[203] = flags[190];
						flags[5] = flags[186];
						flags[6] = flags[187];
						flags[7] = flags[188];
						generateRoundRobin(flags[185], flags[193]);
						saveMenu();
						break dispatch;

					case 26: // '\032'
						counterTable[5] = 0;
						counterTable[6] = 1;
						loadTeamNames(0, flags[230]);
						// Season summary values 61-72 go to counters 0-11. Counters 12-15 show
						// whether each part has data. resetSaveData seeds 65 and 69 with -101, so
						// those parts stay hidden until set.
						counterTable[0] = seasonRecord[61];
						counterTable[1] = seasonRecord[62];
						counterTable[2] = seasonRecord[63];
						counterTable[3] = seasonRecord[64];
						counterTable[4] = seasonRecord[65];
						counterTable[5] = seasonRecord[66];
						counterTable[6] = seasonRecord[67];
						counterTable[7] = seasonRecord[68];
						counterTable[8] = seasonRecord[69];
						counterTable[9] = seasonRecord[70];
						counterTable[10] = seasonRecord[71];
						counterTable[11] = seasonRecord[72];
						if (counterTable[2] <= 0)
							counterTable[13] = 0;
						else
							counterTable[13] = 1;
						if (counterTable[0] <= 0)
							counterTable[12] = 0;
						else
							counterTable[12] = 1;
						if (counterTable[4] < -100)
							counterTable[14] = 0;
						else
							counterTable[14] = 1;
						if (counterTable[8] < -100)
							counterTable[15] = 0;
						else
							counterTable[15] = 1;
						break dispatch;

					case 27: // '\033'
						loadTeamNames(0, flags[230]);
						Formations.setup(counterTable[1], flags[202], formationSpots);
						applyModeSettings();
						break dispatch;

					case 28: // '\034'
						loadPlayerStats(true);
						break dispatch;

					case 30: // '\036'
						// The table list shrinks by the number of empty places: 16 teams leave 22
						// - 16 = 6 fewer rows.
						animState[7] -= 22 - flags[193];
						loadTeamNames(0, flags[230]);
						sortStandings();
						break dispatch;

					case 32: // ' '
						flags[5] = MatchData.settings[0] - 1;
						flags[6] = MatchData.settings[1] - 1;
						flags[7] = MatchData.settings[2] - 1;
						break dispatch;

					case 34:
					case 37:
						loadTeamNames(0, flags[230]);
						buildRoundSchedule();
						// Counters 25 and 26 tell whether the user's team plays at home
						// (counterTable[1] equal to flags[192]) or away in this round.
						counterTable[1] = flags[233];
						counterTable[3] = flags[234];
						if (counterTable[1] == flags[192]) {
							counterTable[25] = 0;
							counterTable[26] = 1;
						} else {
							counterTable[25] = 1;
							counterTable[26] = 0;
						}
						counterTable[100] = flags[185] + 1;
						setNumberLabel(0, 20, counterTable[100]);
						counterTable[101] = flags[193] - 1;
						buildShirts(true);
						break dispatch;

					case 35:
						// The season is over: the league in progress is cleared and saved before
						// the final table is shown.
						flags[184] = 0;
						flags[185] = 0;
						saveMenu();

						sortStandings();
						tablePosition = findTeamRank(flags[192]);
						// A non-winning place appends one of four suffix texts to the 1-based
						// place: places 2 and 3 use texts 239 and 240, and later places use 241.
						// First place shows text 219 with the team's name.
						if (tablePosition != 0) {
							counterTable[0] = 1;
							scratchText.setLength(0);
							scratchText.append(tablePosition + 1);
							if (tablePosition + 1 < 4) {
								int place = tablePosition + 1;
								loadText(currentText, 238, place - 1);
								scratchText.append(currentText);
							} else {
								loadText(currentText, 238, 3);
								scratchText.append(currentText);
							}
							labels[0][20] = scratchText.build();
						} else {
							loadText(labels[0][20], 219, flags[191]);
							counterTable[0] = 0;
						}
						break dispatch;

					case 36:
						// After a league match, the user's result is packed with
						// MatchData.teams[0][6] in the low 16 bits and teams[1][6] in the high
						// bits, and the other matches are simulated.
						if (myTeamPlaying)
							saveMyTeamStats();

						counterTable[5] = 0;
						counterTable[6] = 1;
						generateRoundRobin(flags[185], flags[193]);

						animState[7] -= (22 - flags[193]) / 2;

						loadTeamNames(0, flags[230]);
						playRound(MatchData.teams[0][6] | (MatchData.teams[1][6] << 16));
						counterTable[0] = 0;
						// Marks the last round; with 8 teams, rounds 0 to 6, round 6 gives 7 >= 7.
						if (flags[185] + 1 >= flags[193] - 1)
							counterTable[0] = 1;

						// On the first pass after the intro, the save stores flags[185] already
						// advanced, so a reload continues at the next round; the in-memory value
						// is put back afterwards.
						if (!GameCanvas.introSkipped) {
							flags[185]++;
							saveMenu();
							flags[185]--;
							GameCanvas.introSkipped = true;
						}
						break dispatch;

					default:
						break dispatch;
				}
				// Reached only by screens whose case ends with plain break.
				if (flags[205] == 0 && screenState == 20)
					setSoftKeys(33, 28);

				try {
					buildShirts(screen == 23);
				} catch (Exception exception) {
				}
				if (screen == 20) {
					int matchId = counterTable[0];
					// Reads the user's team row: base is 6*team - 2, so base + 2 to base + 7 are
					// played, won, drawn, lost, scored and conceded.
					int base = counterTable[1] * 6 - 2;
					counterTable[2] = myTeamStats[matchId][base + 2];
					counterTable[3] = myTeamStats[matchId][base + 3];
					counterTable[4] = myTeamStats[matchId][base + 4];
					counterTable[5] = myTeamStats[matchId][base + 5];
					counterTable[6] = myTeamStats[matchId][base + 6];
					counterTable[7] = myTeamStats[matchId][base + 7];
				}
				break;

			case 3: // '\003'
				switch (screen) {
					case 0: // '\0'
					case 3: // '\003'
						setSoftKeys(26, 28);
						break dispatch;

					case 1: // '\001'
						setSoftKeys(35, 36);
						break dispatch;

					case 2: // '\002'
						buildStatsText();
						if (MatchState.state == 128) {
							setSoftKeys(33, 593);
							break dispatch;
						}
						break;

					case 4: // '\004'
						if (MatchState.gameMode != 5) {
							// Outside game mode 5, a tip text from 362 with index 0-9 is chosen.
							// In mode 5, text 497 with MatchResult.offset plus a random value
							// below randomSpan is used.
							counterTable[0] = 362;
							counterTable[1] = (random.nextInt() & 0xffff) % 10;
						} else {
							counterTable[2] = randomSpan;
							counterTable[0] = 497;
							counterTable[1] = MatchResult.offset + (random.nextInt() & 0xffff) % counterTable[2];
						}
						setSoftKeys(28, 28);
						break dispatch;

					case 5: // '\005'
						// dialogArgs are set before the screen switch, which cleared counterTable
						System.arraycopy(dialogArgs, 0, counterTable, 0, 4);
						if (MatchRenderer.panelState == 5) {
							MatchRenderer.showManagerComment(6);
							MatchRenderer.setPanelState(0, 42);
						}
						break dispatch;

					case 9: // '\t'
					{
						counterTable[0] = 358;
						// Labels hold the team's short name, then shirt number and name for both
						// players of the current substitution.
						int team = MatchState.userTeam();
						labels[0][0] = shortNames[team];

						int firstSlot = substitutionPairs[substitutionsDone << 1];
						setNumberLabel(0, 1, getShirtNumber(MatchData.substitutionSlotA, true));
						labels[0][2] = decodeUtf8(squads[0][firstSlot * 3], 0, -1);

						int secondSlot = substitutionPairs[(substitutionsDone << 1) + 1];
						setNumberLabel(0, 3, getShirtNumber(MatchData.substitutionSlotB, true));
						labels[0][4] = decodeUtf8(squads[0][secondSlot * 3], 0, -1);
						break dispatch;
					}

					case 12: // '\f'
					{
						int slot = -1;
						// Finds the slot holding the tired player, then labels it with shirt
						// number and name.
						for (int j = 0; j < 20; j++)
							if (slotOrder[j] == MatchData.tiredPlayer) {
								slot = j;
								break;
							}

						scratchText.setLength(0);
						scratchText.append(getShirtNumber(slot, true) + ". ");

						char name[] = squads[0][slot * 3];
						scratchText.append(decodeUtf8(name, 0, -1));

						labels[0][0] = scratchText.build();
						MatchData.clearSelection();
						setSoftKeys(33, 594);
						break dispatch;
					}

					case 13: // '\r'
						// pickTactic returns the reason index shown as counter 0; this case ends
						// with plain break, so soft keys 33 and 28 are set below.
						counterTable[0] = pickTactic();
						break;

					case 14: // '\016'
						setSoftKeys(35, 36);
						if (MatchResult.outcome == 6) {
							counterTable[0] = 538;
							counterTable[1] = 0;
						} else if (MatchResult.outcome == 7) {
							// Each outcome 7 shows the next cash text, 60 + cashValue.
							cashValue++;
							loadText(labels[0][0], 60, cashValue);
							counterTable[0] = 550;
							counterTable[1] = 0;
						}
						break dispatch;

					default:
						break dispatch;
				}
				setSoftKeys(33, 28);
				break;
		}
		frameCounter = 1;
	}

	private static void stepSelection(int keys, int keyBit, int base) {
		if (guardKey12 != SplashCanvas.keyTable[12])
			return;

		// Steps only when a maximum index exists; bit keyBit decrements and bit 2*keyBit increments, clamped
		// to 0..max, then the 16-bit little-endian value at the data offset plus twice the index
		// is read.
		if (animState[base + 2] > 0) {
			if ((keys & keyBit) != 0) {
				animState[base]--;
				if (animState[base] < 0)
					animState[base] = 0;
			}
			if ((keys & keyBit + keyBit) != 0) {
				animState[base]++;
				if (animState[base] > animState[base + 2])
					animState[base] = animState[base + 2];
			}
			animState[base + 1] = menuData[animState[base + 4] + (animState[base] << 1)] & 0xff
					| (menuData[animState[base + 4] + (animState[base] << 1) + 1] & 0xff) << 8;
		}
	}

	/**
	 * Reads record "menu" + menu, where menu 2 shares record menu1. Bytes 0 and 1 become textSet
	 * and menuFlags for menus 1 and 3 only, then 256 big-endian ints fill flags. It returns 1 when
	 * the record is missing or unreadable, and flags may then be partly filled.
	 */
	private static int loadMenu(int menu) {
		if (guardKey12 != SplashCanvas.keyTable[12])
			return 0;

		int error = 0;
		try {
			if (menu == 2)
				menu = 1;
			byte record[];
			if ((record = ResourceLoader.readRecord("menu" + menu)) == null) {
				error = 1;
			} else {
				if (menu == 1 || menu == 3) {
					textSet = record[0];
					menuFlags = record[1];
				}
				int k = 0;
				int l = 2;
				while (k < 256) {
					flags[k] = ((record[l] & 0xff) << 24) | ((record[l + 1] & 0xff) << 16)
							| ((record[l + 2] & 0xff) << 8)
							| (record[l + 3] & 0xff);
					k++;
					l += 4;
				}
			}
		} catch (Exception exception) {
			error = 1;
		}
		return error;
	}

	/**
	 * Writes the 1026-byte layout that loadMenu reads, to the record named after menuId;
	 * saveOrLoadRecord changes menuId to save other int arrays the same way. It returns 1 when the
	 * save fails.
	 */
	private static int saveMenu() {
		if (guardD != SplashCanvas.keyTable[11])
			return 0;

		int error = 0;
		byte record[] = new byte[1026];
		record[0] = (byte) textSet;
		record[1] = (byte) (SoundPlayer.isSoundEnabled() ? 1 : 0);
		record[1] = (byte) menuFlags;
		int j = 0;
		int k = 2;
		while (j < 256) {
			record[k] = (byte) (flags[j] >>> 24);
			record[k + 1] = (byte) (flags[j] >> 16);
			record[k + 2] = (byte) (flags[j] >> 8);
			record[k + 3] = (byte) flags[j];
			j++;
			k += 4;
		}
		if (!ResourceLoader.saveRecord("menu" + menuId, record, 1026))
			error = 1;
		return error;
	}

	public static void drawLoadingBar(Graphics g, int currentByte, int totalBytes) {
		if (guardD != SplashCanvas.keyTable[11])
			return;

		g.setColor(3422012);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setGrayScale(255);
		// Only scenes 3 and 5 draw the bar. The fill is currentByte * 120 / totalBytes, so 300 of
		// 1200 gives 30 pixels; values above totalBytes are clamped first.
		if (GameCanvas.scene == 3 || GameCanvas.scene == 5) {
			if (GameCanvas.scene == 5)
				setSoftKeys(28, 28);
			g.drawRect(59, 310, 123, 5);
			if (currentByte > 0) {
				if (currentByte > totalBytes)
					currentByte = totalBytes;
				g.setColor(13306112);
				g.fillRect(60, 311, (currentByte * 120) / totalBytes, 4);
			}
			// The label sits centred above the bar, its bottom at y = 308 (anchor 17 is TOP |
			// HCENTER).
			if (labelImage != null)
				g.drawImage(labelImage, 120, 308 - labelHeight, 17);
		}
	}

   /**
    * Per-menu setup run by load message 5. It returns result unchanged, or 0 for menu 2. Any
    * exception or error, out-of-memory included, sets GameCanvas.loadFailed.
    */
   private static int dispatchState(int menu, int result) {
      // integrity check against the shared key table
      if (guardD != SplashCanvas.keyTable[11]) {
         return 0;
      } else {
         try {
            switch(menu) {
            case 1:
               try {
                  int dot = 0;
                  String version;
                  // split "major.minor.micro" from the MIDlet-Version property
                  if ((version = GameCanvas.midlet.getAppProperty("MIDlet-Version")) != null) {
                     // With version 1.2.3, the first dot splits off 1, the second splits off 2,
                     // and the rest gives 3; a version without two dots leaves the parts as they
                     // were.
                     versionParts[0] = Integer.parseInt(version.substring(0, dot = version.indexOf(46, 0)));
                     ++dot;
                     versionParts[1] = Integer.parseInt(version.substring(dot, dot = version.indexOf(46, dot)));
                     ++dot;
                     versionParts[2] = Integer.parseInt(version.substring(dot, version.length()));
                  }
               } catch (Exception e) {
               }

               try {
                  roundFixtures = new byte[11][2];
                  kitColors = new int[2][10];
                  kitPalettes = new byte[2][39];
                  formationSpots = new int[11][2];
               } catch (Exception e) {
               }

               tableSprites = new Sprite[6];
               tableSprites[0] = Sprite.load("/mlb01.spr");
               tableSprites[1] = Sprite.load("/mlb02.spr");
               tableSprites[2] = Sprite.load("/mlb03.spr");
               tableSprites[3] = Sprite.load("/mlb04.spr");
               tableSprites[4] = Sprite.load("/mlb05.spr");
               tableSprites[5] = Sprite.load("/mlb06.spr");
               // Defaults are written first, so fields missing from the saved record keep them
               // after loadMenu; the sound and vibration state then overrides the loaded flags 0
               // and 1.
               flags[0] = 0;
               flags[1] = 0;
               flags[3] = 1;
               flags[236] = 0;
               flags[237] = 0;
               flags[195] = 0;
               flags[4] = 1;
               flags[2] = textSet;
               loadMenu(1);
               if (SoundPlayer.isSoundEnabled()) {
                  flags[0] = 0;
               } else {
                  flags[0] = 1;
               }

               if (soundMode == 1) {
                  flags[1] = 0;
               } else if (soundMode == 0) {
                  flags[1] = 1;
               }

               // Each won scenario raises flags[239], the scenario index, by one, capped at 7, and
               // queues advice code 15.
               if (scenarioWon) {
                  ++flags[239];
                  flags[239] = MathUtil.min(flags[239], 7);
                  scenarioWon = false;
                  flags[240] = defaultValues[12];
                  adviceCode = 15;
               }

               saveMenu();
               // With a team chosen (flags[205] == 1), the menu background is tinted in that
               // team's colours.
               if (flags[205] == 1) {
                  loadBackgroundImage();
               }
               break;
            case 2:
               loadMenu(1);
               result = 0;
               break;
            case 3:
               // Menu 3 reloads record menu3 and sets its own sense of the option flags: flags[0]
               // == 1 for sound on and flags[16] == 1 for vibration on.
               loadMenu(3);
               if (SoundPlayer.isSoundEnabled()) {
                  flags[0] = 1;
               } else {
                  flags[0] = 0;
               }

               if (soundMode == 0) {
                  flags[16] = 1;
               } else {
                  flags[16] = 0;
               }
            }
         } catch (Exception e) {
            GameCanvas.loadFailed = 1;
         } catch (OutOfMemoryError e) {
            GameCanvas.loadFailed = 1;
         } catch (Error e) {
            GameCanvas.loadFailed = 1;
         }

         return result;
      }
   }

   public static int getShirtNumber(int slot, boolean primary) {
      // Shirt number of a squad row: table 0 for the user's team, altPage for the other.
      return guardKey8 != SplashCanvas.keyTable[8] ? 0 : squads[primary ? 0 : altPage][1 + slot * 3][0];
   }

   /**
    * Per-item handler for the selected node's filter id. It changes flags, screens and match setup
    * according to the keys, and returns keys as given, or 0 when the guard differs.
    */
   private static int filterKeys(int menu, int keys, int item) {
      if (guardD != SplashCanvas.keyTable[11]) {
         return 0;
      } else {
         switch(menu) {
         case 1:
            int offset;
            int index;
            switch(item) {
            case 2:
               if ((keys & 80) != 0) {
                  flags[194] = 1;
                  MatchState.gameMode = 1;
                  matchSetupType = 2;
                  // Quick match: reads the team record and its options. The high nibble of byte 27
                  // is the formation, capped at 9; byte 28's nibbles and byte 27's low nibble go
                  // to flags 5-7. With byte 27 equal to 0x5A, the formation is 5 and flags[7] is
                  // 10.
                  offset = readShort((offset = readShort((flags[230] << 1) + 1)) + 1 + (flags[200] << 1));
                  flags[202] = data[offset + 27] >> 4 & 15;
                  flags[202] = MathUtil.min(flags[202], 9);
                  flags[203] = 3;
                  flags[5] = data[offset + 28] & 15;
                  flags[6] = data[offset + 28] >> 4 & 15;
                  flags[7] = data[offset + 27] & 15;
               }
               break;
            case 27:
               if ((keys & 80) != 0) {
                  flags[194] = 0;
                  MatchState.gameMode = 3;
                  resetOrder();
               }
               break;
            case 28:
               if ((keys & 3) != 0) {
                  refreshShirt(1);
               }

               if ((keys & 80) != 0) {
                  if (flags[205] == 0 && counterTable[0] != 5) {
                     flags[242] = counterTable[0];
                     flags[241] = counterTable[1];
                     flags[205] = 1;
                  }

                  flags[191] = counterTable[0];
                  flags[192] = counterTable[1];
                  flags[194] = 2;
                  // Starting a league builds the round order: an odd team count c needs c rounds,
                  // an even one c - 1. It then clears standings in flags 30-139 and games played
                  // in 162-183, and sets the default line-up.
                  offset = readShort((flags[191] << 1) + 1);
                  flags[193] = data[offset];
                  if ((flags[193] & 1) != 0) {
                     shuffleSlotOrder(flags[193]);
                  } else {
                     shuffleSlotOrder(flags[193] - 1);
                  }

                  flags[185] = 0;

                  for(index = 0; index < 110; ++index) {
                     flags[index + 30] = 0;
                  }

                  for(index = 0; index < 22; ++index) {
                     flags[index + 162] = 0;
                  }

                  offset = readShort(offset + 1 + (flags[192] << 1));
                  flags[189] = data[offset + 27] >> 4 & 15;
                  flags[190] = 3;
                  flags[186] = data[offset + 28] & 15;
                  flags[187] = data[offset + 28] >> 4 & 15;
                  flags[188] = data[offset + 27] & 15;

                  for(index = 0; index < 20; ++index) {
                     flags[index + 10] = index;
                  }

                  updateScreen(25);
               }
               break;
            case 29:
               if ((keys & 3) != 0) {
                  refreshShirt(2);
               }

               if ((keys & 32) != 0) {
                  MatchState.gameMode = 0;
               }
               break;
            case 31:
            case 32:
               if ((keys & 3) != 0) {
                  Formations.setup(counterTable[1], counterTable[2], formationSpots);
               }

               applyModeSettings();
               break;
            case 33:
               if ((keys & 3) != 0) {
                  boolean enabled;
                  // Turning sound on plays a test sound; the 500 ms pause keeps it from being cut
                  // off.
                  SoundPlayer.setSoundEnabled(enabled = counterTable[0] == 0);
                  if (enabled) {
                     MatchState.playSound(0);
                  }

                  try {
                     Thread.sleep(500L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 35:
               if ((keys & 3) != 0) {
                  // Turning vibration on vibrates for 200 ms, followed by a short pause.
                  SoundPlayer.setVibrationEnabled((vibrationSetting = counterTable[1]) == 0);
                  if (vibrationSetting == 0) {
                     SoundPlayer.vibrate(200);
                  }

                  try {
                     Thread.sleep(200L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 78:
               if ((keys & 80) != 0) {
                  // Confirming the user's team stores it, tints the background and saves; the
                  // first confirmation also sets flags[205] and goes to screen 2.
                  flags[242] = counterTable[0];
                  flags[241] = counterTable[1];
                  loadBackgroundImage();
                  if (flags[205] != 0) {
                     updateScreen(12);
                  } else {
                     flags[205] = 1;
                     updateScreen(2);
                  }

                  saveMenu();
               }

               if ((keys & 32) != 0 && flags[205] != 0) {
                  updateScreen(12);
               }
               // falls through to the preview refresh below
            case 38:
               if ((keys & 3) != 0) {
                  refreshShirt(1);
                  if (item == 78) {
                     offset = counterTable[0];
                     int base = 6 * counterTable[1] - 2;
                     counterTable[2] = myTeamStats[offset][base + 2];
                     counterTable[3] = myTeamStats[offset][base + 3];
                     counterTable[4] = myTeamStats[offset][base + 4];
                     counterTable[5] = myTeamStats[offset][base + 5];
                     counterTable[6] = myTeamStats[offset][base + 6];
                     counterTable[7] = myTeamStats[offset][base + 7];
                  }
               }
               break;
            case 61:
               if ((keys & 80) != 0) {
                  MatchState.gameMode = 1;
                  flags[194] = 2;
                  clearFlag = false;
                  if (flags[184] == 0) {
                     resetSaveData(true);
                     updateScreen(21);
                  } else {
                     updateScreen(13);
                  }
               }
               break;
            case 64:
               if ((keys & 80) != 0) {
                  updateScreen(25);
               }
               break;
            case 67:
               if ((keys & 80) != 0) {
                  flags[184] = 1;
                  resetSaveData(true);
               }
               break;
            case 68:
               // Bonus choice, read from SoundPlayer.frameKeys. Items 1-4 wait for a player to be
               // picked, 5 and 8 clear bits 3-5 or 6-8 for the whole squad, 6 restores every
               // condition, and 7 marks every player.
               if ((SoundPlayer.frameKeys & 64) != 0 && counterTable[0] != 0) {
                  if (counterTable[0] == 0) {
                     updateScreen(25);
                  } else {
                     switch(counterTable[0]) {
                     case 1:
                        bonusPending = true;
                        updateScreen(0);
                        break;
                     case 2:
                     case 3:
                     case 4:
                        bonusPending = true;
                        flags[255] = 95;
                        updateScreen(1);
                        break;
                     case 5:
                        for(index = 0; index < 20; ++index) {
                           // Masks 56 and 448 are two three-bit fields of a seasonRecord entry; -57 and
                           // -449 clear exactly those fields.
                           if ((seasonRecord[slotOrder[index]] & 56) != 0) {
                              seasonRecord[slotOrder[index]] &= -57;
                           }
                        }
                        break;
                     case 6:
                        for(index = 0; index < 256; ++index) {
                           conditionRecord[index] = 5000;
                        }

                        saveOrLoadRecord(conditionRecord, 32, true);
                        break;
                     case 7:
                        for(index = 0; index < 20; ++index) {
                           squads[0][index * 3 + 2][0] |= 8;
                           seasonRecord[index + 40] = 1;
                        }
                        break;
                     case 8:
                        for(index = 0; index < 20; ++index) {
                           if ((seasonRecord[slotOrder[index]] & 448) != 0) {
                              seasonRecord[slotOrder[index]] &= -449;
                           }
                        }
                     }
                  }

                  // A bonus applied at once saves both records, clears the pending item flags[240]
                  // and returns to the hub.
                  if (!bonusPending) {
                     saveOrLoadRecord(seasonRecord, 31, true);
                     saveOrLoadRecord(conditionRecord, 32, true);
                     flags[240] = 0;
                     updateScreen(25);
                  }
               }
               break;
            case 70:
               if ((keys & 80) != 0) {
                  handleAction(menuId, 0);
               }
               break;
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
               if ((keys & 80) != 0) {
                  if (flags[205] == 1) {
                     flags[200] = flags[241];
                     flags[230] = flags[242];
                  } else {
                     flags[200] = 0;
                     flags[230] = 0;
                  }

                  flags[232] = 0;
                  flags[201] = 1;
                  MatchState.gameMode = 5;
                  flags[194] = 0;
                  MatchData.stateFlags[0][0] |= 2;
                  // Each item fixes lineEnd, randomSpan and the starting stage; for example, item 75
                  // starts at stage 4 with randomSpan 4.
                  switch(item) {
                  case 73:
                     lineEnd = 1;
                     randomSpan = 2;
                     MatchState.stage = 0;
                     break;
                  case 74:
                     lineEnd = 2;
                     randomSpan = 2;
                     MatchState.stage = 2;
                     break;
                  case 75:
                     lineEnd = 3;
                     randomSpan = 4;
                     MatchState.stage = 4;
                     break;
                  case 76:
                     lineEnd = 4;
                     randomSpan = 2;
                     MatchState.stage = 8;
                     break;
                  case 77:
                     lineEnd = 5;
                     randomSpan = 5;
                     MatchState.stage = 10;
                  }

                  resetSaveData(false);
                  resetOrder();
               }
               break;
            case 79:
               if ((keys & 80) != 0) {
                  // substitutionPairs holds pending swaps as pairs at 2*substitutionCount and 2*substitutionCount+1.
                  // Confirming applies the current pair, marks both slots (bits 16 and 32) and
                  // advances substitutionCount. The pair is then stored reversed.
                  int first = substitutionPairs[substitutionCount << 1];
                  int second = substitutionPairs[(substitutionCount << 1) + 1];
                  int team = MatchState.userTeam();
                  squads[0][first * 3 + 2][0] |= 16;
                  squads[0][second * 3 + 2][0] |= 32;
                  swapSquadRows(first, second);
                  MatchData.players[team][first][54] = second;
                  offset = slotOrder[first];
                  slotOrder[first] = slotOrder[second];
                  slotOrder[second] = offset;
                  offset = substitutionPairs[substitutionCount << 1];
                  substitutionPairs[substitutionCount << 1] = substitutionPairs[(substitutionCount << 1) + 1];
                  substitutionPairs[(substitutionCount << 1) + 1] = offset;
                  ++substitutionCount;
               }
               break;
            case 80:
               if ((keys & 3) != 0) {
                  setNumberLabel(0, 0, counterTable[0] + 1);
                  selectedIndex = 0;
               }

               // Picking a scenario either asks first (message 218) when a bonus item is pending
               // in flags[240], or starts it at once.
               if ((SoundPlayer.frameKeys & 80) != 0) {
                  flags[239] = counterTable[0];
                  if (flags[240] != 0) {
                     showMessage(218, 0, 35, 36, 0, 1, 22, 0, 305);
                  } else {
                     handleAction(menuId, 0);
                  }
               }
               break;
            case 81:
               helpTitle = 76;
               helpFirstPage = 262;
               helpText = 267;
               // Covers texts 262..266, giving 5 pages.
               helpPageCount = 266 - helpFirstPage + 1;
               break;
            case 82:
               helpTitle = 77;
               helpFirstPage = 272;
               helpText = 288;
               helpPageCount = 16;
               break;
            case 83:
               helpTitle = 75;
               helpText = 160;
               break;
            case 84:
               helpTitle = 31;
               helpText = 161;
               break;
            case 85:
               if (flags[205] == 1) {
                  flags[200] = flags[241];
                  flags[230] = flags[242];
               } else {
                  flags[200] = 0;
                  flags[230] = 0;
               }

               flags[232] = 0;
               flags[201] = 1;
               MatchState.gameMode = 2;
               matchSetupType = 2;
               flags[194] = 0;
               resetSaveData(false);
               resetOrder();
               break;
            case 86:
               if ((keys & 3) != 0 && helpPageCount != 0) {
                  selectedIndex = 0;
               }
               break;
            case 87:
               // Dialog targets: a value with a non-zero top byte runs handleAction with its low
               // 24 bits, a plain value switches screens, and -1 does nothing.
               if ((keys & 80) != 0 && counterTable[2] != -1) {
                  if (counterTable[2] >> 24 != 0) {
                     handleAction(menuId, counterTable[2] & 16777215);
                  } else {
                     updateScreen(counterTable[2]);
                  }
               }

               if ((keys & 32) != 0 && counterTable[3] != -1) {
                  if (counterTable[3] >> 24 != 0) {
                     handleAction(menuId, counterTable[3] & 16777215);
                  } else {
                     updateScreen(counterTable[3]);
                  }
               }
            }

            // items 5..24 select a slot in the line-up
            if (item >= 5 && item <= 24 && (keys & 80) != 0) {
               int slot = item - 5;
               int team = 0;
               int picked = slot;
               int status;
               // After three substitutions, with one slot already marked, a move between field
               // (below 11) and bench is refused with reason 4.
               if (substitutionCount >= 3 && counterTable[9] != 255 && (counterTable[9] >= 11 && slot < 11 || counterTable[9] < 11 && slot >= 11)) {
                  status = 4;
               } else {
                  int midFlags = seasonRecord[slotOrder[slot]] & 56;
                  int highFlags = seasonRecord[slotOrder[slot]] & 448;
                  // Outside edit mode, bits 6-8 give reason 0, bits 3-5 reason 5, and 6 means
                  // allowed. In edit mode, squad status bits decide, and a bench player with bits
                  // 3-5 or bit 2 is refused.
                  if (!editMode) {
                     if (highFlags != 0) {
                        status = 0;
                     } else if (midFlags != 0) {
                        status = 5;
                     } else {
                        status = 6;
                     }
                  } else {
                     char cell;
                     if (((cell = squads[0][slot * 3 + 2][0]) & 48) != 0) {
                        status = 3;
                     } else if ((cell & 64) != 0) {
                        status = 2;
                     } else if (slot < 11) {
                        if ((cell & 2) != 0) {
                           status = 1;
                        } else {
                           status = 6;
                        }
                     } else if (slot >= 11) {
                        if (midFlags != 0) {
                           status = 5;
                        } else if (highFlags != 0 || (cell & 4) != 0) {
                           status = 0;
                        } else {
                           status = 6;
                        }
                     } else {
                        status = 6;
                     }
                  }
               }

               int reason = status;
               // A pending bonus applies to the picked player according to flags[240]. When it
               // cannot apply, a message explains why and the bonus stays pending.
               if (bonusPending) {
                  int applied = 0;
                  switch(flags[240]) {
                  case 1:
                     // Bonus 1 needs both low bits 0-2 and score bits 8-15 set, and clears them
                     // together.
                     if ((seasonRecord[slotOrder[slot]] & 7) != 0 && (seasonRecord[20 + slotOrder[slot]] & 0xff00) != 0) {
                        seasonRecord[slotOrder[slot]] &= -8;
                        seasonRecord[20 + slotOrder[slot]] &= -65281;
                        applied = 1;
                     } else {
                        showMessage(308, 0, 33, 28, 0, 0, -1, 0, 310);
                     }
                     break;
                  case 2:
                     if ((seasonRecord[slotOrder[slot]] & 56) == 0) {
                        showMessage(306, 0, 33, 28, 1, 0, -1, 0, 310);
                     } else {
                        seasonRecord[slotOrder[slot]] &= -57;
                        applied = 1;
                     }
                     break;
                  case 3:
                     if ((seasonRecord[slotOrder[slot]] & 448) == 0) {
                        showMessage(307, 0, 33, 28, 1, 0, -1, 0, 310);
                     } else {
                        seasonRecord[slotOrder[slot]] &= -449;
                        applied = 1;
                     }
                     break;
                  case 4:
                     // Cannot be applied twice to the same player, or to the player recorded in
                     // seasonRecord[73].
                     if ((squads[0][slot * 3 + 2][0] & 8) == 0 && seasonRecord[40 + slotOrder[slot]] != 1 && seasonRecord[73] != slotOrder[slot]) {
                        squads[0][slot * 3 + 2][0] |= 8;
                        seasonRecord[40 + slotOrder[slot]] = 1;
                        applied = 1;
                     } else {
                        showMessage(309, 0, 33, 28, 1, 0, -1, 0, 310);
                     }
                  }

                  if (applied != 0) {
                     bonusPending = false;
                     saveOrLoadRecord(seasonRecord, 31, true);
                     updateScreen(25);
                     flags[240] = 0;
                  }
               } else if (screenState == 1) {
                  // The first valid pick marks the slot in counterTable[9]; the second completes
                  // the move, and 255 means no slot is marked.
                  if (reason != 6) {
                     showMessage(311, reason, 33, 28, 1, 0, -1, 0, 310);
                  } else if (counterTable[9] != 255) {
                     int other = counterTable[9];
                     counterTable[9] = 255;
                     int reload = 1;
                     if (picked != other) {
                        // In edit mode, a field-bench pair becomes a substitution stored lower
                        // slot first and confirmed on screen 19, instead of an immediate swap.
                        if (((picked < 11 ? 1 : 0) & (other < 11 ? 1 : 0)) == 0 && ((picked >= 11 ? 1 : 0) & (other >= 11 ? 1 : 0)) == 0 && editMode) {
                           // a substitution between field and bench is confirmed first
                           if (picked > other) {
                              int tmp = picked;
                              picked = other;
                              other = tmp;
                           }

                           substitutionPairs[substitutionCount << 1] = picked;
                           substitutionPairs[(substitutionCount << 1) + 1] = other;
                           updateScreen(19);
                           reload = 0;
                        } else {
                           int high = other;
                           int low = picked;
                           if (picked > high) {
                              int tmp = low;
                              low = high;
                              high = tmp;
                           }

                           // A plain swap exchanges slot order and squad rows; while editing, the
                           // match ratings of two starters are exchanged too.
                           int saved = slotOrder[low];
                           slotOrder[low] = slotOrder[high];
                           slotOrder[high] = saved;
                           swapSquadRows(low, high);
                           if (editMode && low < 11 && high < 11 && team >= 0) {
                              int[] firstStats = MatchData.players[team][low];
                              int[] secondStats = MatchData.players[team][high];
                              swapValues(firstStats, secondStats, 45);
                              swapValues(firstStats, secondStats, 42);
                              swapValues(firstStats, secondStats, 33);
                              swapValues(firstStats, secondStats, 43);
                              swapValues(firstStats, secondStats, 44);
                              swapValues(firstStats, secondStats, 32);
                              swapValues(firstStats, secondStats, 30);
                              swapValues(firstStats, secondStats, 31);
                              swapValues(firstStats, secondStats, 34);
                              swapValues(firstStats, secondStats, 35);
                              swapValues(firstStats, secondStats, 28);
                              swapValues(firstStats, secondStats, 29);
                              swapValues(firstStats, secondStats, 39);
                              swapValues(firstStats, secondStats, 37);
                              swapValues(firstStats, secondStats, 36);
                              swapValues(firstStats, secondStats, 38);
                              // exchange the two marker bits of entry 10
                              int firstBits = firstStats[10] & 285212672;
                              int secondBits = secondStats[10] & 285212672;
                              firstStats[10] &= -285212673;
                              secondStats[10] &= -285212673;
                              firstStats[10] |= secondBits;
                              secondStats[10] |= firstBits;
                           }
                        }
                     }

                     if (reload != 0) {
                        loadPlayerStats(false);
                     }
                  } else {
                     counterTable[9] = picked;
                  }
               }
            }
            break;
         case 2:
            syncVariables(true);
            // Menu 2 stores its counters and runs handleAction with flags[0] as the subcode.
            handleAction(menu, flags[0]);
            break;
         case 3:
            switch(item) {
            case 1:
               if ((keys & 64) != 0) {
                  SoundPlayer.setSoundEnabled(counterTable[0] == 1);
                  MatchState.playSound(15);

                  try {
                     Thread.sleep(500L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 4:
               if ((keys & 64) != 0) {
                  SoundPlayer.setVibrationEnabled((vibrationSetting = counterTable[2]) == 1);
                  if (vibrationSetting == 1) {
                     SoundPlayer.vibrate(200);
                  }

                  try {
                     Thread.sleep(200L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 10:
               if ((keys & 64) != 0) {
                  if (MatchState.phase == 6) {
                     int previous = MatchState.stage;
                     MatchState.timer = 0;
                     ++MatchState.stage;
                     // Moving past stages 2, 4, 8, 10 or 14 shows comment 7 and waits 30 ticks;
                     // from stage 3 to 4, for example, the comment appears.
                     if (previous < 2 && MatchState.stage > 1 || previous < 4 && MatchState.stage > 3 || previous < 8 && MatchState.stage > 7 || previous < 10 && MatchState.stage > 9 || MatchState.stage > 14) {
                        MatchRenderer.showManagerComment(7);
                        MatchState.phase = 4;
                        MatchState.delay = 30;
                     } else {
                        MatchState.phase = 0;
                        MatchState.delay = 0;
                     }
                  } else {
                     MatchState.phase = 0;
                     MatchState.delay = 0;
                  }

                  GameCanvas.setScene(6);
               } else if ((keys & 32) != 0) {
                  if (MatchState.phase == 6) {
                     MatchState.phase = 0;
                     MatchState.delay = 0;
                     GameCanvas.setScene(6);
                  } else {
                     GameCanvas.entryScreen = 11;
                     GameCanvas.setScene(3);
                  }
               }
            }
         }

         return keys;
      }
   }

    /**
     * Menu 1 subcodes: 0 sets up and starts a match, 1 saves and leaves, 3 returns from a match to
     * the menus, 4 goes back to the match or to screen 2, 5 resumes. Code 2 leaves for scene 2,
     * and code 3 covers in-match choices.
     */
    private static void handleAction(int code, int subCode) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        boolean resumed = true;
        outer: switch (code) {
            case 1:
                switch (subCode) {
                    case 0: {
                        // A new match resets teams and match state, and clears each player's value
                        // 43.
                        MatchData.resetTeams();
                        editMode = false;
                        MatchState.options = flags[9];
                        resumed = false;
                        for (int z = 0; z < 2; z++) {
                            for (int t = 0; t < 11; t++) {
                                MatchData.players[z][t][43] = 0;
                            }
                        }
                        MatchState.pendingData = null;
                        MatchState.reset();
                        int awayStartPos = flags[201];
                        // pickedTeams holds home position, home table, away position and away
                        // table.
                        int[] pickedTeams = {flags[200], flags[230], awayStartPos, flags[232]};
                        myTeamPlaying = false;
                        // flags[4] is inverted into the difficulty level, so a flags[4] of 0 gives
                        // level 3, and MatchData's factor is 20 for each level.
                        difficulty = 3 - flags[4];
                        MatchData.difficultyFactor = 20 * difficulty;
                        MatchData.setupTeams();
                        MatchData.setupPitch();
                        boolean initialSide = true;

                        int homeTable = flags[230];
                        int awayTable = flags[232];
                        int homePos = flags[200];
                        int awayPos = flags[201];
                        for (int z = 0; z < 2; z++) {
                            shortNames[z] = new TextBuffer();
                            teamNames[z] = new TextBuffer();
                        }
                        if (flags[194] == 2) {
                            // In the league, the fixture containing the user's team replaces the
                            // chosen teams. Rank and points are read for both sides, and
                            // seasonRecord[60] stores the opponent as position | table << 8.
                            buildRoundSchedule();

                            homePos = flags[233];
                            awayPos = flags[234];
                            matchSetupType = 1;

                            sortStandings();
                            if (flags[192] == homePos) {
                                userRank = findTeamRank(homePos);
                                opponentRank = findTeamRank(awayPos);
                                userPoints = getTeamPoints(homePos);
                                opponentPoints = getTeamPoints(awayPos);
                                seasonRecord[60] = awayPos | (awayTable << 8);
                            } else {
                                initialSide = false;
                                userRank = findTeamRank(awayPos);
                                opponentRank = findTeamRank(homePos);
                                userPoints = getTeamPoints(awayPos);
                                opponentPoints = getTeamPoints(homePos);

                                seasonRecord[60] = homePos | (homeTable << 8);
                            }
                        } else if (flags[194] == 3) {
                            if (!editMode) {
                                // A scenario takes 13 preset values from flags[239] * 13 and draws
                                // random teams until their ratings equal preset entries 10 and 11.
                                int presetOffset = flags[239] * 13;
                                int presetLength = 13;
                                int[] preset = new int[presetLength];
                                for (int k = 0; k < presetLength; k++) {
                                    preset[k] = presets[presetOffset + k];
                                }
                                clearSquadStatus();
                                for (int k = 0; k < presetLength; k++) {
                                    defaultValues[k] = preset[k];
                                }
                                scenarioPending = true;

                                int pickedLeftId;
                                int pickedLeftPos;

                                int pickedRightId;
                                int pickedRightPos;

                                // pick random teams until their values match the preset
                                do {
                                    pickedLeftId = (MathUtil.nextRandom() & 0xff) % 5;
                                    int leftTable = readShort((pickedLeftId << 1) + 1);
                                    byte leftTableSize = data[leftTable];
                                    pickedLeftPos = (MathUtil.nextRandom() & 0xff) % leftTableSize;
                                } while (readTeamRating(pickedLeftId, pickedLeftPos) != preset[10]);
                                do {
                                    pickedRightId = (MathUtil.nextRandom() & 0xff) % 5;
                                    int rightTable = readShort((pickedRightId << 1) + 1);
                                    byte rightTableSize = data[rightTable];
                                    pickedRightPos = (MathUtil.nextRandom() & 0xff) % rightTableSize;
                                } while (readTeamRating(pickedRightId, pickedRightPos) != preset[11]);
                                flags[200] = pickedLeftPos;
                                flags[230] = pickedLeftId;
                                flags[201] = pickedRightPos;
                                flags[232] = pickedRightId;
                                homeTable = flags[230];
                                awayTable = flags[232];
                                homePos = flags[200];
                                awayPos = flags[201];
                                // The teams just picked replace the ones the array was built from.
                                pickedTeams = new int[]{flags[200], flags[230], flags[201], flags[232]};
                            }
                            matchSetupType = 3;
                            MatchState.gameMode = 1;
                        }
                        int[] setup = new int[12];

                        // Kit colours are resolved before either setup array copies them.
                        computePalette(homeTable, homePos, awayTable, awayPos, true);
                        int homeRecord = readShort((homePos << 1) + readShort((homeTable << 1) + 1) + 1);
                        // Table 5 takes its names from label tables 242 and 252 instead of
                        // from the record bytes.
                        if (homeTable == 5) {
                            loadText(teamNames[0], 242, homePos);
                            loadText(shortNames[0], 252, homePos);
                        } else {
                            shortNames[0] = readText(data, homeRecord + 16, 3);
                            int nameLength = 0;
                            while (nameLength < 16 && data[homeRecord + nameLength] != 0) {
                                nameLength++;
                            }
                            teamNames[0] = readText(data, homeRecord, nameLength);
                        }
                        // The setup array for MatchState.setTeam holds: 0 home flag, 1-2 formation
                        // values, 3 side, 5-9 kit colours, 10 rating.
                        setup[0] = 1;
                        // A league team other than the user's uses the formation stored in its own
                        // record.
                        if ((flags[194] == 2) && (homePos != flags[192])) {
                            setup[1] = data[homeRecord + 27] >> 4 & 0xf;
                            setup[2] = 1;
                        } else {
                            setup[1] = (byte) flags[202];
                            setup[2] = (byte) flags[203];
                        }
                        setup[3] = 0;
                        setup[4] = 0;
                        for (int k = 0; k < 5; k++) {
                            setup[5 + k] = kitColors[0][k];
                        }
                        setup[10] = readTeamRating(homeTable, homePos);
                        MatchState.setTeam(0, setup);
                        // Player records follow a 30-byte team header.
                        homeRecord += 30;

                        loadSquad(0, homeRecord, setup, initialSide);

                        int awayRecord = readShort((awayPos << 1) + readShort((awayTable << 1) + 1) + 1);
                        if (awayTable == 5) {
                            loadText(teamNames[1], 242, awayPos);
                            loadText(shortNames[1], 252, awayPos);
                        } else {
                            int nameLength = 0;
                            while (nameLength < 16 && data[awayRecord + nameLength] != 0) {
                                nameLength++;
                            }
                            teamNames[1] = readText(data, awayRecord, nameLength);
                            shortNames[1] = readText(data, awayRecord + 16, 3);
                        }
                        setup[0] = 0;
                        if ((flags[194] == 2) && (awayPos != flags[192])) {
                            setup[1] = data[awayRecord + 27] >> 4 & 0xf;
                            setup[2] = 1;
                        } else {
                            setup[1] = (byte) flags[202];
                            setup[2] = (byte) flags[203];
                        }
                        setup[3] = 1;
                        setup[4] = 0;
                        for (int k = 0; k < 5; k++) {
                            setup[5 + k] = kitColors[1][k];
                        }
                        setup[10] = readTeamRating(awayTable, awayPos);
                        MatchState.setTeam(1, setup);
                        awayRecord += 30;

                        loadSquad(1, awayRecord, setup, !initialSide);

                        for (int z = 0; z < 2; z++) {
                            short[] teamState = MatchData.teams[z];
                            // pickedTeams holds pairs of (position, table): entries
                            // 2z and 2z+1 belong to team z. Note that readTableEntry takes them in
                            // that order.
                            int teamRecord = readTableEntry(pickedTeams[z << 1],
                                    pickedTeams[(z << 1) + 1]);
                            teamState[14] = (short) (data[teamRecord + 29] & 0xff);
                            teamState[2] = 3;
                            teamState[1] = 0;
                            teamState[10] = 0;
                            teamState[7] = 0;
                            teamState[11] = 0;
                            teamState[9] = 0;
                            teamState[8] = 0;
                            teamState[12] = 0;
                            teamState[6] = 0;
                            // teamState[0] bit 1 marks the team the user controls. In game mode 5
                            // the home team has it and bit 0 is set for the away team.
                            if (MatchState.gameMode == 5) {
                                teamState[0] |= (short) ((z == 0) ? 2 : 0);
                                teamState[0] |= (short) z;
                            } else if (flags[194] == 2) {
                                if (pickedTeams[z << 1] == flags[192]) {
                                    teamState[0] |= 2;
                                } else {
                                    teamState[0] = teamState[0];
                                }
                            } else {
                                teamState[0] |= (short) ((z == 0) ? 2 : 0);
                            }

                            if ((teamState[0] & 2) == 2) {
                                MatchData.activePlayer = MatchData.players[z][1];
                                if ((pickedTeams[z << 1] == flags[241]) && (pickedTeams[(z << 1) + 1] == flags[242])) {
                                    myTeamPlaying = true;
                                }
                            }
                            MatchData.players[z][0][40] = 0;
                            int slot = 1;
                            for (int line = 1; line < Formations.layouts[teamState[4]][0] + 1; line++) {
                                for (int count = 0; count < Formations.layouts[teamState[4]][line]; count++) {
                                    MatchData.players[z][slot++][40] = line;
                                }
                            }

                            for (int k = 0; k < 11; k++) {
                                initPlayerSlot(MatchData.players[z][k], k, k, slotOrder[k], z);
                            }
                        }
                        if ((MatchState.gameMode != 5) && (flags[194] == 2) && (awayStartPos == flags[192])) {
                            flags[200] = awayStartPos;
                            flags[202] = flags[189];
                            flags[203] = flags[190];
                        }
                        Formations.apply();
                        // flags[3] picks the match length from lengthTable; its default of 1 gives
                        // 3.
                        MatchState.setDuration(lengthTable[flags[3]]);
                        // A single match kicks off with the home team, unless in mode 3. Mode 1
                        // uses flags[195], and others choose at random.
                        switch (flags[194]) {
                            case 0:
                                if (MatchState.gameMode != 3) {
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
                        if (MatchRenderer.kickoffTeam == 0) {
                            MatchState.startPosition = 222;
                            break;
                        } else {
                            MatchState.startPosition = 244;
                            break;
                        }
                    }
                    case 1:
                        if (flags != null) {
                            saveMenu();
                        }
                        GameCanvas.setStage(4);
                        break outer;
                    case 2:
                        break;
                    case 3:
                        editMode = false;
                        GameCanvas.entryScreen = 2;
                        saveOrLoadRecord(seasonRecord, 31, false);
                        saveOrLoadRecord(conditionRecord, 32, false);
                        GameCanvas.setScene(3);
                        updateScreen(2);
                        myTeamPlaying = false;
                        break outer;
                    case 4:
                        if (editMode) {
                            handleAction(code, 2);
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
                // pair indices from substitutionsDone up to but not including substitutionCount.
                if (editMode) {
                    int team = MatchState.applyLineUpChanges();
                    int teamOffset = readTableEntry(flags[200], flags[230]) + 30;
                    for (int pair = substitutionsDone; pair < substitutionCount; pair++) {
                        int slot = substitutionPairs[(pair << 1) + 1];
                        int order = slotOrder[slot];
                        int[] stats = computePlayerStats(order, team, teamOffset);
                        applyRatings(MatchData.playerSlots[(pair << 1) + 1], stats);
                        initPlayerSlot(MatchData.playerSlots[(pair << 1) + 1], slot, slot, order, team);
                    }
                }
                // Falls through here from subcodes 0 and 2 and enters the match scene with the
                // option settings.
                MatchRenderer.frameCounter = 0;
                roundsLeft = flags[1];
                GameCanvas.setScene(5);
                MatchState.resumed = resumed;
                MatchData.settings[0] = (byte) (flags[5] + 1);
                MatchData.settings[1] = (byte) (flags[6] + 1);
                MatchData.settings[2] = (byte) (flags[7] + 1);
                break;

            case 2:
                GameCanvas.entryScreen = -1;
                // Leaving the menus takes the sound state from GameScreen and rebuilds the loading
                // label.
                SoundPlayer.setSoundEnabled(GameScreen.soundEnabled);
                menuFlags = GameScreen.soundEnabled ? 0 : 1;
                buildLabelImage();
                GameCanvas.setScene(2);
                return;

            case 3:
                // Soft keys during play depend on whether a replay runs or a set piece is waiting.
                if (MatchRenderer.replayActive) {
                    setSoftKeys(329, 28);
                    MatchRenderer.rewindTapped = false;
                    MatchRenderer.forwardTapped = false;
                    MatchRenderer.rewindHeld = false;
                    MatchRenderer.forwardHeld = false;
                } else if ((MatchState.state == 1) && ((MatchState.subState & 0x1001) != 0)) {
                    setSoftKeys(28, 330);
                } else {
                    setSoftKeys(28, 28);
                }
                switch (subCode) {
                    case 0:
                        MatchState.resumed = false;
                        // With rounds left in flags[1], the next round starts; otherwise play
                        // resumes, closing any substitutions still open.
                        if (flags[1] > 0) {
                            MatchState.startRound(++MatchState.round);
                        } else {
                            // Substitutions still pending are closed before play resumes.
                            if (substitutionsDone != substitutionCount) {
                                MatchState.closeSubstitutions();
                            }
                            MatchState.resumePlay();
                        }
                        GameCanvas.setScene(6);
                        frameCounter = 0;
                        return;
                    case 1:
                        editMode = false;
                        saveOrLoadRecord(seasonRecord, 31, false);
                        saveOrLoadRecord(conditionRecord, 32, false);
                        GameCanvas.entryScreen = -1;
                        GameCanvas.setScene(3);
                        myTeamPlaying = false;
                        return;
                    case 2:
                    case 3:
                        // Subcodes 2 and 3 open menu screens 32 or 5 in edit mode for changes
                        // during the match.
                        if (subCode == 2) {
                            GameCanvas.entryScreen = 32;
                        } else {
                            GameCanvas.entryScreen = 5;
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

    /**
     * Writes value as decimal text into labels[0][slot].
     */
    public static void setNumberLabel(int category, int slot, int value) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        scratchText.setLength(0);
        scratchText.append(value);
        // Only labels[0] is written, so the category argument has no effect. The copy is needed
        // because scratchText is reused on every call.
        labels[0][slot] = scratchText.build();
    }

    /**
     * Loads the chosen teams' names, rating flags and table sprites, and builds shirt sprites with
     * computePalette. Team 1's position counter wraps over its table size through counterLimits.
     */
    private static void buildShirts(boolean withSecondTeam) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        loadTeamNames(0, counterTable[0]);

        int homeTable = counterTable[0];
        int homePos = counterTable[1];
        int awayTable = 0;
        int awayPos = 0;
        int homeStrength = readTeamRating(homeTable, homePos);
        // Home rating flags go to counters 21-24, away to 31-34.
        setThresholdFlags(homeStrength, 20);
        counterLimits[1] = (byte) (data[readShort((counterTable[0] << 1) + 1)] | 0x80);
        if (withSecondTeam) {
            loadTeamNames(1, counterTable[2]);
            awayTable = counterTable[2];
            awayPos = counterTable[3];
            int awayStrength = readTeamRating(awayTable, awayPos);
            setThresholdFlags(awayStrength, 30);
            counterLimits[3] = (byte) (data[readShort((counterTable[2] << 1) + 1)] | 0x80);
        }

        computePalette(homeTable, homePos, awayTable, awayPos, withSecondTeam);

        menuSprites[2] = tableSprites[counterTable[0]];
        if (withSecondTeam) {
            menuSprites[3] = tableSprites[counterTable[2]];
        }
        menuSprites[0] = Sprite.loadPaletted("/mshirt.png", kitPalettes[0], 0, 13, 1, false);
        if (withSecondTeam) {
            menuSprites[1] = Sprite.loadPaletted("/mshirt.png", kitPalettes[1], 0, 13, 1, false);
        }
    }

    private static void refreshShirt(int swapMode) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        boolean withSecondTeam = (swapMode == 2);
        // Each team owns two adjacent counterTable entries, with the table id at an even index and
        // the position after it. For counter 2 or 3 this gives posIndex = 3, meaning team 1's
        // position.
        int posIndex = (counter / 2 << 1) + 1;
        // The table size is the first byte of the table's section in data.
        int tableSize = data[readShort((counterTable[posIndex - 1] << 1) + 1)];
        if ((counter & 1) == 0) {
            counterTable[posIndex] = 0;
            counterLimits[posIndex] = (byte) (tableSize | 0x80);
            loadTeamNames(counter / 2, counterTable[posIndex - 1]);
        }
        // wrap the selection around the available entries
        if (counterTable[posIndex] < 0) {
            // This wraps in both directions: -1 becomes the last entry, and tableSize becomes 0.
            counterTable[posIndex] = tableSize - 1;
        }
        if (counterTable[posIndex] >= tableSize) {
            counterTable[posIndex] = 0;
        }
        computePalette(
                counterTable[0],
                counterTable[1],
                counterTable[2],
                counterTable[3],
                withSecondTeam);

        menuSprites[0] = Sprite.loadPaletted("/mshirt.png", kitPalettes[0], 0, 13, 1, false);
        menuSprites[2] = tableSprites[counterTable[0]];
        if (withSecondTeam) {
            menuSprites[3] = tableSprites[counterTable[2]];
        }

        int homeStrength = readTeamRating(
                counterTable[0], counterTable[1]);
        setThresholdFlags(homeStrength, 20);
        if (withSecondTeam) {
            menuSprites[1] = Sprite.loadPaletted("/mshirt.png", kitPalettes[1], 0, 13, 1, false);
            int awayStrength = readTeamRating(
                    counterTable[2], counterTable[3]);
            setThresholdFlags(awayStrength, 30);
        }
    }

    /**
     * Picks kits and writes kit colours and shirt palettes for both teams. Records come from the
     * two-level offset tables. A clash tries away kit 2, then home kit 2, and otherwise keeps away
     * kit 2.
     */
    private static void computePalette(int homeTable, int homePos, int awayTable, int awayPos, boolean awayNeedsShirt) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        int[] records = {0, 0};
        int[] kitOffsets = {0, 0};
        records[0] = readShort((homePos << 1) + readShort((homeTable << 1) + 1) + 1);
        if (awayNeedsShirt) {
            records[1] = readShort((awayPos << 1) + readShort((awayTable << 1) + 1) + 1);
        }

        // try the alternative kits while both teams' kits clash
        if (awayNeedsShirt && kitsClash(records[0], records[1], kitOffsets[0], kitOffsets[1])) {
            kitOffsets[1] = 4;
            if (kitsClash(records[0], records[1], kitOffsets[0], kitOffsets[1])) {
                kitOffsets[0] = 4;
                kitOffsets[1] = 0;
                if (kitsClash(records[0], records[1], kitOffsets[0], kitOffsets[1])) {
                    kitOffsets[1] = 4;
                    kitOffsets[0] = 0;
                }
            }
        }

        // Colours follow the table offsets: data[0] tables, then 4 bytes per colour. A kit byte's
        // low 6 bits pick the colour and its top 2 bits the pattern.
        int colorBase = (data[0] << 1) + 1;
        for (int team = 0; team < 2; team++) {
            int paletteIndex = 0;
            int pattern = data[records[team] + 20 + kitOffsets[team]] >> 6 & 0x3;
            kitColors[team][0] = readInt(
                    colorBase + ((data[records[team] + 20 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;
            kitColors[team][3] = readInt(
                    colorBase + ((data[records[team] + 20 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;
            kitColors[team][1] = readInt(
                    colorBase + ((data[records[team] + 20 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;
            kitColors[team][4] = readInt(
                    colorBase + ((data[records[team] + 22 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;
            kitColors[team][2] = readInt(
                    colorBase + ((data[records[team] + 19 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;
            paletteIndex = team << 1;
            teamColors[paletteIndex] = kitColors[team][0];
            paletteIndex++;
            teamColors[paletteIndex] = readInt(
                    colorBase + ((data[records[team] + 21 + kitOffsets[team]] & 0x3f) << 2)) & 0xffffff;

            // Pattern 1 puts the secondary colour into entries 1 and 3, pattern 2 only into entry
            // 3.
            switch (pattern) {
                default:
                    break;
                case 2:
                    kitColors[team][3] = teamColors[paletteIndex];
                    break;
                case 1:
                    kitColors[team][3] = teamColors[paletteIndex];
                    kitColors[team][1] = teamColors[paletteIndex];
                    break;
            }
        }

        for (int team = 0; team < 2; team++) {
            int pos;

            // The first three bytes of each kitPalettes row are zeroed, so the colour shades start at
            // index 3. With 4 colours x 3 shades x 3 channels, each row needs at least 39 entries.
            for (pos = 0; pos < 3; pos++) {
                kitPalettes[team][pos] = 0;
            }

            // three progressively darker shades of each colour, one byte per channel
            for (int color = 0; color < 4; color++) {
                for (int shade = 0; shade < 3; shade++) {
                    for (int channel = 0; channel < 3; channel++) {
                        // The shift amount -(channel - 2) << 3 comes to 16, 8 and 0 for channel = 0, 1,
                        // 2, so the three bytes hold red, green and blue of the packed 0xRRGGBB
                        // colour.
                        kitPalettes[team][pos] = (byte) (kitColors[team][color] >> (-(channel - 2) << 3));

                        // Shade shade darkens each channel by (50 - 10 * shade) * shade, which is 0,
                        // 40 and 60 for shades 0, 1 and 2. A channel below that amount is clamped
                        // to 0 rather than allowed to wrap as a byte.
                        if ((kitPalettes[team][pos] & 0xff) - (50 - 10 * shade) * shade < 0) {
                            kitPalettes[team][pos] = 0;
                        } else {
                            kitPalettes[team][pos] -= (50 - 10 * shade) * shade;
                        }

                        pos++;
                    }
                }
            }
        }
    }

    /**
     * Fills slot-screen counters: stripe colours and styles at 10 + row and 220 + row, line
     * colours at 61 + row and line numbers at 240 + row, then position codes at 30-40.
     */
    private static void buildSlotLayout() {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        int row = 0;
        int colorSlot = 10;
        int formationRow = flags[202] + 1;
        int[] lineColors = {12355349, 1094478, 2663930, 15478582, 0};

        for (int line = 0; line < 5; line++) {
            // formationLines[formationRow] holds the player count per formation line. Row 0 holds each line's
            // colour, and formationRow is the formation index plus one.
            for (int count = formationLines[formationRow][line]; count > 0; count--) {
                counterTable[colorSlot] = formationLines[0][line];
                if ((row & 1) == 0) {
                    counterTable[row + 10] = 3026477;
                    counterTable[row + 220] = 2;
                } else {
                    counterTable[row + 10] = 5395024;
                    counterTable[row + 220] = 1;
                }
                counterTable[row + 61] = lineColors[line];
                if (line < 4) {
                    counterTable[row + 240] = 4 + line;
                }
                // Nonzero bits 3..8 of the player's seasonRecord entry grey out the colour in the slot.
                if ((seasonRecord[slotOrder[colorSlot - 10]] & 0x1f8) != 0) {
                    counterTable[colorSlot] = 12040119;
                }
                if ((squads[0][row * 3 + 2][0] & 0x40) != 0) {
                    counterTable[row + 10] = 12040119;
                }
                colorSlot++;
                row++;
            }
        }
        // Outside screen 0, the cursor row is highlighted, and a marked row gets its own colour
        // and style 4.
        if (screenState != 0) {
            int marked;
            if ((marked = counterTable[9]) == counter) {
                counterTable[10 + counter] = 16070205;
                counterTable[220 + counter] = 4;
            } else {
                counterTable[10 + counter] = 16777215;
                counterTable[220 + counter] = 0;
                if (marked != 255) {
                    counterTable[10 + marked] = 14688552;
                    counterTable[220 + marked] = 4;
                }
            }
        }
        int target = 30;
        int formation = flags[202];
        int k = 0;
        while (k < 11) {
            counterTable[target] = positionCodes[formation][k];
            target++;
            k++;
        }
    }

    /**
     * Standings hold five ints per team from flags 30: points, wins, draws, losses, goal
     * difference. The bubble sort orders by points, then goal difference, and writes team and five
     * columns to counters 10 + 6 * rank.
     */
    private static void sortStandings() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        byte[] order = new byte[22];
        int teamCount = flags[193];
        int k = 0;
        while (k < teamCount) {
            order[k] = (byte) k;
            k++;
        }
        // bubble sort by points, then by the fifth table column
        int swapped = 1;
        while (swapped != 0) {
            swapped = 0;
            int pos = 0;
            while (pos < teamCount - 1) {
                int first = order[pos];
                int second = order[pos + 1];
                if (flags[30 + first * 5] < flags[30 + second * 5]
                        || (flags[30 + first * 5] == flags[30 + second * 5]
                        && flags[34 + first * 5] < flags[34 + second * 5])) {

                    order[pos] = (byte) second;
                    order[pos + 1] = (byte) first;
                    swapped = 1;
                }
                pos++;
            }
        }
        int rank = 0;
        while (rank < teamCount) {
            int team = order[rank];
            counterTable[10 + rank * 6] = team;
            counterTable[rank * 6 + 11] = flags[30 + team * 5];
            counterTable[rank * 6 + 12] = flags[31 + team * 5];
            counterTable[rank * 6 + 13] = flags[32 + team * 5];
            counterTable[rank * 6 + 14] = flags[33 + team * 5];
            counterTable[rank * 6 + 15] = flags[34 + team * 5];
            rank++;
        }
    }

    /**
     * Returns the team's rank in the sorted counters; a team not found also gives 0, the same as
     * first place.
     */
    private static int findTeamRank(int id) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return 0;
        }
        for (int rank = 0; rank < flags[193]; rank++) {
            if (counterTable[10 + rank * 6] == id) {
                return rank;
            }
        }
        return 0;
    }

    private static int getTeamPoints(int team) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        return flags[30 + team * 5];
    }

    // Helpers working on the team data bytes (data).

    // Reads a little-endian short at offset.
    private static int readShort(int offset)
    {
        // Reads data little-endian; data must be loaded by message 4 first.
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return 0;
        }
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    // Reads a little-endian int at offset.
    private static int readInt(int offset)
    {
        if (guardD != SplashCanvas.keyTable[11])
        {
            return 0;
        }
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    // Reads a team's rating from its record in the team data.
    private static int readTeamRating(int row, int col)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return 0;
        }
        // readShort(readShort(row*2+1) + col*2+1) + 29 is the offset in the cell data
        return ((data[readShort(readShort((row << 1) + 1) + (col << 1) + 1) + 29] - 47) * 85 >> 8) * 10;
    }

    // Reads the list of strings under one node into labels[row].
    private static void loadTeamNames(int row, int col)
    {
        // The table section's first byte is its entry count.
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        int offset = readShort((col << 1) + 1);
        int len    = data[offset];        // element count
        int filled = 0;
        for (int i = 0; i < len; i++)
        {
            // Column 5 writes to labels[row][i] through loadText. The other columns pack entries
            // through filled, so labels[row] must have at least len slots.
            if (col == 5)
            {
                // column 5 is handled separately
                loadText(labels[row][i], 242, i);
            }
            else
            {
                // the string's offset is the word at offset + i*2 + 1
                int strOffset = readShort(readShort((col << 1) + 1) + (i << 1) + 1);
                // the TextBuffer is built from the bytes in data
                labels[row][filled++] = readText(data, strOffset, 16);
            }
        }
    }

    // Loads the players' names and stats into labels[0] and counterTable.
    private static void loadPlayerStats(boolean flag)
    {
        // Reads the squad of the team at flags[230] and flags[200] from its 30-byte header onward,
        // filling names and display counters for each slot.
        if (guardKey9 != SplashCanvas.keyTable[9])
        {
            return;
        }
        int[] statBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int playerOffset = readShort(readShort((flags[230] << 1) + 1) + ((flags[200] << 1) + 1))
                + 0x1e;  // start of the records
        int nPlayers;
        int heroStart;
        // When flag is set, 19 players are read starting at slotOrder[1], which skips the entry at
        // index 0. Otherwise all 20 are read from index 0.
        if (flag)
        {
            nPlayers  = 0x13;
            heroStart = 1;
        }
        else
        {
            nPlayers  = 0x14;
            heroStart = 0;
        }
        for (int i = 0; i < nPlayers; i++)
        {
            int recOffset = playerOffset;
            int j;
            // Records are variable length. A low-nibble length of 0 means 16 name bytes, and each
            // record is 1 length byte + name + 10 stat bytes. This loop skips
            // slotOrder[heroStart+i] records.
            for (j = 0; j < slotOrder[heroStart + i]; j++)
            {
                int nl = data[recOffset] & 0xf;
                if (nl == 0)
                {
                    nl = 0x10;
                }
                recOffset += (nl + 1) + 10;
            }
            if (!flag)
            {
                // keep the high 4 bits of the name length byte
                counterTable[i + 0x29] = (data[recOffset] >> 4) & 0xf;
            }
            int nameBytes = data[recOffset++] & 0xf;
            if (nameBytes == 0)
            {
                nameBytes = 0x10;
            }
            // decode the UTF-8 name into a char array
            int nameLen = nameBytes;
            int src = recOffset;
            char[] chars = new char[nameLen];
            for (int ci = 0; ci < nameLen; ci++)
            {
                // A lead byte with n high bits set starts an n-byte UTF-8 sequence, and its
                // continuation bytes are folded into one char. 0xC3 0xA9 becomes 0xE9.
                if ((data[ci + src] & 0x80) != 0)
                {
                    int nBytes;
                    for (nBytes = 1; (data[ci + src] & (1 << (7 - nBytes))) != 0 && nBytes < 7; nBytes++)
                    {
                    }
                    int code = data[ci + src] & ((1 << (7 - nBytes)) - 1);
                    while (nBytes > 1)
                    {
                        code = (code << 6) | (data[ci + src + 1] & 0x3f);
                        nameLen--;
                        nBytes--;
                        src++;
                    }
                    chars[ci] = (char) code;
                }
                else
                {
                    chars[ci] = (char) data[ci + src];
                }
                if (data[ci + src] == 0)
                {
                    nameLen = ci;
                    break;
                }
            }
            labels[0][i] = new TextBuffer(chars, 0, nameLen);
            // This advances by the raw byte count nameBytes, not by the decoded length, so the stat block
            // is found correctly even when multi-byte characters are present.
            recOffset += nameBytes;
            int packed = 0;
            int shift  = nameBytes;
            for (int k = 0; k < 10; k++)
            {
                if (k == 0 || k == 5)
                {
                    packed   = readInt(recOffset);
                    recOffset += 4;
                    shift    = 0;
                }
                statBuf[k] = (packed >> shift) & 0x3f;
                shift += 6;
                // Raw 6-bit stats scale to 10-100: 63 gives (5670 + 32) / 63 + 10 = 100, and 0
                // gives 10.
                statBuf[k] = ((statBuf[k] * 90 + 0x20) / 63) + 10;
            }
            int capState = 0;
            int mainPlayer = slotOrder[i];
            if (seasonRecord[73] == mainPlayer)
            {
                capState = 2;
            }
            char slotState = squads[0][i * 3 + 2][0];
            // Status icon code; later checks win, so bit 2 beats bit 1, which beats 32, 16, 1 and
            // bit 8 or the chosen player.
            counterTable[i + 0xc8] = 5;
            if ((slotState & 8) != 0 || capState == 2)
            {
                counterTable[i + 0xc8] = 6;
            }
            if ((slotState & 1) != 0)
            {
                counterTable[i + 0xc8] = 1;
            }
            if ((slotState & 0x10) != 0)
            {
                counterTable[i + 0xc8] = 8;
            }
            if ((slotState & 0x20) != 0)
            {
                counterTable[i + 0xc8] = 7;
            }
            if ((slotState & 2) != 0)
            {
                counterTable[i + 0xc8] = 2;
            }
            if ((slotState & 4) != 0)
            {
                counterTable[i + 0xc8] = 3;
            }
            // Stats 5, 0, 7 and 8 go to counters 81, 101, 121 and 141 plus the slot, and the byte
            // after the stats, masked to 7 bits, goes to 180 + slot.
            counterTable[i + 0x51] = statBuf[5];
            counterTable[i + 0x65] = statBuf[0];
            counterTable[i + 0x79] = statBuf[7];
            counterTable[i + 0x8d] = statBuf[8];
            counterTable[i + 0xb4] = data[recOffset] & 0x7f;
        }
    }

    // Loads one side's squad into squads and MatchData.players.
    private static void loadSquad(int depth, int dataNode, int[] matchData, boolean isUserTeam)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // Bits 4-6 of the status are cleared before loading the squad.
        int tblIdx = isUserTeam ? 0 : altPage;
        int dp     = dataNode;
        for (int i = 0; i < 20; i++)
        {
            squads[tblIdx][i * 3 + 2][0] &= ~0x70;
        }
        for (int player = 0; player < 20; player++)
        {
            int idx;
            if (isUserTeam)
            {
                idx = 0;
                while (true)
                {
                    if (idx >= 20)
                    {
                        idx = -1;
                        break;
                    }
                    if (slotOrder[idx] == player)
                    {
                        break;
                    }
                    idx++;
                }
            }
            else
            {
                idx = player;
            }
            int fl = data[dp++] & 0xf;
            if (fl == 0)
            {
                fl = 0x10;
            }
            for (int ci = 0; ci < fl; ci++)
            {
                // Name bytes are copied undecoded and zero-filled to 17 chars; decodeUtf8 decodes
                // them when displayed.
                squads[tblIdx][idx * 3][ci] = (char) (data[dp++] & 0xff);
            }
            if (isUserTeam && seasonRecord[73] == player)
            {
                squads[tblIdx][idx * 3 + 2][0] |= 8;
            }
            for (int ci = fl; ci < 17; ci++)
            {
                squads[tblIdx][idx * 3][ci] = 0;
            }
            dp += 10;
            int[] entry = computePlayerStats(player, depth, dataNode);
            // The shirt number comes from computePlayerStats, and only rows 0-10 are rated in
            // MatchData.
            squads[tblIdx][idx * 3 + 1][0] = (char) entry[11];
            // Only the first 11 rows are copied into MatchData.players[depth].
            if (idx < 11)
            {
                applyRatings(MatchData.players[depth][idx], entry);
            }
        }
    }

    // Sets the grid's status bits from the saved data.
    private static void applyHistoryFlags(boolean fromSave)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        // The grid is always reset. The save-derived bits 2, 4 and 8 are set only when fromSave
        // is true.
        clearSquadStatus();
        if (fromSave)
        {
            for (int i = 0; i < 20; i++)
            {
                if ((seasonRecord[slotOrder[i]] & 0x38) != 0)
                {
                    squads[0][i * 3 + 2][0] |= 2;
                }
                if ((seasonRecord[slotOrder[i]] & 0x1c0) != 0)
                {
                    squads[0][i * 3 + 2][0] |= 4;
                }
                if (seasonRecord[40 + slotOrder[i]] != 0)
                {
                    squads[0][i * 3 + 2][0] |= 8;
                }
            }
        }
    }

    // Computes one player's stats from his record.
    private static int[] computePlayerStats(int slot, int depth, int dataNode)
    {
        // Skips slot variable-length records, then unpacks 10 six-bit stats from two little-endian
        // ints, scaled like loadPlayerStats. Stat 5 is further multiplied by 2.1 and stat 6 by
        // 0.4, so a raw 63 in stat 5 gives 210.
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return null;
        }
        int[] stats = new int[12];
        int offset = dataNode;
        for (int i = 0; i < slot; i++)
        {
            int nl = data[offset] & 0xf;
            if (nl == 0)
            {
                nl = 0x10;
            }
            offset += nl + 1 + 10;
        }
        int nl = data[offset] & 0xf;
        if (nl == 0)
        {
            nl = 0x10;
        }
        int dp     = offset + nl + 1;
        int packed = 0;
        int shift  = nl;
        for (int k = 0; k < 10; k++)
        {
            if (k == 0 || k == 5)
            {
                packed = readInt(dp);
                dp    += 4;
                shift  = 0;
            }
            stats[k] = (packed >> shift) & 0x3f;
            shift        += 6;
            stats[k]      = ((stats[k] * 90 + 0x20) / 63) + 10;
            if (k == 5)
            {
                stats[k] = stats[k] * 210 / 100;
            }
            else if (k == 6)
            {
                stats[k] = stats[k] * 40 / 100;
            }
        }
        // Bits 30-31 of the second word, bit 4 and bits 0-1 of the following byte are packed into
        // stats[10]; stats[11] is the 7-bit byte before it.
        byte saveLap  = (byte) ((packed >> shift) & 3);
        byte savePot  = (byte) (data[dp++] & 0x7f);
        byte saveFatigue = (byte) ((data[dp] >> 4) & 1);
        stats[10] = (((byte) (data[dp] & 7) & 0x03) << 3)
                  | ((saveLap & 0x03) << 1)
                  | (saveFatigue & 0x01);
        stats[11] = savePot;
        return stats;
    }

    // Whether two kits clash: equal colour codes (8 counting as 1), or 9 against 2 or 9.
    private static boolean kitsClash(int baseA, int baseB, int idxA, int idxB)
    {
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return false;
        }
        byte[] cond   = new byte[2];
        // The fourth byte of each 4-byte colour entry is a class code. Pattern 1 compares the
        // secondary colour at byte 21 instead of byte 20.
        int    condTable = (data[0] << 1) + 1 + 3;
        int    patternA = (data[baseA + 20 + idxA] >> 6) & 0x3;
        int    patternB = (data[baseB + 20 + idxB] >> 6) & 0x3;
        int    offA, offB;
        if (patternA == 1)
        {
            offA = 21;
        }
        else
        {
            offA = 20;
        }
        if (patternB == 1)
        {
            offB = 21;
        }
        else
        {
            offB = 20;
        }
        cond[0] = data[condTable + ((data[baseA + offA + idxA] & 0x3f) << 2)];
        cond[1] = data[condTable + ((data[baseB + offB + idxB] & 0x3f) << 2)];
        for (int k = 0; k < 2; k++)
        {
            if (cond[k] == 8)
            {
                cond[k] = 1;
            }
        }
        if (cond[0] == cond[1])
        {
            return true;
        }
        // 9 matches 2 or 9
        for (int bit = 0; bit < 2; bit++)
        {
            if (cond[bit] == 9 && (cond[bit ^ 1] == 2 || cond[bit ^ 1] == 9))
            {
                return true;
            }
        }
        return false;
    }

    // Builds the round's fixtures and records the pair that holds the flags[192] team.
    private static void buildRoundSchedule()
    {
        if (guardKey9 != SplashCanvas.keyTable[9])
        {
            return;
        }
        // The fixtures come from flags[185] and flags[193], the current round and team count.
        generateRoundRobin(flags[185], flags[193]);
        for (int i = 0; i < flags[193] / 2; i++)
        {
            if (roundFixtures[i][0] == flags[192] || roundFixtures[i][1] == flags[192])
            {
                flags[200] = flags[233] = roundFixtures[i][0];
                flags[201] = flags[234] = roundFixtures[i][1];
            }
        }
    }

    // Decodes UTF-8 from a char array.
    public static TextBuffer decodeUtf8(char[] chars, int offset, int length)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return null;
        }
        // Called on name arrays zero-filled to 17 chars, so the search always finds a zero.
        if (length == -1)
        {
            // With length == -1 the length runs up to the first NUL, so chars must contain one.
            length = 0;
            for (int k = 0; chars[k] != '\0'; k++)
            {
                length = k + 1;
            }
        }
        char[] decoded = new char[length];
        for (int k = 0; k < length; k++)
        {
            if ((chars[k + offset] & 0x80) != 0)
            {
                int j;
                for (j = 1; (chars[k + offset] & (1 << (7 - j))) != 0 && j < 7; j++)
                {
                }
                decoded[k] = (char) (chars[k + offset] & ((1 << (7 - j)) - 1));
                for (; j > 1; j--)
                {
                    decoded[k] = (char) ((decoded[k] << 6) | (chars[k + offset + 1] & 0x3f));
                    length--;
                    offset++;
                }
            }
            else
            {
                decoded[k] = chars[k + offset];
            }
            if (chars[k + offset] == '\0')
            {
                length = k;
                break;
            }
        }
        return new TextBuffer(decoded, 0, length);
    }

    // Reads a zero-terminated byte string through the shared buffer.
    private static TextBuffer readText(byte[] bytes, int offset, int length)
    {
        if (guardKey12 != SplashCanvas.keyTable[12])
        {
            return null;
        }
        for (int k = 0; k < length; k++)
        {
            if (bytes[k + offset] == 0)
            {
                length = k;
                break;
            }
        }
        // scratchText is shared; the returned copy keeps each result independent of later calls.
        scratchText.setLength(length);
        for (int m = 0; m < length; m++)
        {
            scratchText.setCharAt(m, (char) (bytes[m + offset] & 0xff));
        }
        return scratchText.build();
    }

    // Builds one round of a round-robin schedule.
    private static void generateRoundRobin(int round, int teamCount)
    {
        // Circle method over an even n: slot n - 1 stays fixed and the others rotate. With 4
        // teams, round 0 gives (0,3) and (1,2), and round 1 gives (3,2) and (0,1). With an odd
        // count, the extra slot becomes -1, a bye.
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        int n = teamCount;
        if ((n & 1) != 0)
        {
            n++;
        }
        int state;
        int roundIndex;
        // flags[140 + round] holds the shuffled round; a negative value -r - 1 plays round r with
        // home and away swapped.
        if ((state = flags[round + 0x8c]) < 0)
        {
            roundIndex = -state - 1;
        }
        else
        {
            roundIndex = state;
        }
        int idxMatch = 0;
        int start;
        // Even rounds start at roundIndex/2. Odd rounds start halfway around the circle, so the fixed
        // slot n-1 alternates sides.
        if ((roundIndex & 1) == 0)
        {
            start = roundIndex / 2;
        }
        else
        {
            start = (n - 1) / 2 + roundIndex / 2 + 1;
        }
        for (int t = 0; t < n / 2; t++)
        {
            int teamA = (start + t) % (n - 1);
            int teamB;
            if (t == 0)
            {
                if ((roundIndex & 1) != 0  /* ODD  */)
                {
                    teamB = teamA;
                    teamA = n - 1;
                }
                else /* EVEN */
                {
                    teamB = n - 1;
                }
            }
            else
            {
                teamB = (n - 1 - t + start) % (n - 1);
            }
            if (teamB >= teamCount)
            {
                teamB = -1;
            }
            if (teamA >= teamCount)
            {
                teamA = -1;
            }
            if (state < 0)
            {
                roundFixtures[idxMatch][0] = (byte) teamB;
                roundFixtures[idxMatch][1] = (byte) teamA;
            }
            else
            {
                roundFixtures[idxMatch][0] = (byte) teamA;
                roundFixtures[idxMatch][1] = (byte) teamB;
            }
            idxMatch++;
        }
    }

    // Simulates the scores of the round's other matches and updates the standings.
    private static void playRound(int userResult)
    {
        // Simulates every other match of the round and records each result and the user's in
        // standings. A win gives 3 points, a draw 1 each; goal difference and games played are
        // updated too.
        if (guardKey12 != SplashCanvas.keyTable[12])
        {
            return;
        }
        int afterBye = 0;
        for (int i = 0; i < flags[193] / 2; i++)
        {
            // After a bye pair is seen, afterBye stays 1. Each later iteration then reads pair i+1
            // but writes to slot i, and the loop index still advances by one.
            if (roundFixtures[i][0] == -1 || roundFixtures[i][1] == -1)
            {
                afterBye = 1;
            }
            int target;
            if (afterBye == 0)
            {
                target = i;
            }
            else
            {
                target = i;
                i++;
            }
            int result;
            if (roundFixtures[i][0] != flags[192] && roundFixtures[i][1] != flags[192])
            {
                byte home = roundFixtures[i][0];
                byte away = roundFixtures[i][1];
                int[] goals  = new int[2];
                int[][] score = new int[2][5];
                goals[0] = 0;
                goals[1] = 0;
                int    tableOffset = readShort((flags[230] << 1) + 1);
                int    homeRecord  = readShort((home << 1) + tableOffset + 1);
                int    awayRecord  = readShort((away << 1) + tableOffset + 1);
                for (int k = 0; k < 5; k++)
                {
                    // Five zone strengths per side come from rating byte 29 plus random noise:
                    // 0-15 minus 6 at home, minus 7 away.
                    score[0][k] = data[homeRecord + 29] + ((random.nextInt() & 0xf) - 6);
                    score[1][k] = data[awayRecord + 29] + ((random.nextInt() & 0xf) - 7);
                }
                int attempts;
                int attacker;
                attempts = 7 + (random.nextInt() & 7);
                for (int side = 0; side < 2; side++)
                {
                    attacker          = side;
                    int zone          = 2;
                    for (int s = 0; s < attempts; s++)
                    {
                        // Possession moves through zones 0-4. Winning a duel advances a zone.
                        // Reaching zone 5 scores when a random byte is above 64, roughly three
                        // times in four, and restarts at zone 2. A lost duel hands over the ball
                        // in the mirrored zone.
                        if (score[attacker][zone]
                                + ((random.nextInt() >> 7) & 7) + 2
                              >= score[attacker ^ 1][4 - zone]
                                + (random.nextInt() & 7))
                        {
                            zone++;
                            if (zone == 5)
                            {
                                if (((random.nextInt() >> 9) & 0xff) > 64)
                                {
                                    goals[side]++;
                                    zone = 2;
                                }
                                else
                                {
                                    zone = 1;
                                }
                                attacker ^= 1;
                            }
                        }
                        else
                        {
                            attacker ^= 1;
                            zone     = 4 - zone;
                            if (zone <= 0)
                            {
                                zone = 1;
                            }
                        }
                    }
                }
                // The packed result holds away goals in the high 16 bits and home goals in the low
                // bits. A match involving flags[192] uses the userResult argument instead.
                result = (goals[1] << 16) | goals[0];
            }
            else
            {
                result = userResult;
            }
            byte home = roundFixtures[i][0];
            byte away = roundFixtures[i][1];
            int homeGoals    = result & 0xff;
            int awayGoals    = result >> 16;
            // i is restored so the result lands in the compacted slot target. Each slot uses
            // 4 ints starting at index 10.
            i = target;
            counterTable[0x0a + (i << 2)] = home;
            counterTable[0x0b + (i << 2)] = away;
            counterTable[0x0c + (i << 2)] = homeGoals;
            counterTable[0x0d + (i << 2)] = awayGoals;
            flags[home + 0xa2]++;
            flags[away + 0xa2]++;
            int homeBase   = home * 5;
            int awayBase   = away * 5;
            if (homeGoals == awayGoals)
            {
                flags[homeBase + 30]++;
                flags[awayBase + 30]++;
                flags[homeBase + 32]++;
                flags[awayBase + 32]++;
            }
            else if (homeGoals > awayGoals)
            {
                flags[homeBase + 30] += 3;
                flags[homeBase + 31]++;
                flags[awayBase + 33]++;
            }
            else
            {
                flags[awayBase + 30] += 3;
                flags[homeBase + 33]++;
                flags[awayBase + 31]++;
            }
            flags[homeBase + 34] += homeGoals - awayGoals;
            flags[awayBase + 34] += awayGoals - homeGoals;
        }
    }

    // Applies the settings of the chosen mode.
    private static void applyModeSettings()
    {
        // counterTable[1] values 0-4 pick fixed triples for counters 30-32.
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        switch (counterTable[1])
        {
            case 0:
                counterTable[30] = 3;
                counterTable[31] = 3;
                counterTable[32] = 1;
                break;
            case 1:
                counterTable[30] = 0;
                counterTable[31] = 0;
                counterTable[32] = 0;
                break;
            case 2:
                counterTable[30] = 1;
                counterTable[31] = 1;
                counterTable[32] = 1;
                break;
            case 3:
                counterTable[30] = 3;
                counterTable[31] = 3;
                counterTable[32] = 3;
                break;
            case 4:
                counterTable[30] = 2;
                counterTable[31] = 2;
                counterTable[32] = 1;
                break;
            default:
                break;
        }
    }

    // Saves or restores a state through saveMenu or loadMenu.
    public static void saveOrLoadRecord(int[] record, int recordId, boolean save)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // flags and menuId are swapped temporarily so that saveMenu and loadMenu act on the
        // given array. Nothing restores them if those calls throw.
        int[] savedFlags      = flags;
        int   savedId = menuId;
        flags  = record;
        menuId = recordId;
        if (save)
        {
            saveMenu();
        }
        else
        {
            loadMenu(menuId);
        }
        flags  = savedFlags;
        menuId = savedId;
    }

    /**
     * Starts a new season record with every player fit, at condition 5000. Entries 65 and 69 are
     * set to -101, so screen 26 hides them, and a random player from 1 to 19 goes to entry 73.
     * persist saves both records.
     */
    private static void resetSaveData(boolean persist)
    {
        if (guardD != SplashCanvas.keyTable[11])
        {
            return;
        }
        clearSquadStatus();
        for (int i = 0; i < 256; i++)
        {
            seasonRecord[i] = 0;
        }
        for (int i = 0; i < 20; i++)
        {
            conditionRecord[i] = 5000;
        }
        seasonRecord[61] = 0;
        seasonRecord[63] = 0;
        seasonRecord[65] = -101;
        seasonRecord[69] = -101;
        seasonRecord[73] = ((MathUtil.nextRandom() & 0xff) % 19) + 1;
        if (persist)
        {
            saveOrLoadRecord(seasonRecord, 31, true);
            saveOrLoadRecord(conditionRecord, 32, true);
        }
        applyHistoryFlags(false);
    }

    private static void resetOrder()
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // Makes display slot i show player i.
        for (int i = 0; i < 20; i++)
        {
            slotOrder[i] = i;
        }
    }

    // Loads the score data.
    private static void loadScores()
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        for (int i = 0; i < 20; i++)
        {
            // Bytes 0-2 of each player's score entry go to counters 81, 101 and 121 plus the slot.
            counterTable[i + 0x51] = seasonRecord[20 + slotOrder[i]] & 0xff;
            counterTable[i + 0x65] = (seasonRecord[20 + slotOrder[i]] >> 8) & 0xff;
            counterTable[i + 0x79] = (seasonRecord[20 + slotOrder[i]] >> 16) & 0xff;
        }
    }

    // Updates the arrow counters 251-254 from the list position.
    private static void updateScrollArrows()
    {
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return;
        }
        // Slots 0xfd and 0xfe are up/down arrows. Mode 0 uses animState 5–7, and mode 1 uses the
        // selection window. Any other mode shows both arrows.
        if (arrowMode == 0)
        {
            if (animState[7] < 0)
            {
                counterTable[0xfd] = 0;
                counterTable[0xfe] = 0;
            }
            else if (animState[6] == 0)
            {
                counterTable[0xfd] = 0;
                counterTable[0xfe] = 1;
            }
            else if (animState[5] >= animState[7])
            {
                counterTable[0xfd] = 1;
                counterTable[0xfe] = 0;
            }
            else
            {
                counterTable[0xfd] = 1;
                counterTable[0xfe] = 1;
            }
        }
        else if (arrowMode == 1)
        {
            if (selectedIndex <= 0)
            {
                counterTable[0xfd] = 0;
            }
            else
            {
                counterTable[0xfd] = 1;
            }
            if (selectedIndex + linesPerPage >= totalLines)
            {
                counterTable[0xfe] = 0;
            }
            else
            {
                counterTable[0xfe] = 1;
            }
        }
        else
        {
            counterTable[0xfd] = 1;
            counterTable[0xfe] = 1;
        }
        // Slots 0xfb and 0xfc are left/right arrows taken from animState 1–2. A negative limit
        // hides both.
        if (animState[2] < 0)
        {
            counterTable[0xfb] = 0;
            counterTable[0xfc] = 0;
            return;
        }
        if (animState[1] == 0)
        {
            counterTable[0xfb] = 0;
            counterTable[0xfc] = 1;
            return;
        }
        if (animState[1] >= animState[2])
        {
            counterTable[0xfb] = 1;
            counterTable[0xfc] = 0;
            return;
        }
        counterTable[0xfb] = 1;
        counterTable[0xfc] = 1;
    }

    /**
     * Copies computePlayerStats values into match player fields. Field 39 becomes 130 + stat5 *
     * 100 / 256, so 210 gives 212 before the cap at 280. Field 38 is (255 - field39) >> 3, taken
     * before the cap, which gives 5 for 212.
     */
    private static void applyRatings(int[] slots, int[] ratings) {
        if (guardD != SplashCanvas.keyTable[11]) return;
        slots[28] = ratings[0];
        slots[29] = ratings[1];
        slots[30] = ratings[2];
        slots[32] = ratings[3];
        slots[33] = ratings[4];
        slots[39] = 130 + (ratings[5] * 100 >> 8);
        slots[34] = ratings[6];
        slots[35] = ratings[7];
        slots[36] = 100 + ratings[8];
        slots[37] = ratings[9];
        slots[44] = ratings[10];
        // Difficulty 1 adds 55 to field 36 before the cap at 255.
        if (difficulty == 1) slots[36] += 55;
        slots[36] = MathUtil.min(slots[36], 255);
        slots[38] = 255 - slots[39] >> 3;
        slots[39] = MathUtil.min(slots[39], 280);
        slots[42] = slots[32];
        slots[31] = slots[30];
    }

    private static void shuffleSlotOrder(int count) {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        int index = 0;
        // Fills flags[140] onward with a random permutation of 0 to count - 1 by drawing again on
        // any repeat; count 0 writes nothing.
        while (index < count) {
            // draw until the value is not already used by an earlier slot
            while (true) {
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
        // Same as readShort(readShort(1 + 2*col) + 1 + 2*row): the offset of entry row in table
        // col.
        int offset = data[1 + (col << 1)] & 0xFF | (data[1 + (col << 1) + 1] & 0xFF) << 8;
        return data[offset + 1 + (row << 1)] & 0xFF | (data[offset + 1 + (row << 1) + 1] & 0xFF) << 8;
    }

    private static void initPlayerSlot(int[] slots, int slot, int heroIndex, int role, int team) {
        if (guardKey10 != SplashCanvas.keyTable[10]) return;
        slots[13] = slot;
        slots[54] = heroIndex;
        slots[45] = role;
        slots[10] = 0;
        slots[43] = 0;
        // Bit 0 of the team's state gives 128 in field 53. A player with squad bit 8 gets 10 more
        // in four ratings.
        slots[53] = (MatchData.teams[team][0] & 1) == 1 ? 128 : 0;
        slots[11] = 243;
        slots[12] = 486;
        if ((MenuScreen.squads[0][heroIndex * 3 + 2][0] & 8) != 0) {
            slots[36] += 10;
            slots[28] += 10;
            slots[35] += 10;
            slots[29] += 10;
        }
    }

    private static void buildStatsText() {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MenuScreen.labels[0][0] = MenuScreen.shortNames[0];
        MenuScreen.labels[0][1] = MenuScreen.shortNames[1];
        int zero = 0;
        // Possession share as a percentage: 30 against 20 gives 60 and 40. A home value of 0 gives
        // 0 and 100.
        if (MatchData.teams[0][7] > 0) {
            MenuScreen.counterTable[100] = MatchData.teams[0][7] * 100 / (MatchData.teams[0][7] + MatchData.teams[1][7]);
        } else {
            MenuScreen.counterTable[100] = 0;
        }
        MenuScreen.counterTable[101] = 100 - MenuScreen.counterTable[100];
        MenuScreen.counterTable[102] = MatchData.teams[0][6];
        MenuScreen.counterTable[103] = MatchData.teams[1][6];
        MenuScreen.counterTable[104] = MatchData.teams[0][8];
        MenuScreen.counterTable[105] = MatchData.teams[1][8];
        MenuScreen.counterTable[106] = MatchData.teams[0][9];
        MenuScreen.counterTable[107] = MatchData.teams[1][9];
        MenuScreen.counterTable[108] = MatchData.teams[0][10];
        MenuScreen.counterTable[109] = MatchData.teams[1][10];
        int statId = 100;
        for (int k = 0; k < 10; k++) {
            // Counters 100-109 are written into labels 2-11.
            setNumberLabel(0, k + 2, MenuScreen.counterTable[statId++]);
        }
        MenuScreen.scratchText.setLength(0);
        MenuScreen.scratchText.append(MenuScreen.shortNames[0]);
        MenuScreen.scratchText.append(" ");
        loadText(MenuScreen.currentText, 59, 0);
        MenuScreen.scratchText.append(MenuScreen.currentText);
        MenuScreen.scratchText.append(" ");
        MenuScreen.scratchText.append(MenuScreen.shortNames[1]);
        // Label 1 becomes the two short names with text 59 between them.
        MenuScreen.labels[0][1] = MenuScreen.scratchText.build();
    }

    /**
     * Applies the scenario preset. Score and stats come from values 2-3, and the clock from value
     * 0. Value 4 sets up players beforehand, and value 7 picks the starting state.
     */
    public static void applySettings() {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        MenuScreen.scenarioPending = false;
        MatchData.teams[0][6] = (short) MenuScreen.defaultValues[2];
        MatchData.teams[1][6] = (short) MenuScreen.defaultValues[3];
        if (MatchData.teams[0][6] != 0 || MatchData.teams[1][6] != 0) {
            for (int side = 0; side < 2; side++) {
                MatchData.teams[side][9] = (short) (MatchData.teams[side][6] + MathUtil.abs(MathUtil.nextRandom() % 3));
                MatchData.teams[side][8] = (short) (MatchData.teams[side][9] + MathUtil.abs(MathUtil.nextRandom() % 3));
            }
            // The leading side gets 60 and the other 40 in field 7, the share that buildStatsText
            // shows.
            if (MatchData.teams[0][6] > MatchData.teams[1][6]) {
                MatchData.teams[0][7] = 60;
                MatchData.teams[1][7] = 40;
            } else {
                MatchData.teams[0][7] = 40;
                MatchData.teams[1][7] = 60;
            }
        }
        MatchState.kind = MenuScreen.defaultValues[1];
        // minutesLeft * secondsPerMinute + secondsPerMinute - 1; for example 3 minutes of 10 seconds
        // give 39, written to both secondsLeft and scenarioSeconds.
        MatchState.secondsLeft = MatchState.scenarioSeconds = (MatchState.minutesLeft = MenuScreen.defaultValues[0]) * MatchState.secondsPerMinute + (MatchState.secondsPerMinute - 1);
        MatchState.side = MenuScreen.defaultValues[6];
        MatchData.heroIndices[0] = MenuScreen.defaultValues[8];
        MatchData.heroIndices[1] = MenuScreen.defaultValues[9];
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
            for (int round = 0; round < repeats; round++) {
                for (int cell = 0; cell < 11; cell++) {
                    if (MatchData.players[0][cell][40] == wanted) {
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
                } while ((MenuScreen.squads[0][MatchData.players[0][cell][54] * 3 + 2][0] & 7) != 0);
                if (action != 4) {
                    MatchData.players[0][cell][0] = -6553600;
                    MatchData.players[0][cell][1] = -6553600;
                    if (action == 2) {
                        MatchData.players[0][cell][43] = 2;
                    }
                } else {
                    MatchData.players[0][cell][0] = -262144;
                    MatchData.players[0][cell][1] = 1049395200;
                    MatchData.setMotion(MatchData.players[0][cell], 0, 0, 0, 81);
                }
                int row = MatchData.players[0][cell][54];
                MenuScreen.squads[0][row * 3 + 2][0] |= (char) action;
            }
        }
        // Preset value 7: 0-2 start a match state with fixed arguments, 3 does nothing, and 4
        // starts play through GameSetup.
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
                GameSetup.startPlay();
            default:
                break;
        }
    }

    private static void startMatch(int primary, int secondary) {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MatchState.teamIds[0] = MatchData.heroIndices[0];
        MatchState.teamIds[1] = MatchData.heroIndices[1];
        // Bit 2 marks the side given by preset value 6.
        for (int side = 0; side < 2; side++) {
            MatchData.teams[side][0] |= MatchState.side == side ? 4 : 0;
        }
        GameSetup.reset();
        MatchData.setStatus(0, 5);
        MatchData.setStatus(1, 5);
        MatchState.setState(primary, secondary, -1, -1);
    }

    /**
     * Swaps the three row arrays by reference, so name, number and status move together.
     */
    private static void swapSquadRows(int rowA, int rowB) {
        if (guardKey9 != SplashCanvas.keyTable[9]) return;
        for (int k = 0; k < 3; k++) {
            char[] tmp = MenuScreen.squads[0][rowA * 3 + k];
            MenuScreen.squads[0][rowA * 3 + k] = MenuScreen.squads[0][rowB * 3 + k];
            MenuScreen.squads[0][rowB * 3 + k] = tmp;
        }
    }

    private static void swapValues(int[] first, int[] second, int index) {
        if (guardKey12 != SplashCanvas.keyTable[12]) return;
        int tmp = first[index];
        first[index] = second[index];
        second[index] = tmp;
    }

    /**
     * Adds the user's result to the stats row and saves all 5 x 20 x 6 shorts as record
     * myteamstats.
     */
    static void saveMyTeamStats() {
        if (guardD != SplashCanvas.keyTable[11]) return;
        int teamId = MenuScreen.flags[241];
        int matchId = MenuScreen.flags[242];
        int base = teamId * 6 - 2;
        // The user's team is the one with bit 1 in its state.
        int mine = (MatchData.teams[0][0] & 2) == 2 ? 0 : 1;
        MenuScreen.myTeamStats[matchId][base + 2]++;
        MenuScreen.myTeamStats[matchId][base + 7] += MatchData.teams[mine ^ 1][6];
        MenuScreen.myTeamStats[matchId][base + 6] += MatchData.teams[mine][6];
        if (MatchData.teams[mine][6] > MatchData.teams[mine ^ 1][6]) {
            MenuScreen.myTeamStats[matchId][base + 3]++;
        } else if (MatchData.teams[mine][6] < MatchData.teams[mine ^ 1][6]) {
            MenuScreen.myTeamStats[matchId][base + 5]++;
        } else {
            MenuScreen.myTeamStats[matchId][base + 4]++;
        }
        myTeamPlaying = false;
        int errorCode = 0;
        // 5 x 20 x 6 shorts, stored high byte first
        byte[] buffer = new byte[1200];
        int pos = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 20; col++) {
                for (int slot = 0; slot < 6; slot++) {
                    buffer[pos] = (byte) (MenuScreen.myTeamStats[row][col * 6 + slot] >> 8);
                    buffer[pos + 1] = (byte) MenuScreen.myTeamStats[row][col * 6 + slot];
                    pos += 2;
                }
            }
        }
        if (!ResourceLoader.saveRecord("myteamstats", buffer, 1200)) {
            errorCode = 1;
        }
        int result = errorCode;
    }

    private static void setThresholdFlags(int value, int baseIndex) {
        if (guardKey12 != SplashCanvas.keyTable[12]) return;
        for (int step = 0; step < 5; step++) {
            // For steps 1-4, counter base + step is 1 when value < 50 + 10 * step. A value of 65
            // gives 0, 0, 1, 1, 1 for steps 0-4.
            if (step != 0 && value < 50 + step * 10) {
                MenuScreen.counterTable[baseIndex + step] = 1;
            } else {
                MenuScreen.counterTable[baseIndex + step] = 0;
            }
        }
    }

    private static void clearSquadStatus() {
        if (guardKey13 != SplashCanvas.keyTable[13]) return;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 20; col++) {
                // Clears the status char of all 20 rows in both tables.
                MenuScreen.squads[row][col * 3 + 2][0] = '\0';
            }
        }
    }

    private static int pickTactic() {
        if (guardKey12 != SplashCanvas.keyTable[12]) return 0;
        // diff is the user's goals minus the opponent's.
        int diff = MatchData.teams[MatchState.userTeam()][6] - MatchData.teams[MatchState.userTeam() ^ 1][6];
        int sumA = 0;
        int sumB = 0;
        int sumC = 0;
        int sumD = 0;
        int flagged = 0;
        int[] reasons = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int row = 0; row < 20; row++) {
            sumA += MatchData.heroStats[row][1];
            sumB += MatchData.heroStats[row][2];
            sumC += MatchData.heroStats[row][7];
            sumD += MatchData.heroStats[row][6];
        }
        // Each condition below marks a reason: score gaps against difficulty, low hero stat sums
        // and low ranks. Any flag sets adviceCode 10 or 11.
        if (diff < -2 && MenuScreen.difficulty < 3) {
            setNumberLabel(0, 0, -diff);
            MenuScreen.adviceCode = 10;
            reasons[0] = 1;
            flagged = 1;
        }
        if (diff > 2 && MenuScreen.difficulty > 1) {
            setNumberLabel(0, 0, diff);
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
        if (MatchState.attackRank < 3) {
            MenuScreen.adviceCode = 11;
            reasons[4] = 1;
            flagged = 1;
        }
        if (MatchState.defenceRank < 3) {
            MenuScreen.adviceCode = 11;
            reasons[5] = 1;
            flagged = 1;
        }
        if (MatchState.tempoRank < 3) {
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
            // Picks one flagged reason at random; with none, 0 is returned.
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
        int imageLength = ResourceLoader.fileSize("/mbg.png");
        byte[] tint = new byte[3];
        MenuScreen.menuSprites[4] = null;
        byte[] imageData = ResourceLoader.loadBytes("/mbg.png");
        // The background tint comes from the user's team record at flags[242] and flags[241].
        int slot = readShort((MenuScreen.flags[241] << 1) + readShort((MenuScreen.flags[242] << 1) + 1) + 1);
        int mode = MenuScreen.data[slot + 20] >> 6 & 3;
        byte paletteType = MenuScreen.data[(MenuScreen.data[0] << 1) + 1 + 3 + ((MenuScreen.data[slot + 20] & 0x3F) << 2)];
        byte paletteAlt = MenuScreen.data[(MenuScreen.data[0] << 1) + 1 + 3 + ((MenuScreen.data[slot + 21] & 0x3F) << 2)];
        // In pattern 1, when the main colour's class is 0 (with the secondary not class 1) or 1,
        // the secondary colour at byte 21 and its class are used instead.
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
            tint[channel] = (byte) (colour >> (-(channel - 2) << 3));
            // Class 8 brightens every tint channel by 40, with byte wrap-around.
            if (paletteType == 8) {
                tint[channel] += 40;
            }
        }
        // recolour the palette entries of the image with the tint
        int pixel = Sprite.findPaletteOffset(imageData, imageLength);
        // The palette entry count is the byte five before the palette start, divided by 3.
        int count = (imageData[pixel - 5] & 0xFF) / 3;
        for (int p = 0; p < count; p++) {
            // Values up to 128 scale toward the tint: tint * v / 128. Higher values blend from the
            // tint toward white: with tint 100 and value 192, scale 310 gives (64 * 310) >> 8 =
            // 77, and 177 in all.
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
        // The checksum over the image from offset 41 is stored big-endian right after the palette
        // entries, before the sprite is created from the edited bytes.
        int checksum = Sprite.checksum(imageData, 41);
        imageData[41 + count * 3] = (byte) (checksum >>> 24);
        imageData[41 + count * 3 + 1] = (byte) (checksum >> 16);
        imageData[41 + count * 3 + 2] = (byte) (checksum >> 8);
        imageData[41 + count * 3 + 3] = (byte) checksum;
        MenuScreen.menuSprites[4] = Sprite.createSprite("/mbg.png", imageData, null, 1, count, 1, false);
    }

    /**
     * Opens dialog screen 38 with the message text in flags 206-207 and the confirm target in
     * flags[253]; mode 1 adds 0x1000000, so the dialog calls handleAction. Counters and soft keys
     * are set after the switch, which would otherwise clear them.
     */
    private static void showMessage(int textId, int textIndex, int leftLabel, int rightLabel, int okTarget, int mode, int backTarget, int spare, int titleId) {
        if (guardKey8 != SplashCanvas.keyTable[8]) return;
        MenuScreen.flags[206] = textId;
        MenuScreen.flags[207] = textIndex;
        MenuScreen.flags[253] = okTarget;
        if (mode == 1) {
            MenuScreen.flags[253] |= 0x1000000;
        }
        updateScreen(38);
        MenuScreen.counterTable[4] = titleId;
        MenuScreen.counterTable[3] = backTarget;
        setSoftKeys(leftLabel, rightLabel);
    }

    private static int loadMyTeamStats() {
        if (guardKey13 != SplashCanvas.keyTable[13]) return 0;
        int error = 0;
        try {
            byte[] bytes;
            // Reads 5 x 20 x 6 big-endian shorts; returns 1 when the record is missing or
            // unreadable.
            if ((bytes = ResourceLoader.readRecord("myteamstats")) != null) {
                int pos = 0;
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 20; col++) {
                        for (int slot = 0; slot < 6; slot++) {
                            MenuScreen.myTeamStats[row][col * 6 + slot] = (short) ((bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF);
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
