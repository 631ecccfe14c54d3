/*
 * Loads animation sheets once into a shared cache and draws a frame by action and index. Between
 * beginLoad and endLoad every load, cached or not, is noted. endLoad makes that set the new cache,
 * so sheets not asked for during a loading phase are dropped.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static Hashtable sheets = new Hashtable();
    // The sheets asked for since beginLoad, or null outside a level's loading.
    private static Hashtable loading;
    public int[] heights;
    private Image[] frames;
    // The index of each action's first frame; an action runs up to the next one's first frame.
    private int[] firstFrames;

    /**
     * Pack /res/sprite<id>.bin holds in entry 0 the frame count of each action, one digit an
     * action, and then the frames in that order.
     */
    public static final SpriteSheet load(int id) {
        Integer key = new Integer(id);
        SpriteSheet sheet = (SpriteSheet) SpriteSheet.sheets.get(key);
        if (sheet == null) {
            String path = "/res/sprite" + id + ".bin";
            String counts = GameUtil.loadText(path, 0);
            sheet = new SpriteSheet();
            sheet.firstFrames = new int[counts.length() + 1];
            for (int i = 0; i < counts.length(); ++i) {
                // firstFrames holds running sums of the digits. Example: counts "342" gives 0, 3,
                // 7, 9, which means 9 frames, with action 1 using frames 3 to 6.
                sheet.firstFrames[i + 1] = sheet.firstFrames[i] + counts.charAt(i) - '0';
            }
            sheet.frames = new Image[sheet.firstFrames[counts.length()]];
            sheet.heights = new int[sheet.frames.length];
            for (int i = 0; i < sheet.frames.length; ++i) {
                // Frame i is entry i + 1, because entry 0 holds the counts.
                sheet.frames[i] = GameUtil.loadImage(path, i + 1);
                sheet.heights[i] = sheet.frames[i].getHeight();
            }
            SpriteSheet.sheets.put(key, sheet);
        }
        if (SpriteSheet.loading != null) {
            SpriteSheet.loading.put(key, sheet);
        }
        return sheet;
    }

    /**
     * Returns null for a sheet that was never loaded or that endLoad dropped.
     */
    public static final SpriteSheet get(int id) {
        return (SpriteSheet) SpriteSheet.sheets.get(new Integer(id));
    }

    public static final void beginLoad() {
        SpriteSheet.loading = new Hashtable();
    }

    // Keeps only the sheets loaded since beginLoad and releases the rest.
    public static final void endLoad() {
        SpriteSheet.sheets = SpriteSheet.loading;
        SpriteSheet.loading = null;
    }

    public final int getFrameCount(int action) {
        return this.firstFrames[action + 1] - this.firstFrames[action];
    }

    // Draws the action's frame with its top left corner at x, y, turned by a Sprite transform.
    public final void draw(Graphics g, int x, int y, int action, int frame, int transform) {
        // frame must be below getFrameCount(action); a larger value reads into the next action's
        // frames.
        Image image = this.frames[this.firstFrames[action] + frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
    }
}
