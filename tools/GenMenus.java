import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the menus of the game into src/main/resources: /hdr, the menu files /menu02.bin (the
 * invisible start-up menu), /menu01.bin (the front end) and /menu03.bin (the in-match panels),
 * their placeholder images, /last.png, /button_wap.png, /mshirt.png, /mbg.png and the silent
 * sounds /snd0.mid../snd8.mid. The texts the menus name are in t0_2.txt (common), t0_3.txt (menu 1)
 * and t0_4.txt (menu 3). Run from the repository root: java tools/GenMenus.java
 * <p>
 * A menu file (u16 little-endian, as MenuScreen reads it): a 17-byte header (2 screen table,
 * 4 template table, 6 and 8 start and end of the element table, 12 image list, 16 default screen),
 * the image list, the screen table and the screen entries, the template table and templates, and
 * the element table with the font table at its end. Layout nodes, patches and key records follow
 * MenuScreen.runElement, decodeCommands and update.
 */
public class GenMenus {
    /**
     * This path is relative to the working directory, and the folder must exist, or
     * FileOutputStream throws.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Written as one byte, it means no element, no alt element, no filter or no bottom bar.
     */
    static final int NONE = 255;

    /** Key groups: a key command runs when bit 1 << group of the pressed keys is set. */
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, BACK = 5, OK = 6;
    /**
     * Key commands: 0 store variables and go, 1 go, 2 store variables and go back, 3 go back to the
     * screen before, 4/5 step a variable up/down, 6 store variables and run an action, 7 set a flag.
     */
    static final int SAVE_GO = 0, GO = 1, SAVE_BACK = 2, BACK_TO = 3, INC = 4, DEC = 5, ACTION = 6, SET = 7;

    /** Soft-key labels (common texts): none, back, OK, yes, no, choose. */
    static final int KEY_NONE = 28, KEY_BACK = 27, KEY_OK = 33, KEY_YES = 35, KEY_NO = 36, KEY_CHOOSE = 26;

    /**
     * On menu 1 screen 3 MenuScreen.update reads the key record found at 4082, 4115 or 4141 from
     * 4055, 4082 or 4115: the main menu's items 1-4 must keep their key records at these offsets,
     * and each of items 2-4 runs the record of the item before it (as drawTextLine shows each of
     * them under the label before it).
     */
    static final int[] MAIN_KEYS = {4055, 4082, 4115, 4141};

    /** Counter slot bound to flags[205] (a favourite team is chosen) where a screen needs it. */
    static final int FAV = 239;

    /**
     * This is the state of the menu being built. begin() replaces it, so each menu file gets its
     * own images, elements and templates.
     */
    static List<String> images;
    static List<byte[]> elements;
    static List<byte[]> templates;
    static Map<String, Integer> leafTemplates;
    static TreeMap<Integer, byte[]> screens;
    /**
     * The template or screen entry being written. put() appends to it, and template() and
     * startScreen() replace it.
     */
    static Bytes out;
    /** Open containers of the node being built: position of the child count and the count. */
    static Deque<int[]> open = new ArrayDeque<>();
    /** Selectable items of the screen being built. */
    static int items;
    /** Scratch element that padding patches write to; it is never drawn. */
    static int scratch;
    /** Offset of the next item's key record from the anchor record (0: it is the anchor), or -1. */
    static int alignTo;
    /** Position of the anchor key record in the screen entry being built (-1 if none). */
    static int anchor;
    /** The screen entry holding the anchor and the anchor's position in it. */
    static int alignedScreen;
    /**
     * endScreen copies these from the screen that set an anchor. begin() resets only
     * alignedScreen.
     */
    static int alignedAnchor;

    /** Menu 1 elements shared by its screens. */
    static int bg, bar, plain, lit, wide, wideLit, label, value, title, pick, rowLabel, number, star, starOff,
            tinted, less, more;
    /** Menu 1 templates shared by its screens. */
    static int empty, button, option, selector, selector160;

    /** A byte stream whose bytes can be rewritten (child counts of containers). */
    static class Bytes extends ByteArrayOutputStream {
        /**
         * Rewrites a byte already written, such as a child count or the item count placeholder.
         */
        void set(int pos, int value) {
            buf[pos] = (byte) value;
        }

        /**
         * Takes back the last byte written. scroll() uses it to remove the empty selection block.
         */
        void drop() {
            count--;
        }
    }

    public static void main(String[] args) throws IOException {
        // /hdr is two bytes: 1, 0.
        write("hdr", new byte[]{1, 0});
        menu02();
        menu01();
        menu03();
        art();
        for (int i = 0; i < 9; i++) {
            // snd0.mid to snd8.mid are the same silent file.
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
        // A template's number is templates.size() when it starts, so endTemplate must run before
        // the next template() call.
        int empty = template();
        leaf(0, 0, 0, 0, NONE, 0);
        endTemplate();
        startScreen(KEY_NONE, KEY_NONE, NONE);
        // This is the only item, so endScreen writes the item count as 0.
        item(0, 0, 0, 0, empty, none(), 1);
        endScreen(0);
        // Default screen 0, fonts in image 0.
        write("menu02.bin", assemble(0, 0));
    }

    /**
     * Menu 1, the front end. Screen ids are MenuScreen.screenState values; the enter and leave code
     * of each is in MenuScreen.updateScreen, the filter ids in MenuScreen.filterKeys.
     */
    static void menu01() throws IOException {
        begin();
        // Slots 0-4 are filled by MenuScreen (shirts, league logos, tinted background); 5 is the
        // font of all three fonts (/mfont.spr is written by GenSprites); 11 is the four arrow icons
        // drawn over the bottom bar.
        for (int i = 0; i < 12; i++) {
            // An empty name writes only the three zero bytes, and MenuScreen fills these slots.
            images.add(i == 5 ? "/mfont.spr" : i == 11 ? "/marrow.spr" : "");
        }
        // bytes() keeps the low 8 bits of every size and colour byte of an element.
        bg = box(240, 320, 0x185a28, 0x185a28);
        bar = box(240, 22, 0x0c2e14, 0x5a9a5a);
        plain = box(120, 26, 0x20402a, 0x80b080);
        lit = box(120, 26, 0xe0a020, 0xfff0a0);
        wide = box(200, 26, 0x20402a, 0x80b080);
        wideLit = box(200, 26, 0xe0a020, 0xfff0a0);
        int narrow = box(160, 26, 0x20402a, 0x80b080);
        int narrowLit = box(160, 26, 0xe0a020, 0xfff0a0);
        label = text(120, 16, 0);
        value = text(60, 16, 10);
        title = text(240, 20, 12);
        pick = text(120, 16, 0);
        rowLabel = text(50, 16, 0);
        less = text(10, 16, 50);
        more = text(10, 16, 51);
        number = number(4);
        star = box(12, 12, 0xf0d020, 0x806010);
        starOff = box(12, 12, 0x505050, 0x303030);
        tinted = image(4);
        // Type 5 with visibility byte 0, so it is never drawn. Its 14 bytes after the type take
        // the longest pad, which is 7 zeros.
        scratch = element(5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        empty = template();
        leaf(0, 0, 0, 0, NONE, 0);
        endTemplate();
        button = template();
        // A button is a box (lit while it is the current item) with one centred label.
        container(0, 0, 120, 26, plain, lit, 1);
        leaf(0, 5, 120, 16, label, 2);
        endTemplate();
        option = template();
        // An option row has the label at x 10 and the value right-aligned at x 130.
        container(0, 0, 200, 26, wide, wideLit, 2);
        leaf(10, 5, 120, 16, label, 0);
        leaf(130, 5, 60, 16, value, 1);
        endTemplate();
        // A row choosing one of a list with left/right: its name, then the choice between arrows.
        selector = template();
        container(0, 0, 200, 26, wide, wideLit, 4);
        leaf(8, 5, 50, 16, rowLabel, 0);
        leaf(60, 5, 10, 16, less, 0);
        leaf(70, 5, 116, 16, pick, 2);
        leaf(186, 5, 10, 16, more, 0);
        endTemplate();
        selector160 = template();
        container(0, 0, 160, 26, narrow, narrowLit, 4);
        leaf(4, 5, 40, 16, rowLabel, 0);
        leaf(44, 5, 10, 16, less, 0);
        leaf(54, 5, 94, 16, pick, 2);
        leaf(148, 5, 10, 16, more, 0);
        endTemplate();

        mainMenu();
        help();
        modes();
        myTeam();
        friendly();
        lineUp();
        league();
        training();

        // Screens not made yet show the background and go back to the main menu.
        for (int id = 0; id <= 38; id++) {
            // This runs after all real screens and fills only the empty ids, because the screen
            // table needs an entry for every id up to the highest.
            if (!screens.containsKey(id)) {
                startScreen(KEY_NONE, KEY_BACK, bar);
                open(0, 0, 240, 320, bg, NONE);
                // OK and back both lead to the main menu.
                item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 3), on(BACK, GO, 3));
                close();
                endScreen(id);
            }
        }
        // Default screen 3 (the main menu). Fonts come from image slot 5, /mfont.spr.
        write("menu01.bin", assemble(3, 5));
    }

