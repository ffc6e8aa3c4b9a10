import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Writes src/main/resources/tdata.bin, the team database MenuScreen reads. Run from the repository
 * root: java tools/GenTeams.java
 * <p>
 * Layout (u16 little-endian): byte T (team tables), T offsets of the tables, the colour table
 * (4 bytes per colour: blue, green, red, clash class), then per table a count byte and the offsets
 * of its team records. A team record is: name (16 bytes, NUL-terminated, read byte by byte so
 * ASCII), short name (3), home kit and away kit (4 colour bytes each: trim, main with the pattern
 * in bits 6-7, second, socks), formation and tactic nibbles (2), strength (1; rating =
 * ((strength - 47) * 85 >> 8) * 10), then 20 player records: length byte (position code << 4 |
 * UTF-8 name length), the name, stats 0-4 and 5-9 as 6-bit fields of two s32 LE, the shirt number
 * and a flags byte. Tables 0-4 are the leagues; table 5 takes its team names from texts 242+ and
 * 252+ (t0_3.txt), so it holds at most 10 teams.
 */
public class GenTeams {
    /** Colours as 0xRRGGBB and their clash class (equal classes clash; 8 counts as 1; 9 as 2 or 9). */
    static final int[][] COLOURS = {
        {0xf0f0f0, 0}, {0xd02020, 1}, {0x801818, 8}, {0x202020, 2}, {0x182868, 9}, {0x2050d0, 3},
        {0x60a8e8, 4}, {0x20a040, 5}, {0xf0d020, 6}, {0xf08020, 7}, {0x7030a0, 10}, {0x909090, 11},
    };

    /**
     * Tables 0-4 take one town per team, 80 in all, which uses exactly the 80 TOWNS. Table 5 needs
     * one STARS entry per team.
     */
    static final int[] TEAMS = {20, 18, 16, 14, 12, 10};

    static final String[] TOWNS = {
        "Ashmere", "Brackwell", "Coldharbour", "Dunmoor", "Eastholm", "Fairbridge", "Glenrock", "Highcliff",
        "Ironvale", "Kestrel", "Larchfield", "Millbrook", "Northgate", "Oakhurst", "Pinewood", "Queensbury",
        "Redbank", "Stonebridge", "Thornley", "Upton", "Valemouth", "Westmarch", "Yarrow", "Ambleton",
        "Blackwater", "Crossfield", "Deepdale", "Elmstead", "Foxley", "Greyhaven", "Harwick", "Ivybridge",
        "Juniper", "Kingsmoor", "Lowfield", "Marshfield", "Newhaven", "Orchard", "Parkside", "Riverton",
        "Saltcombe", "Tidewell", "Underhill", "Vinecross", "Whitford", "Ashbury", "Brightwater", "Castleton",
        "Dovecote", "Everdale", "Fernhill", "Goldcrest", "Hollybush", "Ironbridge", "Kirkwall", "Lindale",
        "Moorgate", "Netherby", "Oldcastle", "Portland", "Rookwood", "Sandford", "Torbridge", "Wyndham",
        "Alderley", "Birchwood", "Clayhill", "Duncombe", "Eaglesham", "Flintwick", "Glasford", "Hawkridge",
        "Kenmore", "Lockhart", "Merrow", "Norbury", "Ottery", "Penrose", "Ravensby", "Silverton",
    };
    static final String[] CLUBS = {" FC", " City", " United", " Town", " Rovers", " Athletic", " Albion"};
    static final String[] STARS = {
        "Dongfang Stars", "Xibu Eagles", "Nanfang Fire", "Beiguo Wolves", "Yanhai Waves", "Gaoyuan Tigers",
        "Caoyuan Horses", "Jiangcheng", "Shancheng", "Gudu Lions",
    };
    static final String SURNAMES = "张王李赵刘陈杨黄周吴徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪范金石廖贾夏韦方白邹孟熊秦邱江尹薛段雷侯龙史陶黎贺顾毛郝龚邵万严武戴莫孔汤";
    static final String GIVEN = "伟强磊军洋勇杰涛明超亮刚平辉鹏华飞鑫波斌宇浩凯健俊帆帅旭宁龙林阳晨博峰建文东海志远航振翔雷鸣成立新宏伦腾毅锋岩松";
    /** Position code of the 20 players: 11 starters of a 4-4-2, then the bench. */
    static final int[] POSITIONS = {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 1, 1, 2, 2, 2, 3, 3};

    /**
     * The fixed seed makes every run write the same file. Adding, removing or reordering random
     * calls changes every later team.
     */
    static Random random = new Random(2024);

