/*
 * Holds the services the screens share: text layout sizes measured once by init, and the saved
 * progress as 16 ints kept in the record store "game". It also reads resource packs of
 * length-prefixed entries, offers drawing helpers and runs the looped music player. loadRecords
 * fills the array at start and saveRecords writes it back whole, while getRecord and setRecord
 * change only memory until the next save. init must run before drawTextPage, whose line step is
 * fontHeight.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    public static int fontHeight;
    public static int largeFontHeight;
    public static int charWidth;
    public static int pageLines;
    public static int textX;
    public static int textY;
    public static int textWidth;
    // Slots 0 to 12 hold each level's saved state, 13 the saved level, 14 the lives and 15 the
    // volume.
    private static final int[] records = new int[16];
    private static final String[] softKeys = new String[]{"\u786e\u5b9a", "\u9996\u9875", "\u4e0b\u9875", "\u8fd4\u56de", "\u662f", "\u5426"};
    static Player player;

    public static final void init() {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameUtil.fontHeight = small.getHeight();
        GameUtil.largeFontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        GameUtil.charWidth = small.charWidth('\u4e2d');
        // The text sits 10 px inside the help panel of MainCanvas.drawHelp, which lies under the
        // 40 px header, one menu gap down, and ends a menu gap above the soft-key row.
        int spacing = (165 - GameUtil.fontHeight * 6) / 7;
        GameUtil.textX = 20;
        GameUtil.textY = 50 + spacing;
        GameUtil.textWidth = 168;
        GameUtil.pageLines = (145 - GameUtil.fontHeight - spacing * 2) / GameUtil.fontHeight;
    }

    public static final void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // A new store gets cleared progress and volume 60. Any error leaves the array as it
            // was, which is all zeros on a first run.
            if (store.getNumRecords() == 0) {
                GameUtil.clearRecords();
                GameUtil.records[15] = 60;
            } else {
                // The array is always the store's first record, id 1, read back as 16 ints in slot
                // order.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < GameUtil.records.length; ++i) {
                    GameUtil.records[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    public static final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < GameUtil.records.length; ++i) {
                out.writeInt(GameUtil.records[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            // The 16 ints make 64 bytes. The first save adds record 1 and later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    public static final int getRecord(int i) {
        return GameUtil.records[i];
    }

    public static final void setRecord(int i, int value) {
        GameUtil.records[i] = value;
    }

    // Clears the progress: every level's state, the saved level and the lives. The volume stays.
    public static final void clearRecords() {
        for (int i = 0; i < 13; ++i) {
            GameUtil.records[i] = 0;
        }
        // The saved level is -1 until a level is finished, and lives start at 3.
        GameUtil.records[13] = -1;
        GameUtil.records[14] = 3;
    }

    // A pack is a run of entries, each an int length and that many bytes.
    private static final byte[] loadEntry(String path, int i) {
        try {
            DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream(path));
            // Skips the i entries before the wanted one by their lengths. An index past the end
            // makes readInt throw, so the result is null, and ImageSet.load relies on that to
            // stop.
            while (i-- > 0) {
                in.skipBytes(in.readInt());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            in.close();
            return data;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final Image loadImage(String path, int i) {
        byte[] data = GameUtil.loadEntry(path, i);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public static final String loadText(String path, int i) {
        try {
            // A missing entry passes null to new String, which throws; the catch turns that into a
            // null result too.
            return new String(GameUtil.loadEntry(path, i), "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    // Draws s centred on x with its top at y, ringed n px deep in the outline colour.
    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int fill, int n) {
        g.setColor(outline);
        // Each of the n rings puts four copies one step further out: left, right, up and down. The
        // fill copy is drawn last so it sits on top.
        for (int d = 1; d <= n; ++d) {
            g.drawString(s, x - d, y, 17);
            g.drawString(s, x + d, y, 17);
            g.drawString(s, x, y - d, 17);
            g.drawString(s, x, y + d, 17);
        }
        g.setColor(fill);
        g.drawString(s, x, y, 17);
    }

    public static final void drawSoftKey(Graphics g, int label, int side) {
        // label indexes softKeys, 0 to 5. Side 0 puts the label in the bottom left corner; any
        // other value puts it bottom right, its edge at x 205 and its bottom at y 207.
        g.setColor(3727);
        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT.
        g.drawString(GameUtil.softKeys[label], side == 0 ? 3 : 205, 207, side == 0 ? 36 : 40);
    }

    /**
     * Wraps text to width, breaking also at each '\n', and draws lines firstLine to
     * firstLine + lines - 1. Returns true when that page holds the last line.
     */
    public static final boolean drawTextPage(Graphics g, String text, int firstLine, int lines, int x, int y, int width, int anchor) {
        Font font = g.getFont();
        int line = 0;
        int start = 0;
        int lineWidth = 0;
        // The loop runs one step past the end, where a pretend '\n' flushes the last line.
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != '\n' && lineWidth + font.charWidth(c) <= width) {
                lineWidth += font.charWidth(c);
                continue;
            }
            if (line >= firstLine && line < firstLine + lines) {
                g.drawSubstring(text, start, i - start, x, y + (line - firstLine) * GameUtil.fontHeight, anchor);
            }
            ++line;
            // After a '\n' the next line starts past it, so the newline is never drawn. After a
            // wrap, the character that did not fit starts the new line and brings its width.
            start = c == '\n' ? i + 1 : i;
            lineWidth = c == '\n' ? 0 : font.charWidth(c);
        }
        return line <= firstLine + lines;
    }

    public static final void setVolume(int volume) {
        // The level uses the VolumeControl scale of 0 to 100. Before resumeAudio makes the player,
        // this does nothing.
        if (GameUtil.player != null) {
            ((VolumeControl) GameUtil.player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    public static final void pauseAudio() {
        try {
            if (GameUtil.player != null) {
                GameUtil.player.stop();
            }
        }
        catch (Exception ex) {
        }
    }

    // Starts the looped background music, made on first use at the volume in record 15.
    public static final void resumeAudio() {
        try {
            if (GameUtil.player == null) {
                GameUtil.player = Manager.createPlayer(GameUtil.class.getResourceAsStream("/res/music.mid"), "audio/midi");
                // A loop count of -1 repeats the music without end. realize comes before the
                // volume is set so that the control can be fetched.
                GameUtil.player.setLoopCount(-1);
                GameUtil.player.realize();
                GameUtil.setVolume(GameUtil.records[15]);
            }
            // Each call starts the player again after pauseAudio stopped it. Failures are silent
            // and leave the game without music.
            GameUtil.player.start();
        }
        catch (Exception ex) {
        }
    }
}