    /** Opens a screen's root: the background box and the title text. */
    static void frame(int titleId) {
        open(0, 0, 240, 320, bg, NONE);
        // The title is centred (mode 2) at y 14.
        place(0, 14, 240, 20, title, 2, textId(title, titleId));
    }

    /**
     * Main menu, labels 开始游戏 选项 关于 帮助 英语 退出游戏, drawn as 开始游戏 更多游戏 选项 关于 帮助
     * 退出游戏. GameCanvas gates item 0 (start) by the purchase check and takes over item 1 (scene
     * 10); items 2-4 run the record of the item before them (MAIN_KEYS), so the records lead to:
     * 0 game modes (screen 4; the favourite-team choice via screen 2 while none is chosen),
     * 1 options, 2 about, 3 help, 4 help (never run), 5 save and exit (action 1). Once a
     * favourite team is chosen the background takes its colour (image 4).
     */
    static void mainMenu() {
        // Label ids are given in item order. goes[i] is item i's record, which item i + 1 runs for
        // items 1-3 (MAIN_KEYS).
        int[] labels = {1, 2, 3, 4, 6, 7};
        int[][] goes = {{GO, 4}, {GO, 10}, {GO, 7}, {GO, 6}, {GO, 6}, {ACTION, 1}};
        // Counter 239 reads flags[205]: kind 0x40 marks the value as a flags index, with range 0.
        startScreen(KEY_OK, KEY_NONE, bar, FAV, 0x40, 205);
        open(0, 0, 240, 320, bg, NONE);
        // The tinted background shows only while counter 239 is not 0.
        place(0, 0, 240, 320, tinted, 0, visibleFrom(tinted, FAV));
        leaf(0, 44, 240, 20, title, 2);
        for (int i = 0; i < labels.length; i++) {
            if (i >= 1 && i <= MAIN_KEYS.length) {
                // Key records sit at these distances from item 1's record: item 1 at 0 (the
                // anchor), item 2 at 27, item 3 at 60, item 4 at 86.
                alignTo = MAIN_KEYS[i - 1] - MAIN_KEYS[0];
            }
            int[][] keys = {on(OK, goes[i][0], goes[i][1])};
            if (i == 0) {
                // The back key re-shows the menu; it keeps the next record at its offset.
                keys = new int[][]{onIf(OK, GO, FAV, 4, 2), on(BACK, GO, 3)};
            }
            // Buttons are 32 px apart from y 96. Items 0 and 5 are not aligned, because item()
            // resets alignTo to -1.
            item(60, 96 + 32 * i, 120, 26, button, patches(textId(label, labels[i])), NONE, keys);
        }
        close();
        endScreen(3);
    }

