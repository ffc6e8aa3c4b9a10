import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.text.ScreenLoader;

/**
 * Framed image with optional palettes. A .spr resource is, big-endian: u16 frame count N, then N
 * frames of u16 x, y, w, h (the frame's rectangle in the sheet), then a PNG sheet to the end of
 * the file. Any other name is a plain PNG with one frame. Recolouring rewrites the PNG's PLTE
 * chunk, which must follow IHDR, so one image set is decoded per palette.
 */
public final class Sprite {
    /** Frame images per palette: images[palette][frame]. */
    public Image[][] images;

    public static Sprite load(String name) {
        return loadPaletted(name, null, 0, 0, 1, false);
    }

    /**
     * Loads a sprite with palettes palette count copies, each recoloured with colours RGB entries
     * taken from pal at off + p * colours * 3. fromFile only says the palette came from a *pal.bin
     * file; both kinds are applied alike.
     */
    public static Sprite loadPaletted(String name, byte[] pal, int off, int colours, int palettes, boolean fromFile) {
        return createSprite(name, ResourceLoader.loadBytes(name), pal, off, colours, palettes, fromFile);
    }

    /**
     * Builds a sprite from the resource bytes data of name (.spr or PNG). With a null pal the PNG's
     * own palette is used once. Returns null if the data is missing or broken.
     */
    public static Sprite createSprite(String name, byte[] data, byte[] pal, int off, int colours, int palettes, boolean fromFile) {
        try {
            int frames = 1;
            int png = 0;
            if (name.endsWith(".spr")) {
                frames = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                // The PNG follows the 2-byte count and 8 bytes per frame: 3 frames put it at
                // offset 26.
                png = 2 + frames * 8;
            }
            if (pal == null) {
                palettes = 1;
            }
            Sprite sprite = new Sprite();
            sprite.images = new Image[palettes][frames];
            // 8-byte PNG signature plus the 25-byte IHDR chunk, then PLTE's 4-byte length and
            // 4-byte type: 8 + 25 + 8 = 41. This only holds when PLTE comes straight after IHDR.
            int plte = png + 41;
            // Only the low 16 bits of PLTE's length are read; 48 bytes give 16 entries.
            int entries = (data[plte - 5] & 0xFF | (data[plte - 6] & 0xFF) << 8) / 3;
            for (int p = 0; p < palettes; p++) {
                if (pal != null) {
                    // Overwrite the leading PLTE entries and then the chunk's CRC.
                    System.arraycopy(pal, off + p * colours * 3, data, plte, Math.min(colours, entries) * 3);
                    int crc = checksum(data, plte);
                    for (int i = 0; i < 4; i++) {
                        // The CRC is stored big-endian directly after the entries * 3 data bytes.
                        data[plte + entries * 3 + i] = (byte) (crc >> (24 - 8 * i));
                    }
                }
                // data is rewritten in place, so each palette is decoded from its own bytes, and
                // the caller's array keeps the last palette applied.
                Image sheet = Image.createImage(data, png, data.length - png);
                for (int f = 0; f < frames; f++) {
                    // A plain PNG is a single frame: the whole image.
                    if (png == 0) {
                        sprite.images[p][f] = sheet;
                    } else {
                        int e = 2 + f * 8;
                        sprite.images[p][f] = Image.createImage(sheet, readShort(data, e), readShort(data, e + 2),
                                readShort(data, e + 4), readShort(data, e + 6), 0);
                    }
                }
            }
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    private static int readShort(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    /**
     * PNG CRC-32 of the chunk whose data starts at offset: over its 4-byte type and its data, with
     * the length read from offset - 8.
     */
    public static int checksum(byte[] data, int offset) {
        // The 32-bit big-endian chunk length, built from two 16-bit halves.
        int length = readShort(data, offset - 8) << 16 | readShort(data, offset - 6);
        int crc = -1;
        // Starts 4 bytes early so the chunk type is included in the CRC, as PNG requires.
        for (int i = offset - 4; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                // -(crc & 1) is all ones only when the low bit is set, so the reflected polynomial
                // is applied just then.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    /**
     * Offset of the PLTE chunk's data in a PNG, scanning its chunks up to fileLength (the file length
     * from ResourceLoader.fileSize); -1 if there is none.
     */
    public static int findPaletteOffset(byte[] png, int fileLength) {
        // Skips the 8-byte PNG signature.
        int pos = 8;
        // Stops once a full chunk header no longer fits before fileLength.
        while (pos + 8 <= fileLength) {
            int length = readShort(png, pos) << 16 | readShort(png, pos + 2);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                return pos + 8;
            }
            // Each chunk takes 4 length + 4 type + data + 4 CRC bytes.
            pos += length + 12;
        }
        return -1;
    }

    /**
     * Draws a frame with a palette at (x, y). anchor is an lcdui anchor (0 = TOP|LEFT) applied to
     * the transformed size; transform is a javax.microedition.lcdui.game.Sprite TRANS_* value.
     * Frame and palette numbers past the end wrap around.
     */
    public void draw(Graphics g, int x, int y, int frame, int palette, int anchor, int transform) {
        Image image = images[palette % images.length][frame % images[0].length];
        int w = image.getWidth();
        int h = image.getHeight();
        // Transforms 4..7 turn the frame by 90 degrees, swapping its width and height.
        int dw = (transform & 4) != 0 ? h : w;
        int dh = (transform & 4) != 0 ? w : h;
        // drawRegion is handed TOP|LEFT, so the anchor is resolved here against the transformed
        // size. A 20x10 frame turned 90 degrees with HCENTER at x = 100 is drawn from x = 95.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= dw >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= dw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= dh >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // Images have no baseline, so BASELINE is placed like BOTTOM.
            y -= dh;
        }
        g.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int width(int frame) {
        // Sizes come from palette 0 and ignore any transform.
        return images[0][frame % images[0].length].getWidth();
    }

    public int height(int frame) {
        return images[0][frame % images[0].length].getHeight();
    }

    public int frameCount() {
        return images[0].length;
    }

    public void release() {
        // After this, draw, width, height and frameCount throw NullPointerException.
        images = null;
    }

    /** Makes this sprite, in the given palette, the bitmap font ScreenLoader.drawText uses. */
    public void setAnimation(int palette) {
        ScreenLoader.setFont(images[palette % images.length]);
    }
}
