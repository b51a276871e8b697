package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Shared settings, data reading, drawing helpers, the config store and SMS billing.
public final class GfxUtil {
    public static final int slotCount = 5;
    public static final int maxLevel = 30;

    // Box colours: 0 border, 1 fill, 2 frame line.
    public static int[] colors = {0xffffff, 0x203050, 0x8090c0};
    public static int textColor = 0xffffff;
    public static int[] sayColors = {0xffffff, 0xffff80};
    public static byte textStyle;
    public static int sayDelay = 30;
    public static int boxHeight;
    public static int[] boxMargins = {8, 8, 6, 6};
    public static boolean boxFixed;
    public static int boxRows = 3;
    public static int boxX = 2;
    public static int boxY = 2;

    public static int loadingFrames;
    public static int waitFrames;
    public static Sprite loadingSprite;
    public static Sprite waitSprite;
    public static Sprite numberSprite;
    public static Sprite panelSprite;
    public static Image tileImage;

    public static int viewX;
    public static int viewY;
    public static int viewOffset = 8;
    public static boolean altFade;
    public static int[] tintColor = new int[3];
    public static int tintAlpha;
    public static int tintStep;
    public static int counter;

    // Sound level 0-9, and the level the sound screen restores on cancel.
    public static int soundLevel = 5;
    public static int savedSoundLevel;

    public static int[][] classStats = new int[0][2];
    public static int[] classGrowth = new int[0];
    public static Vector levelRewards = new Vector();
    public static String[] messages = new String[0];

    public static DataInputStream dataStream;

    // SMS billing.
    public static boolean smsEnabled;
    public static int smsSent;
    public static int smsMax = 10;
    public static String smsText;
    public static String smsAddress;
    public static String smsLimitText;
    public static int smsTipIntro = -1;
    public static int smsFullIntro = -1;
    public static boolean showSmsLimit;
    /**
     * Stored as one byte each, so only values that fit in a byte survive syncPaidFlags.
     */
    public static int[] paidFlags = new int[64];

    private static final Random random = new Random();

    public static int toInt(String text) {
        // Surrounding spaces are allowed; any other non-number throws NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static int random(int n) {
        // >>> 1 clears the sign bit, so the remainder is never negative: n = 7 gives 0 to 6. n <=
        // 0 gives 0.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    public static int randomRange(int low, int high) {
        // Both ends are included: 2 and 4 give 2, 3 or 4.
        return low + random(high - low + 1);
    }

    public static int shakeOffset() {
        // Between -3 and 3.
        return random(7) - 3;
    }

    // ── data ─────────────────────────────────────────────────────

    public static void openFile(String path) {
        InputStream in = GfxUtil.class.getResourceAsStream(path);
        // dataStream is null when the resource is missing, so readers must check it.
        dataStream = in == null ? null : new DataInputStream(in);
    }

    public static void openEntry(String folder, int id) {
        // A leading slash is added so the path resolves from the jar root: "maps" and 3 give
        // "/maps/3".
        openFile(new StringBuffer().append(folder.startsWith("/") ? "" : "/").append(folder).append('/').append(id).toString());
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            // Any failure, including a missing file, gives null.
            return null;
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    // A script: short n, then n commands of byte argc and argc strings; none when n is 0.
    public static Object[] readScript(DataInputStream in) throws IOException {
        // A negative count is treated as no script, the same as 0.
        int n = in.readShort();
        if (n <= 0) {
            return null;
        }
        Object[] script = new Object[n];
        for (int i = 0; i < n; ++i) {
            String[] args = new String[in.readByte()];
            for (int a = 0; a < args.length; ++a) {
                args[a] = in.readUTF();
            }
            script[i] = args;
        }
        return script;
    }

    public static ScriptQueue readQueue(DataInputStream in) throws IOException {
        Object[] script = readScript(in);
        return script == null ? null : new ScriptQueue(script);
    }

    public static byte[] readBlock(DataInputStream in) throws IOException {
        // The block has an int length prefix.
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    // The number (digits, maybe a minus sign) that starts at index.
    public static String readToken(String text, int index) {
        int end = index;
        // A minus sign counts only at the first position: "-12ab" from 0 gives "-12". No digits
        // gives "".
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || end == index && text.charAt(end) == '-')) {
            ++end;
        }
        return text.substring(index, end);
    }

