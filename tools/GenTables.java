import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes src/main/resources/sintab.bin and atan.bin in the layouts GameCanvas decodes. Angles run
 * 0..255 per full turn, counted like Math.atan2(dy, dx): 0 = +x, 64 = +y. Run from the repository
 * root: java tools/GenTables.java
 */
public class GenTables {
    public static void main(String[] args) throws IOException {
        // sintab.bin: sin(k * 2pi / 256) * 65536 for k = 0..63, 16-bit little-endian. GameCanvas
        // fixes entry 64 at 65536 and mirrors and negates the rest.
        byte[] sin = new byte[128];
        for (int k = 0; k < 64; k++) {
            // Entry 63 comes to about 65516 and still fits 16 bits. Entry 64 would be 65536, which
            // is why it is not stored.
            int v = (int) Math.round(Math.sin(k * Math.PI / 128) * 65536);
            sin[2 * k] = (byte) v;
            sin[2 * k + 1] = (byte) (v >> 8);
        }
        write("sintab.bin", sin);

        // atan.bin: entry j of a segment is the angle whose tangent is (j + 0.5) / 64 (j is the
        // truncated ratio min * 64 / max), as a = round(atan(ratio) * 128 / pi), 0..32. Each
        // segment s (bit 2 dx < 0, bit 1 dy < 0, bit 0 |dy| < |dx|) is start +- a, so one mask of
        // the steps of a serves all eight.
        int[] a = new int[65];
        for (int j = 0; j < 64; j++) {
            // Consecutive values differ by at most about 0.64, so neighbours differ by 0 or 1,
            // which the one-bit step mask relies on.
            a[j] = (int) Math.round(Math.atan((j + 0.5) / 64) * 128 / Math.PI);
        }
        // A copy of the last entry keeps bit 63 clear, since there is no entry past 63.
        a[64] = a[63];
        int[][] segments = {{64, -1}, {0, 1}, {192, 1}, {0, -1}, {64, 1}, {128, -1}, {192, -1}, {128, 1}};
        byte[] atan = new byte[32];
        for (int s = 0; s < 8; s++) {
            // Start angle and sign for each segment. A sign of -1 is stored as the byte 0xFF.
            atan[2 * s] = (byte) segments[s][0];
            atan[2 * s + 1] = (byte) segments[s][1];
        }
        // bit j (MSB first from byte 16) is set when entry j + 1 is one step past entry j
        for (int j = 0; j < 64; j++) {
            if (a[j + 1] > a[j]) {
                atan[16 + (j >> 3)] |= 0x80 >> (j & 7);
            }
        }
        // bytes 24..31 become atanTable[512..519], read at 512 + (quadrant bits >> 6) when |dx| == |dy|:
        // 0 (+,+) 32, 2 (+,-) 224, 4 (-,+) 96, 6 (-,-) 160
        byte[] diagonals = {32, 32, (byte) 224, (byte) 224, 96, 96, (byte) 160, (byte) 160};
        System.arraycopy(diagonals, 0, atan, 24, 8);
        write("atan.bin", atan);
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream("src/main/resources/" + name)) {
            out.write(data);
        }
    }
}
