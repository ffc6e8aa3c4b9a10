import game.util.text.TextBuffer;

final class MenuScreen {
   private static int mapVersion;
   public static int menuId;
   public static int menuParam;
   public static int selectedIndex;
   public static int menuCounter;
   public static int[] flags;
   private static int[] slotOrder;
   public static int[] counterTable;
   public static int menuPhase;
   public static int screenState;
   public static int adviceCode;
   public static TextBuffer primaryText;
   public static int[] charMap;
   public static int[] defaultValues;
   public static TextBuffer secondaryText;
   private static byte[] data;
   private static byte[][] gridBytes;
   private static int[][] colorTable;
   private static byte[][] auxRows;
   private static int[][] auxIndex;
   public static boolean editMode;
   private static byte soundMode;
   private static int[] versionParts;
   public static boolean pausedState;
   private static Sprite[] cachedImages;
   private static boolean clearFlag;
   public static int actionResult;
   private static int lastSetting;
   public static int selectedMode;
   private static int lastItem;
   private static int rangeStart;
   private static int columnIndex;
   private static int columnCount;
   private static int lastSlot;
   private static int lineEnd;
   public static char[][][] cellGrid;
   public static int altPage;
   public static int[] scoreTable;
   private static boolean bonusPending;
   private static short[][] boardCells;
   public static int counter;
   public static int[] indexTable;
   public static int guardKey8 = 37318;
   public static int guardD = 52514;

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
                     // Parses the version as three dot-separated integers; indexOf(46) finds '.',
                     // and the second search starts just past the first dot. With "1.2.3",
                     // versionParts becomes {1, 2, 3}. A version missing a dot or with non-numeric
                     // parts throws, and the catch keeps whatever parts were already written.
                     versionParts[0] = Integer.parseInt(version.substring(0, dot = version.indexOf(46, 0)));
                     ++dot;
                     versionParts[1] = Integer.parseInt(version.substring(dot, dot = version.indexOf(46, dot)));
                     ++dot;
                     versionParts[2] = Integer.parseInt(version.substring(dot, version.length()));
                  }
               } catch (Exception e) {
               }

               // Allocation failures are swallowed here, so a failed allocation leaves the
               // previous arrays in place.
               try {
                  gridBytes = new byte[11][2];
                  colorTable = new int[2][10];
                  auxRows = new byte[2][39];
                  auxIndex = new int[11][2];
               } catch (Exception e) {
               }

               cachedImages = new Sprite[6];
               cachedImages[0] = Sprite.load("/mlb01.spr");
               cachedImages[1] = Sprite.load("/mlb02.spr");
               cachedImages[2] = Sprite.load("/mlb03.spr");
               cachedImages[3] = Sprite.load("/mlb04.spr");
               cachedImages[4] = Sprite.load("/mlb05.spr");
               cachedImages[5] = Sprite.load("/mlb06.spr");
               // Defaults are set before loadMenu(1), so values stored by loadMenu override them,
               // except for flags[0] and flags[1], which are recomputed afterwards from the live
               // sound state.
               flags[0] = 0;
               flags[1] = 0;
               flags[3] = 1;
               flags[236] = 0;
               flags[237] = 0;
               flags[195] = 0;
               flags[4] = 1;
               flags[2] = mapVersion;
               loadMenu(1);
               // flags[0] is inverted relative to the sound state in this menu (0 means enabled),
               // while menu 3 stores it the other way round (1 means enabled).
               if (SoundPlayer.isSoundEnabled()) {
                  flags[0] = 0;
               } else {
                  flags[0] = 1;
               }

               // Any soundMode other than 0 or 1 leaves flags[1] as loaded.
               if (soundMode == 1) {
                  flags[1] = 0;
               } else if (soundMode == 0) {
                  flags[1] = 1;
               }

               // Each paused return raises flags[239] by one, capped at 7, and queues advice code
               // 15.
               if (pausedState) {
                  ++flags[239];
                  flags[239] = MathUtil.min(flags[239], 7);
                  pausedState = false;
                  flags[240] = defaultValues[12];
                  adviceCode = 15;
               }

               // Persists the updated flags before the optional background load.
               saveMenu();
               if (flags[205] == 1) {
                  loadBackgroundImage();
               }
               break;
            case 2:
               loadMenu(1);
               result = 0;
               break;
            case 3:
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
            GameCanvas.redrawRequested = 1;
         } catch (OutOfMemoryError e) {
            GameCanvas.redrawRequested = 1;
         } catch (Error e) {
            GameCanvas.redrawRequested = 1;
         }

         return result;
      }
   }

   public static int getCellValue(int slot, boolean primary) {
      // Each slot occupies three rows of the cell grid; row 1 + slot*3 holds the value. The
      // primary page is always page 0, otherwise altPage is used.
      return guardKey8 != SplashCanvas.keyTable[8] ? 0 : cellGrid[primary ? 0 : altPage][1 + slot * 3][0];
   }

   private static int handleInput(int menu, int keys, int item) {
      if (guardD != SplashCanvas.keyTable[11]) {
         return 0;
      } else {
         switch(menu) {
         case 1:
            int offset;
            int index;
            switch(item) {
            case 2:
               // Mask 80 covers the two confirm keys, mask 3 the left/right keys and 32 the back
               // key, as used throughout this handler.
               if ((keys & 80) != 0) {
                  flags[194] = 1;
                  MatchState.mode = 1;
                  actionResult = 2;
                  // Two-level lookup: the first readShort gives the base of the table for
                  // flags[230], and the entry at index flags[200] inside it gives the record
                  // offset. Bytes 27 and 28 of that record each pack two 4-bit values.
                  offset = readShort((offset = readShort((flags[230] << 1) + 1)) + 1 + (flags[200] << 1));
                  flags[202] = data[offset + 27] >> 4 & 15;
                  // The high nibble can reach 15 but is clamped to 9.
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
                  MatchState.mode = 3;
                  resetOrder();
               }
               break;
            case 28:
               if ((keys & 3) != 0) {
                  refreshShirt(1);
               }

               if ((keys & 80) != 0) {
                  // On first confirm, the pick is remembered in flags[242] and flags[241] unless
                  // counterTable[0] is 5.
                  if (flags[205] == 0 && counterTable[0] != 5) {
                     flags[242] = counterTable[0];
                     flags[241] = counterTable[1];
                     flags[205] = 1;
                  }

                  flags[191] = counterTable[0];
                  flags[192] = counterTable[1];
                  flags[194] = 2;
                  offset = readShort((flags[191] << 1) + 1);
                  flags[193] = data[offset];
                  // shuffleSlotOrder always receives an odd value: an even flags[193] is reduced
                  // by one.
                  if ((flags[193] & 1) != 0) {
                     shuffleSlotOrder(flags[193]);
                  } else {
                     shuffleSlotOrder(flags[193] - 1);
                  }

                  flags[185] = 0;

                  // Clears flags 30..139 and 162..183 before the new line-up is built.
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

                  // Resets the slot mapping to identity: flags[10..29] = 0..19.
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
                  MatchState.mode = 0;
               }
               break;
            case 31:
            case 32:
               if ((keys & 3) != 0) {
                  GameSetup.apply(counterTable[1], counterTable[2], auxIndex);
               }

               setModes();
               break;
            case 33:
               if ((keys & 3) != 0) {
                  boolean enabled;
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
                  SoundPlayer.setVibrationEnabled((lastSetting = counterTable[1]) == 0);
                  if (lastSetting == 0) {
                     SoundPlayer.vibrate2(200);
                  }

                  try {
                     Thread.sleep(200L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 78:
               if ((keys & 80) != 0) {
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
                     // Each board row group is six cells wide; selection n reads cells 6n..6n+5,
                     // so base is offset by -2 to line up with the +2..+7 indices. For n = 1 that
                     // gives cells 6..11.
                     int base = 6 * counterTable[1] - 2;
                     counterTable[2] = boardCells[offset][base + 2];
                     counterTable[3] = boardCells[offset][base + 3];
                     counterTable[4] = boardCells[offset][base + 4];
                     counterTable[5] = boardCells[offset][base + 5];
                     counterTable[6] = boardCells[offset][base + 6];
                     counterTable[7] = boardCells[offset][base + 7];
                  }
               }
               break;
            case 61:
               if ((keys & 80) != 0) {
                  MatchState.mode = 1;
                  flags[194] = 2;
                  clearFlag = false;
                  if (flags[184] == 0) {
                     reset(true);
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
                  reset(true);
               }
               break;
            case 68:
               // Acts only on a fresh confirm press with a non-zero choice, so the counterTable[0]
               // == 0 branch below is never reached.
               if ((SoundPlayer.pressedKeys & 64) != 0 && counterTable[0] != 0) {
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
                           // Masks 56 and 448 are two three-bit fields of a charMap entry; -57 and
                           // -449 clear exactly those fields.
                           if ((charMap[slotOrder[index]] & 56) != 0) {
                              charMap[slotOrder[index]] &= -57;
                           }
                        }
                        break;
                     case 6:
                        for(index = 0; index < 256; ++index) {
                           scoreTable[index] = 5000;
                        }

                        runWithTable(scoreTable, 32, true);
                        break;
                     case 7:
                        for(index = 0; index < 20; ++index) {
                           cellGrid[0][index * 3 + 2][0] |= 8;
                           charMap[index + 40] = 1;
                        }
                        break;
                     case 8:
                        for(index = 0; index < 20; ++index) {
                           if ((charMap[slotOrder[index]] & 448) != 0) {
                              charMap[slotOrder[index]] &= -449;
                           }
                        }
                     }
                  }

                  // Choices 1 to 4 set bonusPending and wait for a slot pick below; the others
                  // apply immediately and save here.
                  if (!bonusPending) {
                     runWithTable(charMap, 31, true);
                     runWithTable(scoreTable, 32, true);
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
                  MatchState.mode = 5;
                  flags[194] = 0;
                  Hero.stateFlags[0][0] |= 2;
                  // Each item fixes lineEnd, lastSlot and the starting stage; for example, item 75
                  // starts at stage 4 with lastSlot 4.
                  switch(item) {
                  case 73:
                     lineEnd = 1;
                     lastSlot = 2;
                     GameState.stage = 0;
                     break;
                  case 74:
                     lineEnd = 2;
                     lastSlot = 2;
                     GameState.stage = 2;
                     break;
                  case 75:
                     lineEnd = 3;
                     lastSlot = 4;
                     GameState.stage = 4;
                     break;
                  case 76:
                     lineEnd = 4;
                     lastSlot = 2;
                     GameState.stage = 8;
                     break;
                  case 77:
                     lineEnd = 5;
                     lastSlot = 5;
                     GameState.stage = 10;
                  }

                  reset(false);
                  resetOrder();
               }
               break;
            case 79:
               if ((keys & 80) != 0) {
                  // indexTable holds pending swaps as pairs at 2*counter and 2*counter+1.
                  // Confirming applies the current pair, marks both slots (bits 16 and 32) and
                  // advances counter. The pair is then stored reversed.
                  int first = indexTable[counter << 1];
                  int second = indexTable[(counter << 1) + 1];
                  int team = MatchState.currentTeam();
                  cellGrid[0][first * 3 + 2][0] |= 16;
                  cellGrid[0][second * 3 + 2][0] |= 32;
                  swapTileRows(first, second);
                  Hero.playerStats[team][first][54] = second;
                  offset = slotOrder[first];
                  slotOrder[first] = slotOrder[second];
                  slotOrder[second] = offset;
                  offset = indexTable[counter << 1];
                  indexTable[counter << 1] = indexTable[(counter << 1) + 1];
                  indexTable[(counter << 1) + 1] = offset;
                  ++counter;
               }
               break;
            case 80:
               if ((keys & 3) != 0) {
                  // The list is rebuilt with counterTable[0] + 1 entries and the cursor returns to
                  // the top.
                  refreshList(0, 0, counterTable[0] + 1);
                  selectedIndex = 0;
               }

               if ((SoundPlayer.pressedKeys & 80) != 0) {
                  flags[239] = counterTable[0];
                  if (flags[240] != 0) {
                     setGameParams(218, 0, 35, 36, 0, 1, 22, 0, 305);
                  } else {
                     handleAction(menuId, 0);
                  }
               }
               break;
            case 81:
               lastItem = 76;
               rangeStart = 262;
               columnIndex = 267;
               // Covers indices 262..266, giving a column count of 5.
               columnCount = 266 - rangeStart + 1;
               break;
            case 82:
               lastItem = 77;
               rangeStart = 272;
               columnIndex = 288;
               columnCount = 16;
               break;
            case 83:
               lastItem = 75;
               columnIndex = 160;
               break;
            case 84:
               lastItem = 31;
               columnIndex = 161;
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
               MatchState.mode = 2;
               actionResult = 2;
               flags[194] = 0;
               reset(false);
               resetOrder();
               break;
            case 86:
               if ((keys & 3) != 0 && columnCount != 0) {
                  selectedIndex = 0;
               }
               break;
            case 87:
               if ((keys & 80) != 0 && counterTable[2] != -1) {
                  // The top byte marks an action, and the low 24 bits are its argument; otherwise
                  // the value is a screen id. A value of -1 disables the key.
                  if (counterTable[2] >> 24 != 0) {
                     handleAction(menuId, counterTable[2] & 16777215);
                  } else {
                     updateScreen(flags[253]);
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
               // After three substitutions, once a first slot is held in counterTable[9] (255
               // means none), the second pick must stay on the same side of the field/bench
               // boundary at slot 11. Otherwise status 4 is used.
               if (counter >= 3 && counterTable[9] != 255 && (counterTable[9] >= 11 && slot < 11 || counterTable[9] < 11 && slot >= 11)) {
                  status = 4;
               } else {
                  // Status 6 means the slot is selectable; other values are passed as the refusal
                  // reason below.
                  int midFlags = charMap[0 + slotOrder[slot]] & 56;
                  int highFlags = charMap[0 + slotOrder[slot]] & 448;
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
                     // Bits 16 and 32 mark slots already swapped, and bit 64 marks another
                     // blocking state. Field slots (under 11) also need bit 2 to be selectable.
                     if (((cell = cellGrid[0][slot * 3 + 2][0]) & 48) != 0) {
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
               if (bonusPending) {
                  int applied = 0;
                  // flags[240] selects which bonus is being applied. When the slot does not
                  // qualify, a message is shown and the bonus stays pending.
                  switch(flags[240]) {
                  case 1:
                     if ((charMap[slot] & 7) != 0 && (charMap[20 + slotOrder[slot]] & 0xff00) != 0) {
                        charMap[slot] &= -8;
                        charMap[20 + slotOrder[slot]] &= -65281;
                        applied = 1;
                     } else {
                        setGameParams(308, 0, 33, 28, 0, 0, -1, 0, 310);
                     }
                     break;
                  case 2:
                     if ((charMap[slotOrder[slot]] & 56) == 0) {
                        setGameParams(306, 0, 33, 28, 1, 0, -1, 0, 310);
                     } else {
                        charMap[slotOrder[slot]] &= -57;
                        applied = 1;
                     }
                     break;
                  case 3:
                     if ((charMap[slotOrder[slot]] & 448) == 0) {
                        setGameParams(307, 0, 33, 28, 1, 0, -1, 0, 310);
                     } else {
                        charMap[slotOrder[slot]] &= -449;
                        applied = 1;
                     }
                     break;
                  case 4:
                     // Cannot be applied twice to the same player, or to the player recorded in
                     // charMap[73].
                     if ((cellGrid[0][slot * 3 + 2][0] & 8) == 0 && charMap[40 + slotOrder[slot]] != 1 && charMap[73] != slotOrder[slot]) {
                        cellGrid[0][slot * 3 + 2][0] |= 8;
                        charMap[40 + slotOrder[slot]] = 1;
                        applied = 1;
                     } else {
                        setGameParams(309, 0, 33, 28, 1, 0, -1, 0, 310);
                     }
                  }

                  if (applied != 0) {
                     bonusPending = false;
                     runWithTable(charMap, 31, true);
                     updateScreen(25);
                     flags[240] = 0;
                  }
               } else if (screenState == 1) {
                  if (reason != 6) {
                     setGameParams(311, reason, 33, 28, 1, 0, -1, 0, 310);
                  } else if (counterTable[9] != 255) {
                     int other = counterTable[9];
                     counterTable[9] = 255;
                     int reload = 1;
                     if (picked != other) {
                        // Reached only when the picks lie on opposite sides of slot 11 in edit
                        // mode. The swap is deferred by recording the ordered pair and opening the
                        // confirmation screen.
                        if (((picked < 11 ? 1 : 0) & (other < 11 ? 1 : 0)) == 0 && ((picked >= 11 ? 1 : 0) & (other >= 11 ? 1 : 0)) == 0 && editMode) {
                           // a substitution between field and bench is confirmed first
                           if (picked > other) {
                              int tmp = picked;
                              picked = other;
                              other = tmp;
                           }

                           indexTable[counter << 1] = picked;
                           indexTable[(counter << 1) + 1] = other;
                           updateScreen(19);
                           reload = 0;
                        } else {
                           int statsTeam = team;
                           int high = other;
                           int low = picked;
                           if (picked > high) {
                              int tmp = low;
                              low = high;
                              high = tmp;
                           }

                           // Swaps slot order and tile rows. In edit mode, when both slots are on
                           // the field, the per-player stat entries listed below also move with
                           // the players.
                           int saved = slotOrder[low];
                           slotOrder[low] = slotOrder[high];
                           slotOrder[high] = saved;
                           swapTileRows(low, high);
                           if (editMode && low < 11 && high < 11 && statsTeam >= 0) {
                              int[] firstStats = Hero.playerStats[statsTeam][low];
                              int[] secondStats = Hero.playerStats[statsTeam][high];
                              swapEntry(firstStats, secondStats, 45);
                              swapEntry(firstStats, secondStats, 42);
                              swapEntry(firstStats, secondStats, 33);
                              swapEntry(firstStats, secondStats, 43);
                              swapEntry(firstStats, secondStats, 44);
                              swapEntry(firstStats, secondStats, 32);
                              swapEntry(firstStats, secondStats, 30);
                              swapEntry(firstStats, secondStats, 31);
                              swapEntry(firstStats, secondStats, 34);
                              swapEntry(firstStats, secondStats, 35);
                              swapEntry(firstStats, secondStats, 28);
                              swapEntry(firstStats, secondStats, 29);
                              swapEntry(firstStats, secondStats, 39);
                              swapEntry(firstStats, secondStats, 37);
                              swapEntry(firstStats, secondStats, 36);
                              swapEntry(firstStats, secondStats, 38);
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
                        loadEntries(false);
                     }
                  } else {
                     counterTable[9] = picked;
                  }
               }
            }
            break;
         case 2:
            syncVariables(true);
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
                  SoundPlayer.setVibrationEnabled((lastSetting = counterTable[2]) == 1);
                  if (lastSetting == 1) {
                     SoundPlayer.vibrate2(200);
                  }

                  try {
                     Thread.sleep(200L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 10:
               if ((keys & 64) != 0) {
                  if (GameState.phase == 6) {
                     int previous = GameState.stage;
                     GameState.timer = 0;
                     ++GameState.stage;
                     // An event fires on crossing stage thresholds 2, 4, 8 and 10, or after stage
                     // 14. These match the start stages of items 74 to 77.
                     if (previous < 2 && GameState.stage > 1 || previous < 4 && GameState.stage > 3 || previous < 8 && GameState.stage > 7 || previous < 10 && GameState.stage > 9 || GameState.stage > 14) {
                        MatchRenderer.triggerEvent(7);
                        GameState.phase = 4;
                        GameState.delay = 30;
                     } else {
                        GameState.phase = 0;
                        GameState.delay = 0;
                     }
                  } else {
                     GameState.phase = 0;
                     GameState.delay = 0;
                  }

                  GameCanvas.setScene(6);
               } else if ((keys & 32) != 0) {
                  if (GameState.phase == 6) {
                     GameState.phase = 0;
                     GameState.delay = 0;
                     GameCanvas.setScene(6);
                  } else {
                     GameCanvas.selection = 11;
                     GameCanvas.setScene(3);
                  }
               }
            }
         }

         return keys;
      }
   }
}
