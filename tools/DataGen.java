// Writes the sample game's data under src/main/resources: `java tools/DataGen.java src/main/resources`.
// The smallest game that lets every job run; art and music are blank placeholders.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Each writer produces one resource in DataOutputStream's layout: big-endian numbers and strings
 * in modified UTF-8 with a two-byte length. Counts are written before the records they cover, so
 * every count here must match the calls that follow it.
 */
public final class DataGen {
    /**
     * Set once by main before any writer runs; open and picture resolve every path under it.
     */
    private static File root;

    public static void main(String[] args) throws IOException {
        // With no argument, the output goes to src/main/resources relative to the working
        // directory.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        // The writers share only root and constants, so their order does not change the output.
        writeEvents();
        writeMap();
        writeScene(1, false);
        writeScene(2, true);
        writeSheets();
        writePictures();
        writeMusic();
    }

    // ── scripts: commands split by '/', arguments by ',' ─────────

    private static void script(DataOutputStream out, String text) throws IOException {
        // A null script is written as a zero command count, so the reader still finds a record in
        // that place.
        if (text == null) {
            out.writeShort(0);
            return;
        }
        // Example: "uface,2,2,8" gives a short 1, a byte 4 and four UTF strings, while "a/b,c"
        // gives a short 2 and then 1 and 2 arguments. split drops trailing empty strings, so a
        // final '/' adds no command.
        String[] commands = text.split("/");
        out.writeShort(commands.length);
        for (String command : commands) {
            String[] args = command.split(",");
            out.writeByte(args.length);
            for (String arg : args) {
                out.writeUTF(arg);
            }
        }
    }

