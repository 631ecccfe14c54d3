/*
 * Loads a numbered image pack into an array of frames and draws one frame by index, top left at
 * the given point.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    private Image[] frames;

    // Reads every image of the pack /res/img<id>.bin, one frame an entry.
    public static final ImageSet load(int id) {
        Vector images = new Vector();
        Image image;
        // Each index reads the pack from its start until loadImage returns null. A missing or
        // broken entry ends the set there, and a pack of n entries is opened n + 1 times.
        while ((image = GameUtil.loadImage("/res/img" + id + ".bin", images.size())) != null) {
            images.addElement(image);
        }
        ImageSet set = new ImageSet();
        set.frames = new Image[images.size()];
        images.copyInto(set.frames);
        return set;
    }

    // Draws the frame with its top left corner at x, y, turned by a Sprite transform.
    public final void draw(Graphics g, int x, int y, int frame, int transform) {
        Image image = this.frames[frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
    }

    public final int getWidth(int frame) {
        return this.frames[frame].getWidth();
    }

    public final int getHeight(int frame) {
        return this.frames[frame].getHeight();
    }
}
