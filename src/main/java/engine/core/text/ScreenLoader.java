package engine.core.text;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text tables and the bitmap-font text drawer.
 * <p>
 * /hdr is one byte N followed by N text-set ids. The texts of set s, block b are the resource
 * /t&lt;s&gt;_&lt;b&gt;.txt: UTF-8, one text per line as {@code id<TAB>text} (other lines are
 * skipped). Block 2 holds the common texts and stays loaded; loadBlock(3) or loadBlock(4) replaces
 * the current screen block. load(id) looks in the current block first, then in block 2.
 * <p>
 * The font is a sprite's frame list for one palette (set by Sprite.setAnimation): character c is
 * frame c - 32 for printable ASCII (32..126); glyphs are drawn left to right, each advancing by its
 * frame width; characters without a frame advance by the width of frame 0 (the space).
 */
public final class ScreenLoader {
    /**
     * Resources resolve against this class until init switches them to the MIDlet's class.
     */
    private static Class owner = ScreenLoader.class;
    private static byte[] header;
    private static int entry;
    private static String[] common;
    private static String[] block;
    private static Graphics graphics;
    private static Image[] font;

    public static void init(MIDlet midlet) {
        owner = midlet.getClass();
    }

    public static void setHeader(byte[] hdr) {
        header = hdr;
    }

    /** Index of text set id in the header, or -1 - 0 (the first set) if it is not listed. */
    public static int findEntry(int id) {
        // header[0] is a signed byte, so the count and ids are compared as values from -128 to
        // 127.
        for (int i = 0; header != null && i < header[0]; i++) {
            if (header[1 + i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the text set at index in the header; its blocks are loaded by loadBlock. */
    public static void selectEntry(int index) {
        entry = index;
    }

    /** Loads block 2 (common texts) or replaces the current block with block 3 or 4. */
    public static void loadBlock(int number) {
        if (number == 2) {
            // Reads block 2 of the selected entry, so selectEntry has to come first.
            common = readBlock(entry, 2);
        } else {
            block = readBlock(entry, number);
        }
    }

    /** Puts text id of text set index set (from its block 2) into tb. */
    public static void getText(int set, int id, TextBuffer tb) {
        // Only the selected set's block 2 is kept; any other set is read from its resource again
        // on every call.
        put(set == entry ? common : readBlock(set, 2), id, tb);
    }

    /** Puts text id into tb, from the current block or else from block 2; empty if absent. */
    public static void load(int id, TextBuffer tb) {
        // The current block is used only when it actually holds id; otherwise block 2 answers.
        if (block != null && id >= 0 && id < block.length && block[id] != null) {
            put(block, id, tb);
        } else {
            put(common, id, tb);
        }
    }

    private static void put(String[] table, int id, TextBuffer tb) {
        // Cleared first, so a missing text leaves tb empty and not holding old text.
        tb.setLength(0);
        if (table != null && id >= 0 && id < table.length && table[id] != null) {
            tb.append(table[id]);
        }
    }

    private static String[] readBlock(int set, int number) {
        // A header index becomes its set id. Without a header, or with an index out of range, the
        // value is taken as the id itself: header {2, 7, 9} turns set 1 into /t9_<b>.txt.
        int id = header != null && set >= 0 && set < header[0] ? header[1 + set] : set;
        String text;
        InputStream in = null;
        try {
            in = owner.getResourceAsStream("/t" + id + "_" + number + ".txt");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[1024];
            int n;
            // Stops on 0 as well as -1.
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        String[] table = new String[0];
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            int tab = line.indexOf('\t');
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Lines with no tab, or with a non-numeric or negative key, throw and are skipped.
            try {
                int key = Integer.parseInt(line.substring(0, tab));
                if (key >= table.length) {
                    // Grows with 64 slots to spare, so key 100 gives 164. Ids never seen stay
                    // null, and a repeated id keeps the later line.
                    String[] grown = new String[key + 64];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[key] = line.substring(tab + 1);
            } catch (Exception e) {
            }
        }
        return table;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Sets the glyph frames of the bitmap font (called by Sprite.setAnimation). */
    public static void setFont(Image[] glyphs) {
        font = glyphs;
    }

    private static int glyphWidth(char c) {
        int frame = c - 32;
        // Characters without a frame are measured as frame 0.
        return font[frame >= 0 && frame < font.length ? frame : 0].getWidth();
    }

    /**
     * Draws len characters of tb from start at (x, y) with the bitmap font; anchor is an lcdui
     * anchor for the whole line (0 = TOP|LEFT). Without a font the system font draws it.
     */
    public static void drawText(TextBuffer tb, int start, int len, int x, int y, int anchor) {
        String s = tb.toString();
        // When start lies at or past the end, len drops to 0 or below and nothing is drawn.
        len = Math.min(len, s.length() - start);
        if (len <= 0) {
            return;
        }
        int w = 0;
        int h;
        if (font == null) {
            // setGraphics must have been called before any drawing or layout.
            w = graphics.getFont().substringWidth(s, start, len);
            h = graphics.getFont().getHeight();
        } else {
            for (int i = start; i < start + len; i++) {
                w += glyphWidth(s.charAt(i));
            }
            // Frame 0's height serves as the line height.
            h = font[0].getHeight();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        if (font == null) {
            graphics.drawSubstring(s, start, len, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = start; i < start + len; i++) {
            int frame = s.charAt(i) - 32;
            // A character without a frame leaves a gap but still advances x.
            if (frame >= 0 && frame < font.length) {
                graphics.drawImage(font[frame], x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += glyphWidth(s.charAt(i));
        }
    }

    /**
     * Stores in breaks the positions where len characters of tb from start wrap to a new line
     * within width pixels of the current font, at most max of them, and returns how many.
     */
    public static int layoutText(TextBuffer tb, int start, int len, short[] breaks, int width, short max) {
        String s = tb.toString();
        int count = 0;
        int lineWidth = 0;
        for (int i = start; i < start + len && i < s.length() && count < max && count < breaks.length; i++) {
            int w = font == null ? graphics.getFont().charWidth(s.charAt(i)) : glyphWidth(s.charAt(i));
            // Breaks before the character that would overflow: with width 50 and 8-pixel glyphs,
            // the 7th character starts the next line (48 + 8 > 50). Because lineWidth > 0 is
            // required, a glyph wider than width still takes a line of its own.
            if (lineWidth + w > width && lineWidth > 0) {
                // Breaks are absolute indexes into tb, stored as short, so at most 32767.
                breaks[count++] = (short) i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        return count;
    }
}