    /**
     * Writes a byte count and then each value as 16 bits. A value outside the short range keeps
     * only its low 16 bits, and more than 255 values wrap the count.
     */
    private static void shorts(DataOutputStream out, int... values) throws IOException {
        out.writeByte(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    private static DataOutputStream open(String path) throws IOException {
        File file = new File(root, path);
        // Creates any missing folders so nested paths such as system/3_1/3_1.sp2 can be written.
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    // ── /event.bin ───────────────────────────────────────────────

    private static final String NEW_GAME = "aplayer,1/aplayer,2/money,300/item,1,3/item,2,1/item,3,1/item,4,1/item,5,1/item,15,1"
            + "/scene,1,6,8,0/stage,4,0/playsound,0,-1"
            + "/say,-1,你醒了吗？\\n今天是出发的日子，村长在北边等你。\\n路上小心野狼。/choose,-1,准备好了吗？,准备好了|再等等"
            + "/if,result=0/say,-1,那就出发吧！/end/if,result=1/say,-1,不要拖太久哦。/end";

    // Built like the upgrade page's offer: the popup's text, and on yes a send with its reply.
    private static String smsOffer(int intro, String success) {
        // Trace for smsOffer(41, s): first ptext,1,41, then an if on result=1 that holds the send
        // and two inner ifs on the send's result, with the last end closing it. Any text after a
        // '/' in success becomes extra commands inside the inner success branch, as money,50000
        // does.
        return "ptext,1," + intro + "/if,result=1/sendmsg,21,1,0/if,result=1/info," + success
                + "/end/if,result=0/info,短信发送失败\\n无法换取！/end/end";
    }

    private static void item(DataOutputStream out, int id, String name, String description, int type, int value, int location,
                             int[] bonuses, int... stats) throws IOException {
        // Record layout: id short, name and description UTF, type byte, value int, location byte,
        // then bonuses and stats, each as a counted short list. Calls with no stats write a count
        // of 0.
        out.writeShort(id);
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeByte(type);
        out.writeInt(value);
        out.writeByte(location);
        shorts(out, bonuses);
        shorts(out, stats);
    }

    private static void unit(DataOutputStream out, int id, String name, int classId, boolean enemy, int[] stats, int... skills) throws IOException {
        out.writeShort(id);
        out.writeUTF(name);
        out.writeByte(classId);
        out.writeBoolean(enemy);
        // Stats are written without a count, so the reader must take a fixed number of them; every
        // call here passes ten.
        for (int s : stats) {
            out.writeShort(s);
        }
        shorts(out, skills);
    }

    private static void writeEvents() throws IOException {
        DataOutputStream out = open("event.bin");
        // Scripts 326 and 327: the in-game menu's SMS offers (SMS-Intro31, SMS-Intro32), run as `trigger,326 + offer`.
        out.writeInt(328);
        script(out, NEW_GAME);
        // Ids 1 to 325 are empty, so the two offers land at 326 and 327. That gives 1 + 325 + 2 =
        // 328 scripts, the count written above.
        for (int id = 1; id < 326; ++id) {
            script(out, null);
        }
        script(out, smsOffer(41, "发送成功！\\n得到50000金/money,50000"));
        script(out, smsOffer(42, "发送成功！\\n得到五颗还魂丹/item,3,5"));

        // Equipment and skill stats: {0, class, MP cost, 0, level needed, level, max level, next id, cost};
        // a skill at its top level names itself as the next.
        out.writeInt(11);
        // Eleven records follow, matching the 11 written above, so adding an item means raising
        // that count.
        item(out, 1, "小还丹", "恢复五十点生命", 0, 20, 2, new int[]{50, 0});
        item(out, 2, "回气散", "全体恢复三十点真气", 1, 30, 2, new int[]{0, 30});
        item(out, 3, "还魂丹", "复活并恢复三十点生命", 2, 100, 2, new int[]{30, 0});
        item(out, 4, "铁剑", "攻击加五，剑客用", 10, 80, 2, new int[]{5, 0, 0, 0}, 0, 1, 0, 0, 1, 0, 0, 0, 0);
        item(out, 5, "木杖", "攻击加三，术士用", 10, 60, 0, new int[]{3, 0, 0, 0}, 0, 2, 0, 0, 1, 0, 0, 0, 0);
        // Trace of the skill chain: 11 is level 1 of max 2, with next 12 at cost 100. 12 is level
        // 2 of 2, so it names itself with cost 0. 13 and 14 chain the same way.
        item(out, 11, "剑气斩", "剑气伤敌，耗五点真气", 20, 10, 0, new int[0], 0, 0, 5, 0, 1, 1, 2, 12, 100);
        item(out, 12, "剑气斩二", "更强的剑气，耗八点真气", 20, 25, 0, new int[0], 0, 0, 8, 0, 2, 2, 2, 12, 0);
        item(out, 13, "火球术", "火球伤敌，耗六点真气", 20, 12, 0, new int[0], 0, 0, 6, 0, 1, 1, 2, 14, 150);
        item(out, 14, "火球术二", "更大的火球，耗十点真气", 20, 30, 0, new int[0], 0, 0, 10, 0, 3, 2, 2, 14, 0);
        item(out, 15, "村长的信", "交给城里的人", 30, 0, 0, new int[0]);
        item(out, 16, "布衣", "防御加三", 11, 50, 0, new int[]{0, 3, 0, 0}, 0, 1, 0, 0, 1, 0, 0, 0, 0);

        // Stats: level, exp (an enemy's: what it gives), max HP, HP, max MP, MP, attack, defence, speed, luck.
        out.writeInt(5);
        // Five units follow, as counted above; the players end with their starting skill ids, and
        // the enemies have none.
        unit(out, 1, "李逍遥", 1, false, new int[]{1, 0, 120, 120, 30, 30, 12, 6, 8, 5}, 11);
        unit(out, 2, "赵灵儿", 2, false, new int[]{1, 0, 90, 90, 60, 60, 8, 4, 7, 6}, 13);
        unit(out, 101, "野狼", 1, true, new int[]{1, 30, 30, 30, 0, 0, 10, 2, 5, 1});
        unit(out, 102, "山贼", 1, true, new int[]{2, 60, 60, 60, 0, 0, 14, 4, 6, 2});
        unit(out, 103, "魔王", 1, true, new int[]{9, 500, 9999, 9999, 0, 0, 500, 300, 9, 9});

        // Classes: HP and MP growth, then attack, defence, speed, luck growth.
        out.writeInt(2);
        // Two classes of six shorts each, with no count per class, so the reader must take six at
        // a time.
        for (int v : new int[]{12, 3, 3, 2, 1, 1, 8, 6, 2, 1, 1, 2}) {
            out.writeShort(v);
        }
        // Rewards {item, kind (0 skill, 1 item), level, unit}.
        out.writeInt(1);
        // The single reward is item 3, kind 1 (an item), level 2, unit 1.
        for (int v : new int[]{3, 1, 2, 1}) {
            out.writeShort(v);
        }
        String[] messages = {"无", "无", "无", "无", "学会了", "获得了"};
        // The count is taken from the array, so it cannot fall out of step with the strings.
        out.writeInt(messages.length);
        for (String m : messages) {
            out.writeUTF(m);
        }
        out.close();
    }

    // ── /mapdata/1: 14 x 16, walls round the edge with a gap east and west at row 8 ──

    static final int COLUMNS = 14;
    static final int ROWS = 16;

    private static void writeMap() throws IOException {
        // Three row-major layers of 14 x 16 = 224 bytes each; the cell at row r, column c sits at
        // r * 14 + c.
        byte[] ground = new byte[COLUMNS * ROWS];
        byte[] upper = new byte[COLUMNS * ROWS];
        byte[] block = new byte[COLUMNS * ROWS];
        for (int r = 0; r < ROWS; ++r) {
            for (int c = 0; c < COLUMNS; ++c) {
                int i = r * COLUMNS + c;
                boolean edge = r == 0 || c == 0 || r == ROWS - 1 || c == COLUMNS - 1;
                // && binds tighter than ||, so a cell is wall if it is on the edge outside row 8,
                // or in row 6 at columns 2 to 5. Example: (8, 0) and (8, 13) are edge cells in row
                // 8, so they stay open with path ground.
                boolean wall = edge && r != 8 || r == 6 && c >= 2 && c <= 5;
                ground[i] = (byte) (wall ? 2 : r == 8 ? 1 : 0);
                block[i] = (byte) (wall ? 1 : 0);
                // The roof tiles in the upper layer sit in row 5, directly above the inner wall of
                // row 6.
                upper[i] = (byte) (r == 5 && c >= 2 && c <= 5 ? 3 : 0);
            }
        }
        DataOutputStream out = open("mapdata/1");
        // Header: columns then rows as shorts, followed by the ground, upper and block layers in
        // that order.
        out.writeShort(COLUMNS);
        out.writeShort(ROWS);
        out.write(ground);
        out.write(upper);
        out.write(block);
        out.close();
    }

    // ── /scene/<id>: what StoryGame.setScene reads ───────────────

    private static void sprite(DataOutputStream out, int id, String name, int x, int y, int direction, String label,
                               String behavior, String moves, int touchMode, String events) throws IOException {
        // Sprite record: id byte, name UTF, x and y shorts, direction byte, three fixed bytes, the
        // label twice, the behaviour name, the moves script, the touch mode byte and the events
        // script.
        out.writeByte(id);
        out.writeUTF(name);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(direction);
        out.writeByte(0);
        out.writeByte(3);
        out.writeByte(0);
        out.writeUTF(label);
        out.writeUTF(label);
        out.writeUTF(behavior);
        // Each move is one command of two arguments, direction then steps, which SerialBehavior
        // reads as move[0] and move[1].
        script(out, moves);
        out.writeByte(touchMode);
        script(out, events);
    }

    private static void writeScene(int id, boolean second) throws IOException {
        DataOutputStream out = open("scene/" + id);
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(0);
        // The flag is true only for scene 1. Both scenes then write a trigger string, a script, a
        // sprite count and the sprites.
        out.writeBoolean(!second);
        if (!second) {
            // Triggers go in as one raw UTF string rather than through script. '#' separates the
            // two triggers, and the reader must split the ',' and '/' itself.
            out.writeUTF("1,7,10,say,-1,前方有野狼！/fight,101/if,result=1/say,-1,打败了野狼！/end/if,result=0/say,-1,被野狼打败了……/end"
                    + "#1,13,8,scene,2,1,8,2");
            script(out, "uface,2,2,8");
            // Four sprites follow, matching the calls below; scene 2 writes 1.
            out.writeInt(4);
            sprite(out, 1, "村长", 4, 3, 0, "1", "still", null, 0,
                    "say,1,你好，年轻人。/choose,1,要我给你一瓶小还丹吗？,要|不要/if,result=0/item,1,1/say,1,拿去吧。/end/if,result=1/say,1,那就算了。/end");
            sprite(out, 2, "小孩", 8, 11, 0, "2", "auto", null, 0, "say,2,一起玩吧！");
            // Trace: the guard faces 2 and walks 3 cells, then faces 3 for 1, 1 for 3 and 0 for 1.
            // The queue is empty after the fourth move, and SerialBehavior then stops moving it.
            sprite(out, 3, "卫兵", 2, 13, 2, "3", "serial", "2,3/3,1/1,3/0,1", 0, "say,3,我在巡逻。");
            sprite(out, 4, "商人", 10, 3, 0, "4", "still", null, 0,
                    "choose,4,要买点什么？,常备货|特价货/if,result=0/shop,1/end/if,result=1/shop,0,1,3,16/end");
        } else {
            out.writeUTF("1,0,8,scene,1,12,8,1");
            script(out, null);
            out.writeInt(1);
            sprite(out, 1, "山贼", 9, 4, 0, "5", "fight", null, 1,
                    "say,1,留下买路钱！/fight,102/if,result=1/say,-1,山贼逃走了。/dsprite,1/end/if,result=0/say,-1,被山贼打败了……/end");
        }
        out.close();
    }

    // ── menu layouts (.sp2): animations of frames; each frame region, offset, points, rects ──

    private static void frame(DataOutputStream out, int w, int h, int dx, int dy, int[] points, int[] rects) throws IOException {
        // The frame region's x and y are always 0. The point and rect counts are length / 2 and
        // length / 4, so points must have an even length and rects a multiple of four, or the
        // reader falls out of step.
        for (int v : new int[]{0, 0, w, h, dx, dy}) {
            out.writeShort(v);
        }
        out.writeByte(points.length / 2);
        for (int v : points) {
            out.writeShort(v);
        }
        out.writeByte(rects.length / 4);
        for (int v : rects) {
            out.writeShort(v);
        }
    }

    // Points and rects are written in screen coordinates, less the menu's anchor (120, 160).
    private static int[] at(int... screen) {
        int[] relative = new int[screen.length];
        for (int i = 0; i < screen.length; ++i) {
            // Example: the point (176, 12) becomes (56, -148).
            relative[i] = screen[i] - (i % 2 == 0 ? 120 : 160);
        }
        return relative;
    }

    /**
     * Fourteen points of one party member's layout, in screen coordinates. The upgrade frame uses
     * the first eight and the last two.
     */
    private static final int[] MEMBER = {8, 8, 64, 8, 64, 24, 64, 34, 150, 22, 150, 34, 64, 46, 150, 46,
            20, 64, 80, 64, 140, 64, 200, 64, 2, 90, 226, 90};

    private static int[] concat(int[] a, int... b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int[] rect(int x, int y, int w, int h) {
        // Only the corner is shifted by the anchor; width and height stay as given. Example:
        // rect(10, 110, 220, 200) writes -110, -50, 220, 200.
        return new int[]{x - 120, y - 160, w, h};
    }

    private static void writeSheets() throws IOException {
        DataOutputStream out = open("system/4/4.sp2");
        // Nine animations follow, each with a frame count of 1 and one frame: five single ones,
        // the loop's two, then two more.
        out.writeByte(9);
        // 37 points: 0 to 8 form a column at x 176, 9 to 11 are one anchor per member, 12 is a
        // single point at (170, 296), and 13 to 36 are eight rows for each of the three members.
        int[] overview = new int[37 * 2];
        for (int i = 0; i < 9; ++i) {
            overview[i * 2] = 176;
            overview[i * 2 + 1] = 12 + i * 22;
        }
        for (int m = 0; m < 3; ++m) {
            overview[(9 + m) * 2] = 2;
            overview[(9 + m) * 2 + 1] = 30 + m * 90;
            int[] member = {8, 10, 64, 10, 64, 26, 64, 38, 64, 50, 64, 62, 64, 74, 64, 86};
            for (int p = 0; p < 8; ++p) {
                overview[(13 + m * 8 + p) * 2] = member[p * 2];
                // Each member's rows sit 90 pixels below the previous member's, so member 1's
                // first row is at y 100.
                overview[(13 + m * 8 + p) * 2 + 1] = member[p * 2 + 1] + m * 90;
            }
        }
        // Fills point 12, between the member anchors and their rows.
        overview[24] = 170;
        overview[25] = 296;
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, at(overview), new int[0]);
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, at(MEMBER), rect(10, 110, 220, 200));
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, at(40, 10, 120, 10, 200, 10, 120, 34, 120, 230),
                concat(rect(20, 36, 200, 180), rect(10, 240, 220, 76)));
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, at(concat(MEMBER, 20, 80, 80, 80, 140, 80, 200, 80, 120, 196, 120, 270)),
                concat(concat(rect(20, 100, 200, 90), rect(20, 196, 200, 72)), rect(10, 272, 220, 44)));
        out.writeByte(1);
        int[] upgrade = new int[20];
        // Takes MEMBER's first eight points, then its points 12 and 13 (ints 24 to 27), for ten
        // points in all.
        System.arraycopy(MEMBER, 0, upgrade, 0, 16);
        System.arraycopy(MEMBER, 24, upgrade, 16, 4);
        frame(out, 240, 320, -120, -160, at(upgrade), concat(rect(20, 100, 200, 126), rect(10, 236, 220, 80)));
        for (int screen = 0; screen < 2; ++screen) {
            out.writeByte(1);
            frame(out, 240, 320, -120, -160, at(120, 100, 120, 160, 120, 220), new int[0]);
        }
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, new int[0], new int[0]);
        out.writeByte(1);
        frame(out, 240, 320, -120, -160, new int[0], rect(30, 20, 200, 280));
        out.close();

