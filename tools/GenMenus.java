import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the data of the game's start and front end into src/main/resources: /hdr, the menu files
 * /menu02.bin (the invisible start-up menu) and /menu01.bin (main menu, options, about, help), their
 * placeholder images, /last.png, /button_wap.png, /mshirt.png, /mbg.png and the silent sounds
 * /snd0.mid../snd8.mid. The texts the menus name are in t0_2.txt (common), t0_3.txt (menu 1) and
 * t0_4.txt (menu 3). Run from the repository root: java tools/GenMenus.java
 * <p>
 * A menu file (u16 little-endian, as MenuScreen reads it): a 17-byte header (2 screen table,
 * 4 template table, 6 and 8 start and end of the element table, 12 image list, 16 default screen),
 * the image list, the template table and templates, the element table with the font table at its
 * end, the screen table and the screen entries. Layout nodes, patches and key records follow
 * MenuScreen.runElement, decodeCommands and update.
 */
public class GenMenus {
    static final String OUT = "src/main/resources/";
    static final int NONE = 255;

    /** Key groups: a key command runs when bit 1 << group of the pressed keys is set. */
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, BACK = 5, OK = 6;
    /** Key commands: 0 store variables and go, 1 go, 4/5 step a variable up/down, 6 action. */
    static final int SAVE_GO = 0, GO = 1, INC = 4, DEC = 5, ACTION = 6;

    /** Soft-key labels (common texts): none, back, OK. */
    static final int KEY_NONE = 28, KEY_BACK = 27, KEY_OK = 33;

    /**
     * On menu 1 screen 3 MenuScreen.update reads the key record found at 4082, 4115 or 4141 from
     * 4055, 4082 or 4115: the main menu's items 1-4 must keep their key records at these offsets,
     * and each of items 2-4 runs the record of the item before it (as drawTextLine shows each of
     * them under the label before it).
     */
    static final int[] MAIN_KEYS = {4055, 4082, 4115, 4141};

    static List<String> images;
    static List<byte[]> elements;
    static List<byte[]> templates;
    static TreeMap<Integer, byte[]> screens;
    static ByteArrayOutputStream out;
    /** Scratch element that padding patches write to; it is never drawn. */
    static int scratch;
    /** Offset of the next item's key record from the anchor record (0: it is the anchor), or -1. */
    static int alignTo;
    /** Position of the anchor key record in the screen entry being built (-1 if none). */
    static int anchor;
    /** The screen entry holding the anchor and the anchor's position in it. */
    static int alignedScreen;
    static int alignedAnchor;

    public static void main(String[] args) throws IOException {
        write("hdr", new byte[]{1, 0});
        menu02();
        menu01();
        art();
        for (int i = 0; i < 9; i++) {
            write("snd" + i + ".mid", silentMidi());
        }
    }

    /**
     * Menu 2 runs unseen during start-up (scene 1). Its one screen holds one item with a filter id:
     * MenuScreen.update calls filterKeys for it on every frame, keys or not, and filterKeys(2, ..)
     * applies the sound choice and moves on to scene 2. Soft keys 28/28 keep the bottom bar off.
     */
    static void menu02() throws IOException {
        begin();
        int empty = template();
        leaf(0, 0, 0, 0, NONE, 0);
        endTemplate();
        startScreen(KEY_NONE, KEY_NONE, NONE, 1);
        item(0, 0, 0, 0, empty, none(), 1);
        endScreen(0);
        write("menu02.bin", assemble(0, 0));
    }

