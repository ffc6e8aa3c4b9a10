import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the match's art and data into src/main/resources: every file MatchRenderer.load(0..6) and
 * loadHud(0..2) read, in the layouts MatchRenderer parses. Art is placeholder boxes in indexed PNGs
 * (entry 0 transparent, PLTE right after IHDR) encoded by GenSprites.png, so this needs GenSprites'
 * compiled class (the source launcher sees one file only). Run from the repository root:
 * <pre>
 * javac -d target/tools tools/GenSprites.java && java -cp target/tools tools/GenMatchArt.java
 * </pre>
 * A frame is written as "W H INK": one box of palette entry INK filling the frame (0 leaves it
 * blank); a .spr gets the frame table of Sprite, any other name is the bare PNG of its frames side
 * by side.
 */
public class GenMatchArt {
    /**
     * This prefix applies to the player sprites, their lookups and the .anim. All other files sit
     * at the resource root.
     */
    static final String PREFIX = "/fifa09_xlarge";

    /**
     * Animations of the animation file, by id: {group, loop, ticks per frame, frame...} (frames 0-9
     * of the player sprites, all the same box). The same frames serve all 8 directions (mask 0xFF).
     * Group (animInfo[a][1]) picks the kit sprite set: 0 for anyone, 2 for keepers only (its kit has
     * the keeper palette alone). Loop 1 restarts, 0 holds the last frame. MatchRenderer takes 16 and
     * 27 as jumps (jump shadows).
     */
    static final int[][] ANIMS = {
        {0, 1, 4, 0},             // 0 stand
        {0, 1, 3, 1, 0, 2, 0},    // 1 walk
        {0, 1, 2, 1, 2},          // 2 run
        {0, 1, 1, 1, 2},          // 3 sprint
        {0, 0, 2, 0, 3, 3, 0},    // 4 shoot
        {0, 0, 2, 0, 3, 0},       // 5 pass
        {0, 0, 3, 4, 4, 4, 4},    // 6 sliding tackle
        {0, 0, 2, 3, 3, 0},       // 7 standing tackle
        {0, 0, 3, 4, 5, 5, 5},    // 8 fall (fouled, injured; holds lying)
        {0, 0, 3, 5, 9, 0},       // 9 get up
        {0, 0, 3, 6, 6, 6, 0},    // 10 throw-in (ball above the head)
        {0, 0, 2, 7, 7, 0},       // 11 header
        {0, 1, 3, 6, 0},          // 12 celebrate
        {0, 1, 4, 9},             // 13 dejected
        {2, 1, 4, 9},             // 14 keeper ready
        {2, 0, 2, 9, 8, 8, 5},    // 15 keeper dive left
        {0, 0, 2, 7, 7, 7, 0},    // 16 jump
        {2, 0, 2, 9, 8, 8, 5},    // 17 keeper dive right
        {2, 1, 4, 0},             // 18 keeper holds the ball
        {2, 0, 3, 6, 0},          // 19 keeper throws out
        {2, 0, 2, 0, 3, 0},       // 20 keeper kicks out
        {0, 1, 2, 1, 2},          // 21 dribble
        {0, 0, 2, 0, 1},          // 22 turn
        {0, 0, 2, 0, 0},          // 23 control the ball
        {0, 0, 2, 3, 3, 0},       // 24 chip
        {0, 0, 2, 7, 3, 0},       // 25 volley
        {0, 1, 3, 9, 0},          // 26 jockey
        {2, 0, 2, 7, 7, 7, 0},    // 27 keeper jumps for the ball
        {0, 1, 3, 1, 0, 2, 0},    // 28 walk out of the tunnel
        {0, 1, 4, 6, 0},          // 29 wave to the crowd
        {0, 1, 3, 1, 2},          // 30 penalty run-up
        {2, 0, 3, 9, 5},          // 31 keeper smothers the ball
    };

