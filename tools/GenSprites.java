import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes placeholder sprites into src/main/resources: plain one-colour boxes in an indexed-colour
 * PNG whose PLTE chunk follows IHDR, so Sprite.loadPaletted can recolour them. Run from the
 * repository root:
 * <pre>
 * java tools/GenSprites.java                         the sprites the menus need (/mlb01..06.spr, /mfont.spr)
 * java tools/GenSprites.java NAME RGB COLOURS INK FRAME...   one sprite
 * java tools/GenSprites.java font NAME RGB WxH               a bitmap font (ASCII 32..126)
 * java tools/GenSprites.java -f LIST                 one of the above per line of LIST (# comments)
 * </pre>
 * RGB is hex (ff8000); COLOURS is the palette size (entries all RGB); INK is the palette index the
 * boxes are painted with (recolouring that entry recolours the box); FRAME is WxH or WxH*N (N equal
 * frames). A NAME ending in .spr gets the frame table (see Sprite); any other name is written as the
 * bare PNG of the frames side by side.
 */
public class GenSprites {
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            int[] leagueColours = {0xc03030, 0x3050c0, 0x30a040, 0xd0a020, 0x8040a0, 0x208090};
            for (int i = 0; i < 6; i++) {
                // Each league sprite is one 32x32 frame with a one-entry palette painted at index
                // 0.
                sprite("/mlb0" + (i + 1) + ".spr", leagueColours[i], 1, 0, new int[] {32}, new int[] {32});
            }
            font("/mfont.spr", 0xffffff, 8, 12);
        } else if (args[0].equals("-f")) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                // Blank lines and lines starting with # are skipped.
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    run(line.trim().split("\\s+"));
                }
            }
        } else {
            run(args);
        }
    }

    private static void run(String[] a) throws IOException {
        if (a[0].equals("font")) {
            String[] size = a[3].split("x");
            font(a[1], Integer.parseInt(a[2], 16), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            return;
        }
        List<int[]> frames = new ArrayList<>();
        for (int i = 4; i < a.length; i++) {
            String[] parts = a[i].split("\\*");
            String[] size = parts[0].split("x");
            // WxH*N repeats one size N times, and a plain WxH counts once. For example, 16x8*3
            // adds three 16x8 frames.
            for (int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1; n > 0; n--) {
                frames.add(new int[] {Integer.parseInt(size[0]), Integer.parseInt(size[1])});
            }
        }
        int[] w = new int[frames.size()];
        int[] h = new int[frames.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = frames.get(i)[0];
            h[i] = frames.get(i)[1];
        }
        sprite(a[0], Integer.parseInt(a[1], 16), Integer.parseInt(a[2]), Integer.parseInt(a[3]), w, h);
    }

    /** Writes frames of sizes w[i] x h[i] as boxes of palette entry ink; all colours entries are rgb. */
    public static void sprite(String name, int rgb, int colours, int ink, int[] w, int[] h) throws IOException {
        int sheetW = 0;
        int sheetH = 0;
        for (int i = 0; i < w.length; i++) {
            sheetW += w[i];
            sheetH = Math.max(sheetH, h[i]);
        }
        // New bytes are 0, so rows below a shorter frame are palette entry 0.
        byte[] pixels = new byte[sheetW * sheetH];
        int x = 0;
        for (int i = 0; i < w.length; x += w[i++]) {
            for (int row = 0; row < h[i]; row++) {
                java.util.Arrays.fill(pixels, row * sheetW + x, row * sheetW + x + w[i], (byte) ink);
            }
        }
        // The palette must reach index ink even if colours is smaller. For example, colours 1 and
        // ink 3 give 4 entries, all rgb.
        int[] palette = new int[Math.max(colours, ink + 1)];
        java.util.Arrays.fill(palette, rgb);
        write(name, w, h, png(sheetW, sheetH, pixels, palette, false));
    }

    /**
     * Writes a font of 95 w x h glyph frames, frame c - 32 showing ASCII character c in rgb. Its
     * palette is entry 0 (transparent) and entry 1 (the ink), so a 2-colour palette recolours it.
     */
    public static void font(String name, int rgb, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w * 95, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h));
        // Sitting the baseline above the descent keeps descenders inside the h rows.
        int baseline = h - g.getFontMetrics().getDescent();
        for (int c = 32; c < 127; c++) {
            g.drawString(String.valueOf((char) c), (c - 32) * w, baseline);
        }
        byte[] pixels = new byte[w * 95 * h];
        for (int i = 0; i < pixels.length; i++) {
            // Glyphs are white on the image's black background, so the blue byte above 127 marks
            // ink (entry 1) and anything else is entry 0.
            pixels[i] = (byte) ((image.getRGB(i % (w * 95), i / (w * 95)) & 0xff) > 127 ? 1 : 0);
        }
        int[] widths = new int[95];
        int[] heights = new int[95];
        java.util.Arrays.fill(widths, w);
        java.util.Arrays.fill(heights, h);
        write(name, widths, heights, png(w * 95, h, pixels, new int[] {0, rgb}, true));
    }

    /** A .spr is u16 frame count, then u16 x, y, w, h per frame (big-endian), then the PNG. */
    private static void write(String name, int[] w, int[] h, byte[] png) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources" + name))) {
            if (name.endsWith(".spr")) {
                out.writeShort(w.length);
                // Frames sit side by side from x 0, so each left edge is the sum of earlier widths
                // and y is always 0.
                for (int i = 0, x = 0; i < w.length; x += w[i++]) {
                    out.writeShort(x);
                    out.writeShort(0);
                    out.writeShort(w[i]);
                    out.writeShort(h[i]);
                }
            }
            out.write(png);
        }
    }

    /** An 8-bit indexed PNG: IHDR, PLTE, optional tRNS (entry 0 transparent), IDAT, IEND. */
    public static byte[] png(int w, int h, byte[] pixels, int[] palette, boolean transparent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8 and colour type 3 (indexed), then compression, filter and interlace methods
        // all 0.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // The byte casts keep only the low 8 bits, so anything above 0xffffff is dropped.
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (transparent) {
            // One tRNS entry makes palette entry 0 fully transparent; entries past it stay opaque.
            chunk(out, "tRNS", new byte[] {0});
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            for (int row = 0; row < h; row++) {
                // Every scanline must start with a filter-type byte; 0 means the row's bytes are
                // stored unfiltered.
                z.write(0);
                z.write(pixels, row * w, w);
            }
        }
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        // The CRC covers type and data but not the length. getValue holds an unsigned 32-bit value
        // in a long, and the cast keeps those 32 bits.
        out.writeInt((int) crc.getValue());
    }
}