    /** Menu 1, the front end: main menu 3, help topics 6, about 7, help pages 8 and 9, options 10. */
    static void menu01() throws IOException {
        begin();
        // Slots 0-4 are filled by MenuScreen (shirts, league logos, tinted background); 5 is the
        // font of all three fonts (/mfont.spr is written by GenSprites); 11 is the four arrow icons
        // drawn over the bottom bar.
        for (int i = 0; i < 12; i++) {
            images.add(i == 5 ? "/mfont.spr" : i == 11 ? "/marrow.spr" : "");
        }
        int bg = box(240, 320, 0x185a28, 0x185a28);
        int bar = box(240, 22, 0x0c2e14, 0x5a9a5a);
        int plain = box(120, 26, 0x20402a, 0x80b080);
        int lit = box(120, 26, 0xe0a020, 0xfff0a0);
        int wide = box(200, 26, 0x20402a, 0x80b080);
        int wideLit = box(200, 26, 0xe0a020, 0xfff0a0);
        int label = text(120, 16, 0);
        int value = text(60, 16, 10);
        int title = text(240, 20, 12);
        int helpTitle = text(240, 20, 4);
        int aboutTitle = text(240, 20, 3);
        int optionsTitle = text(240, 20, 2);
        int heading = text(240, 20, 0);
        int page = paged(210, 200, 0, 1);
        int hint = text(240, 16, 0);
        int about = paged(200, 200, 13, 0);
        scratch = element(5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        int empty = template();
        leaf(0, 0, 0, 0, NONE, 0);
        endTemplate();
        int button = template();
        container(0, 0, 120, 26, plain, lit, 1);
        leaf(0, 5, 120, 16, label, 2);
        endTemplate();
        int option = template();
        container(0, 0, 200, 26, wide, wideLit, 2);
        leaf(10, 5, 120, 16, label, 0);
        leaf(130, 5, 60, 16, value, 1);
        endTemplate();
        int help = template();
        container(0, 0, 240, 300, NONE, NONE, 3);
        leaf(0, 30, 240, 20, heading, 2);
        leaf(15, 64, 210, 200, page, 0);
        leaf(0, 272, 240, 16, hint, 2);
        endTemplate();
        int helpText = template();
        container(0, 0, 240, 300, NONE, NONE, 2);
        leaf(0, 30, 240, 20, heading, 2);
        leaf(15, 64, 210, 220, page, 0);
        endTemplate();

        // Main menu, labels 开始游戏 选项 关于 帮助 英语 退出游戏, drawn as 开始游戏 更多游戏 选项
        // 关于 帮助 退出游戏. GameCanvas gates item 0 (start) by the purchase check and takes over
        // item 1 (scene 10); items 2-4 run the record of the item before them (MAIN_KEYS), so the
        // records lead to: 0 game modes (screen 4), 1 options, 2 about, 3 help, 4 help (never
        // run), 5 save and exit (action 1).
        int[] labels = {1, 2, 3, 4, 6, 7};
        int[][] goes = {{GO, 4}, {GO, 10}, {GO, 7}, {GO, 6}, {GO, 6}, {ACTION, 1}};
        startScreen(KEY_OK, KEY_NONE, bar, labels.length);
        container(0, 0, 240, 320, bg, NONE, 1 + labels.length);
        leaf(0, 44, 240, 20, title, 2);
        for (int i = 0; i < labels.length; i++) {
            if (i >= 1 && i <= MAIN_KEYS.length) {
                alignTo = MAIN_KEYS[i - 1] - MAIN_KEYS[0];
            }
            item(60, 96 + 32 * i, 120, 26, button, patches(textId(label, labels[i])), NONE,
                    on(OK, goes[i][0], goes[i][1]));
        }
        endScreen(3);

        // Help topics: filters 81-84 choose the topic (title, pages, hint) that screens 8/9 show.
        int[] topics = {76, 77, 75, 31};
        startScreen(KEY_OK, KEY_BACK, bar, topics.length);
        container(0, 0, 240, 320, bg, NONE, 1 + topics.length);
        leaf(0, 44, 240, 20, helpTitle, 2);
        for (int i = 0; i < topics.length; i++) {
            item(60, 100 + 36 * i, 120, 26, button, patches(textId(label, topics[i])), 81 + i,
                    on(OK, GO, i < 2 ? 8 : 9), on(BACK, GO, 3));
        }
        endScreen(6);

        // About: the version (labels[0][0]) fills %k0% of text 13.
        startScreen(KEY_NONE, KEY_BACK, bar, 0);
        container(0, 0, 240, 320, bg, NONE, 3);
        leaf(0, 44, 240, 20, aboutTitle, 2);
        leaf(20, 70, 200, 200, about, 0);
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 3), on(BACK, GO, 3));
        endScreen(7);

        // Help pages: counters 0 title, 1 first page, 2 page (left/right, wraps at the page count),
        // 3 hint, set by MenuScreen for screen 8; filter 86 scrolls back to the top on a new page.
        startScreen(KEY_NONE, KEY_BACK, bar, 0);
        container(0, 0, 240, 320, bg, NONE, 1);
        item(0, 0, 240, 300, help, patches(textFrom(heading, 0), textFrom(page, 1), indexFrom(page, 2),
                textFrom(hint, 3)), 86, on(LEFT, DEC, 2), on(RIGHT, INC, 2), on(OK, GO, 6), on(BACK, GO, 6));
        endScreen(8);