    /** Help topics 6, about 7, help pages 8 and 9, options 10. */
    static void help() {
        // Paged text 210x200, starting at the top.
        int page = paged(210, 200, 0, 1);
        int hint = text(240, 16, 0);
        int about = paged(200, 200, 13, 0);
        int heading = text(240, 20, 0);
        int helpPage = template();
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

        // Help topics: filters 81-84 choose the topic (title, pages, hint) that screens 8/9 show.
        int[] topics = {76, 77, 75, 31};
        startScreen(KEY_OK, KEY_BACK, bar);
        open(0, 0, 240, 320, bg, NONE);
        place(0, 44, 240, 20, title, 2, textId(title, 4));
        for (int i = 0; i < topics.length; i++) {
            // Topics 0 and 1 have several pages (screen 8), and 2 and 3 a single text (screen 9).
            // Filters 81-84 set the topic first.
            item(60, 100 + 36 * i, 120, 26, button, patches(textId(label, topics[i])), 81 + i,
                    on(OK, GO, i < 2 ? 8 : 9), on(BACK, GO, 3));
        }
        close();
        endScreen(6);

        // About: the version (labels[0][0]) fills %k0% of text 13.
        startScreen(KEY_NONE, KEY_BACK, bar);
        open(0, 0, 240, 320, bg, NONE);
        place(0, 44, 240, 20, title, 2, textId(title, 3));
        leaf(20, 70, 200, 200, about, 0);
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 3), on(BACK, GO, 3));
        close();
        endScreen(7);

        // Help pages: counters 0 title, 1 first page, 2 page (left/right, wraps at the page count),
        // 3 hint, set by MenuScreen for screen 8; filter 86 scrolls back to the top on a new page.
        startScreen(KEY_NONE, KEY_BACK, bar);
        open(0, 0, 240, 320, bg, NONE);
        // The page's text index is counter 2, so left and right step through the pages.
        item(0, 0, 240, 300, helpPage, patches(textFrom(heading, 0), textFrom(page, 1), indexFrom(page, 2),
                textFrom(hint, 3)), 86, on(LEFT, DEC, 2), on(RIGHT, INC, 2), on(OK, GO, 6), on(BACK, GO, 6));
        close();
        endScreen(8);

        // Single help text: counter 0 title, 3 text.
        startScreen(KEY_NONE, KEY_BACK, bar);
        open(0, 0, 240, 320, bg, NONE);
        item(0, 0, 240, 300, helpText, patches(textFrom(heading, 0), textFrom(page, 3)), NONE,
                on(OK, GO, 6), on(BACK, GO, 6));
        close();
        endScreen(9);

        // Options: counter 0 = flags[0] sound, 1 = flags[1] vibration (0 on, 1 off), 2 = flags[3]
        // match length (lengthTable index), 3 = flags[4] difficulty (3 - level), all wrapping;
        // filters 33 and 35 apply sound and vibration on left/right. Leaving screen 10 saves the flags.
        int[] names = {8, 9, 52, 53};
        int[] values = {10, 10, 54, 57};
        // Records are (slot, kind, flags index). Counters 0-1 read flags[0] and flags[1] in 0..1
        // (0xC2); counters 2-3 read flags[3] and flags[4] in 0..2 (0xC3). All of them wrap.
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0xC2, 0, 1, 0xC2, 1, 2, 0xC3, 3, 3, 0xC3, 4);
        open(0, 0, 240, 320, bg, NONE);
        place(0, 44, 240, 20, title, 2, textId(title, 2));
        for (int i = 0; i < names.length; i++) {
            // Row i's value shows text values[i] plus counter i, so sound and vibration share text
            // 10.
            item(20, 110 + 40 * i, 200, 26, option, patches(textId(label, names[i]), textId(value, values[i]),
                    indexFrom(value, i)), i == 0 ? 33 : i == 1 ? 35 : NONE, on(LEFT, DEC, i), on(RIGHT, INC, i),
                    on(OK, SAVE_GO, 3), on(BACK, SAVE_GO, 3));
        }
        close();
        endScreen(10);
    }

    /**
     * Game modes (screen 4, the start entry's target): friendly (filter 2: game type 1, mode 1),
     * league (filter 61 opens 21 or 13), training (11), scenarios (22), penalty shoot-out
     * (filter 27: mode 3) and my team (12).
     */
    static void modes() {
        // Each entry is text id, filter, OK target. A target of -1 gives no OK command, because
        // filter 61 picks the league screen.
        int[][] entries = {{15, 2, 23}, {16, 61, -1}, {17, NONE, 11}, {18, NONE, 22}, {19, 27, 23}, {20, NONE, 12}};
        startScreen(KEY_OK, KEY_BACK, bar);
        frame(14);
        for (int i = 0; i < entries.length; i++) {
            int[] e = entries[i];
            // Buttons are 36 px apart from y 60.
            item(60, 60 + 36 * i, 120, 26, button, patches(textId(label, e[0])), e[1],
                    e[2] < 0 ? new int[][]{on(BACK, GO, 3)} : new int[][]{on(OK, GO, e[2]), on(BACK, GO, 3)});
        }
        close();
        endScreen(4);
    }

    /**
     * The favourite team: screen 18 asks for it the first time (screen 2 leads there while none is
     * chosen), 20 browses the teams (filter 78: left/right change league or team, shirt, logo,
     * rating and the team's record from "myteamstats" in counters 2-7; OK keeps it), 12 is the
     * "my team" screen 20 returns to.
     */
    static void myTeam() {
        int note = paged(200, 80, 0, 1);
        startScreen(KEY_OK, KEY_BACK, bar);
        frame(20);
        place(20, 50, 200, 80, note, 0, textId(note, 47));
        item(60, 150, 120, 26, button, patches(textId(label, 45)), NONE, on(OK, GO, 20), on(BACK, GO, 4));
        item(60, 186, 120, 26, button, patches(textId(label, 27)), NONE, on(OK, GO, 4), on(BACK, GO, 4));
        close();
        endScreen(12);

        startScreen(KEY_OK, KEY_NONE, bar);
        frame(21);
        place(20, 60, 200, 100, note, 0, textId(note, 22));
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 20));
        close();
        endScreen(18);

        // Counter 0 is flags[242] with six values, wrapping (0xC6). Counter 1 is flags[241].
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0xC6, 242, 1, 0x40, 241);
        frame(20);
        item(20, 44, 200, 26, selector, patches(textId(rowLabel, 16), textId(pick, 219), indexFrom(pick, 0)), 78,
                on(LEFT, DEC, 0), on(RIGHT, INC, 0));
        item(20, 74, 200, 26, selector, patches(textId(rowLabel, 48), textId(pick, 0x8000), indexFrom(pick, 1)), 78,
                on(LEFT, DEC, 1), on(RIGHT, INC, 1));
        leaf(50, 110, 32, 32, image(2), 0);
        leaf(150, 106, 40, 40, image(0), 0);
        // The rating stars read counters 21-24.
        stars(20, 156, 20);
        int[][] stats = {{32, 2}, {34, 3}, {37, 4}, {38, 5}, {39, 6}, {44, 7}};
        for (int i = 0; i < stats.length; i++) {
            // Two columns of three, for example i = 4 lands at x 130, y 212.
            int x = 30 + 100 * (i / 3);
            int y = 186 + 26 * (i % 3);
            place(x, y, 50, 16, label, 0, textId(label, stats[i][0]));
            place(x + 50, y, 40, 16, number, 0, numberFrom(number, stats[i][1]));
        }
        close();
        endScreen(20);
    }

    /** The rating as five stars; star s is grey when counter base + s is set (setThresholdFlags). */
    static void stars(int x, int y, int base) {
        place(x, y, 50, 16, label, 0, textId(label, 46));
        for (int s = 0; s < 5; s++) {
            // Star 0 has no grey cover, so at least one star always shows lit.
            leaf(x + 50 + 16 * s, y + 2, 12, 12, star, 0);
            if (s > 0) {
                place(x + 50 + 16 * s, y + 2, 12, 12, starOff, 0, visibleFrom(starOff, base + s));
            }
        }
    }

    /**
     * Friendly and penalty shoot-out: screen 23 picks the home and away teams (filter 29: counters 0-3
     * league and team of each, shirts with the kit clash resolved); leaving it stores them and, in
     * mode 3, starts the shoot-out. Screen 24 is the friendly's last step: start (filter 2 takes the
     * home team's formation and tactics, then action 0 starts the match) or the line-up.
     */
    static void friendly() {
        // Counters 0 and 2 start at 0 and take six values, wrapping. Kind 0x86 has no flags bit,
        // so the 0 is a plain value.
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0x86, 0, 2, 0x86, 0);
        frame(21);
        for (int t = 0; t < 2; t++) {
            // The home block sits at y 38 and the away block at y 152. Their stars read counters
            // 21-24 and 31-34.
            int y = 38 + 114 * t;
            place(10, y, 60, 16, label, 0, textId(label, 23 + t));
            // OK on either row stores the counters and goes to screen 24. Back goes to the game
            // modes without storing.
            item(10, y + 18, 160, 26, selector160, patches(textId(rowLabel, 16), textId(pick, 219),
                    indexFrom(pick, 2 * t)), 29, on(LEFT, DEC, 2 * t), on(RIGHT, INC, 2 * t),
                    on(OK, SAVE_GO, 24), on(BACK, GO, 4));
            item(10, y + 46, 160, 26, selector160, patches(textId(rowLabel, 48), textId(pick, 0x8000 + t),
                    indexFrom(pick, 2 * t + 1)), 29, on(LEFT, DEC, 2 * t + 1), on(RIGHT, INC, 2 * t + 1),
                    on(OK, SAVE_GO, 24), on(BACK, GO, 4));
            leaf(184, y + 18, 40, 40, image(t), 0);
            leaf(188, y + 62, 32, 32, image(2 + t), 0);
            stars(10, y + 78, 20 + 10 * t);
        }
        place(0, 268, 240, 16, label, 2, textId(label, 49));
        close();
        endScreen(23);

        startScreen(KEY_OK, KEY_BACK, bar);
        frame(15);
        leaf(50, 70, 40, 40, image(0), 0);
        place(0, 82, 240, 16, label, 2, textId(label, 30));
        leaf(150, 70, 40, 40, image(1), 0);
        item(60, 150, 120, 26, button, patches(textId(label, 25)), 2, on(OK, ACTION, 0), on(BACK, GO, 4));
        item(60, 186, 120, 26, button, patches(textId(label, 29)), NONE, on(OK, GO, 1), on(BACK, GO, 4));
        close();
        endScreen(24);
    }

    /**
     * League. Filter 61 opens 21 (new season) or 13 (a season in progress: filter 64
     * continues at the hub 25, filter 67 starts anew at 21). On 21 filter 28 browses the leagues
     * and teams and starts the season. The hub 25 leads to the next fixture (34/37: the two teams,
     * kits, round counter 100 of 101 in labels[0][20], start with filter 70), the table (30), the
     * line-up (1, 0), formation (27), tactics (28) and the season statistics (26). The fixture's
     * start entry marks a result pending (flags[196], kept in RMS "menu1"); "continue" on 13
     * takes a pending result to screen 36 once (playRound; OK clears the mark, as the match's end
     * opens 36 directly, and goes on to the table, or to the season end 35 when counter 0 says
     * the season is over).
     */
    static void league() {
        int note = paged(200, 80, 0, 1);
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0x40, 196);
        frame(16);
        place(20, 50, 200, 60, note, 0, textId(note, 450));
        // Counter 0 is flags[196], the pending mark. OK goes to 36 while it is set, else to the
        // hub 25, and the next command clears the flag.
        item(60, 130, 120, 26, button, patches(textId(label, 451)), 64, onIf(OK, GO, 0, 36, 25), set(OK, 196, 0),
                on(BACK, GO, 4));
        // Starting anew clears the pending mark before going to 21.
        item(60, 166, 120, 26, button, patches(textId(label, 452)), 67, set(OK, 196, 0), on(OK, GO, 21),
                on(BACK, GO, 4));
        close();
        endScreen(13);

        // Counter 0 (the league) starts at 0 and takes six values, wrapping.
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0x86, 0);
        frame(16);
        item(20, 44, 200, 26, selector, patches(textId(rowLabel, 16), textId(pick, 219), indexFrom(pick, 0)), 28,
                on(LEFT, DEC, 0), on(RIGHT, INC, 0), set(OK, 196, 0), on(BACK, GO, 4));
        item(20, 74, 200, 26, selector, patches(textId(rowLabel, 48), textId(pick, 0x8000), indexFrom(pick, 1)), 28,
                on(LEFT, DEC, 1), on(RIGHT, INC, 1), set(OK, 196, 0), on(BACK, GO, 4));
        leaf(50, 114, 32, 32, image(2), 0);
        leaf(150, 110, 40, 40, image(0), 0);
        stars(20, 160, 20);
        place(0, 268, 240, 16, label, 2, textId(label, 49));
        close();
        endScreen(21);

        startScreen(KEY_OK, KEY_BACK, bar);
        frame(16);
        // Each pair is text id and OK target: fixture 34, table 30, line-up edit 1, formation 27,
        // tactics 28, line-up view 0, statistics 26, and back to 4.
        int[][] hub = {{453, 34}, {454, 30}, {29, 1}, {409, 27}, {430, 28}, {447, 0}, {455, 26}, {27, 4}};
        for (int i = 0; i < hub.length; i++) {
            item(60, 40 + 30 * i, 120, 26, button, patches(textId(label, hub[i][0])), NONE, on(OK, GO, hub[i][1]),
                    on(BACK, GO, 4));
        }
        close();
        endScreen(25);

        // Next fixture: counters 0/2 the tables, 1/3 the teams, 25/26 the user's side, 100 the round.
        int home = text(110, 16, 0x8000);
        int away = text(110, 16, 0x8001);
        int mine = text(110, 16, 458);
        for (int screen : new int[]{34, 37}) {
            // Counters 0 and 2 read flags[230] and flags[232].
            startScreen(KEY_OK, KEY_BACK, bar, 0, 0x40, 230, 2, 0x40, 232);
            frame(453);
            place(0, 40, 240, 16, label, 2, textId(label, 456));
            place(60, 60, 70, 16, label, 0, textId(label, 457));
            place(130, 60, 40, 16, number, 0, numberFrom(number, 101));
            for (int t = 0; t < 2; t++) {
                int x = 120 * t;
                place(x + 5, 84, 110, 16, label, 2, textId(label, 23 + t));
                leaf(x + 20, 104, 40, 40, image(t), 0);
                leaf(x + 70, 108, 32, 32, image(2 + t), 0);
                // The team name is text 0x8000 plus counter 1 (home) or counter 3 (away).
                place(x + 5, 150, 110, 16, t == 0 ? home : away, 2, indexFrom(t == 0 ? home : away, 1 + 2 * t));
                // The user's-side mark shows on the home side while counter 26 is set and on the
                // away side while 25 is.
                place(x + 5, 168, 110, 16, mine, 2, visibleFrom(mine, 26 - t));
            }
            place(0, 120, 240, 16, label, 2, textId(label, 30));
            // Start marks a result pending (flags[196] = 1). Filter 70 runs the start.
            item(60, 200, 120, 26, button, patches(textId(label, 25)), 70, set(OK, 196, 1), on(BACK, GO, 25));
            item(60, 236, 120, 26, button, patches(textId(label, 27)), NONE, on(OK, GO, 25), on(BACK, GO, 25));
            close();
            endScreen(screen);
        }

        // Table: counters 10 + 6r.. rank r's team, points, wins, draws, losses, goal difference;
        // nine rows show at a time (up/down scroll; MenuScreen trims the positions to the teams).
        int col = number(3);
        int teamName = text(96, 16, 0x8000);
        startScreen(KEY_OK, KEY_BACK, bar);
        // scroll() must follow startScreen directly, because it replaces the entry's last byte.
        // There are 14 positions 20 px apart in a 180 px window: 9 of the 22 rows show, and 22 - 9
        // = 13 is the last position.
        scroll(13, 180, 20);
        top(454);
        int[] heads = {461, 34, 37, 38, 462, 463};
        int[] xs = {18, 148, 166, 184, 202, 220};
        for (int i = 0; i < heads.length; i++) {
            place(xs[i], 28, i == 0 ? 96 : 18, 16, label, i == 0 ? 0 : 1, textId(label, heads[i]));
        }
        openScroll(0, 48, 240, 180);
        for (int r = 0; r < 22; r++) {
            int y = 20 * r;
            // The rank is the fixed number r + 1, not a counter.
            place(0, y, 16, 16, col, 1, numberIs(col, r + 1));
            place(18, y, 128, 16, teamName, 0, indexFrom(teamName, 10 + 6 * r));
            // The columns after the name read offsets 2, 3, 4, 5, then 1 of the team's six
            // counters, so the points come last.
            int[] cols = {12, 13, 14, 15, 11};
            for (int c = 0; c < 5; c++) {
                place(xs[c + 1], y, 18, 16, col, 1, numberFrom(col, 6 * r + cols[c]));
            }
        }
        close();
        place(0, 236, 240, 16, label, 2, textId(label, 464));
        // This is the only item, so its count is written as 0 and the scroll block handles up and
        // down.
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 25), on(BACK, GO, 25));
        close();
        endScreen(30);

        // Round results: counters 10 + 4i.. pair i's home team, away team, home and away goals;
        // four pairs show at a time (MenuScreen trims the positions to the pairs). Counter 0 says
        // the season is over.
        startScreen(KEY_OK, KEY_NONE, bar);
        // Four of the eleven pairs show (144 / 36), so the positions run from 0 to 7 = 11 - 4.
        scroll(7, 144, 36);
        frame(459);
        openScroll(10, 50, 220, 144);
        for (int i = 0; i < 11; i++) {
            int y = 36 * i;
            for (int t = 0; t < 2; t++) {
                place(0, y + 16 * t, 180, 16, teamName, 0, indexFrom(teamName, 10 + 4 * i + t));
                // The goals read counter 12 + 4i (home) and 13 + 4i (away).
                place(184, y + 16 * t, 24, 16, col, 1, numberFrom(col, 12 + 4 * i + t));
            }
        }
        close();
        place(0, 236, 240, 16, label, 2, textId(label, 464));
        // OK goes to the season end 35 once counter 0 is set, else to the table. The next command
        // clears the pending mark.
        item(0, 0, 0, 0, empty, none(), NONE, onIf(OK, GO, 0, 35, 30), set(OK, 196, 0));
        close();
        endScreen(36);

        // Season statistics, counters 0-11 = seasonRecord[61..72]: most goals scored in a match and the
        // opponent (0, 1), most conceded (2, 3), the biggest win (4 margin, 5 opponent, 6:7 score)
        // and the heaviest defeat (8-11); each row shows while its counter 12-15 says it exists.
        startScreen(KEY_NONE, KEY_BACK, bar);
        frame(455);
        // Each row is text id, score counter, opponent counter, shown-while counter, and second
        // score counter (-1 for none). The win and defeat rows show scores as a:b, for example
        // counters 6 and 7.
        int[][] rows = {{465, 0, 1, 12, -1}, {466, 2, 3, 13, -1}, {467, 6, 5, 14, 7}, {468, 10, 9, 15, 11}};
        int colon = text(8, 16, 460);
        for (int i = 0; i < rows.length; i++) {
            int y = 60 + 50 * i;
            int[] r = rows[i];
            place(20, y, 200, 16, label, 0, textId(label, r[0]));
            place(20, y + 20, 24, 16, col, 1, numberFrom(col, r[1]), visibleFrom(col, r[3]));
            if (r[4] >= 0) {
                place(46, y + 20, 8, 16, colon, 0, visibleFrom(colon, r[3]));
                place(54, y + 20, 24, 16, col, 0, numberFrom(col, r[4]), visibleFrom(col, r[3]));
            }
            place(84, y + 20, 140, 16, teamName, 0, indexFrom(teamName, r[2]), visibleFrom(teamName, r[3]));
        }
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 25), on(BACK, GO, 25));
        close();
        endScreen(26);

        // Season end: text 470 (champion, labels[0][20] the league) or 471 (labels[0][20] the place).
        startScreen(KEY_OK, KEY_NONE, bar);
        frame(472);
        // Text 470 plus counter 0: 470 when champion, 471 for a place.
        place(20, 80, 200, 120, note, 0, textId(note, 470), indexFrom(note, 0));
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 4), on(BACK, GO, 4));
        close();
        endScreen(35);
    }

    /**
     * Training (screen 11: filters 73-77 the five levels, 85 shooting against the keeper; each
     * starts its match with action 0), scenarios (22: filter 80 picks one of eight, counter 0 =
     * flags[239], and starts it; text 491 + counter 0 describes it), the reward after a won
     * scenario (15: filter 68, counter 0 the choice) and the message dialog (38: filter 87; text
     * flags[206] + flags[207], title counter 4, OK and back targets in counters 2 and 3).
     */
    static void training() {
        startScreen(KEY_OK, KEY_BACK, bar);
        frame(17);
        int[] levels = {73, 74, 75, 76, 77, 85};
        for (int i = 0; i < levels.length; i++) {
            // Items show texts 480-485. The level's filter runs before action 0 starts the match.
            item(60, 50 + 34 * i, 120, 26, button, patches(textId(label, 480 + i)), levels[i], on(OK, ACTION, 0),
                    on(BACK, GO, 4));
        }
        close();
        endScreen(11);

        int note = paged(200, 100, 0, 1);
        // Counter 0 is flags[239], eight scenarios, wrapping (0xC8).
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0xC8, 239);
        frame(18);
        // There is no OK command, because filter 80 starts the chosen scenario.
        item(20, 50, 200, 26, selector, patches(textId(rowLabel, 18), textId(pick, 490)), 80,
                on(LEFT, DEC, 0), on(RIGHT, INC, 0), on(BACK, GO, 4));
        // The description is text 491 + counter 0.
        place(20, 90, 200, 100, note, 0, textId(note, 491), indexFrom(note, 0));
        place(0, 268, 240, 16, label, 2, textId(label, 489));
        close();
        endScreen(22);

        // Counter 0 starts at 0 and takes nine values, wrapping (0x89).
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0x89, 0);
        frame(500);
        place(20, 44, 200, 80, note, 0, textId(note, 501));
        item(20, 140, 200, 26, selector, patches(textId(rowLabel, 104), textId(pick, 502), indexFrom(pick, 0)), 68,
                on(LEFT, DEC, 0), on(RIGHT, INC, 0), on(BACK, GO, 4));
        place(0, 268, 240, 16, label, 2, textId(label, 49));
        close();
        endScreen(15);

        int panel = box(200, 160, 0x102040, 0x8090c0);
        // Counters 0, 1 and 2 read flags[206], flags[207] and flags[253]. The title's counter 4
        // has no record here.
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0x40, 206, 1, 0x40, 207, 2, 0x40, 253);
        open(0, 0, 240, 320, bg, NONE);
        open(20, 70, 200, 160, panel, NONE);
        place(0, 8, 200, 20, title, 2, textFrom(title, 4));
        place(0, 34, 200, 120, note, 0, textFrom(note, 0), indexFrom(note, 1));
        close();
        // This item has no key commands, so filter 87 handles the keys.
        item(0, 0, 0, 0, empty, none(), 87);
        close();
        endScreen(38);
    }

    /** Opens a screen's root with the title at the top (screens whose rows fill the screen). */
    static void top(int titleId) {
        // The title sits at y 4, not 14, to leave room for rows.
        open(0, 0, 240, 320, bg, NONE);
        place(0, 4, 240, 20, title, 2, textId(title, titleId));
    }

    /** A selectable button of the given text in a column of buttons 30 pixels apart. */
    static void buttons(int y, int[][] entries) {
        for (int i = 0; i < entries.length; i++) {
            int[] e = entries[i];
            int[][] keys = e[2] == ACTION ? new int[][]{on(OK, ACTION, e[3]), on(BACK, GO, e[4])}
                    : new int[][]{on(OK, e[2], e[3]), on(BACK, GO, e[4])};
            item(60, y + 30 * i, 120, 26, button, patches(textId(label, e[0])), e[1], keys);
        }
    }

    /**
     * Line-up, as MenuScreen fills the counters: rows take their colour from counters
     * 10+ (buildSlotLayout: grey when unavailable, the cursor and the first pick of screen 1),
     * shirt numbers from 180+, names from labels[0], the position code of the eleven from 240+
     * (text 400 + it: 404-407 keeper to forward, 400 the bench), the formation spots from formationSpots
     * with the line colours in counters 61+; a condition bar (drawing kind 33) follows the rows.
     * Screen 0 shows the formation and the condition of the twenty (filters 5-24 take a player
     * when a reward is given); screen 1 edits: filters 5-24 pick two players to swap (counter 9
     * the first pick, 255 none), refusals show message 311 + reason, a field/bench pair in a match
     * asks on screen 19 (filter 79). Screen 5 opens the substitutions from the pause panel, 32 is the
     * in-match hub (line-up, formation 27, tactics 28, back to the match with action 4).
     */
    static void lineUp() {
        int rowBox = box(10, 10, 0x20402a, 0x80b080);
        int rowLit = box(10, 10, 0xe0a020, 0xfff0a0);
        int num = number(2);
        int name = text(60, 12, 0x8000);
        int pos = text(40, 12, 400);
        int pitch = box(10, 10, 0x2a8a3a, 0xf0f0f0);
        int marker = box(14, 12, 0xf0d020, 0x000000);
        int row = template();
        container(0, 0, 232, 13, rowBox, rowLit, 4);
        leaf(0, 0, 20, 13, num, 1);
        leaf(28, 0, 70, 13, name, 0);
        leaf(104, 0, 40, 13, pos, 0);
        // Leaf mode is kind << 2 | alignment, so 33 << 2 (132) draws the condition bar,
        // left-aligned, over the scratch element.
        leaf(150, 3, 76, 7, scratch, 33 << 2);
        endTemplate();
        int cell = template();
        container(0, 0, 114, 16, rowBox, rowLit, 3);
        leaf(0, 1, 18, 13, num, 1);
        leaf(22, 1, 56, 13, name, 0);
        leaf(80, 5, 30, 6, scratch, 33 << 2);
        endTemplate();

        // 0: the formation, then two columns of ten players. Back returns to the league hub, or to
        // the reward choice while a reward waits for its player (flags[240]).
        startScreen(KEY_NONE, KEY_BACK, bar, 1, 0x40, 240);
        top(29);
        open(10, 26, 220, 92, pitch, NONE);
        // Mode (k + 1) << 2 is formation spot k, and | 2 centres the shirt number on it. Marker k
        // takes its colour from counter 61 + k.
        place(0, 0, 14, 12, marker, 1 << 2, fillFrom(marker, 61));
        place(0, 0, 14, 12, num, 1 << 2 | 2, numberFrom(num, 180));
        for (int k = 1; k < 11; k++) {
            place(0, 0, 14, 12, marker, (k + 1) << 2, fillFrom(marker, 61 + k));
            place(0, 0, 14, 12, num, (k + 1) << 2 | 2, numberFrom(num, 180 + k));
        }
        close();
        for (int i = 0; i < 20; i++) {
            // Ten cells per column, 17 px apart, at x 4 and x 122. Filters 5-24 stand for players
            // 0-19.
            item(4 + 118 * (i / 10), 124 + 17 * (i % 10), 114, 16, cell, patches(fillFrom(rowBox, 10 + i),
                    numberFrom(num, 180 + i), index(name, i)), 5 + i, onIf(BACK, GO, 1, 15, 25));
        }
        close();
        endScreen(0);

        // 1: edit the line-up; counter 9 (first pick) starts at none.
        startScreen(KEY_OK, KEY_BACK, bar, 9, 0, 255);
        top(29);
        for (int i = 0; i < 20; i++) {
            // MenuScreen colours the bench rows (11-19) only as the cursor passes, and never back.
            int[] fill = i < 11 ? fillFrom(rowBox, 10 + i) : index(name, i);
            // Rows are 13 px apart from y 27, so row 19 is at y 274.
            item(4, 27 + 13 * i, 232, 13, row, patches(fill, numberFrom(num, 180 + i), index(name, i),
                    indexFrom(pos, 240 + i)), 5 + i, on(BACK, BACK_TO, 0));
        }
        close();
        endScreen(1);

        // 19: substitution: labels[0][1] goes off, labels[0][0] comes on.
        int note = paged(200, 80, 0, 1);
        // Yes and no both lead back to screen 1.
        startScreen(KEY_YES, KEY_NO, bar);
        frame(446);
        place(20, 80, 200, 80, note, 0, textId(note, 402));
        item(0, 0, 0, 0, empty, none(), 79, on(OK, GO, 1), on(BACK, GO, 1));
        close();
        endScreen(19);

        // 5: substitutions from the pause panel; 32: the in-match hub.
        startScreen(KEY_OK, KEY_BACK, bar);
        frame(446);
        place(20, 60, 200, 80, note, 0, textId(note, 403));
        // Back resumes the match (action 4).
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 1), on(BACK, ACTION, 4));
        close();
        endScreen(5);
        startScreen(KEY_OK, KEY_BACK, bar);
        frame(408);
        int[][] hub = {{29, 1}, {409, 27}, {430, 28}, {445, -1}};
        for (int i = 0; i < hub.length; i++) {
            // Entry 445 has no screen: its OK resumes the match, like back.
            item(60, 80 + 30 * i, 120, 26, button, patches(textId(label, hub[i][0])), NONE,
                    hub[i][1] < 0 ? on(OK, ACTION, 4) : on(OK, GO, hub[i][1]), on(BACK, ACTION, 4));
        }
        close();
        endScreen(32);

        // 27: formation (counter 2 = flags[202], ten formations, filter 31) and the line's push
        // (counter 1 = flags[203], five steps, filter 32) over the pitch with the eleven spots.
        startScreen(KEY_OK, KEY_BACK, bar, 1, 0x45, 203, 2, 0xCA, 202);
        frame(409);
        item(20, 44, 200, 26, selector, patches(textId(rowLabel, 409), textId(pick, 410), indexFrom(pick, 2)), 31,
                on(LEFT, DEC, 2), on(RIGHT, INC, 2), on(OK, SAVE_BACK, 0), on(BACK, SAVE_BACK, 0));
        item(20, 74, 200, 26, selector, patches(textId(rowLabel, 420), textId(pick, 421), indexFrom(pick, 1)), 32,
                on(LEFT, DEC, 1), on(RIGHT, INC, 1), on(OK, SAVE_BACK, 0), on(BACK, SAVE_BACK, 0));
        open(10, 112, 220, 150, pitch, NONE);
        // These are the eleven spot markers placed by mode (k + 1) << 2 as on screen 0, but
        // without colour or number patches.
        leaf(0, 0, 14, 12, marker, 1 << 2);
        for (int k = 1; k < 11; k++) {
            leaf(0, 0, 14, 12, marker, (k + 1) << 2);
        }
        close();
        place(0, 272, 240, 16, label, 2, textId(label, 49));
        close();
        endScreen(27);

        // 28: tactics, flags[5..7] in counters 0-2 (three choices each).
        startScreen(KEY_OK, KEY_BACK, bar, 0, 0xC3, 5, 1, 0xC3, 6, 2, 0xC3, 7);
        frame(430);
        for (int i = 0; i < 3; i++) {
            // Choice texts step by three: 434, 437, 440.
            item(20, 60 + 36 * i, 200, 26, selector, patches(textId(rowLabel, 431 + i), textId(pick, 434 + 3 * i),
                    indexFrom(pick, i)), NONE, on(LEFT, DEC, i), on(RIGHT, INC, i), on(OK, SAVE_BACK, 0),
                    on(BACK, SAVE_BACK, 0));
        }
        close();
        endScreen(28);
    }

    /**
     * Menu 3, the in-match menus, drawn over the pitch by MatchRenderer. Screens 5-10 are its panel:
     * every element is pinned to the bottom (MenuScreen.runElement) and the last one drawn gives the
     * panel's rectangle; the manager's face is drawn at its left on 5, 8 and 14. Soft keys are set
     * by MenuScreen (28/28 on entry). Counters 0/2 of the pause panels are flags[0] (sound, 1 on)
     * and flags[16] (vibration, 1 on), stored when an action leaves.
     */
    static void menu03() throws IOException {
        begin();
        // Image 0 is the font, 5 the four arrow icons MenuScreen draws on screen 5.
        for (int i = 0; i < 6; i++) {
            // Image 0 is the font, and assemble(4, 0) names slot 0 for all three fonts.
            images.add(i == 0 ? "/mfont.spr" : i == 5 ? "/marrow.spr" : "");
        }
        int panel = box(180, 200, 0x102040, 0x8090c0);
        int btn = box(140, 22, 0x203060, 0x8090c0);
        int btnLit = box(140, 22, 0xe0a020, 0xfff0a0);
        int label = text(140, 16, 0);
        int value = text(40, 16, 20);
        int heading = text(180, 20, 22);
        int line = text(200, 16, 0);
        int page = paged(200, 60, 0, 1);
        int wide = paged(220, 64, 0, 1);
        int faced = paged(140, 96, 0, 1);
        int number = number(4);
        // scratch is set again because begin() cleared the elements, so menu 1's scratch number
        // means nothing here.
        scratch = element(5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        int empty = template();
        leaf(0, 0, 0, 0, NONE, 0);
        endTemplate();
        int button = template();
        container(0, 0, 140, 22, btn, btnLit, 1);
        leaf(0, 3, 140, 16, label, 2);
        endTemplate();
        int toggle = template();
        container(0, 0, 140, 22, btn, btnLit, 2);
        leaf(10, 3, 80, 16, label, 0);
        leaf(90, 3, 40, 16, value, 1);
        endTemplate();
        // stage is a template whose node is a leaf, not a container.
        int stage = template();
        leaf(10, 0, 220, 64, wide, 0);
        endTemplate();

        // Pause panels: 0 in a match (modes 0 and 1), 3 in practice, shoot-out and training. Continue
        // is action 0 with flags[1] = 0 (resume); statistics 2; substitutions action 3; tactics
        // action 2; sound (filter 1) and vibration (filter 4) toggle on OK; quit asks on screen 1.
        int[][] full = {{23, NONE}, {24, NONE}, {25, NONE}, {29, NONE}, {30, 1}, {32, 4}, {34, NONE}};
        int[][] short3 = {{23, NONE}, {30, 1}, {32, 4}, {34, NONE}};
        // The loop runs for screens 0 and 3 only.
        for (int screen = 0; screen < 4; screen += 3) {
            int[][] entries = screen == 0 ? full : short3;
            // The panel is 44 + 28 px per entry, centred in 300 px: seven entries give 240 px at y
            // 30, and four give 156 px at y 72.
            int height = 44 + 28 * entries.length;
            // Counters 0 and 2 read flags[0] and flags[16], two values each, wrapping.
            startScreen(KEY_CHOOSE, KEY_NONE, NONE, 0, 0xC2, 0, 2, 0xC2, 16);
            open(30, (300 - height) / 2, 180, height, panel, NONE);
            leaf(0, 10, 180, 20, heading, 2);
            for (int i = 0; i < entries.length; i++) {
                int id = entries[i][0];
                // Continue sets flags[1] = 0 before action 0, so the set command is listed first.
                int[][] keys = id == 23 ? new int[][]{set(OK, 1, 0), on(OK, ACTION, 0)}
                        : id == 24 ? new int[][]{on(OK, GO, 2)}
                        : id == 25 ? new int[][]{on(OK, ACTION, 3)}
                        : id == 29 ? new int[][]{on(OK, ACTION, 2)}
                        : id == 34 ? new int[][]{on(OK, GO, 1)}
                        : new int[][]{on(OK, INC, id == 30 ? 0 : 2)};
                // Only sound (filter 1) and vibration (filter 4) have a filter. Those rows show
                // their value from counter 0 or 2.
                boolean toggled = entries[i][1] != NONE;
                item(20, 38 + 28 * i, 140, 22, toggled ? toggle : button, toggled
                        ? patches(textId(label, id), indexFrom(value, id == 30 ? 0 : 2)) : patches(textId(label, id)),
                        entries[i][1], keys);
            }
            close();
            endScreen(screen);
        }

        // Quit? Yes leaves for the menus (action 1), no goes back to the pause panel.
        startScreen(KEY_YES, KEY_NO, NONE);
        open(30, 110, 180, 80, panel, NONE);
        place(10, 10, 160, 60, page, 0, textId(page, 37));
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, ACTION, 1), on(BACK, BACK_TO, 0));
        close();
        endScreen(1);

        // Statistics: labels[0][1] holds "home 对 away", 2-11 the figures of buildStatsText.
        startScreen(KEY_OK, KEY_NONE, NONE);
        open(20, 50, 200, 200, panel, NONE);
        place(0, 12, 200, 20, line, 2, textId(line, 0x8000), index(line, 1));
        for (int i = 0; i < 5; i++) {
            // The rows show text 39, then texts 44-47.
            place(0, 52 + 28 * i, 200, 16, line, 2, textId(line, i == 0 ? 39 : 43 + i));
        }
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, GO, 0), on(BACK, GO, 0));
        close();
        endScreen(2);

        // Loading tip (scene 5): text counter 0 plus counter 1.
        startScreen(KEY_NONE, KEY_NONE, NONE);
        open(20, 120, 200, 80, panel, NONE);
        place(0, 10, 200, 60, page, 0, textFrom(page, 0), indexFrom(page, 1));
        close();
        endScreen(4);

        // Panel dialogs. 5: text counter 2 and the number in counter 3 (if not 0) beside the face.
        startScreen(KEY_NONE, KEY_NONE, NONE);
        // The container draws neither element (NONE, NONE), so only its children draw.
        open(0, 0, 240, 320, NONE, NONE);
        // The number shows only while counter 3 is not 0.
        place(196, 0, 40, 16, number, 1, numberFrom(number, 3), visibleFrom(number, 3));
        place(90, 0, 140, 96, faced, 0, textFrom(faced, 2));
        close();
        endScreen(5);
        // 6 formation line, 7 commentary and messages, 9 substitution: the text in counter 0.
        for (int screen : new int[]{6, 7, 9}) {
            startScreen(KEY_NONE, KEY_NONE, NONE);
            // These screens have no container and no item. The root is the leaf reference itself.
            place(10, 0, 220, 64, wide, 0, textFrom(wide, 0));
            endScreen(screen);
        }
        // 8 the manager's comment beside his face.
        startScreen(KEY_NONE, KEY_NONE, NONE);
        place(90, 0, 140, 96, faced, 0, textFrom(faced, 0));
        endScreen(8);
        // 10 training stage done: text counter 0 (521 passed, 523 failed), the score in counter 1;
        // filter 10 goes on (OK) or ends the training (back).
        startScreen(KEY_OK, KEY_BACK, NONE);
        open(0, 0, 240, 64, NONE, NONE);
        place(196, 0, 40, 16, number, 1, numberFrom(number, 1));
        // The item covers the whole 240x64 panel, and filter 10 handles OK and back.
        item(0, 0, 240, 64, stage, patches(textFrom(wide, 0)), 10);
        close();
        endScreen(10);

        // 12 a player's notice: to the substitutions or back to the match. 13 the manager's advice
        // (text 600 + counter 0) and 14 the end of a training or scenario (text counter 0 and 1).
        startScreen(KEY_OK, KEY_BACK, NONE);
        open(20, 190, 200, 80, panel, NONE);
        place(0, 10, 200, 60, page, 0, textId(page, 49));
        // Back clears flags[1] before resuming, as continue does.
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, ACTION, 3), set(BACK, 1, 0), on(BACK, ACTION, 0));
        close();
        endScreen(12);

        startScreen(KEY_OK, KEY_NONE, NONE);
        open(20, 190, 200, 80, panel, NONE);
        place(0, 10, 200, 60, page, 0, textId(page, 600), indexFrom(page, 0));
        // Both keys clear flags[1] and resume the match.
        item(0, 0, 0, 0, empty, none(), NONE, set(OK, 1, 0), on(OK, ACTION, 0), set(BACK, 1, 0), on(BACK, ACTION, 0));
        close();
        endScreen(13);

        startScreen(KEY_YES, KEY_NO, NONE);
        open(20, 100, 200, 130, panel, NONE);
        place(0, 40, 200, 60, page, 0, textFrom(page, 0), indexFrom(page, 1));
        place(0, 104, 200, 16, line, 2, textId(line, 50));
        // Yes goes on (action 0), and no leaves for the menus (action 1).
        item(0, 0, 0, 0, empty, none(), NONE, on(OK, ACTION, 0), on(BACK, ACTION, 1));
        close();
        endScreen(14);

        for (int id = 0; id <= 14; id++) {
            if (!screens.containsKey(id)) {
                // Fillers for ids 0-14 without a screen have one empty leaf and no soft keys.
                startScreen(KEY_NONE, KEY_NONE, NONE);
                leaf(0, 0, 0, 0, NONE, 0);
                endScreen(id);
            }
        }
        // Default screen 4 (the loading tip), fonts in image 0.
        write("menu03.bin", assemble(4, 0));
    }

    // ---------------------------------------------------------------------------------------------
    // Elements (the command table). Each returns its element number.

    static int element(int... bytes) {
        elements.add(bytes(bytes));
        // Element numbers are list positions, counted from 0 in each menu file.
        return elements.size() - 1;
    }

    /** Type 5: a filled box with an outline, w x h unless the layout gives the size. */
    static int box(int w, int h, int fill, int outline) {
        // After the type come visibility 1, w, h, fill RGB, outline RGB and five zeros. Each keeps
        // its low 8 bits, so 0x185a28 >> 8 gives 0x5a.
        return element(5, 1, w, h, fill >> 16, fill >> 8, fill, outline >> 16, outline >> 8, outline, 0, 0, 0, 0, 0);
    }

    /** Type 7: text id (plus index byte 0) in font 0, palette 0. */
    static int text(int w, int h, int id) {
        // After the type come visibility, w, h, the id high and low bytes (patch offset 3), the
        // index (offset 5), then font and palette 0.
        return element(7, 1, w, h, id >> 8, id, 0, 0, 0);
    }

    /** Type 8: paged text; top 0 centres short text vertically, 1 starts it at the top. No fill. */
    static int paged(int w, int h, int id, int top) {
        // Same offsets as text(): the id at 3 and the index at 5.
        return element(8, 1, w, h, id >> 8, id, 0, 0, 0, top, 0xFF, 0xFF, 0xFE);
    }

    /** Type 12: a number of up to digits digits (big-endian value at +6), font 0, palette 0. */
    static int number(int digits) {
        // The four value bytes at patch offsets 5-8 start at 0.
        return element(12, 1, digits, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Type 3: frame 0 of image slot (one element per slot). */
    static int image(int slot) {
        String key = "image " + slot;
        // The key "image n" cannot equal a place() key, since those hold four numbers.
        if (!leafTemplates.containsKey(key)) {
            leafTemplates.put(key, element(3, 1, slot, 0));
        }
        return leafTemplates.get(key);
    }

    // ---------------------------------------------------------------------------------------------
    // Layout nodes, written to the template or screen being built.

    static void node(int header, int x, int y, int w, int h) {
        if (!open.isEmpty()) {
            // Counts this node as a child of the innermost open container.
            open.peek()[1]++;
        }
        put(header);
        // x, y, w and h are written as u16 little-endian.
        for (int v : new int[]{x, y, w, h}) {
            put(v);
            put(v >> 8);
        }
    }

    /** A node with children, drawing element (alt while it is the current item) under them. */
    static void container(int x, int y, int w, int h, int element, int alt, int children) {
        // The header gets 0x80 when an element is drawn and 0x40 when an alt is. Their bytes
        // follow the child count in that order.
        node((element != NONE ? 0x80 : 0) | (alt != NONE ? 0x40 : 0), x, y, w, h);
        put(children);
        if (element != NONE) {
            put(element);
        }
        if (alt != NONE) {
            put(alt);
        }
    }

    /** A container whose children follow until close(), which writes their count. */
    static void open(int x, int y, int w, int h, int element, int alt) {
        container(x, y, w, h, element, alt, 0);
        // Remembers the child count's position (before the element and alt bytes) so close() can
        // fill it in.
        open.push(new int[]{out.size() - 1 - (element != NONE ? 1 : 0) - (alt != NONE ? 1 : 0), 0});
    }

    /** A container whose children (until close()) scroll with selection block B. */
    static void openScroll(int x, int y, int w, int h) {
        // 0x20 marks a scrolling container. Its child count is followed by one byte that stays 0.
        node(0x20, x, y, w, h);
        put(0);
        open.push(new int[]{out.size() - 1, 0});
        put(0);
    }

    static void close() {
        int[] c = open.pop();
        // The count grew as node() added children. Containers must close in the reverse order of
        // opening.
        out.set(c[0], c[1]);
    }

    /**
     * A leaf showing element, changed by patches (each place is a template reference with its own
     * patches; the template, one leaf at 0, 0, is shared by all places of that leaf).
     */
    static void place(int x, int y, int w, int h, int element, int mode, int[]... patches) {
        // There is one template per element, size and mode, shared by every place with the same
        // four.
        String key = element + " " + w + " " + h + " " + mode;
        if (!leafTemplates.containsKey(key)) {
            // The template is built in a fresh stream with no open containers, so its leaf is not
            // counted as a child in the screen.
            Bytes saved = out;
            Deque<int[]> savedOpen = open;
            open = new ArrayDeque<>();
            leafTemplates.put(key, template());
            leaf(0, 0, w, h, element, mode);
            endTemplate();
            out = saved;
            open = savedOpen;
        }
        node(3, x, y, w, h);
        put(leafTemplates.get(key));
        // The patch count is one byte. Each patch is element, offset, a length byte, then the data
        // or a counter slot.
        put(patches.length);
        for (int[] p : patches) {
            for (int b : p) {
                put(b);
            }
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
        items++;
        node(0x83, x, y, w, h);
        put(template);
        // Starts at 1 for the patch count byte.
        int size = 1;
        for (int[] p : patches) {
            size += p.length;
        }
        List<int[]> list = new ArrayList<>(Arrays.asList(patches));
        // Only items after the anchor are padded: alignTo 0 marks the anchor itself, and -1 means
        // no alignment.
        if (alignTo > 0) {
            // Patches of 3..10 bytes writing zeros into the scratch element move the key record to
            // its place.
            int gap = anchor + alignTo - (out.size() + size);
            while (gap > 0) {
                // Pads are 3 to 10 bytes: 10 while more than 13 remain, then exactly 3 is left for
                // the last one. So 25 gives 10, 10, 5 and 12 gives 9, 3, while a gap of 1 or 2
                // cannot be filled.
                int n = gap > 13 ? 10 : gap > 10 ? gap - 3 : gap;
                if (n < 3) {
                    throw new IllegalStateException("key record cannot be aligned");
                }
                int[] pad = new int[n];
                pad[0] = scratch;
                // The pad is scratch, offset 0, and n - 3 data bytes, all zero.
                pad[2] = n - 3;
                list.add(pad);
                gap -= n;
            }
            // The record already lies past its place, and patches can only push it further.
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
            // The anchor is where the key record starts in this screen entry.
            anchor = out.size();
        }
        // Alignment applies to one item only.
        alignTo = -1;
        // The record header is three zero bytes, then the filter.
        put(0);
        put(0);
        put(0);
        put(filter);
        int length = 0;
        for (int[] c : commands) {
            length += c.length;
        }
        // The commands' total length in bytes, as one byte.
        put(length);
        for (int[] c : commands) {
            for (int b : c) {
                put(b);
            }
        }
    }

    /** Key command: on key group, run command with operand. */
    static int[] on(int group, int command, int operand) {
        // The group goes in the high nibble and the command in the low one, so on(OK, GO, 3) gives
        // 0x61, 3.
        return new int[]{group << 4 | command, operand};
    }

    /** Key command with a condition: operand if counter cond is not 0, else alt. */
    static int[] onIf(int group, int command, int cond, int operand, int alt) {
        // Bit 7 marks the condition, so onIf(OK, GO, 239, 4, 2) gives 0xE1, 4, 239, 2.
        return new int[]{0x80 | group << 4 | command, operand, cond, alt};
    }

    /** Key command: on key group, flags[flag] = value. */
    static int[] set(int group, int flag, int value) {
        // The value comes before the flag, so set(OK, 196, 0) gives 0x67, 0, 196.
        return new int[]{group << 4 | SET, value, flag};
    }

    static int[][] patches(int[]... patches) {
        return patches;
    }

    static int[][] none() {
        return new int[0][];
    }

    /** Patch: element shows text id. */
    static int[] textId(int element, int id) {
        // Offset 3 with two literal bytes: the id, big-endian.
        return new int[]{element, 3, 2, id >> 8 & 255, id & 255};
    }

    /** Patch: element shows the text whose id is in counter slot. */
    static int[] textFrom(int element, int slot) {
        // 0x82 means two bytes taken from counter slot.
        return new int[]{element, 3, 0x82, slot};
    }

    /** Patch: element's text index (added to its id) is counter slot. */
    static int[] indexFrom(int element, int slot) {
        // 0x81 means one byte, the index at offset 5, taken from counter slot.
        return new int[]{element, 5, 0x81, slot};
    }

    /** Patch: element's text index (added to its id) is i. */
    static int[] index(int element, int i) {
        return new int[]{element, 5, 1, i};
    }

    /** Patch: element is drawn only while counter slot (its low byte) is not 0. */
    static int[] visibleFrom(int element, int slot) {
        // Offset 0 is the visibility byte, which box, text, paged, number and image write as 1.
        return new int[]{element, 0, 0x81, slot};
    }

    /** Patch: the box element's fill colour (0xRRGGBB) is counter slot. */
    static int[] fillFrom(int element, int slot) {
        // Three bytes at offset 3, the box's fill RGB.
        return new int[]{element, 3, 0x83, slot};
    }

    /** Patch: the number element shows the number n. */
    static int[] numberIs(int element, int n) {
        // Four literal bytes at offset 5, big-endian.
        return new int[]{element, 5, 4, n >> 24 & 255, n >> 16 & 255, n >> 8 & 255, n & 255};
    }

    /** Patch: the number element shows counter slot. */
    static int[] numberFrom(int element, int slot) {
        return new int[]{element, 5, 0x84, slot};
    }

    // ---------------------------------------------------------------------------------------------
    // Templates and screens.

    static void begin() {
        images = new ArrayList<>();
        elements = new ArrayList<>();
        templates = new ArrayList<>();
        leafTemplates = new HashMap<>();
        screens = new TreeMap<>();
        // anchor and alignTo are reset for each screen by startScreen.
        alignedScreen = -1;
    }

    /** Starts a template: an ignored byte, no patches of its own, then one layout node. */
    static int template() {
        out = new Bytes();
        // The ignored byte and a patch count of 0.
        put(0);
        put(0);
        return templates.size();
    }

    static void endTemplate() {
        // toByteArray copies, so out can be replaced afterwards.
        templates.add(out.toByteArray());
    }

    /**
     * Starts a screen entry: soft-key font 0 palette 0, the left and right soft-key texts, the
     * bottom-bar element and label layout, the item count (written by endScreen), the variable
     * records (slot, kind, value triples; kind bits 0-5 range, 6 value is a flags index, 7 wrap),
     * two unread bytes and no selection blocks. The root node follows.
     */
    static void startScreen(int softLeft, int softRight, int bar, int... vars) {
        out = new Bytes();
        items = 0;
        anchor = -1;
        alignTo = -1;
        put(0);
        put(0);
        put(softLeft);
        put(softRight);
        put(bar);
        // Every screen gets label layout byte 0x34.
        put(0x34);
        // Placeholder at byte 6, which endScreen overwrites with the item count.
        put(items);
        // Six bytes per record, so the four options records give 24.
        put(vars.length / 3 * 6);
        for (int i = 0; i < vars.length; i += 3) {
            put(vars[i]);
            put(vars[i + 1]);
            // The value is written as 4 bytes little-endian, so 255 gives 255, 0, 0, 0.
            for (int k = 0; k < 4; k++) {
                put(vars[i + 2] >> 8 * k);
            }
        }
        put(0);
        put(0);
        put(0);
        // The last byte is the empty selection block B that scroll() replaces.
        put(0);
    }

    /**
     * Replaces the empty selection block B of the screen just started: up/down scroll its rows
     * (step pixels apart, positions 0..max) through a window height pixels high. MenuScreen runs it
     * on screens with at most one item (their item count is written as 0).
     */
    static void scroll(int max, int height, int step) {
        out.drop();
        // The block length covers max, the 2-byte height and 2 bytes per position, so max 13 gives
        // 31.
        put(3 + 2 * (max + 1));
        put(max);
        put(height);
        put(height >> 8);
        for (int i = 0; i <= max; i++) {
            put(step * i);
            put(step * i >> 8);
        }
    }

    static void endScreen(int id) {
        // One item needs no cursor: it is the current one with an item count of 0.
        out.set(6, items == 1 ? 0 : items);
        screens.put(id, out.toByteArray());
        // Only the main menu sets an anchor. Its screen and anchor are kept for assemble().
        if (anchor >= 0) {
            alignedScreen = id;
            alignedAnchor = anchor;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // File assembly.

    /**
     * Lays out the menu file: header, image list, screen table and entries, templates, elements.
     * Screen entries go in id order, except that the one holding the aligned main-menu items is
     * placed so that its first aligned key record lands at MAIN_KEYS[0]; entries that fit before it
     * go there, the rest after it.
     */
    static byte[] assemble(int defaultScreen, int fontImage) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The 17 header bytes are filled in at the end.
        file.write(new byte[17], 0, 17);
        int imageList = file.size();
        file.write(images.size());
        for (String name : images) {
            // name, palette file (none) and a third string that is read and dropped
            file.write(name.getBytes(), 0, name.length());
            file.write(new byte[3], 0, 3);
        }
        int screenTable = file.size();
        // There is one table slot per id up to the highest. The count is one byte, so ids must
        // stay below 255.
        int count = screens.lastKey() + 1;
        // Entries start after the count byte and the u16 offsets. Menu 1 has 39 ids, so they start
        // 79 bytes after the table.
        int pos = screenTable + 1 + 2 * count;
        List<Integer> order = new ArrayList<>(screens.keySet());
        if (alignedScreen >= 0) {
            // This is where the entry must start for its anchor to land at 4055.
            int alignedAt = MAIN_KEYS[0] - alignedAnchor;
            order.remove((Integer) alignedScreen);
            int before = 0;
            // Entries fill the space before it in id order while they fit, and the rest follow it.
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
        // Counted again from the first entry, because the loop above moved pos.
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
        int templateTable = file.size();
        // Template offsets are absolute file positions.
        writeTable(file, templates, templateTable + 2 * templates.size());
        int commandStart = file.size();
        // Element offsets count from the start of the element table, not the file.
        writeTable(file, elements, 2 * elements.size());
        int commandEnd = file.size();
        for (int font = 0; font < 3; font++) {
            // Three fonts, each being image fontImage and five zero bytes.
            file.write(new byte[]{(byte) fontImage, 0, 0, 0, 0, 0}, 0, 6);
        }
        byte[] data = file.toByteArray();
        if (data.length > 0xffff) {
            throw new IllegalStateException("offsets are 16-bit");
        }
        // u16 LE words at bytes 0-13: the screen table at 2, templates at 4, elements from 6 to 8,
        // and the image list at 12.
        int[] words = {0, screenTable, templateTable, commandStart, commandEnd, 0, imageList};
        for (int i = 0; i < words.length; i++) {
            data[2 * i] = (byte) words[i];
            data[2 * i + 1] = (byte) (words[i] >> 8);
        }
        // Byte 16 is the screen shown first.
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
        // Cells at x 0, 24 and 48 use entries 0, 1 and 2.
        write("button_wap.png", png(72, 24, new int[]{0x30a040, 0xc03030, 0x808080}, false,
                24, 0, 24, 24, 1, 48, 0, 24, 24, 2));
        // Arrow icons over the bottom bar: frames left, right, up, down.
        write("marrow.spr", spr(new int[][]{{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}, {30, 0, 10, 10}},
                png(40, 10, new int[]{0xf0d020}, false)));
        // Shirt, recoloured with 13 entries: 0 black, then three shades each of the kit colours
        // 0 (body), 1 (sleeves), 2 (collar) and 3 (stripe).
        int[] shirt = new int[13];
        for (int i = 1; i < 13; i++) {
            // Entries 1-3 are 0x404040, 4-6 are 0x606060, 7-9 are 0x808080, and 10-12 are
            // 0xa0a0a0.
            shirt[i] = 0x404040 + 0x202020 * ((i - 1) / 3);
        }
        // The whole shirt is entry 1. Then both sleeves are entry 4, the collar entry 7 and the
        // stripe entry 10, the first shade of kit colours 1-3.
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
        // Entry 0 is transparent only when asked. The palette needs at least one colour.
        IndexColorModel colours = transparent ? new IndexColorModel(8, palette.length, r, g, b, 0)
                : new IndexColorModel(8, palette.length, r, g, b);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colours);
        // Boxes come in fives: x, y, w, h, index. Pixels outside all boxes stay 0.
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
        // Big-endian, unlike the menu file's little-endian offsets.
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
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The 11-byte
        // track sets tempo 0x07A120 (500000 microseconds per quarter) at delta 0, then ends after
        // 0x60 = 96 ticks, one beat.
        return bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0);
    }

    static void put(int b) {
        // Writes the low 8 bits only.
        out.write(b);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // Keeps the low 8 bits, so 0x185a28 >> 8 becomes 0x5a.
            b[i] = (byte) values[i];
        }
        return b;
    }

    static void write(String name, byte[] data) throws IOException {
        // The folder must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream file = new FileOutputStream(OUT + name)) {
            file.write(data);
        }
    }
}
