/*
 * Test helpers that start the game once in a 208 by 208 emulated device. They press keys, wait for
 * screens and read private fields of the canvas and the world by reflection.
 */
package game;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Starts the game in MicroEmulator's headless device, as the README's start command does in its
// window, and plays it with the phone's key codes.
final class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIVE = 53;
    static MainCanvas canvas;

    static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "208", "208", "game.GameMIDlet"});
        // Polls every 10 ms, with no time limit, until MainCanvas.getInstance returns a canvas.
        while ((Play.canvas = MainCanvas.getInstance()) == null) {
            Thread.sleep(10);
        }
    }

    static void toMainMenu() throws Exception {
        Play.start();
        Play.waitFor(17);
        Play.press(LEFT_SOFT);
        Play.waitFor(20);
        Play.press(FIVE);
        Play.waitFor(3);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there. get then needs an int field, boxed as Integer.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int get(String name) throws Exception {
        return ((Integer) Play.field(Play.canvas, name)).intValue();
    }

    static GameWorld world() throws Exception {
        return (GameWorld) Play.field(Play.canvas, "world");
    }

    static void waitFor(int screen) throws Exception {
        // Polls up to 500 times at 20 ms, ten seconds in all, then asserts so that a timeout fails
        // showing both screen numbers.
        for (int i = 0; i < 500 && Play.get("screen") != screen; ++i) {
            Thread.sleep(20);
        }
        Assert.assertEquals(screen, Play.get("screen"));
    }

    // Holds a key for a few frames, as a finger does.
    static void press(int key) throws Exception {
        Play.canvas.keyPressed(key);
        // The 200 ms hold spans about three 60 ms frames.
        Thread.sleep(200);
        Play.canvas.keyReleased(key);
        Thread.sleep(100);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares with plain RGB colours.
        return rgb[0] & 16777215;
    }

    // From the main menu, with the records as given, into the map, then into a level.
    static void enterLevel(int level) throws Exception {
        Play.press(FIVE);
        Play.waitForLevel(13);
        Play.pickLevel(level);
    }

    static void pickLevel(int level) throws Exception {
        while (((Integer) Play.field(Play.world(), "mapIndex")).intValue() != level) {
            // Presses RIGHT until mapIndex matches, with no limit on tries.
            Play.press(RIGHT);
        }
        Play.press(FIVE);
        Play.waitForLevel(level);
    }

    static void waitForLevel(int level) throws Exception {
        // Screen 5 alone is not enough; checking the level as well waits past a world that was
        // showing before the change.
        for (int i = 0; i < 500 && (Play.get("screen") != 5 || ((Integer) Play.field(Play.world(), "level")).intValue() != level); ++i) {
            Thread.sleep(20);
        }
        Play.waitFor(5);
        Assert.assertEquals(level, Play.field(Play.world(), "level"));
    }
}