        // Single help text: counter 0 title, 3 text.
        startScreen(KEY_NONE, KEY_BACK, bar, 0);
        container(0, 0, 240, 320, bg, NONE, 1);
        item(0, 0, 240, 300, helpText, patches(textFrom(heading, 0), textFrom(page, 3)), NONE,
                on(OK, GO, 6), on(BACK, GO, 6));
        endScreen(9);

        // Options: counter 0 = flags[0] sound, 1 = flags[1] vibration (0 on, 1 off, wrapping);
        // filters 33 and 35 apply them on left/right. Leaving screen 10 saves the flags.
        int[] names = {8, 9};
        startScreen(KEY_OK, KEY_BACK, bar, names.length, 0, 0xC2, 0, 1, 0xC2, 1);
        container(0, 0, 240, 320, bg, NONE, 1 + names.length);
        leaf(0, 44, 240, 20, optionsTitle, 2);
        for (int i = 0; i < names.length; i++) {
            item(20, 110 + 40 * i, 200, 26, option, patches(textId(label, names[i]), indexFrom(value, i)),
                    i == 0 ? 33 : 35, on(LEFT, DEC, i), on(RIGHT, INC, i), on(OK, SAVE_GO, 3), on(BACK, SAVE_GO, 3));
        }
        endScreen(10);