    public static void main(String[] args) throws IOException {
        int tables = TEAMS.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tables);
        // These are placeholders for the table offsets, filled in once the layout is known.
        out.write(new byte[2 * tables], 0, 2 * tables);
        for (int[] c : COLOURS) {
            // write keeps the low 8 bits, so 0xRRGGBB goes out as blue, green, red.
            out.write(c[0]);
            out.write(c[0] >> 8);
            out.write(c[0] >> 16);
            out.write(c[1]);
        }
        int town = 0;
        int[] tableAt = new int[tables];
        for (int t = 0; t < tables; t++) {
            byte[][] records = new byte[TEAMS[t]][];
            for (int n = 0; n < TEAMS[t]; n++) {
                String name = t == 5 ? STARS[n] : club(TOWNS[town++], n);
                // Every table has teams rated 50, 60, 70, 80 and 90, strongest first.
                records[n] = team(name, 90 - 10 * (n * 5 / TEAMS[t]));
            }
            tableAt[t] = out.size();
            // Offsets count from the file start. The first record follows the count byte and 2
            // bytes per offset.
            int at = out.size() + 1 + 2 * TEAMS[t];
            out.write(TEAMS[t]);
            for (byte[] r : records) {
                out.write(at);
                out.write(at >> 8);
                at += r.length;
            }
            for (byte[] r : records) {
                out.write(r, 0, r.length);
            }
        }
        byte[] data = out.toByteArray();
        // Every offset is below the total length, so this one check covers them all. The writes
        // above would truncate silently.
        if (data.length > 0xffff) {
            throw new IllegalStateException("offsets are 16-bit");
        }
        for (int t = 0; t < tables; t++) {
            data[1 + 2 * t] = (byte) tableAt[t];
            data[2 + 2 * t] = (byte) (tableAt[t] >> 8);
        }
        try (FileOutputStream file = new FileOutputStream("src/main/resources/tdata.bin")) {
            file.write(data);
        }
    }

    static String club(String town, int n) {
        String name = town + CLUBS[n % CLUBS.length];
        // At most 15 characters leaves room for the NUL in the 16-byte field. For example,
        // Brightwater Athletic (20) becomes Brightwater FC (14).
        return name.length() <= 15 ? name : town + " FC";
    }

    /** A team record of the given rating with its 20 players. */
    static byte[] team(String name, int rating) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        r.write(text, 0, text.length);
        r.write(new byte[16 - text.length], 0, 16 - text.length);
        // The name needs at least three characters once spaces are removed, or write throws.
        r.write(name.toUpperCase().replace(" ", "").getBytes(StandardCharsets.US_ASCII), 0, 3);
        // Home kit in two random colours (striped one time in three), away kit white or black.
        int main = 1 + random.nextInt(COLOURS.length - 1);
        // Adding 1..10 modulo 12 means second never equals main, and main is never 0.
        int second = (main + 1 + random.nextInt(COLOURS.length - 2)) % COLOURS.length;
        int pattern = random.nextInt(3) == 0 ? 2 : 0;
        // A main colour of class 2 or 9 would clash with colour 3 (class 2), so its away kit uses
        // colour 0.
        int away = COLOURS[main][1] == 2 || COLOURS[main][1] == 9 ? 0 : 3;
        int[] kits = {second, main | pattern << 6, second, main, main, away, main, away};
        for (int k : kits) {
            r.write(k);
        }
        r.write(random.nextInt(10) << 4 | random.nextInt(3));
        r.write(random.nextInt(3) << 4 | random.nextInt(3));
        int strength = 47;
        // This finds the smallest strength that decodes back to the rating. Rating 90 needs 28 *
        // 85 >> 8 = 9, giving strength 75; rating 50 gives 63.
        while ((strength - 47) * 85 >> 8 < rating / 10) {
            strength++;
        }
        r.write(strength);
        // Player stats are 6-bit values around a level that follows the team's rating.
        int level = 10 + rating * 45 / 100;
        // Names are wrapped in commas so a two-character name never matches inside a
        // three-character one. Uniqueness holds only within a team.
        String used = "";
        for (int p = 0; p < 20; p++) {
            String player;
            do {
                // The leading empty string makes + concatenate; char + char would add code points.
                player = "" + SURNAMES.charAt(random.nextInt(SURNAMES.length())) + GIVEN.charAt(random.nextInt(GIVEN.length()))
                        + (random.nextBoolean() ? "" + GIVEN.charAt(random.nextInt(GIVEN.length())) : "");
            } while (used.contains("," + player + ","));
            used += "," + player + ",";
            byte[] bytes = player.getBytes(StandardCharsets.UTF_8);
            // Each of these characters takes 3 UTF-8 bytes, so names are 6 or 9 bytes and fit the
            // 4-bit length.
            r.write(POSITIONS[p] << 4 | bytes.length);
            r.write(bytes, 0, bytes.length);
            for (int half = 0; half < 2; half++) {
                int packed = 0;
                for (int s = 0; s < 5; s++) {
                    // Rating 90 gives level 50 and stats 42..58, and bench players (p >= 11) sit 4
                    // lower.
                    int stat = level + random.nextInt(17) - 8 - (p >= 11 ? 4 : 0);
                    packed |= Math.max(0, Math.min(63, stat)) << 6 * s;
                }
                for (int k = 0; k < 4; k++) {
                    r.write(packed >> 8 * k);
                }
            }
            r.write(p + 1);
            r.write(0);
        }
        return r.toByteArray();
    }
}
