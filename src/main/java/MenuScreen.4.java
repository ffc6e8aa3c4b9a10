import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.ui.text.TextBuffer;

// Menu screen handling: per-screen setup, menu record loading and saving, and the
// loading-bar painter. The other members of the class are declared in its other parts.
final class MenuScreen {

	private static Random random;
	private static int mapVersion;
	private static int pendingMenu;
	private static int menuFlags;
	public static int frameCounter;
	public static int menuId;
	private static byte menuData[];
	private static int dataCursor;
	private static int frameLimit;
	private static int frameCount;
	private static int endOffset;
	private static int entryOffset;
	private static int cursorPos[];
	private static Sprite backgroundImages[];
	public static int hitState;
	public static int selectedIndex;
	public static int scrollPos;
	public static int flags[];
	private static int slotOrder[];
	public static int counterTable[];
	private static byte counterLimits[];
	public static int counter;
	private static int entryLength;
	private static boolean changed;
	private static int lastIndex;
	private static int lastScreen;
	public static int screenState;
	private static int animState[];
	private static Image backgroundImage;
	private static int labelHeight;
	public static int adviceCode;
	public static TextBuffer encodeBuffer;
	public static TextBuffer labels[][];
	public static TextBuffer itemNames[];
	public static int charMap[];
	public static boolean hasSave;
	public static int defaultValues[];
	private static boolean holdFlag;
	public static TextBuffer currentText;
	private static byte data[];
	private static int auxIndex[][];
	public static boolean editMode;
	private static int versionParts[];
	public static boolean pausedState;
	private static Sprite cachedImages[];
	private static boolean clearFlag;
	public static int actionResult;
	public static int tablePosition;
	public static int activeMode;
	private static int lastItem;
	private static int lastSlot;
	private static int columnIndex;
	private static int columnCount;
	private static int randomSpan;
	private static int cashValue;
	public static char cellGrid[][][];
	public static int scoreTable[];
	public static int timerTable[];
	private static boolean bonusPending;
	private static short boardCells[][];
	public static int boardWidth;
	public static int boardHeight;
	public static int indexTable[];
	public static int guardD = 52514;
	public static int guardKey12 = 51987;
	public static int guardKey13 = 19667;

	public static void setCursor(int i, int j) {
		if (guardKey13 != Guard.keyTable[13])
			return;

		// In scene 6, state 1, with either flag bit 0x1001 set, the default cursor pair 28,28 is
		// ignored so the current cursor stays.
		if (GameCanvas.scene == 6 && GameState.state == 1 && (GameState.flags & 0x1001) != 0 && i == 28 && j == 28)
			return;

		cursorPos[0] = i;
		cursorPos[1] = j;
	}

