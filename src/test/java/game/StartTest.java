/*
 * Checks the start-up path from the first screen through the logos to the main menu, then the menu
 * pointer's wrap, then exit. The method order is fixed by name, so the three tests run in sequence
 * on one emulator run.
 */
package game;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static MIDlet midlet;

    @Test
    public void test1StartsThroughTheLogosToTheMainMenu() throws Exception {
        Play.start();
        StartTest.midlet = MIDletBridge.getCurrentMIDlet();
        Assert.assertTrue(StartTest.midlet instanceof GameMIDlet);
        Play.waitFor(0);
        Play.waitFor(17);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(20);
        Play.press(Play.FIVE);
        Play.waitFor(10);
        Play.waitFor(11);
        Play.waitFor(3);
    }

    @Test
    public void test2MenuPointerWrapsAndConfirms() throws Exception {
        // UP from item 0 wraps to 5, and DOWN from 5 wraps back to 0. Item 3 then opens screen 8.
        Play.press(Play.UP);
        Assert.assertEquals(5, Play.get("selection"));
        Play.press(Play.DOWN);
        Assert.assertEquals(0, Play.get("selection"));
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3);
    }

    @Test
    public void test3ExitEndsTheMidlet() throws Exception {
        Play.press(Play.UP);
        Play.press(Play.FIVE);
        // After exit, the bridge no longer reports the MIDlet started in test1.
        Assert.assertNotSame(StartTest.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