        // Screens not made yet show the background and go back to the main menu.
        for (int id = 0; id <= 10; id++) {
            if (!screens.containsKey(id)) {
                startScreen(KEY_NONE, KEY_BACK, bar, 0);
                container(0, 0, 240, 320, bg, NONE, 1);
                item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 3), on(BACK, GO, 3));
                endScreen(id);
            }
        }
        write("menu01.bin", assemble(3, 5));
    }

    // ---------------------------------------------------------------------------------------------
    // Elements (the command table). Each returns its element number.

    static int element(int... bytes) {
        elements.add(bytes(bytes));
        return elements.size() - 1;
    }

    /** Type 5: a filled box with an outline, w x h unless the layout gives the size. */
    static int box(int w, int h, int fill, int outline) {
        return element(5, 1, w, h, fill >> 16, fill >> 8, fill, outline >> 16, outline >> 8, outline, 0, 0, 0, 0, 0);
    }

    /** Type 7: text id (plus index byte 0) in font 0, palette 0. */
    static int text(int w, int h, int id) {
        return element(7, 1, w, h, id >> 8, id, 0, 0, 0);
    }

    /** Type 8: paged text; top 0 centres short text vertically, 1 starts it at the top. No fill. */
    static int paged(int w, int h, int id, int top) {
        return element(8, 1, w, h, id >> 8, id, 0, 0, 0, top, 0xFF, 0xFF, 0xFE);
    }

    // ---------------------------------------------------------------------------------------------
    // Layout nodes, written to the template or screen being built.

    static void node(int header, int x, int y, int w, int h) {
        put(header);
        for (int v : new int[]{x, y, w, h}) {
            put(v);
            put(v >> 8);
        }
    }

    /** A node with children, drawing element (alt while it is the current item) under them. */
    static void container(int x, int y, int w, int h, int element, int alt, int children) {
        node((element != NONE ? 0x80 : 0) | (alt != NONE ? 0x40 : 0), x, y, w, h);
        put(children);
        if (element != NONE) {
            put(element);
        }
        if (alt != NONE) {
            put(alt);
        }
    }

    /** A leaf; mode 0 left, 1 right, 2 centred (a box then keeps its own size). */
    static void leaf(int x, int y, int w, int h, int element, int mode) {
        node(2, x, y, w, h);
        put(element);
        put(mode);
    }

    /**
     * A selectable item: template run at (x, y) after the patches, then the key record (filter id
     * in the top byte of its header, NONE for no filter, and the key commands).
     */
    static void item(int x, int y, int w, int h, int template, int[][] patches, int filter, int[]... commands) {
        node(0x83, x, y, w, h);
        put(template);
        int size = 1;
        for (int[] p : patches) {
            size += p.length;
        }
        List<int[]> list = new ArrayList<>(Arrays.asList(patches));
        if (alignTo > 0) {
            // Patches of 3..10 bytes writing zeros into the scratch element move the key record to
            // its place.
            int gap = anchor + alignTo - (out.size() + size);
            while (gap > 0) {
                int n = gap > 13 ? 10 : gap > 10 ? gap - 3 : gap;
                if (n < 3) {
                    throw new IllegalStateException("key record cannot be aligned");
                }
                int[] pad = new int[n];
                pad[0] = scratch;
                pad[2] = n - 3;
                list.add(pad);
                gap -= n;
            }
            if (gap < 0) {
                throw new IllegalStateException("key record cannot be aligned");
            }
        }
        put(list.size());
        for (int[] p : list) {
            for (int b : p) {
                put(b);
            }
        }
        if (alignTo == 0) {
            anchor = out.size();
        }
        alignTo = -1;
        put(0);
        put(0);
        put(0);
        put(filter);
        int length = 0;
        for (int[] c : commands) {
            length += c.length;
        }
        put(length);
        for (int[] c : commands) {
            for (int b : c) {
                put(b);
            }
        }
    }

    /** Key command: on key group, run command with operand. */
    static int[] on(int group, int command, int operand) {
        return new int[]{group << 4 | command, operand};
    }

    static int[][] patches(int[]... patches) {
        return patches;
    }

    static int[][] none() {
        return new int[0][];
    }

    /** Patch: element shows text id. */
    static int[] textId(int element, int id) {
        return new int[]{element, 3, 2, id >> 8 & 255, id & 255};
    }

    /** Patch: element shows the text whose id is in counter slot. */
    static int[] textFrom(int element, int slot) {
        return new int[]{element, 3, 0x82, slot};
    }

    /** Patch: element's text index (added to its id) is counter slot. */
    static int[] indexFrom(int element, int slot) {
        return new int[]{element, 5, 0x81, slot};
    }

    // ---------------------------------------------------------------------------------------------
    // Templates and screens.

    static void begin() {
        images = new ArrayList<>();
        elements = new ArrayList<>();
        templates = new ArrayList<>();
        screens = new TreeMap<>();
        alignedScreen = -1;
    }

    /** Starts a template: an ignored byte, no patches of its own, then one layout node. */
    static int template() {
        out = new ByteArrayOutputStream();
        put(0);
        put(0);
        return templates.size();
    }

    static void endTemplate() {
        templates.add(out.toByteArray());
    }

    /**
     * Starts a screen entry: soft-key font 0 palette 0, the left and right soft-key texts, the
     * bottom-bar element and label layout, the item count, the variable records (slot, kind, value
     * triples; kind bits 0-5 range, 6 value is a flags index, 7 wrap), two unread bytes and no
     * selection blocks. The root node follows.
     */
    static void startScreen(int softLeft, int softRight, int bar, int items, int... vars) {
        out = new ByteArrayOutputStream();
        anchor = -1;
        alignTo = -1;
        put(0);
        put(0);
        put(softLeft);
        put(softRight);
        put(bar);
        put(0x34);
        put(items);
        put(vars.length / 3 * 6);
        for (int i = 0; i < vars.length; i += 3) {
            put(vars[i]);
            put(vars[i + 1]);
            for (int k = 0; k < 4; k++) {
                put(vars[i + 2] >> 8 * k);
            }
        }
        put(0);
        put(0);
        put(0);
        put(0);
    }

    static void endScreen(int id) {
        screens.put(id, out.toByteArray());
        if (anchor >= 0) {
            alignedScreen = id;
            alignedAnchor = anchor;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // File assembly.

    /**
     * Lays out the menu file. Screen entries go in id order, except that the one holding the
     * aligned main-menu items is placed so that its first aligned key record lands at MAIN_KEYS[0];
     * entries that fit before it go there, the rest after it.
     */
    static byte[] assemble(int defaultScreen, int fontImage) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[17], 0, 17);
        int imageList = file.size();
        file.write(images.size());
        for (String name : images) {
            // name, palette file (none) and a third string that is read and dropped
            file.write(name.getBytes(), 0, name.length());
            file.write(new byte[3], 0, 3);
        }
        int templateTable = file.size();
        writeTable(file, templates, templateTable + 2 * templates.size());
        int commandStart = file.size();
        writeTable(file, elements, 2 * elements.size());
        int commandEnd = file.size();
        for (int font = 0; font < 3; font++) {
            file.write(new byte[]{(byte) fontImage, 0, 0, 0, 0, 0}, 0, 6);
        }
        int screenTable = file.size();
        int count = screens.lastKey() + 1;
        int pos = screenTable + 1 + 2 * count;
        List<Integer> order = new ArrayList<>(screens.keySet());
        if (alignedScreen >= 0) {
            int alignedAt = MAIN_KEYS[0] - alignedAnchor;
            order.remove((Integer) alignedScreen);
            int before = 0;
            while (before < order.size() && pos + screens.get(order.get(before)).length <= alignedAt) {
                pos += screens.get(order.get(before++)).length;
            }
            if (pos > alignedAt) {
                throw new IllegalStateException("main menu entry cannot be placed");
            }
            // Unused filler, then the aligned entry.
            screens.put(-1, new byte[alignedAt - pos]);
            order.add(before, -1);
            order.add(before + 1, alignedScreen);
        }
        int[] offsets = new int[count];
        pos = screenTable + 1 + 2 * count;
        for (int id : order) {
            if (id >= 0) {
                offsets[id] = pos;
            }
            pos += screens.get(id).length;
        }
        file.write(count);
        for (int o : offsets) {
            file.write(o);
            file.write(o >> 8);
        }
        for (int id : order) {
            file.write(screens.get(id), 0, screens.get(id).length);
        }
        byte[] data = file.toByteArray();
        int[] words = {0, screenTable, templateTable, commandStart, commandEnd, 0, imageList};
        for (int i = 0; i < words.length; i++) {
            data[2 * i] = (byte) words[i];
            data[2 * i + 1] = (byte) (words[i] >> 8);
        }
        data[16] = (byte) defaultScreen;
        return data;
    }

    /** A table of u16 offsets (the first is first) followed by the blocks it points at. */
    static void writeTable(ByteArrayOutputStream file, List<byte[]> blocks, int first) {
        int at = first;
        for (byte[] b : blocks) {
            file.write(at);
            file.write(at >> 8);
            at += b.length;
        }
        for (byte[] b : blocks) {
            file.write(b, 0, b.length);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Art and sound.

    /** Placeholder art: plain boxes of the sizes and frame counts the code asks for. */
    static void art() throws IOException {
        // Exit and portal prompts (scenes 9/10): a 240x320 backdrop and three 24x24 button cells.
        write("last.png", png(240, 320, new int[]{0x10203c}, false));
        write("button_wap.png", png(72, 24, new int[]{0x30a040, 0xc03030, 0x808080}, false,
                24, 0, 24, 24, 1, 48, 0, 24, 24, 2));
        // Arrow icons over the bottom bar: frames left, right, up, down.
        write("marrow.spr", spr(new int[][]{{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}, {30, 0, 10, 10}},
                png(40, 10, new int[]{0xf0d020}, false)));
        // Shirt, recoloured with 13 entries: 0 black, then three shades each of the kit colours
        // 0 (body), 1 (sleeves), 2 (collar) and 3 (stripe).
        int[] shirt = new int[13];
        for (int i = 1; i < 13; i++) {
            shirt[i] = 0x404040 + 0x202020 * ((i - 1) / 3);
        }
        write("mshirt.png", png(40, 40, shirt, false, 0, 0, 40, 40, 1, 0, 4, 8, 16, 4, 32, 4, 8, 16, 4,
                12, 0, 16, 4, 7, 16, 4, 8, 36, 10));
        // Background tinted with the favourite team's colour: dark and light grey entries.
        write("mbg.png", png(240, 320, new int[]{0x505050, 0xc0c0c0}, false, 0, 0, 240, 8, 1, 0, 312, 240, 8, 1));
    }

    /**
     * An indexed PNG (PLTE right after IHDR) of palette colours, index 0 everywhere (transparent
     * if asked) except the boxes given as x, y, w, h, index.
     */
    static byte[] png(int w, int h, int[] palette, boolean transparent, int... boxes) throws IOException {
        byte[] r = new byte[palette.length];
        byte[] g = new byte[palette.length];
        byte[] b = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        IndexColorModel colours = transparent ? new IndexColorModel(8, palette.length, r, g, b, 0)
                : new IndexColorModel(8, palette.length, r, g, b);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colours);
        for (int k = 0; k < boxes.length; k += 5) {
            for (int y = boxes[k + 1]; y < boxes[k + 1] + boxes[k + 3]; y++) {
                for (int x = boxes[k]; x < boxes[k] + boxes[k + 2]; x++) {
                    image.getRaster().setSample(x, y, 0, boxes[k + 4]);
                }
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, "png", data);
        return data.toByteArray();
    }

    /** A .spr sprite (see Sprite): u16 frame count, u16 x, y, w, h per frame (big-endian), the PNG. */
    static byte[] spr(int[][] frames, byte[] png) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(frames.length >> 8);
        data.write(frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                data.write(v >> 8);
                data.write(v);
            }
        }
        data.write(png, 0, png.length);
        return data.toByteArray();
    }

    /** A format-0 MIDI file with one track that only sets the tempo and ends after one beat. */
    static byte[] silentMidi() {
        return bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0);
    }

    static void put(int b) {
        out.write(b);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(OUT + name)) {
            file.write(data);
        }
    }
}