        out = open("system/1/1.sp2");
        out.writeByte(1);
        // One animation of two frames, the second of them empty.
        out.writeByte(2);
        frame(out, 60, 20, -4, -4, new int[0], new int[0]);
        frame(out, 0, 0, 0, 0, new int[0], new int[0]);
        out.close();

        out = open("system/2/2.sp2");
        out.writeByte(1);
        out.writeByte(1);
        frame(out, 10, 12, -14, 3, new int[0], new int[0]);
        out.close();

        // One sheet per player unit, each with three animations of one 48 x 48 frame, the size of
        // the matching pictures.
        for (int unit = 1; unit <= 2; ++unit) {
            out = open("system/3_" + unit + "/3_" + unit + ".sp2");
            out.writeByte(3);
            for (int a = 0; a < 3; ++a) {
                out.writeByte(1);
                frame(out, 48, 48, 0, 0, new int[0], new int[0]);
            }
            out.close();
        }
    }

    // ── placeholders: one flat colour at the size the code cuts them by ──

    private static void picture(String path, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so each picture is opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static void writePictures() throws IOException {
        // Picture sizes match the frame sizes in writeSheets: 240 x 320 for sheet 4, 60 x 20 for
        // sheet 1 and 10 x 12 for sheet 2.
        picture("system/4/4.png", 240, 320, 0x182040);
        picture("system/1/1.png", 60, 20, 0x405090);
        picture("system/2/2.png", 10, 12, 0xf0e060);
        picture("system/3_1/3_1.png", 48, 48, 0x3060c0);
        picture("system/3_2/3_2.png", 48, 48, 0xc04080);
        picture("system/100.png", 80, 5, 0xd03030);
        picture("system/101.png", 80, 5, 0x3050e0);
        picture("system/108.png", 80, 5, 0xe0c030);
        picture("system/99.png", 80, 5, 0x303030);
        picture("system/107.png", 80, 5, 0x303030);
        picture("system/106.png", 16, 16, 0x808080);
        picture("system/102.png", 77, 11, 0xe0e0e0);
        picture("system/105.png", 80, 12, 0xe0e0e0);
        picture("system/10.png", 210, 14, 0xe0e0e0);
        picture("system/11.png", 77, 11, 0xe0e0e0);
        picture("system/13.png", 48, 12, 0xf0e060);
        picture("system/9.png", 24, 24, 0x203050);
        picture("system/25.png", 240, 80, 0x102040);
        picture("system/26.png", 240, 40, 0x102040);
        picture("system/27.png", 24, 8, 0xffffff);
        picture("system/28.png", 96, 96, 0x000000);
        picture("system/4_1.png", 48, 48, 0x60a060);
        picture("nce.png", 40, 20, 0x808080);
        picture("tok.png", 16, 16, 0x808080);
        picture("tce.png", 16, 16, 0x808080);
        picture("s1.png", 120, 80, 0x6080a0);
        picture("movie/1.png", 720, 320, 0x201010);
        picture("unit/1.png", 48, 48, 0x3060c0);
        picture("unit/2.png", 48, 48, 0xc04080);
        int[] enemies = {101, 102, 103};
        for (int e : enemies) {
            picture("enemy/" + e + ".png", 48, 48, 0x806040);
        }
        int[] people = {0xe0e0ff, 0xc08040, 0x40c0c0, 0x808080, 0xc0c040, 0xa02020};
        for (int s = 0; s < people.length; ++s) {
            picture("sprite/" + s + ".png", 72, 128, people[s]);
        }
        // Tiles 0 grass, 1 path, 2 wall, 3 roof: each tile of the strip one flat colour.
        BufferedImage tiles = new BufferedImage(96, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tiles.createGraphics();
        int[] colours = {0x40a040, 0xc0a060, 0x707070, 0x904030};
        for (int t = 0; t < colours.length; ++t) {
            g.setColor(new Color(colours[t]));
            g.fillRect(t * 24, 0, 24, 24);
        }
        g.dispose();
        // This picture is written without picture(), so its folder is made separately.
        new File(root, "mappic").mkdirs();
        ImageIO.write(tiles, "png", new File(root, "mappic/1.png"));
    }

    // ── /music/0.mid: one silent track ───────────────────────────

    private static void writeMusic() throws IOException {
        // The track is built in memory first so its byte length can go into the MTrk header ahead
        // of it.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0x00, (byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20});
        track.write(new byte[]{(byte) 0x83, 0x60, (byte) 0xff, 0x2f, 0x00});
        DataOutputStream out = open("music/0.mid");
        // Header chunk: length 6, format 0, one track, 480 ticks per quarter note.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        out.close();
    }
}