    public static void main(String[] args) throws IOException {
        // Player sprites, 10 frames of 48x48 (MatchRenderer draws them at x - 24, y - 48) for all
        // three sprite groups: the figure is one box of the shirt layer (pg00) in kit palette entry 1
        // (the team's first kit colour); the other layers, legs, leg skin and the ball a player
        // holds stay blank.
        String[] box = frames("48 48 1", 10);
        // The box sprites use palette {0, 0x808080}, so ink 1 fills each 48x48 frame. The blank
        // sprites use a one-entry palette, so every pixel is the transparent entry 0.
        String[] blank = frames("48 48 0", 10);
        for (String group : new String[] {"_goalkeeper", "_outfield", "_default_group"}) {
            spr(PREFIX + group + "_pg00.spr", new int[] {0, 0x808080}, box);
            for (String layer : new String[] {"_pg01.spr", "_pg02.spr", "_pg03.spr"}) {
                spr(PREFIX + group + layer, new int[1], blank);
            }
            // The legs frame of each frame: all the (blank) legs frame 0.
            write(PREFIX + group + "_lookup", new byte[20]);
        }
        spr("/legs.spr", new int[1], blank);
        spr("/legskin.spr", new int[1], blank);
        for (String name : new String[] {"/ball_goalkeeper.spr", "/ball_common.spr", "/ball_outfield.spr"}) {
            spr(name, new int[1], blank);
        }
        anim();

        // load(0) and loadHud(0..2)
        spr("/shadows.spr", new int[] {0, 0x1c4a1c}, frames("14 4 1", 1, "12 4 1", 63, "6 3 1", 1));
        // Twelve colours make six 2-colour palettes, which is the size pal() writes into the
        // header.
        pal("/pointers_newpal.bin", 0, 0xffe000, 0, 0xffffff, 0, 0x40a0ff, 0, 0xff3030, 0, 0x40ff80, 0, 0xff9000);
        spr("/pointers_new.spr", new int[] {0, 0xffffff}, frames("24 12 1", 6));
        spr("/mcards.spr", new int[] {0, 0xffe020, 0xff2020, 0xffffff}, "6 8 1", "6 8 1", "6 8 2", "6 8 3", "6 8 2",
                "6 8 1", "6 8 1");
        spr("/score.png", new int[] {0, 0x102040}, "218 16 1");
        spr("/plrname.png", new int[] {0, 0x102040}, "150 20 1");
        spr("/goal.spr", new int[] {0, 0xffc000}, frames("20 24 1", 11, "20 24 0", 1));
        // Frames 0-2 use entries 1-3 (grey, red, green). The shoot-out test reads 0x30ff30 as a
        // scored kick.
        spr("/penalties.spr", new int[] {0, 0x808080, 0xff3030, 0x30ff30}, "10 10 1", "10 10 2", "10 10 3");
        spr("/stippleblock.png", new int[] {0, 0x102818}, "8 8 1");
        spr("/crosshair.spr", new int[] {0, 0xff40ff}, "12 12 1", "12 6 1");
        // The skill bar: ends (0, 3) and middle (1) dark, the marker (4) white; the zone is green.
        spr("/skill_bar.spr", new int[] {0, 0x303030, 0xffffff}, frames("4 12 1", 4, "4 12 2", 1));
        spr("/microgamegreen.png", new int[] {0, 0x30d030}, "4 12 1");
        spr("/formation.spr", new int[10], "22 22 3", "22 22 1");

        // load(1): the pitch. The crowd sheet's first 16 entries are recoloured with the two teams'
        // colours (4 shades each); tiles: 0 home fans (entry 0, the home team's first colour), 1 away
        // fans (entry 8, the away team's), 2 gangway, 3 roof, 4 hoarding.
        int[] crowd = new int[19];
        // Entries 16-18 are fixed for gangway, roof and hoarding. Entries 0-15 stay black here.
        crowd[16] = 0x808080;
        crowd[17] = 0x303038;
        crowd[18] = 0x202060;
        byte[] tiles = new byte[16 * 80];
        // Each tile is 16x16 = 256 pixels stacked down the 16-wide sheet, so pixel i lies in tile
        // i / 256. For example, pixel 300 lies in tile 1, the away fans.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (byte) new int[] {0, 8, 16, 17, 18}[i / 256];
        }
        write("/pitch_crowd.png", GenSprites.png(16, 80, tiles, crowd, false));
        // There are 139 x 16 cells of 2 bytes each. Only the first byte, the tile, is set.
        byte[] chr = new byte[139 * 16 * 2];
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 139; col++) {
                // Rows 0-2 are roof and row 15 is hoarding. Between them a gangway falls every 13
                // columns from column 10 (10, 23, ..., 127), with home fans left of column 70 and
                // away fans from it.
                chr[(row * 139 + col) * 2] = (byte) (row < 3 ? 3 : row == 15 ? 4 : (col - 10) % 13 == 0 ? 2 : col < 70 ? 0 : 1);
            }
        }
        write("/pitch_crowd.chr", chr);
        // Grass palettes: 0 wet pitch, 1 the band under the stand (rows 0-5), 2 dry pitch.
        pal("/grasspal.bin", 0x2f7a3a, 0x368a42, 0x347a34, 0x3a8a3a, 0x3c8c3c, 0x44a044);
        // grasspal.bin holds six colours, which make three 2-colour palettes.
        byte[] grass = new byte[64 * 64];
        for (int i = 0; i < grass.length; i++) {
            // Each row has 32 pixels of index 0, then 32 of index 1.
            grass[i] = (byte) (i % 64 / 32);
        }
        write("/grass.png", GenSprites.png(64, 64, grass, new int[2], false));
        spr("/stand_shadow.png", new int[] {0, 0x2a6a2a}, "16 16 1");
        // Map: 139 x 44 cells of 16 px from world y 0; flat cells (stripe 0, slope 0) in mowing
        // stripes 4 cells wide (tile types 0 and 4 show the two halves of grass.png).
        byte[] map = new byte[4 + 139 * 44 * 4];
        // Width and height are single bytes at 2 and 3, and both 139 and 44 fit.
        map[2] = (byte) 139;
        map[3] = 44;
        for (int cell = 0; cell < 139 * 44; cell++) {
            // Bit 7 of byte 3 is set on columns 4-7, 12-15 and so on. All other cell bytes stay 0.
            map[4 + cell * 4 + 3] = (byte) ((cell % 139 / 4 & 1) << 7);
        }
        write("/fifa09map.bin", map);

        // load(2): goals, ball, replay HUD. ball.png holds 4 roll frames of 7x7 stacked.
        spr("/net.spr", new int[] {0, 0xffffff}, frames("24 52 1", 4));
        spr("/net_shad_multibox_new.spr", new int[] {0, 0x1c4a1c}, "150 80 1", "60 80 1");
        spr("/net_wobble_l.spr", new int[1], frames("20 20 0", 3));
        spr("/net_wobble_r.spr", new int[1], frames("20 20 0", 3));
        // One 7x28 box covers all four stacked 7x7 roll frames.
        spr("/ball.png", new int[] {0, 0xffffff}, "7 28 1");
        spr("/replay_icons.spr", new int[] {0, 0xff2020}, frames("36 12 1", 2));
        spr("/replay_buttons.spr", new int[] {0, 0x606060, 0xd0d0d0}, frames("16 14 1", 3, "16 14 2", 3));

        // load(3): skid marks (palettes as the grass), manager (2 frames per mood).
        pal("/skidmarkspal.bin", 0, 0x4a4020, 0, 0x2a5a2a, 0, 0x2e7a2e);
        // The .spr palette is overridden by skidmarkspal.bin's three (0, colour) pairs.
        spr("/skidmarks.spr", new int[] {0, 0}, frames("8 4 1", 3));
        spr("/manager.spr", new int[] {0, 0x303048}, frames("16 32 1", 12));

        // load(4): corners and crowd flags (2 palettes of 10 colours: 1-4 and 5-8 the fans' colours).
        spr("/corner_flag.spr", new int[] {0, 0xffe000}, frames("6 16 1", 4));
        spr("/corner_shad.spr", new int[] {0, 0x1c4a1c}, frames("6 2 1", 4));
        // Frames 0-3 use entry 1 and frames 4-7 use entry 5, one for each half of the 10-colour
        // palettes.
        spr("/crowdflag.spr", new int[10], frames("10 12 1", 4, "10 12 5", 4));

        // load(5): tunnel, mud (palette 0 wet, 1 dry), advertising boards (0-3 left, 4-7 right).
        spr("/tunnel_sideonview.png", new int[] {0, 0x202020}, "48 40 1");
        // Two (0, colour) pairs: palette 0 wet, palette 1 dry.
        pal("/mudleftpal.bin", 0, 0x5a4a2a, 0, 0x5a9a4a);
        spr("/mudleft.spr", new int[] {0, 0}, "24 16 1");
        spr("/mudright.spr", new int[] {0, 0}, "24 16 1");
        spr("/adboards.spr", new int[] {0, 0xd02020, 0x2040c0, 0xe0c020, 0xf0f0f0}, "10 64 1", "10 64 2", "10 64 3",
                "10 64 4", "10 64 1", "10 64 2", "10 64 3", "10 64 4");
    }

    /** Frame specs repeated: frames(spec, count, spec, count, ...). */
    static String[] frames(Object... specs) {
        // Arguments come in pairs. An odd count reads past the end, and a count that is not an
        // Integer throws ClassCastException.
        java.util.List<String> list = new java.util.ArrayList<>();
        for (int i = 0; i < specs.length; i += 2) {
            for (int n = 0; n < (Integer) specs[i + 1]; n++) {
                list.add((String) specs[i]);
            }
        }
        return list.toArray(new String[0]);
    }

    /** Writes frames side by side in one sheet with palette pal (entry 0 transparent). */
    static void spr(String name, int[] pal, String... frames) throws IOException {
        int[][] f = new int[frames.length][3];
        int sheetW = 0;
        int sheetH = 0;
        for (int i = 0; i < f.length; i++) {
            // Only the first three fields are read, and a spec with fewer than three throws.
            String[] t = frames[i].split(" ");
            for (int k = 0; k < 3; k++) {
                f[i][k] = Integer.parseInt(t[k]);
            }
            sheetW += f[i][0];
            // The sheet is as wide as all frames together and as tall as the tallest. Below a
            // shorter frame the rows stay at entry 0.
            sheetH = Math.max(sheetH, f[i][1]);
        }
        byte[] pixels = new byte[sheetW * sheetH];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(out);
        // DataOutputStream writes big-endian: the count, then x, y (always 0), w and h for each
        // frame.
        table.writeShort(f.length);
        for (int i = 0, x = 0; i < f.length; x += f[i++][0]) {
            table.writeShort(x);
            table.writeShort(0);
            table.writeShort(f[i][0]);
            table.writeShort(f[i][1]);
            for (int row = 0; row < f[i][1]; row++) {
                // Every row of frame i, from x to x + w, is set to its INK.
                java.util.Arrays.fill(pixels, row * sheetW + x, row * sheetW + x + f[i][0], (byte) f[i][2]);
            }
        }
        // A .spr is the table followed by the PNG. Any other name drops the table and gets the PNG
        // alone.
        if (name.endsWith(".spr")) {
            out.write(GenSprites.png(sheetW, sheetH, pixels, pal, true));
            write(name, out.toByteArray());
        } else {
            write(name, GenSprites.png(sheetW, sheetH, pixels, pal, true));
        }
    }

    /** A *pal.bin: 8-byte header with the palette length in bytes at 4-5 (LE), then the palettes of 2 colours. */
    static void pal(String name, int... colours) throws IOException {
        // An 8-byte header, then 3 bytes (RGB) per colour.
        byte[] data = new byte[8 + colours.length * 3];
        // The value 6 is one palette's length in bytes (2 colours x 3), so every call must pass
        // colours in pairs. Byte 5 and bytes 0-3 stay 0.
        data[4] = 6;
        for (int i = 0; i < colours.length; i++) {
            data[8 + i * 3] = (byte) (colours[i] >> 16);
            data[9 + i * 3] = (byte) (colours[i] >> 8);
            data[10 + i * 3] = (byte) colours[i];
        }
        write(name, data);
    }

    /**
     * The .anim: bytes 0-2 "ANM", 3 version 2, 4 flags 5 (u8 frame indices, one frame count per
     * animation, no extra block), u16 LE count, 2 + 2 * count + 2 unused bytes; per animation 6 info
     * bytes (direction mask, group, loop, 0, 0, ticks per frame), u16 frame count, then per
     * direction 0..7 its index and its frames.
     */
    static void anim() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is written as u16 LE (low byte, then 0), so ANIMS must stay under 256 entries.
        out.write(new byte[] {'A', 'N', 'M', 2, 5, (byte) ANIMS.length, 0});
        // The 2 + 2 * count + 2 unused bytes are written as 4 + 2 * count zeros.
        out.write(new byte[4 + ANIMS.length * 2]);
        for (int[] a : ANIMS) {
            // -1 gives direction mask 0xFF. Then come group, loop, two zeros, ticks, and the frame
            // count a.length - 3 as u16 LE.
            out.write(new byte[] {-1, (byte) a[0], (byte) a[1], 0, 0, (byte) a[2], (byte) (a.length - 3), 0});
            for (int d = 0; d < 8; d++) {
                // Each direction gets its index byte and then the same frames. write keeps only
                // the low 8 bits, so frame numbers must stay under 256.
                out.write(d);
                for (int i = 3; i < a.length; i++) {
                    out.write(a[i]);
                }
            }
        }
        write(PREFIX + ".anim", out.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // The path is relative to the working directory, and the folder must exist, or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("src/main/resources" + name)) {
            out.write(data);
        }
    }
}