	public static void updateScreen(int menuId) {
		if (guardD != Guard.keyTable[11])
			return;

		int i = 0;
		// Re-entering screen 36 undoes the increment applied when leaving it, so the counter in
		// flags[185] is not raised twice.
		if (menuId == screenState && menuId == 36 && !GameCanvas.introSkipped)
			flags[185]--;

		hitState = 0;
		selectedIndex = 0;
		switch (MenuScreen.menuId) {
			case 1: // '\001'
				switch (screenState) {
					case 0: // '\0'
						if (menuId != 38)
							bonusPending = false;
						break;

					case 1: // '\001'
						if (menuId != 38)
							bonusPending = false;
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
						flags[230] = counterTable[0];
						flags[232] = counterTable[2];
						flags[200] = counterTable[1];
						flags[201] = counterTable[3];
						if (flags[205] == 0 && counterTable[0] != 5) {
							flags[242] = counterTable[0];
							flags[241] = counterTable[1];
							flags[205] = 1;
						}
						if (GameState.mode == 3) {
							actionResult = 2;
							syncVariables(true);
							handleAction(MenuScreen.menuId, 0);
						}
						reset(false);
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
						if (menuId == 32) {
							MatchData.stats[0] = (byte) (flags[5] + 1);
							MatchData.stats[1] = (byte) (flags[6] + 1);
							MatchData.stats[2] = (byte) (flags[7] + 1);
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
				setCursor(28, 28);
				break;
		}
		// Leaving menu 1 for screen 2 recurses to screen 18 when flags[205] is still zero;
		// otherwise the target is forced to screen 3 via the switch below.
		if (MenuScreen.menuId == 1 && menuId == 2) {
			if (flags[205] == 0) {
				updateScreen(18);
				return;
			}
			i = 6;
			if (holdFlag)
				saveMyTeamStats();
		}
		switch (i) {
			case 6:
			case 7:
				menuId = 3;
				break;
		}
		selectedIndex = 0;
		scrollPos = 0;
		counter = 0;
		changed = false;
		lastIndex = -1;
		screenState = menuId;
		frameCounter = 1;

		// Read frameLimit (2 bytes: ranges 4-5, little-endian)
		frameLimit = (menuData[4] & 0xff) | ((menuData[5] & 0xff) << 8);

		// Read frameCount (2 bytes: ranges 6-7, little-endian)
		frameCount = (menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8);

		// Read endOffset (2 bytes: ranges 8-9, little-endian)
		endOffset = (menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8);
		// Header word 2-3 (little-endian) is the offset of the screen table; its first byte is the
		// number of screens, followed by one 2-byte little-endian entry offset per screen.
		dataCursor = menuData[2] & 0xff | (menuData[3] & 0xff) << 8;
		// Screens at or beyond the table's count get no entry; entryOffset is then set to -1.
		if (screenState < (menuData[dataCursor] & 0xff)) {
			dataCursor++;
			// Each screen entry is two bytes wide, so screen 5 reads its offset from table start +
			// 1 + 10.
			entryOffset = dataCursor + (screenState << 1);
			dataCursor = menuData[entryOffset] & 0xff | (menuData[entryOffset + 1] & 0xff) << 8;
			entryOffset = dataCursor;
			// Skips the six-byte entry header; bytes 2 and 3 of that header hold an optional
			// cursor pair, applied only when both are non-zero.
			dataCursor += 6;
			entryLength = readPosByte();
			int skip = readPosByte();
			dataCursor += skip;
			dataCursor += 2;
			if (menuData[entryOffset + 2] != 0 && menuData[entryOffset + 3] != 0) {
				setCursor(menuData[entryOffset + 2], menuData[entryOffset + 3]);
			}
			int j3 = 0;
			// Reads exactly two selection blocks, each taking five animState slots (current index,
			// current value, maximum index, a 16-bit field, data offset); a zero length leaves the
			// maximum at -1, which disables stepping.
			for (int j7 = 0; j3 < 2; j7 += 5) {
				animState[j7] = 0;
				animState[j7 + 1] = 0;
				animState[j7 + 2] = -1;
				int k7;
				if ((k7 = readPosByte()) > 0) {
					animState[j7 + 2] = readPosByte();
					animState[j7 + 3] = menuData[dataCursor] & 0xff | (menuData[dataCursor + 1] & 0xff) << 8;
					dataCursor += 2;
					animState[j7 + 4] = dataCursor;
					// The length byte counts the max byte and the 16-bit field, so three bytes are
					// subtracted after those are consumed, leaving the cursor at the next block.
					dataCursor += k7 - 3;
				}
				j3++;
			}
		} else {
			entryOffset = -1;
		}
		// All 256 counters and their limits are cleared before syncVariables and the per-screen
		// setup, so any value a screen case writes below survives only for this screen.
		for (int k3 = 0; k3 < 256; k3++) {
			counterTable[k3] = 0;
			counterLimits[k3] = 0;
		}
		syncVariables(false);
		if (pendingMenu >= 0 && MenuScreen.menuId == 1) {
			mapVersion = pendingMenu;
			flags[2] = mapVersion;
			pendingMenu = -1;
		}

		int screen = screenState;
		prepareScreen();
		dispatch: switch (MenuScreen.menuId) {
			case 1: // '\001'
				switch (screen) {
					case 0: // '\0'
						backgroundImages[2] = cachedImages[flags[230]];
						Formation.setup(flags[203], flags[202], auxIndex);
						buildSlotLayout();
						loadEntries(false);
						copyScores();
						if (bonusPending)
							setCursor(104, 27);
						break dispatch;

					case 1: // '\001'
						backgroundImages[2] = cachedImages[flags[230]];
						if (animState[2] > 0) {
							counterTable[251] = 1;
							counterTable[252] = 1;
						} else {
							counterTable[251] = 0;
							counterTable[252] = 0;
						}
						counterTable[253] = 0;
						counterTable[254] = 1;
						Formation.setup(flags[203], flags[202], auxIndex);
						buildSlotLayout();
						loadEntries(false);
						break dispatch;

					case 7: // '\007'
						encodeBuffer.reset(0);
						encodeBuffer.append(versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
						labels[0][0] = encodeBuffer.build();
						break dispatch;

					case 8: // '\b'
						counterTable[0] = lastItem;
						counterTable[1] = lastSlot;
						counterTable[2] = 0;
						counterLimits[2] = (byte) (columnCount | 0x80);
						counterTable[3] = columnIndex;
						break dispatch;

					case 9: // '\t'
						counterTable[0] = lastItem;
						counterTable[3] = columnIndex;
						columnCount = 0;
						break dispatch;

					case 12: // '\f'
						counterTable[1] = 0;
						break dispatch;

					case 14: // '\016'
						if (counterTable[0] == 0) {
							setCursor(28, 27);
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
						int k5 = indexTable[(boardHeight << 1) + 1];
						char ac5[] = cellGrid[0][k5 * 3];
						labels[0][0] = decodeChars(ac5, 0, -1);
						k5 = indexTable[boardHeight << 1];
						char ac6[] = cellGrid[0][k5 * 3];
						labels[0][1] = decodeChars(ac6, 0, -1);
						break dispatch;
					}

					case 20: // '\024'
						break;

					case 21: // '\025'
					case 23: // '\027'
					{
						random.nextInt();
						int l5 = 0;
						if (flags[205] == 1) {
							counterTable[0] = flags[242];
							counterTable[1] = flags[241];
							// Each random value is masked to 0..255 before mixing; the modulo
							// picks one of 5 groups, and the group's first data byte bounds the
							// second pick.
							counterTable[2] = Rng.mix(Rng.next() & 0xff) % 5;
							l5 = readShort((counterTable[2] << 1) + 1);
							byte byte0 = data[l5];
							counterTable[3] = Rng.mix(Rng.next() & 0xff) % byte0;
						} else {
							counterTable[0] = Rng.mix(Rng.next() & 0xff) % 5;
							l5 = readShort((counterTable[0] << 1) + 1);
							byte byte1 = data[l5];
							counterTable[1] = Rng.mix(Rng.next() & 0xff) % byte1;
							counterTable[2] = Rng.mix(Rng.next() & 0xff) % 5;
							l5 = readShort((counterTable[2] << 1) + 1);
							byte byte2 = data[l5];
							counterTable[3] = Rng.mix(Rng.next() & 0xff) % byte2;
						}
						for (int l7 = 0; l7 < 256; l7++)
							timerTable[l7] = 5000;

						break;
					}

					case 22: // '\026'
						if (flags[199] == 0) {
							flags[199] = 1;
							setGameParams(270, 0, 33, 28, 22, 0, -1, 0, 304);
						}
						if (holdFlag)
							saveMyTeamStats();
						storeImage(0, 0, counterTable[0] + 1);
						flags[194] = 3;
						GameState.mode = 1;
						reset(false);
						resetOrder();
						break dispatch;

					case 25: // '\031'
						flags[194] = 2;
						flags[230] = flags[191];
						flags[232] = flags[191];
						flags[200] = flags[192];
						flags[184] = 1;
						runWithTable(charMap, 31, false);
						runWithTable(scoreTable, 32, false);

						System.arraycopy(scoreTable, 0, timerTable, 0, 256);

						for (int i6 = 0; i6 < 20; i6++)
							slotOrder[i6] = flags[i6 + 10];

						for (int j6 = 0; j6 < 20; j6++)
							if (j6 < 11 && (charMap[slotOrder[j6]] & 0x1f8) > 0) {
								int l6 = 11;
								do {
									boolean flag = false;
									for (int i7 = 0; i7 < 11; i7++)
										if (slotOrder[i7] == l6 || (charMap[slotOrder[l6]] & 0x1f8) > 0) {
											flag = true;
											l6++;
											break;
										}

									if (!flag || l6 >= 19)
										break;
								} while (true);
								int l7 = slotOrder[j6];
								slotOrder[j6] = slotOrder[l6];
								slotOrder[l6] = l7;
								// Both swapped slots are written back to flags 10-29 so the saved
								// order matches slotOrder.
								flags[j6 + 10] = slotOrder[j6];
								flags[l6 + 10] = slotOrder[l6];
							}

						applyFlags(true);
						flags[202] = flags[189];
						flags[203] = flags[190];
						flags[5] = flags[186];
						flags[6] = flags[187];
						flags[7] = flags[188];
						buildPairings(flags[185], flags[193]);
						saveMenu();
						break dispatch;

					case 26: // '\032'
						counterTable[5] = 0;
						counterTable[6] = 1;
						loadStrings(0, flags[230]);
						counterTable[0] = charMap[61];
						counterTable[1] = charMap[62];
						counterTable[2] = charMap[63];
						counterTable[3] = charMap[64];
						counterTable[4] = charMap[65];
						counterTable[5] = charMap[66];
						counterTable[6] = charMap[67];
						counterTable[7] = charMap[68];
						counterTable[8] = charMap[69];
						counterTable[9] = charMap[70];
						counterTable[10] = charMap[71];
						counterTable[11] = charMap[72];
						if (counterTable[2] <= 0)
							counterTable[13] = 0;
						else
							counterTable[13] = 1;
						if (counterTable[0] <= 0)
							counterTable[12] = 0;
						else
							counterTable[12] = 1;
						if (counterTable[4] < (100 * -1))
							counterTable[14] = 0;
						else
							counterTable[14] = 1;
						if (counterTable[8] < (100 * -1))
							counterTable[15] = 0;
						else
							counterTable[15] = 1;
						break dispatch;

					case 27: // '\033'
						loadStrings(0, flags[230]);
						Formation.setup(counterTable[1], flags[202], auxIndex);
						setModes();
						break dispatch;

					case 28: // '\034'
						loadEntries(true);
						break dispatch;

					case 30: // '\036'
						// The lowered maximum shrinks the first selection's range by 22 minus the
						// flags[193] value.
						animState[7] -= 22 - flags[193];
						loadStrings(0, flags[230]);
						sortPlayers();
						break dispatch;

					case 32: // ' '
						flags[5] = MatchData.stats[0] - 1;
						flags[6] = MatchData.stats[1] - 1;
						flags[7] = MatchData.stats[2] - 1;
						break dispatch;

					case 34:
					case 37:
						loadStrings(0, flags[230]);
						setupPairs();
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
						storeImage(0, 20, counterTable[100]);
						counterTable[101] = flags[193] - 1;
						buildShirts(true);
						break dispatch;

					case 35:
						flags[184] = 0;
						flags[185] = 0;
						saveMenu();

						sortPlayers();
						tablePosition = findPlayerSlot(flags[192]);
						if (tablePosition != 0) {
							counterTable[0] = 1;
							encodeBuffer.reset(0);
							encodeBuffer.append(tablePosition + 1);
							if (tablePosition + 1 < 4) {
								int k5 = tablePosition + 1;
								measureSprite(currentText, 238, k5 - 1);
								encodeBuffer.append(currentText);
							} else {
								measureSprite(currentText, 238, 3);
								encodeBuffer.append(currentText);
							}
							labels[0][20] = encodeBuffer.build();
						} else {
							measureSprite(labels[0][20], 219, flags[191]);
							counterTable[0] = 0;
						}
						break dispatch;

					case 36:
						if (holdFlag)
							saveMyTeamStats();

						counterTable[5] = 0;
						counterTable[6] = 1;
						buildPairings(flags[185], flags[193]);

						// Here the range shrinks by half that difference, rounded toward zero.
						animState[7] -= (22 - flags[193]) / 2;

						loadStrings(0, flags[230]);
						generatePairs(MatchData.matrix[0][6] | (MatchData.matrix[1][6] << 16));
						counterTable[0] = 0;
						if (flags[185] + 1 >= flags[193] - 1)
							counterTable[0] = 1;

						// flags[185] is saved one step ahead, then restored in memory, so a reload
						// resumes past this point while the current screen still shows the old
						// value.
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
				if (flags[205] == 0 && screenState == 20)
					setCursor(33, 28);

				// Exceptions from buildShirts are swallowed so the remaining setup for screen 20
				// still runs.
				try {
					buildShirts(screen == 23);
				} catch (Exception exception) {
				}
				if (screen == 20) {
					int k = counterTable[0];
					// Each slot uses six board cells; slot 1 starts at index 4 because the offset
					// is slot*6-2 plus 2.
					int i1 = counterTable[1] * 6 - 2;
					counterTable[2] = boardCells[k][i1 + 2];
					counterTable[3] = boardCells[k][i1 + 3];
					counterTable[4] = boardCells[k][i1 + 4];
					counterTable[5] = boardCells[k][i1 + 5];
					counterTable[6] = boardCells[k][i1 + 6];
					counterTable[7] = boardCells[k][i1 + 7];
				}
				break;

			case 3: // '\003'
				switch (screen) {
					case 0: // '\0'
					case 3: // '\003'
						setCursor(26, 28);
						break dispatch;

					case 1: // '\001'
						setCursor(35, 36);
						break dispatch;

					case 2: // '\002'
						buildStatsText();
						if (GameState.state == 128) {
							setCursor(33, 593);
							break dispatch;
						}
						break;

					case 4: // '\004'
						if (GameState.mode != 5) {
							counterTable[0] = 362;
							counterTable[1] = (random.nextInt() & 0xffff) % 10;
						} else {
							counterTable[2] = randomSpan;
							counterTable[0] = 497;
							counterTable[1] = MatchResult.offset + (random.nextInt() & 0xffff) % counterTable[2];
						}
						setCursor(28, 28);
						break dispatch;

					case 5: // '\005'
						if (MatchController.matchPhase == 5) {
							MatchController.triggerEvent(6);
							MatchController.setPhase(0, 42);
						}
						break dispatch;

					case 9: // '\t'
					{
						counterTable[0] = 358;
						int l = GameState.selectPlayer();
						labels[0][0] = itemNames[l];

						int k1 = indexTable[boardWidth << 1];
						storeImage(0, 1, getCellValue(MatchData.teamA, true));
						labels[0][2] = decodeChars(cellGrid[0][k1 * 3], 0, -1);

						int l1 = indexTable[(boardWidth << 1) + 1];
						storeImage(0, 3, getCellValue(MatchData.teamB, true));
						labels[0][4] = decodeChars(cellGrid[0][l1 * 3], 0, -1);
						break dispatch;
					}

					case 12: // '\f'
					{
						int k2 = -1;
						for (int j2 = 0; j2 < 20; j2++)
							if (slotOrder[j2] == MatchData.selected) {
								k2 = j2;
								break;
							}

						encodeBuffer.reset(0);
						encodeBuffer.append(getCellValue(k2, true) + ". ");

						char ac[] = cellGrid[0][k2 * 3];
						encodeBuffer.append(decodeChars(ac, 0, -1));

						labels[0][0] = encodeBuffer.build();
						MatchData.clearSelection();
						setCursor(33, 594);
						break dispatch;
					}

					case 13: // '\r'
						counterTable[0] = pickTactic();
						break;

					case 14: // '\016'
						setCursor(35, 36);
						if (MatchResult.outcome == 6) {
							counterTable[0] = 538;
							counterTable[1] = 0;
						} else if (MatchResult.outcome == 7) {
							cashValue++;
							measureSprite(labels[0][0], 60, cashValue);
							counterTable[0] = 550;
							counterTable[1] = 0;
						}
						break dispatch;

					default:
						break dispatch;
				}
				setCursor(33, 28);
				break;
		}
		frameCounter = 1;
	}

	private static void stepSelection(int i, int j, int k) {
		if (guardKey12 != Guard.keyTable[12])
			return;

		// Steps only when a maximum index exists; bit j decrements and bit 2*j increments, clamped
		// to 0..max, then the 16-bit little-endian value at the data offset plus twice the index
		// is read.
		if (animState[k + 2] > 0) {
			if ((i & j) != 0) {
				animState[k]--;
				if (animState[k] < 0)
					animState[k] = 0;
			}
			if ((i & j + j) != 0) {
				animState[k]++;
				if (animState[k] > animState[k + 2])
					animState[k] = animState[k + 2];
			}
			animState[k + 1] = menuData[animState[k + 4] + (animState[k] << 1)] & 0xff
					| (menuData[animState[k + 4] + (animState[k] << 1) + 1] & 0xff) << 8;
		}
	}

	private static int loadMenu(int i) {
		if (guardKey12 != Guard.keyTable[12])
			return 0;

		int j = 0;
		try {
			// Menus 1 and 2 share the same stored record.
			if (i == 2)
				i = 1;
			byte abyte0[];
			if ((abyte0 = ResourceLoader.readResource("menu" + i)) == null) {
				j = 1;
			} else {
				// Only records 1 and 3 restore the version and flag bytes; other records load only
				// the flag table.
				if (i == 1 || i == 3) {
					mapVersion = abyte0[0];
					menuFlags = abyte0[1];
				}
				int k = 0;
				int l = 2;
				// The record stores 256 big-endian 32-bit flags from byte 2, so the record is 2 +
				// 256*4 = 1026 bytes.
				while (k < 256) {
					flags[k] = ((abyte0[l] & 0xff) << 24) | ((abyte0[l + 1] & 0xff) << 16)
							| ((abyte0[l + 2] & 0xff) << 8)
							| (abyte0[l + 3] & 0xff);
					k++;
					l += 4;
				}
			}
		} catch (Exception exception) {
			// Any failure while reading, including a short record, returns 1; a missing record
			// also returns 1.
			j = 1;
		}
		return j;
	}

	private static int saveMenu() {
		if (guardD != Guard.keyTable[11])
			return 0;

		int i = 0;
		byte abyte0[] = new byte[1026];
		abyte0[0] = (byte) mapVersion;
		abyte0[1] = (byte) (SoundPlayer.isSoundEnabled() ? 1 : 0);
		// Byte 1 ends up as menuFlags; the sound state written just before is overwritten.
		abyte0[1] = (byte) menuFlags;
		int j = 0;
		int k = 2;
		while (j < 256) {
			// Unsigned shift for the top byte; the lower bytes are truncated by the byte cast, so
			// sign does not matter.
			abyte0[k] = (byte) (flags[j] >>> 24);
			abyte0[k + 1] = (byte) (flags[j] >> 16);
			abyte0[k + 2] = (byte) (flags[j] >> 8);
			abyte0[k + 3] = (byte) flags[j];
			j++;
			k += 4;
		}
		boolean flag;
		// Saved under the current menuId, so menu 2 writes its own record while loadMenu reads
		// menu 1's.
		if (!(flag = ResourceLoader.writeResource("menu" + menuId, abyte0, 1026)))
			i = 1;
		return i;
	}

	public static void drawLoadingBar(Graphics g, int currentByte, int totalBytes) {
		if (guardD != Guard.keyTable[11])
			return;

		g.setColor(3422012);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setGrayScale(255);
		// The bar is drawn only in scenes 3 and 5; other scenes get just the cleared background.
		if (GameCanvas.scene == 3 || GameCanvas.scene == 5) {
			if (GameCanvas.scene == 5)
				setCursor(28, 28);
			g.drawRect(59, 310, 123, 5);
			if (currentByte > 0) {
				// Progress is clamped so the fill never exceeds the 120-pixel interior; for
				// example 50 of 200 bytes fills 30 pixels.
				if (currentByte > totalBytes)
					currentByte = totalBytes;
				g.setColor(13306112);
				g.fillRect(60, 311, (currentByte * 120) / totalBytes, 4);
			}
			if (backgroundImage != null)
				g.drawImage(backgroundImage, 120, 308 - labelHeight, 17);
		}
	}

}
