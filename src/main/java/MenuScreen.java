import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.text.ScreenLoader;
import engine.core.text.TextBuffer;

final class MenuScreen {
   private static TextPaginator primaryCache = new TextPaginator();
   private static TextPaginator lineBuffer = new TextPaginator();
   private static int menuState = 0;
   private static Font smallFont = Font.getFont(64, 0, 8);
   private static Image backBuffer = null;
   private static Graphics backGraphics = null;
   private static Random random = null;
   private static int mapVersion = -1;
   private static int pendingMenu = -1;
   private static int menuFlags = 0;
   public static int frameCounter;
   public static int menuId;
   private static StringBuffer nameBuffer = null;
   private static StringBuffer pathBuffer = null;
   private static byte[] menuData = null;
   private static int readPos;
   private static int dataCursor;
   private static int frameLimit;
   private static int frameCount;
   private static int endOffset;
   private static int entryOffset;
   private static byte[] commands = null;
   private static short[][] cellTable = new short[8][4];
   private static int cellCount;
   private static int[] cursorPos = new int[2];
   private static Graphics canvas = null;
   private static Sprite[] backgroundImages = null;
   private static byte[] digitBuffer = null;
   private static TextBuffer numberText = null;
   private static short[] timeTable = null;
   public static int hitState;
   public static int selectedIndex;
   public static int cursorPos2;
   public static int[] flags;
   private static int[] slotOrder = null;
   public static int[] counterTable2;
   private static byte[] counterLimits = null;
   public static int cursorIndex;
   private static int lengthA;
   private static boolean menuVisible;
   private static int lastIndex;
   private static int lastScreen;
   public static int screenState;
   private static int[] animState = new int[10];
   public static short[] slotValues = new short[8];
   private static boolean changed;
   private static Image backgroundImage = null;
   private static int labelHeight;
   private static int[] animFrames = null;
   private static Font[] fonts = null;
   public static int pendingScreen;
   public static int lastMode = -1;
   private static int lastOption = -1;
   public static TextBuffer messageText = new TextBuffer(200, 0);
   public static TextBuffer[][] labels;
   private static TextBuffer keyText = null;
   private static TextBuffer[] rowTexts = new TextBuffer[2];
   private static TextBuffer timeText = null;
   public static TextBuffer[] primaryTexts = new TextBuffer[2];
   public static TextBuffer[] secondaryTexts = new TextBuffer[2];
   private static TextBuffer nameText = null;
   public static int[] counterTable;
   public static boolean menuEnabled = false;
   public static int[] statusValues = new int[13];
   private static boolean holdFlag = false;
   private static int[] lookupA = null;
   public static TextBuffer currentText = new TextBuffer();
   private static byte[] data = null;
   private static byte[][] gridBytes = null;
   private static int[][] colorTable = null;
   public static int[] paletteRow;
   private static byte[][] auxRows = null;
   private static int[][] auxIndex = null;
   public static boolean needsRepaint;
   private static byte soundMode = -1;
   private static int[] versionParts = new int[]{0, 0, 0};
   public static boolean busy = false;
   private static Sprite[] cachedImages = null;
   public static int optionFlag;
   public static int optionValue;
   private static boolean refreshPending = false;
   public static int selectionBase;
   private static int selectionStep;
   public static int activeColumn;
   public static int loadState;
   public static int lastSetting;
   public static int lastItem;
   public static int lastSlot;
   private static int rowOffset;
   private static int generation;
   private static int columnIndex;
   private static int columnCount;
   private static int cashValue;
   private static int lineEnd;
   public static char[][][] cellGrid = null;
   public static int gridWidth = 0;
   public static int altPage = 1;
   private static int[][] gridTable = null;
   public static byte[][] byteRows = null;
   private static byte[] lengthTable = new byte[]{2, 3, 5};
   public static int[] scoreTable = null;
   public static int[] timeTable2 = null;
   private static int comboCount;
   private static boolean bonusPending = false;
   private static int bottomBarState;
   private static short[][] boardCells = null;
   private static int delayTicks;
   public static int boardWidth;
   public static int boardHeight;
   public static int[] indexTable = null;
   // Integrity values compared against m_splashCanvas.keyTable before each entry point runs.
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
      if (guardKey9 != m_splashCanvas.keyTable[9]) {
         return;
      }