    public static Object[] splitScript(String text, char commandSeparator, char argSeparator) {
        Vector commands = split(text, commandSeparator);
        Object[] script = new Object[commands.size()];
        for (int i = 0; i < script.length; ++i) {
            Vector args = split((String) commands.elementAt(i), argSeparator);
            String[] command = new String[args.size()];
            args.copyInto(command);
            script[i] = command;
        }
        return script;
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // i reaches text.length() so that the last part is flushed. Empty parts from adjacent
        // separators are dropped: "a,,b" gives a and b.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == separator) {
                if (i > start) {
                    parts.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    // Triggers split by '#', each "n,x1,y1,...,xn,yn,script".
    public static void parseTriggers(String text, Vector triggers) {
        Vector entries = split(text, '#');
        for (int e = 0; e < entries.size(); ++e) {
            String entry = (String) entries.elementAt(e);
            int comma = entry.indexOf(',');
            // "2,3,4,5,6,c/d" gives the positions (3,4) and (5,6); the rest splits into commands
            // at '/' and into arguments at ','.
            int n = toInt(entry.substring(0, comma));
            Object[] positions = new Object[n];
            for (int i = 0; i < n; ++i) {
                short[] pair = new short[2];
                for (int k = 0; k < 2; ++k) {
                    int next = entry.indexOf(',', comma + 1);
                    pair[k] = (short) toInt(entry.substring(comma + 1, next));
                    comma = next;
                }
                positions[i] = pair;
            }
            triggers.addElement(new Trigger(positions, splitScript(entry.substring(comma + 1), '/', ',')));
        }
    }

    public static StringBuffer expandText(String text) {
        return new StringBuffer(text);
    }

    public static int textWidth(String text) {
        return Font.getDefaultFont().stringWidth(text);
    }

    // ── drawing ──────────────────────────────────────────────────

    // A number from a strip of digit glyphs 0-9.
    public static void drawNumber(Graphics g, Image digits, int number, int x, int y, int glyphW, int glyphH, int anchor) {
        String text = String.valueOf(number);
        drawGlyphs(g, digits, text, x, y, glyphW, glyphH);
    }

    // "cur/max" from a strip whose 11th glyph is '/'.
    public static void drawGauge(Graphics g, Image digits, int current, int max, int x, int y, int glyphW, int glyphH) {
        drawGlyphs(g, digits, new StringBuffer().append(current).append('/').append(max).toString(), x, y, glyphW, glyphH);
    }

    private static void drawGlyphs(Graphics g, Image digits, String text, int x, int y, int glyphW, int glyphH) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // '0'-'9' map to glyphs 0-9 and '/' to 10; any other character is skipped.
            int glyph = c == '/' ? 10 : c - '0';
            if (glyph < 0 || glyph > 10) {
                continue;
            }
            // The clip is limited to one glyph cell and the strip is shifted left: glyph 3 of
            // width 8 in cell i is drawn at x + i*8 - 24.
            g.setClip(x + i * glyphW, y, glyphW, glyphH);
            g.drawImage(digits, x + i * glyphW - glyph * glyphW, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 240x320 clip that other drawing assumes.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int[] panelColors) {
        g.setColor(panelColors[1]);
        g.fillRect(x, y, w, h);
        g.setColor(panelColors[0]);
        // The -1 is needed because drawRect covers w + 1 by h + 1 pixels; the inner frame sits 2
        // pixels in.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(panelColors[2]);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    public static void drawLabel(Graphics g, String text, int x, int y) {
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int argb) {
        // setColor takes RGB only, so the alpha byte is dropped.
        g.setColor(argb & 0xffffff);
        g.fillRect(x, y, w, h);
    }

    public static void drawTiled(Graphics g, int x, int y, int w, int h, Image tile) {
        g.setClip(x, y, w, h);
        if (tile == null) {
            fillBox(g, x, y, w, h, colors[1]);
        } else {
            // Tiles step by the image size, and the clip trims the last partial tile.
            for (int ty = y; ty < y + h; ty += tile.getHeight()) {
                for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                    g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    // The sound screen: the level 0-9 as a row of bars.
    public static void drawSoundLevel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawPanel(g, 20, 120, 200, 80, colors);
        g.setColor(textColor);
        g.drawString(new StringBuffer().append("音量 ").append(soundLevel).toString(), 120, 130, Graphics.TOP | Graphics.HCENTER);
        // Nine bars, so level 9 lights them all. Bar i starts at x 39 + 18i with height 12 + 2i,
        // so every bottom sits at 182.
        for (int i = 0; i < 9; ++i) {
            g.setColor(i < soundLevel ? 0x60d060 : 0x404040);
            g.fillRect(39 + i * 18, 170 - i * 2, 14, 12 + i * 2);
        }
    }

    // ── touch areas ──────────────────────────────────────────────

    public static boolean hitLeftSoft(int x, int y) {
        // Soft-key zones are the bottom corners, 48 pixels wide and 30 pixels high.
        return x < 48 && y >= 290;
    }

    public static boolean hitRightSoft(int x, int y) {
        return x >= 192 && y >= 290;
    }

    // The pad: 0 left, 1 right, 2 up, 3 down, 4 centre; -1 outside it.
    public static int hitPad(int x, int y) {
        // The soft-key strip is never part of the pad.
        if (y >= 290) {
            return -1;
        }
        int dx = x - 120;
        int dy = y - 160;
        // The centre is the square within 29 pixels of (120, 160).
        if (Math.abs(dx) < 30 && Math.abs(dy) < 30) {
            return 4;
        }
        // The larger offset decides the direction; ties go up or down.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 0 : 1;
        }
        return dy < 0 ? 2 : 3;
    }

    // ── the config store: sound level and SMS counters ───────────

    public static void storeConfig(boolean save) {
        try {
            // Created if missing. Record 1 is the only record.
            RecordStore store = RecordStore.openRecordStore("config", true);
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(soundLevel);
                out.writeInt(smsSent);
                out.writeInt(smsMax);
                out.writeBoolean(smsEnabled);
                // A null text is written as "" and read back as null.
                out.writeUTF(smsLimitText == null ? "" : smsLimitText);
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() < 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Fields must be read in the same order they are written.
                soundLevel = in.readByte();
                smsSent = in.readInt();
                smsMax = in.readInt();
                smsEnabled = in.readBoolean();
                String limitText = in.readUTF();
                smsLimitText = limitText.length() > 0 ? limitText : null;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // On any failure the values in memory stay as they were.
            log(new StringBuffer().append("config ").append(ex).toString());
        }
    }

    // Mode -1 applies the stored level, 0 turns the sound off, 1 on; store writes the level.
    public static void applySound(boolean store, GameCore core, int mode) {
        if (store) {
            storeConfig(true);
        }
        // Mode -1 with level 0 also mutes. Otherwise the volume is level times 10: level 5 gives
        // 50.
        if (mode == 0 || mode == -1 && soundLevel <= 0) {
            core.sound.setMuted(true);
            core.sound.stop();
        } else {
            core.sound.setMuted(false);
            core.sound.setVolume(soundLevel * 10);
        }
    }

    public static void syncPaidFlags(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("paidFlags", true);
            byte[] data = new byte[paidFlags.length];
            if (save) {
                for (int i = 0; i < data.length; ++i) {
                    data[i] = (byte) paidFlags[i];
                }
                if (store.getNumRecords() < 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
                // A shorter record leaves the remaining flags unchanged.
                for (int i = 0; i < data.length && i < paidFlags.length; ++i) {
                    paidFlags[i] = data[i];
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            log(new StringBuffer().append("paidFlags ").append(ex).toString());
        }
    }

    // ── SMS billing ──────────────────────────────────────────────

    // The `savevar` command.
    public static void configureSms(boolean enabled, int sent, int max) {
        smsEnabled = enabled;
        smsSent = sent;
        smsMax = max;
        storeConfig(true);
    }

    // SMS-MaxCount: the count is the property's first word.
    public static void parseSmsCount(String text) {
        text = text.trim();
        int space = text.indexOf(' ');
        // smsText receives the first word only.
        smsText = space == -1 ? text : text.substring(0, space);
    }

    // SMS-Billing-Code<n>: "address text".
    public static void parseBillingCode(String text) {
        text = text.trim();
        int space = text.indexOf(' ');
        smsAddress = space == -1 ? text : text.substring(0, space);
        // Without a space, the address is the whole string and the text is empty.
        smsText = space == -1 ? "" : text.substring(space + 1);
    }

    // Sends through the phone's messaging API; true only once the send is confirmed.
    public static boolean sendSms(String address, String text) {
        // Checked before any connection is opened; once smsSent reaches smsMax, sending stays
        // blocked until the counters are changed.
        if (smsSent >= smsMax) {
            showSmsLimit = true;
            return false;
        }
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(address).toString());
            // Kept as a Message so that GfxUtil loads without the messaging classes on a phone that lacks them.
            Message message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
            ((TextMessage) message).setPayloadText(text);
            connection.send(message);
            // The count is raised and stored only after send returns.
            ++smsSent;
            storeConfig(true);
            return true;
        } catch (Throwable ex) {
            log(new StringBuffer().append("sms ").append(ex).toString());
            return false;
        } finally {
            // A failure to close does not change the result.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
