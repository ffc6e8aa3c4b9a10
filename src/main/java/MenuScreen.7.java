import java.util.Random;
import engine.text.core.TextBuffer;

final class MenuScreen
{

    private static Random random;
    public static int menuId;
    public static int hitState;
    public static int selectedIndex;
    public static int visibleRows;
    public static int[] flags;
    private static int[] aKetQuaA;
    public static int[] aKetQua;
    public static int menuMode;
    private static int aROI;
    private static int[] listInfo;
    public static int tickCount;
    public static TextBuffer encodeBuffer;
    public static TextBuffer[][] labels;
    public static int[] menuOption;
    public static boolean refreshNeeded;
    private static byte[] data;
    private static byte[][] aMã;
    public static char[][][] aLưới;
    public static int altPage;
    public static int[] aFrame;
    public static int guardKey8 = 37318;
    public static int guardKey9 = 29182;
    public static int guardKey10 = 54383;
    public static int guardD = 52514;
    public static int guardKey12 = 51987;
    public static int guardKey13 = 19667;

    // =========================================================================
    // MARK: A. Helper làm việc với mảng byte data
    // =========================================================================

    // ── A1: đọc short từ offset ───────────────────────────────────────────────
    private static int readShort(int offset)
    {
        // Each guarded helper returns a neutral value (0, false, null or nothing) when its key
        // does not match SplashCanvas.keyTable. Callers then go on with that value rather than
        // stopping.
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return 0;
        }
        // Little-endian 16-bit read: the low byte comes first. For example, bytes 0x34 and 0x12
        // give 0x1234. Masking with 0xff stops sign extension of Java's signed bytes.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    // ── A2: đọc int từ offset ─────────────────────────────────────────────────
    private static int readInt(int offset)
    {
        if (guardD != SplashCanvas.keyTable[11])
        {
            return 0;
        }
        // Little-endian 32-bit read. The top byte is not masked after shifting by 24, so bit 7 of
        // data[offset+3] becomes the sign of the result.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    // ── A3: đọc ô grid CSV ───────────────────────────────────────────────────
    private static int readCell(int row, int col)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return 0;
        }
        // readShort(readShort(row*2+1) + col*2+1) + 29  → offset trong bảng cell data
        return ((data[readShort(readShort((row << 1) + 1) + (col << 1) + 1) + 29] - 47) * 85 >> 8) * 10;
    }

    // ── A4: đọc danh sách chuỗi dưới 1 node CSV ─────────────────────────────
    private static void loadLabels(int row, int col)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        // For each column, the word at col*2+1 gives the offset of the list, and the list's first
        // byte is the element count.
        int offset = readShort((col << 1) + 1);
        int len    = data[offset];        // số phần tử
        int filled = 0;
        for (int i = 0; i < len; i++)
        {
            // Column 5 writes to labels[row][i] through fillLabel. The other columns pack entries
            // through filled, so labels[row] must have at least len slots.
            if (col == 5)
            {
                // cột 5 được xử lý riêng
                fillLabel(labels[row][i], 242, i);
            }
            else
            {
                // đọc chuỗi bổ sung ở offset + i*2 + 1
                int strOffset = readShort(readShort((col << 1) + 1) + (i << 1) + 1);
                // TextBuffer được tạo từ dữ liệu trong mảng data
                labels[row][filled++] = readText(data, strOffset, 16);
            }
        }
    }

    // ── A5: nạp chỉ số VĐV vào kho dữ liệu ───────────────────────────────────
    private static void loadPlayerStats(boolean flag)
    {
        if (guardKey9 != SplashCanvas.keyTable[9])
        {
            return;
        }
        int[] statBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The record block is picked by flags[230] and flags[200]. The 0x1e skip moves past the
        // header bytes in front of the first player record.
        int playerOffset = readShort(readShort((flags[230] << 1) + 1) + ((flags[200] << 1) + 1))
                + 0x1e;  // offset bắt đầu bản ghi
        int nPlayers;
        int heroStart;
        // When flag is set, 19 players are read starting at aKetQuaA[1], which skips the entry at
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
            // aKetQuaA[heroStart+i] records.
            for (j = 0; j < aKetQuaA[heroStart + i]; j++)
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
                // lưu 4 bit cao của byte độ dài tên
                aKetQua[i + 0x29] = (data[recOffset] >> 4) & 0xf;
            }
            int n2 = data[recOffset++] & 0xf;
            if (n2 == 0)
            {
                n2 = 0x10;
            }
            // giải mã tên (UTF-8) vào mảng ký tự
            int nameLen = n2;
            int src = recOffset;
            char[] chars = new char[nameLen];
            // This is an inline UTF-8 decode, the same scheme as decodeUtf8. Each multi-byte
            // sequence shrinks nameLen and advances src, so chars can be longer than the text it
            // holds. A zero byte ends the name early.
            for (int ci = 0; ci < nameLen; ci++)
            {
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
            // This advances by the raw byte count n2, not by the decoded length, so the stat block
            // is found correctly even when multi-byte characters are present.
            recOffset += n2;
            int packed = 0;
            int shift  = n2;
            // Ten 6-bit stats are packed in two little-endian ints: stats 0–4 in the first, 5–9 in
            // the second. Each is rescaled from 0..63 to 10..100. For example, 63 gives
            // (5670+32)/63+10 = 100, and 0 gives 10.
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
                statBuf[k] = ((statBuf[k] * 90 + 0x20) / 63) + 10;
            }
            int capState = 0;
            int mainPlayer = aKetQuaA[i];
            if (menuOption[73] == mainPlayer)
            {
                capState = 2;
            }
            char slotState = aLưới[0][i * 3 + 2][0];
            // Later checks override earlier ones, so the priority from highest to lowest is bit 4,
            // then bit 2, then 0x20, 0x10, bit 1, and finally bit 8 or captain. The default is 5.
            aKetQua[i + 0xc8] = 5;
            if ((slotState & 8) != 0 || capState == 2)
            {
                aKetQua[i + 0xc8] = 6;
            }
            if ((slotState & 1) != 0)
            {
                aKetQua[i + 0xc8] = 1;
            }
            if ((slotState & 0x10) != 0)
            {
                aKetQua[i + 0xc8] = 8;
            }
            if ((slotState & 0x20) != 0)
            {
                aKetQua[i + 0xc8] = 7;
            }
            if ((slotState & 2) != 0)
            {
                aKetQua[i + 0xc8] = 2;
            }
            if ((slotState & 4) != 0)
            {
                aKetQua[i + 0xc8] = 3;
            }
            aKetQua[i + 0x51] = statBuf[5];
            aKetQua[i + 0x65] = statBuf[0];
            aKetQua[i + 0x79] = statBuf[7];
            aKetQua[i + 0x8d] = statBuf[8];
            // After the ten stats, the next byte holds a 7-bit value in its low bits.
            aKetQua[i + 0xb4] = data[recOffset] & 0x7f;
        }
    }

    // ── A6: nạp dữ liệu bảng đấu ─────────────────────────────────────────────
    private static void loadTable(int depth, int dataNode, int[] matchData, boolean flag)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // Table 0 is used with the reordered layout; otherwise the page comes from altPage.
        int tblIdx = flag ? 0 : altPage;
        int dp     = dataNode;
        for (int i = 0; i < 20; i++)
        {
            // This clears bits 0x10–0x40 of each slot's status char before reloading, which leaves
            // the other bits in place.
            aLưới[tblIdx][i * 3 + 2][0] &= ~0x70;
        }
        for (int title = 0; title < 20; title++)
        {
            int idx;
            if (flag)
            {
                idx = 0;
                while (true)
                {
                    if (idx >= 20)
                    {
                        idx = -1;
                        break;
                    }
                    if (aKetQuaA[idx] == title)
                    {
                        break;
                    }
                    idx++;
                }
            }
            else
            {
                idx = title;
            }
            int fl = data[dp++] & 0xf;
            if (fl == 0)
            {
                fl = 0x10;
            }
            for (int ci = 0; ci < fl; ci++)
            {
                aLưới[tblIdx][idx * 3][ci] = (char) (data[dp++] & 0xff);
            }
            if (flag && menuOption[73] == title)
            {
                aLưới[tblIdx][idx * 3 + 2][0] |= 8;
            }
            // Names are zero-padded to 17 chars, so each name row must be at least 17 wide.
            for (int ci = fl; ci < 17; ci++)
            {
                aLưới[tblIdx][idx * 3][ci] = 0;
            }
            // This skips the 10 stat bytes that computePlayerStats decodes on its own.
            dp += 10;
            int[] entry = computePlayerStats(title, depth, dataNode);
            aLưới[tblIdx][idx * 3 + 1][0] = (char) entry[11];
            // Only the first 11 rows are copied into TeamData.playerSlots[depth].
            if (idx < 11)
            {
                applyStats(TeamData.playerSlots[depth][idx], entry);
            }
        }
    }

    // ── A7: đặt cờ trạng thái cho lưới từ dữ liệu lưu ────────────────────────
    private static void applyHistoryFlags(boolean parentIndex)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        // The grid is always reset. The save-derived bits 2, 4 and 8 are set only when parentIndex
        // is true.
        resetGrid();
        if (parentIndex)
        {
            for (int i = 0; i < 20; i++)
            {
                if ((menuOption[aKetQuaA[i]] & 0x38) != 0)
                {
                    aLưới[0][i * 3 + 2][0] |= 2;
                }
                if ((menuOption[aKetQuaA[i]] & 0x1c0) != 0)
                {
                    aLưới[0][i * 3 + 2][0] |= 4;
                }
                if (menuOption[40 + aKetQuaA[i]] != 0)
                {
                    aLưới[0][i * 3 + 2][0] |= 8;
                }
            }
        }
    }

    // ── A8: tính số liệu kết quả của một VĐV ────────────────────────────────
    private static int[] computePlayerStats(int slot, int depth, int dataNode)
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return null;
        }
        int[] stats = new int[12];
        int offset = dataNode;
        // This walks slot records of the form length + name + 10 bytes, using the same layout as
        // loadPlayerStats.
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
            // Stat 5 is scaled to 210% and stat 6 to 40% after the 10..100 mapping. For example,
            // 100 becomes 210 and 40.
            if (k == 5)
            {
                stats[k] = stats[k] * 210 / 100;
            }
            else if (k == 6)
            {
                stats[k] = stats[k] * 40 / 100;
            }
        }
        // The two bits after the tenth stat are read from the second packed int at shift 30.
        byte saveLap  = (byte) ((packed >> shift) & 3);
        byte savePot  = (byte) (data[dp++] & 0x7f);
        byte saveFatigue = (byte) ((data[dp] >> 4) & 1);
        // stats[10] packs bits as: value bits 3–4 from the low two bits of the byte, lap in bits
        // 1–2, fatigue in bit 0.
        stats[10] = (((byte) (data[dp] & 7) & 0x03) << 3)
                  | ((saveLap & 0x03) << 1)
                  | (saveFatigue & 0x01);
        stats[11] = savePot;
        return stats;
    }

    // ── A9: kiểm tra cặp đấu có hợp lệ ───────────────────────────────────────
    private static boolean isCompatiblePair(int baseA, int baseB, int idxA, int idxB)
    {
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return false;
        }
        byte[] cond   = new byte[2];
        // The condition table starts after a header of data[0] words plus 3 bytes, and its entries
        // are 4 bytes wide.
        int    offFmt = (data[0] << 1) + 1 + 3;
        // The top two bits of the entry byte select which byte, +20 or +21, holds the 6-bit index
        // into the condition table.
        int    fmtA = (data[baseA + 20 + idxA] >> 6) & 0x3;
        int    fmtB = (data[baseB + 20 + idxB] >> 6) & 0x3;
        int    offA, offB;
        if (fmtA == 1)
        {
            offA = 21;
        }
        else
        {
            offA = 20;
        }
        if (fmtB == 1)
        {
            offB = 21;
        }
        else
        {
            offB = 20;
        }
        cond[0] = data[offFmt + ((data[baseA + offA + idxA] & 0x3f) << 2)];
        cond[1] = data[offFmt + ((data[baseB + offB + idxB] & 0x3f) << 2)];
        for (int k = 0; k < 2; k++)
        {
            // Code 8 is treated as 1. After that, equal codes match, and 9 matches 2 or 9 in
            // either order.
            if (cond[k] == 8)
            {
                cond[k] = 1;
            }
        }
        if (cond[0] == cond[1])
        {
            return true;
        }
        // 9 hợp với 2 hoặc 9
        for (int bit = 0; bit < 2; bit++)
        {
            if (cond[bit] == 9 && (cond[bit ^ 1] == 2 || cond[bit ^ 1] == 9))
            {
                return true;
            }
        }
        return false;
    }

    // ── A10: sinh lịch vòng đấu và ghi cặp có đội flags[192] ─────────────────
    private static void buildRoundSchedule()
    {
        if (guardKey9 != SplashCanvas.keyTable[9])
        {
            return;
        }
        generateRoundRobin(flags[185], flags[193]);
        // This records the pair that contains the flags[192] team in slots 200/201 and 233/234.
        // Pairs with a -1 bye are compared as-is.
        for (int i = 0; i < flags[193] / 2; i++)
        {
            if (aMã[i][0] == flags[192] || aMã[i][1] == flags[192])
            {
                flags[200] = flags[233] = aMã[i][0];
                flags[201] = flags[234] = aMã[i][1];
            }
        }
    }

    // ── A11: giải mã UTF-8 từ mảng ký tự ─────────────────────────────────────
    public static TextBuffer decodeUtf8(char[] chars, int offset, int i)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return null;
        }
        if (i == -1)
        {
            // With i == -1 the length runs up to the first NUL, so chars must contain one.
            for (int k = 0; chars[k] != '\0'; k++)
            {
                i = k + 1;
            }
        }
        char[] chars8 = new char[i];
        for (int k = 0; k < i; k++)
        {
            if ((chars[k + offset] & 0x80) != 0)
            {
                int j;
                for (j = 1; (chars[k + offset] & (1 << (7 - j))) != 0 && j < 7; j++)
                {
                }
                chars8[k] = (char) (chars[k + offset] & ((1 << (7 - j)) - 1));
                for (; j > 1; j--)
                {
                    chars8[k] = (char) ((chars8[k] << 6) | (chars[k + offset + 1] & 0x3f));
                    i--;
                    offset++;
                }
            }
            else
            {
                chars8[k] = chars[k + offset];
            }
            if (chars[k + offset] == '\0')
            {
                i = k;
                break;
            }
        }
        return new TextBuffer(chars8, 0, i);
    }

    // ── A12: đọc chuỗi byte (kết thúc bằng 0) qua bộ đệm dùng chung ──────────
    private static TextBuffer readText(byte[] chars, int offset, int i)
    {
        if (guardKey12 != SplashCanvas.keyTable[12])
        {
            return null;
        }
        for (int k = 0; k < i; k++)
        {
            if (chars[k + offset] == 0)
            {
                i = k;
                break;
            }
        }
        // encodeBuffer is shared; the returned copy keeps each result independent of later calls.
        encodeBuffer.setLength(i);
        for (int m = 0; m < i; m++)
        {
            encodeBuffer.setCharAt(m, (char) (chars[m + offset] & 0xff));
        }
        return encodeBuffer.copy();
    }

    // ── A13: sinh lịch vòng tròn thuần tuý ───────────────────────────────────
    private static void generateRoundRobin(int slot, int i)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // An odd team count is padded to even, and the extra slot becomes a bye written as -1.
        int n = i;
        if ((n & 1) != 0)
        {
            n++;
        }
        int state;
        int slotA;
        // A negative state gives round -state-1 with home and away swapped.
        if ((state = flags[slot + 0x8c]) < 0)
        {
            slotA = -state - 1;
        }
        else
        {
            slotA = state;
        }
        int idxMatch = 0;
        int slotC;
        // Even rounds start at slotA/2. Odd rounds start halfway around the circle, so the fixed
        // slot n-1 alternates sides.
        if ((slotA & 1) == 0)
        {
            slotC = slotA / 2;
        }
        else
        {
            slotC = (n - 1) / 2 + slotA / 2 + 1;
        }
        for (int t = 0; t < n / 2; t++)
        {
            // This is the standard circle method: slot n-1 stays fixed and the others rotate
            // modulo n-1. For example, with n=4 and round 0 the pairs are (0,3) and (1,2).
            int raw1 = (slotC + t) % (n - 1);
            int raw2;
            if (t == 0)
            {
                if ((slotA & 1) != 0  /* ODD  */)
                {
                    raw2 = raw1;
                    raw1 = n - 1;
                }
                else /* EVEN */
                {
                    raw2 = n - 1;
                }
            }
            else
            {
                raw2 = (n - 1 - t + slotC) % (n - 1);
            }
            if (raw2 >= i)
            {
                raw2 = -1;
            }
            if (raw1 >= i)
            {
                raw1 = -1;
            }
            if (state < 0)
            {
                aMã[idxMatch][0] = (byte) raw2;
                aMã[idxMatch][1] = (byte) raw1;
            }
            else
            {
                aMã[idxMatch][0] = (byte) raw1;
                aMã[idxMatch][1] = (byte) raw2;
            }
            idxMatch++;
        }
    }

    // ── A14: mô phỏng tỉ số các trận và cập nhật bảng xếp hạng ───────────────
    private static void playRound(int db)
    {
        if (guardKey12 != SplashCanvas.keyTable[12])
        {
            return;
        }
        int condWait = 0;
        for (int i = 0; i < flags[193] / 2; i++)
        {
            // After a bye pair is seen, condWait stays 1. Each later iteration then reads pair i+1
            // but writes to slot i, and the loop index still advances by one.
            if (aMã[i][0] == -1 || aMã[i][1] == -1)
            {
                condWait = 1;
            }
            int offsetFixed;
            if (condWait == 0)
            {
                offsetFixed = i;
            }
            else
            {
                offsetFixed = i;
                i++;
            }
            int result;
            if (aMã[i][0] != flags[192] && aMã[i][1] != flags[192])
            {
                byte idx1 = aMã[i][0];
                byte idx2 = aMã[i][1];
                int v = idx1;
                int y = idx2;
                int[] samp  = new int[2];
                int[][] score = new int[2][5];
                samp[0] = 0;
                samp[1] = 0;
                int    srA = readShort((flags[230] << 1) + 1);
                int    sB  = readShort((v << 1) + srA + 1);
                int    sC  = readShort((y << 1) + srA + 1);
                for (int k = 0; k < 5; k++)
                {
                    // Base strength comes from each team's byte at offset +29. The first side gets
                    // noise from -6 to +9, the second from -7 to +8.
                    score[0][k] = data[sB + 29] + ((random.nextInt() & 0xf) - 6);
                    score[1][k] = data[sC + 29] + ((random.nextInt() & 0xf) - 7);
                }
                int stateA;
                int stateB;
                // Each side gets 7 to 14 attempts, and the same count is used for both halves.
                stateA = 7 + (random.nextInt() & 7);
                for (int side = 0; side < 2; side++)
                {
                    stateB          = side;
                    int cur          = 2;
                    for (int s = 0; s < stateA; s++)
                    {
                        // Possession moves along positions 0–4. Reaching 5 is a chance, which
                        // scores with probability of about 191/256.
                        if (score[stateB][cur]
                                + ((random.nextInt() >> 7) & 7) + 2
                              >= score[stateB ^ 1][4 - cur]
                                + (random.nextInt() & 7))
                        {
                            cur++;
                            if (cur == 5)
                            {
                                if (((random.nextInt() >> 9) & 0xff) > 64)
                                {
                                    samp[side]++;
                                    cur = 2;
                                }
                                else
                                {
                                    cur = 1;
                                }
                                stateB ^= 1;
                            }
                        }
                        else
                        {
                            stateB ^= 1;
                            cur     = 4 - cur;
                            if (cur <= 0)
                            {
                                cur = 1;
                            }
                        }
                    }
                }
                // The packed result holds away goals in the high 16 bits and home goals in the low
                // bits. A match involving flags[192] uses the db argument instead.
                result = (samp[1] << 16) | samp[0];
            }
            else
            {
                result = db;
            }
            byte idx1 = aMã[i][0];
            byte idx2 = aMã[i][1];
            int scA    = result & 0xff;
            int scB    = result >> 16;
            // i is restored so the result lands in the compacted slot offsetFixed. Each slot uses
            // 4 ints starting at index 10.
            i = offsetFixed;
            aKetQua[0x0a + (i << 2)] = idx1;
            aKetQua[0x0b + (i << 2)] = idx2;
            aKetQua[0x0c + (i << 2)] = scA;
            aKetQua[0x0d + (i << 2)] = scB;
            flags[idx1 + 0xa2]++;
            flags[idx2 + 0xa2]++;
            int tA   = idx1 * 5;
            int tB   = idx2 * 5;
            // Per team there are 5 ints from index 30: points, wins, draws, losses and goal
            // difference. A win is worth 3 points and a draw 1.
            if (scA == scB)
            {
                flags[tA + 30]++;
                flags[tB + 30]++;
                flags[tA + 32]++;
                flags[tB + 32]++;
            }
            else if (scA > scB)
            {
                flags[tA + 30] += 3;
                flags[tA + 31]++;
                flags[tB + 33]++;
            }
            else
            {
                flags[tB + 30] += 3;
                flags[tA + 33]++;
                flags[tB + 31]++;
            }
            flags[tA + 34] += scA - scB;
            flags[tB + 34] += scB - scA;
        }
    }

    // ── A15: phân loại chế độ thi đấu ────────────────────────────────────────
    private static void applyModeSettings()
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        int lst = aKetQua[1];
        // Values outside 0–4 leave slots 30–32 as they were.
        switch (lst)
        {
            case 0:
                aKetQua[30] = 3;
                aKetQua[31] = 3;
                aKetQua[32] = 1;
                break;
            case 1:
                aKetQua[30] = 0;
                aKetQua[31] = 0;
                aKetQua[32] = 0;
                break;
            case 2:
                aKetQua[30] = 1;
                aKetQua[31] = 1;
                aKetQua[32] = 1;
                break;
            case 3:
                aKetQua[30] = 3;
                aKetQua[31] = 3;
                aKetQua[32] = 3;
                break;
            case 4:
                aKetQua[30] = 2;
                aKetQua[31] = 2;
                aKetQua[32] = 1;
                break;
            default:
                break;
        }
    }

    // ── A16: lưu/khôi phục trạng thái ────────────────────────────────────────
    public static void runWithState(int[] saveNode, int saveDepth, boolean saveFlag)
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        // flags and menuId are swapped temporarily so that writeRecord and readRecord act on the
        // given node. Nothing restores them if those calls throw.
        int[] ct      = flags;
        int   savedId = menuId;
        flags  = saveNode;
        menuId = saveDepth;
        if (saveFlag)
        {
            writeRecord();
        }
        else
        {
            readRecord(menuId);
        }
        flags  = ct;
        menuId = savedId;
    }

    private static void resetSaveData(boolean persist)
    {
        if (guardD != SplashCanvas.keyTable[11])
        {
            return;
        }
        resetGrid();
        for (int i = 0; i < 256; i++)
        {
            menuOption[i] = 0;
        }
        for (int i = 0; i < 20; i++)
        {
            aFrame[i] = 5000;
        }
        menuOption[61] = 0;
        menuOption[63] = 0;
        menuOption[65] = -101;
        menuOption[69] = -101;
        // The value falls in the range 1–19; index 0 is never chosen.
        menuOption[73] = ((MathUtil.nextRandom() & 0xff) % 19) + 1;
        if (persist)
        {
            // This persists options under id 31 and frames under id 32 before the grid flags are
            // set.
            runWithState(menuOption, 31, true);
            runWithState(aFrame, 32, true);
        }
        applyHistoryFlags(false);
    }

    private static void resetOrder()
    {
        if (guardKey13 != SplashCanvas.keyTable[13])
        {
            return;
        }
        for (int i = 0; i < 20; i++)
        {
            aKetQuaA[i] = i;
        }
    }

    // ── A18: nạp dữ liệu điểm ─────────────────────────────────────────────────
    private static void loadScores()
    {
        if (guardKey10 != SplashCanvas.keyTable[10])
        {
            return;
        }
        for (int i = 0; i < 20; i++)
        {
            // Each option word holds three byte-sized scores for a player, in bits 0–7, 8–15 and
            // 16–23.
            aKetQua[i + 0x51] = menuOption[20 + aKetQuaA[i]] & 0xff;
            aKetQua[i + 0x65] = (menuOption[20 + aKetQuaA[i]] >> 8) & 0xff;
            aKetQua[i + 0x79] = (menuOption[20 + aKetQuaA[i]] >> 16) & 0xff;
        }
    }

    // ── A19: cập nhật cờ 251-254 theo vị trí danh sách ───────────────────────
    private static void updateScrollArrows()
    {
        if (guardKey8 != SplashCanvas.keyTable[8])
        {
            return;
        }
        // Slots 0xfd and 0xfe are up/down arrows. Mode 0 uses listInfo 5–7, and mode 1 (~aROI ==
        // -2) uses the selection window. Any other mode shows both arrows.
        if (aROI == 0)
        {
            if (listInfo[7] < 0)
            {
                aKetQua[0xfd] = 0;
                aKetQua[0xfe] = 0;
            }
            else if (listInfo[6] == 0)
            {
                aKetQua[0xfd] = 0;
                aKetQua[0xfe] = 1;
            }
            else if (listInfo[5] >= listInfo[7])
            {
                aKetQua[0xfd] = 1;
                aKetQua[0xfe] = 0;
            }
            else
            {
                aKetQua[0xfd] = 1;
                aKetQua[0xfe] = 1;
            }
        }
        else if (~aROI == -2)
        {
            if (selectedIndex <= 0)
            {
                aKetQua[0xfd] = 0;
            }
            else
            {
                aKetQua[0xfd] = 1;
            }
            if (selectedIndex + visibleRows >= hitState)
            {
                aKetQua[0xfe] = 0;
            }
            else
            {
                aKetQua[0xfe] = 1;
            }
        }
        else
        {
            aKetQua[0xfd] = 1;
            aKetQua[0xfe] = 1;
        }
        // Slots 0xfb and 0xfc are left/right arrows taken from listInfo 1–2. A negative limit
        // hides both.
        if (listInfo[2] < 0)
        {
            aKetQua[0xfb] = 0;
            aKetQua[0xfc] = 0;
            return;
        }
        if (listInfo[1] == 0)
        {
            aKetQua[0xfb] = 0;
            aKetQua[0xfc] = 1;
            return;
        }
        if (listInfo[1] >= listInfo[2])
        {
            aKetQua[0xfb] = 1;
            aKetQua[0xfc] = 0;
            return;
        }
        aKetQua[0xfb] = 1;
        aKetQua[0xfc] = 1;
    }
}