      // Loops until the label builds without an exception, so a failure that repeats every time
      // never returns.
      boolean hadException;
      do {
         hadException = false;

         try {
            // The image is built only while the cache is empty; clearLabelImage empties it so the
            // next call rebuilds it.
            if (backgroundImage == null) {
               ScreenLoader.getText(mapVersion, 5, currentText);
               labelHeight = smallFont.getHeight();
               // The label image is two pixels wider and taller than the text, leaving a one-pixel
               // border around text drawn at (1, 1).
               int textWidth = smallFont.stringWidth(currentText.toString().substring(0, currentText.length() + 0));
               backgroundImage = Image.createImage(textWidth + 2, labelHeight + 2);
               Graphics graphics = backgroundImage.getGraphics();
               graphics.setClip(0, 0, textWidth + 2, labelHeight + 2);
               graphics.setColor(3422012);
               graphics.fillRect(0, 0, textWidth + 2, labelHeight + 2);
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
      if (guardD != m_splashCanvas.keyTable[11]) {
         return;
      }

      backgroundImage = null;
   }

   /**
    * Sets up buffers, text tables and lookup tables used by the menus.
    *
    * @param gc the game canvas.
    */
   public static void init(GameCanvas gc) {
      if (guardKey13 != m_splashCanvas.keyTable[13]) {
         return;
      }

      random = new Random();
      nameBuffer = new StringBuffer(32);
      pathBuffer = new StringBuffer(32);
      pendingScreen = -1;
      mapVersion = -1;
      pendingMenu = -1;
      boardCells = new short[5][120];

      for (int i = 0; i < 5; ++i) {
         for (int j = 0; j < 20; ++j) {
            for (int k = 0; k < 6; ++k) {
               boardCells[i][j * 6 + k] = 0;
            }
         }
      }

      loadMyTeamStats();

      try {
         ScreenLoader.setMidlet(GameCanvas.midlet);
         byte[] hdr = m_resourceLoader.loadBytes("/hdr");
         ScreenLoader.setHeader(hdr);
         flags = new int[256];
         menuId = 2;
         // flags[2] picks the entry only when loadMenu(1) returns 0; otherwise -1 is passed to
         // findEntry.
         int entryId = loadMenu(1) == 0 ? flags[2] : -1;
         menuId = 2;
         int found = ScreenLoader.findEntry(entryId);
         // A negative result encodes an index as -1 - index; mapVersion is then reset to 0 below
         // in either case.
         if (found < 0) {
            mapVersion = -1 - found;
            GameCanvas.selection = -7;
         }

         mapVersion = 0;
         pendingMenu = 0;
         ScreenLoader.selectEntry(0);
         ScreenLoader.loadBlock(2);
      } catch (Exception e) {
      }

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
      cellGrid = new char[2][60][];

      // Each of the 20 rows takes three cells per page: a 17-char cell and two 1-char cells,
      // filling all 60 slots.
      for (i = 0; i < 20; ++i) {
         cellGrid[0][i * 3] = new char[17];
         cellGrid[0][i * 3 + 1] = new char[1];
         cellGrid[0][i * 3 + 2] = new char[1];
         cellGrid[1][i * 3] = new char[17];
         cellGrid[1][i * 3 + 1] = new char[1];
         cellGrid[1][i * 3 + 2] = new char[1];
      }

      fonts = new Font[3];
      fonts[0] = Font.getFont(64, 1, 0);
      fonts[1] = Font.getFont(64, 0, 8);
      fonts[2] = Font.getFont(64, 0, 8);
      new TextBuffer();
      flags = new int[256];
      counterTable = new int[256];
      scoreTable = new int[256];
      timeTable2 = new int[256];

      // Both tables start every entry at 5000 before any stored values are loaded.
      for (i = 0; i < 256; ++i) {
         scoreTable[i] = 5000;
         timeTable2[i] = 5000;
      }

      for (i = 0; i < 256; ++i) {
         flags[i] = 0;
      }

      loadMenu(1);
      lookupA = LookupTables.values;
      gridTable = LookupTables.grid;
      byteRows = LookupTables.rows;
      paletteRow = new int[4];
      slotOrder = new int[20];
      labels = new TextBuffer[2][21];

      for (i = 0; i < 21; ++i) {
         labels[0][i] = new TextBuffer();
         labels[1][i] = new TextBuffer();
      }

   }

   public static void handleInput(int action, int message, int param, int extra) {
      if (guardKey8 != m_splashCanvas.keyTable[8]) {
         return;
      }
      try {
         switch (message) {
         case 0:
            lastMode = -1;
            lastOption = -1;
            menuId = action;
            return;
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
         case 2: {
            digitBuffer = new byte[128];
            timeTable = new short[150];
            counterTable2 = new int[256];
            counterLimits = new byte[256];
            changed = false;
            nameBuffer.setLength(0);
            nameBuffer.insert(0, "/menu00.bin");
            // Overwrites the two zeros of "/menu00.bin" with the two decimal digits of menuId, so
            // menuId must stay in 0..99; menuId 3 gives "/menu03.bin".
            nameBuffer.setCharAt(5, (char) (48 + menuId / 10));
            nameBuffer.setCharAt(6, (char) (48 + menuId % 10));
            menuData = m_resourceLoader.loadBytes(nameBuffer.toString());
            // The header bytes 12-13 hold a little-endian offset where the image list starts;
            // readByte reads from readPos onward.
            readPos = (menuData[12] & 255) | (menuData[13] & 255) << 8;
            int count = readByte();
            backgroundImages = new Sprite[count];

            for (int i = 0; i < count; ++i) {
               readString(nameBuffer);
               readString(pathBuffer);
               if (nameBuffer.length() > 0) {
                  if (pathBuffer.length() > 0) {
                     byte[] sheet = m_resourceLoader.loadBytes(pathBuffer.toString());
                     // Bytes 4-5 of a sprite sheet give the palette length in bytes,
                     // little-endian; palette data starts at byte 8, so (length - 8) /
                     // paletteLength palettes follow, each of paletteLength / 3 RGB entries.
                     int paletteLength = (sheet[4] & 255) | (sheet[5] & 255) << 8;
                     int paletteCount = (sheet.length - 8) / paletteLength;
                     backgroundImages[i] = Sprite.createWithPalette(nameBuffer.toString(), sheet, 8,
                              paletteLength / 3, paletteCount, true);
                  } else {
                     backgroundImages[i] = Sprite.create(nameBuffer.toString());
                  }
               }

               // Every image entry carries a third string that is read and dropped, so the read
               // position stays aligned with the next entry.
               readString(nameBuffer);
            }
            break;
         }
         case 3:
            return;
         case 4:
            if (action == 1) {
               data = m_resourceLoader.loadBytes("/tdata.bin");
               return;
            }
            break;
         case 5: {
            // The command buffer is sized as the difference of the 16-bit offsets at header bytes
            // 8-9 and 6-7; a smaller second offset gives a negative size and lands in the catch
            // below.
            commands = new byte[((menuData[8] & 255) | (menuData[9] & 255) << 8)
                     - ((menuData[6] & 255) | (menuData[7] & 255) << 8)];
            int screen = dispatchState(menuId, param);
            // A non-positive result from dispatchState falls back to the default screen byte at
            // header offset 16; a pending screen set elsewhere wins over both and is used only
            // once.
            if (screen <= 0) {
               screen = menuData[16] & 255;
            }

            if (pendingScreen > 0) {
               screen = pendingScreen;
               pendingScreen = -1;
            }

            updateScreen(screen);
            frameCounter = 10;
            return;
         }
         case 6:
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         GameCanvas.redrawRequested = 1;
      }

   }

   public static void releaseResources() {
      if (guardKey12 != m_splashCanvas.keyTable[12]) {
         return;
      }

      try {
         GameCanvas.menuReady = false;
         if (menuData != null) {
            switch (menuId) {
            case 1:
               if (flags != null) {
                  // On the menu 1 path, flags[0] == 0 turns sound on and flags[1] == 0 turns
                  // vibration on; the menu 3 path below uses flags[0] == 1 and flags[16] == 1
                  // instead.
                  SoundPlayer.setSoundEnabled(flags[0] == 0);
                  menuFlags = flags[0];
                  soundMode = (byte) flags[1];
                  SoundPlayer.setVibrationEnabled(soundMode == 0);
               }

               animFrames = null;
               if (flags != null) {
                  saveFlags();
               }

               data = null;
               gridBytes = null;
               if (colorTable != null) {
                  colorTable[0] = null;
                  colorTable[1] = null;
               }

               colorTable = null;
               auxIndex = null;
               if (cachedImages != null) {
                  cachedImages[0] = null;
                  cachedImages[1] = null;
                  cachedImages[2] = null;
                  cachedImages[3] = null;
                  cachedImages[4] = null;
                  cachedImages[5] = null;
               }

               cachedImages = null;
               if (flags != null) {
                  // Bit 0 of flags[236] is inverted into optionFlag.
                  optionFlag = flags[236] ^ 1;
                  optionValue = flags[237];
               }

               if (cachedImages != null) {
                  for (int i = 0; i < 6; ++i) {
                     cachedImages[i] = null;
                  }

                  cachedImages = null;
               }
               break;
            case 3:
               if (flags != null) {
                  saveFlags();
                  SoundPlayer.setSoundEnabled(flags[0] == 1);
                  soundMode = (byte) flags[16];
                  SoundPlayer.setVibrationEnabled(soundMode == 1);
               }
               break;
            default:
               break;
            }
         }

         // Sprites are released before the array is dropped so that each one frees its own
         // resources.
         if (backgroundImages != null) {
            for (int i = 0; i < backgroundImages.length; ++i) {
               if (backgroundImages[i] != null) {
                  backgroundImages[i].release();
                  backgroundImages[i] = null;
               }
            }
         }

         backgroundImages = null;
         menuData = null;
         commands = null;
         digitBuffer = null;
         timeTable = null;
         counterTable2 = null;
         counterLimits = null;
         animFrames = null;
         backGraphics = null;
         backBuffer = null;
      } catch (Exception e) {
         GameCanvas.redrawRequested = 1;
      }

   }

   public static void update(int keys, boolean reset) {
      if (guardKey13 != m_splashCanvas.keyTable[13]) {
         return;
      }

      if (reset) {
         frameCounter = 4;
      }

      random.nextInt();
      // Key bit 256 is mapped per menu and screen to another key bit (32 or 64) or to a direct
      // action.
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

      if ((keys & 16) != 0) {
         keys |= 64;
      }

      int active = keys;
      handled: {
         if (lastIndex > 0) {
            dataCursor = lastIndex;
            if (screenState == 3 && menuId == 1) {
               // On menu 1 screen 3 these three entry offsets are read from the entry before them
               // instead.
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
            // The entry header is a little-endian 32-bit word; its top byte is the key filter id,
            // where 255 means no filtering.
            int header = (menuData[dataCursor] & 255) | (menuData[dataCursor + 1] & 255) << 8
                     | (menuData[dataCursor + 2] & 255) << 16 | (menuData[dataCursor + 3] & 255) << 24;
            dataCursor += 4;
            int filterId = header >>> 24;

            // Each entry: opcode (group in bits 4-6, command in bits 0-3), operand, optional condition and target.
            for (int remaining = readPosByte(); remaining > 0; remaining -= 2) {
               int opcode = readPosByte();
               int operand = readPosByte();
               int target = 0;
               // Bit 7 of the opcode adds a condition index and alternate operand; when that
               // counter is zero the alternate replaces the operand.
               if ((opcode & 128) != 0) {
                  int condIndex = readPosByte();
                  target = readPosByte();
                  remaining -= 2;
                  if (counterTable2[condIndex] == 0) {
                     operand = target;
                  }
               }

               int command = opcode & 15;
               int group = opcode >> 4 & 7;
               // Commands 7 to 9 carry one more byte, the flags index to write; the remaining
               // count drops to match.
               if (command == 7 || command == 9 || command == 8) {
                  target = readPosByte();
                  --remaining;
               }

               // A command runs only when the key bit for its group is pressed; handled groups are
               // later cleared from the active keys.
               if ((active & 1 << group) != 0) {
                  switch (command) {
                  case 0:
                     // Cases 0 and 2 sync variables and then fall through into 1 and 3 on purpose.
                     syncVariables(true);
                  case 1:
                     lastScreen = screenState;
                     nextScreen = operand;
                     break;
                  case 2:
                     syncVariables(true);
                  case 3:
                     nextScreen = lastScreen;
                     break;
                  case 4:
                     ++counterTable2[operand];
                     // The low six bits of a counter limit give the range, and bit 7 chooses
                     // wrapping over clamping; with limit 5 and no wrap, counting up stops at 4.
                     if (counterTable2[operand] >= (counterLimits[operand] & 63)) {
                        if ((counterLimits[operand] & 128) == 0) {
                           counterTable2[operand] = (counterLimits[operand] & 63) - 1;
                        } else {
                           counterTable2[operand] -= counterLimits[operand] & 63;
                        }
                     }
                     break;
                  case 5:
                     --counterTable2[operand];
                     if (counterTable2[operand] < 0) {
                        if ((counterLimits[operand] & 128) == 0) {
                           counterTable2[operand] = 0;
                        } else {
                           counterTable2[operand] = (counterLimits[operand] & 63) - 1;
                        }
                     }
                     break;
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

            if (filterId != 255) {
               active = filterKeys(menuId, active, filterId);
            }

            active &= ~handledGroups;
            if (nextScreen >= 0) {
               updateScreen(nextScreen);
            }

            // A jump hands off to handleAction and skips cursor movement, selection and flag
            // updates for this frame.
            if (jump) {
               handleAction(menuId, jumpTarget);
               break handled;
            }

            if (lengthA != 0) {
               if ((active & 1) != 0) {
                  // Bits 12-17 and 18-23 of the header are signed six-bit steps added to the
                  // cursor for key bits 1 and 2.
                  cursorIndex += header << 14 >> 26;
               }

               if ((active & 2) != 0) {
                  cursorIndex += header << 8 >> 26;
               }

               if ((active & 4) != 0) {
                  // Up and down wrap the cursor around the list of lengthA items and reset the
                  // repeat delay.
                  if (cursorIndex > 0) {
                     cursorIndex--;
                  } else {
                     cursorIndex = lengthA - 1;
                  }

                  delayTicks = 0;
               }

               if ((active & 8) != 0) {
                  if (cursorIndex < lengthA - 1) {
                     cursorIndex++;
                  } else {
                     cursorIndex = 0;
                  }

                  delayTicks = 0;
               }

               if (animState[7] > 0) {
                  // Each item's 16-bit position sits in the command buffer at animState[9] + 2 *
                  // index; the loops move the visible window until the item falls inside
                  // animState[8].
                  int itemPos = ((commands[animState[9] + (cursorIndex << 1)] & 255)
                           | (commands[animState[9] + (cursorIndex << 1) + 1] & 255)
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

         // A negative animState[7] switches to paged selection in steps of cursorPos2, kept within
         // 0 and hitState.
         if (animState[7] < 0) {
            if ((active & 4) != 0) {
               if (selectedIndex > 0) {
                  selectedIndex -= cursorPos2;
                  SoundPlayer.heldKeys = 0;
               }

               if (selectedIndex < 0) {
                  selectedIndex = 0;
               }
            }

            if ((active & 8) != 0 && selectedIndex + cursorPos2 < hitState) {
               selectedIndex += cursorPos2;
               SoundPlayer.heldKeys = 0;
            }
         }

         stepSelection(active, 1, 0);
         if (lengthA == 0) {
            stepSelection(active, 4, 5);
         }

         updateFlags();
      }

      // Any key press forces one more repaint frame.
      if (keys != 0) {
         frameCounter = 1;
         if (menuId == 1 && screenState == 1) {
            buildSlotLayout();
         }
      }

   }

   public static void paint(Graphics g1) {
      if (guardKey12 != m_splashCanvas.keyTable[12]) {
         return;
      }

      comboCount = 0;
      if (menuId == 1) {
         // Menu 1 draws into the 240x320 back buffer, which must already exist from message 6, and
         // copies it to the screen at the end.
         canvas = backGraphics;
      } else {
         canvas = g1;
      }

      ScreenLoader.setGraphics(canvas);
      // The screen layout is redrawn only while frameCounter is positive, once per remaining
      // frame.
      if (frameCounter > 0) {
         --frameCounter;
         if (entryOffset >= 0) {
            readPos = entryOffset;
            int barX = readByte();
            int barY = readByte();
            readByte();
            readByte();
            int barColor = readByte();
            int barStyle = readByte();
            readByte();
            // Three length-prefixed blocks are skipped to reach the command data; the first has
            // two more bytes after its length.
            int skip = readByte();
            readPos += skip + 2;
            skip = readByte();
            readPos += skip;
            skip = readByte();
            readPos += skip;
            loadCommands();
            if (menuId == 3 && screenState == 0 && GameCanvas.scene != 7) {
               return;
            }

            runElement(0, 0, 0, 0);
            if (menuId != 3) {
               drawBottomBar(barX, barY, barColor, barStyle);
            } else if (screenState == 5) {
               int width0 = backgroundImages[5].frameWidth(0);
               int width2 = backgroundImages[5].frameWidth(2);
               int width3 = backgroundImages[5].frameWidth(3);
               int offsetY = backgroundImages[5].frameHeight(0) + 2;
               canvas.setClip(0, 0, 240, 320);
               // The four status icons are centred on the screen bottom, each shown by its own
               // counter flag; screen 22 always shows the outer two.
               if (counterTable2[251] == 1 || screenState == 22) {
                  backgroundImages[5].draw(canvas, (MatchRenderer.screenWidth >> 1) - width0 - width2 - 1, MatchRenderer.screenHeight - offsetY, 0, 0, 0, 0);
               }

               if (counterTable2[253] == 1) {
                  backgroundImages[5].draw(canvas, (MatchRenderer.screenWidth >> 1) - width2, MatchRenderer.screenHeight - offsetY, 2, 0, 0, 0);
               }

               if (counterTable2[254] == 1) {
                  backgroundImages[5].draw(canvas, MatchRenderer.screenWidth >> 1, MatchRenderer.screenHeight - offsetY, 3, 0, 0, 0);
               }

               if (counterTable2[252] == 1 || screenState == 22) {
                  backgroundImages[5].draw(canvas, (MatchRenderer.screenWidth >> 1) + width3 + 1, MatchRenderer.screenHeight - offsetY, 1, 0, 0, 0);
               }
            }
         }
      }

      if (menuId == 3 && GameCanvas.isTransitionDone()) {
         drawBottomBar(0, 0, 255, 2);
      }

      if (menuId == 1) {
         g1.drawImage(backBuffer, 0, 0, 20);
      }

   }

}
