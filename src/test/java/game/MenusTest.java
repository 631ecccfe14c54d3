/*
 * Drives the main menu's sound, help, about, new game and continue items with key presses in the
 * emulator. It checks screens, canvas fields, screen pixels and records. One emulator runs for the
 * whole class, and every test starts from screen 3.
 */
package game;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Play.toMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception {
        Play.canvas.setScreen(3);
    }

    // Picks main menu item i.
    private void choose(int item) throws Exception {
        for (int i = 0; i < item; ++i) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIVE);
    }

    // The volume steps by 20 while left or right is held, within 0 to 100, and the bar shows it.
    private void holdUntilVolume(int key, int volume, int barEnd, int barEndColor) throws Exception {
        Play.canvas.keyPressed(key);
        Thread.sleep(800);
        Play.canvas.keyReleased(key);
        Assert.assertEquals(volume, Play.get("volume"));
        // The bar pixel is polled for up to 50 × 20 ms, one second, because the repaint comes on
        // the frame thread.
        for (int i = 0; i < 50 && Play.pixel(barEnd, 105) != barEndColor; ++i) {
            Thread.sleep(20);
        }
        Assert.assertEquals(barEndColor, Play.pixel(barEnd, 105));
    }

    @Test
    public void soundSettingsKeepTheVolumeWithinBoundsAndSaveIt() throws Exception {
        this.choose(2);
        Play.waitFor(22);
        // Going right to 100 and then left to 0 shows that both bounds hold. Pixels 152 and 55 are
        // the bar's ends at those volumes.
        this.holdUntilVolume(Play.RIGHT, 100, 152, 16418816);
        this.holdUntilVolume(Play.LEFT, 0, 55, 4804);
        Play.press(Play.RIGHT);
        int volume = Play.get("volume");
        Assert.assertTrue(volume > 0 && volume % 20 == 0);
        // The left soft key goes back to screen 3 and stores the volume in record 15.
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(3);
        Assert.assertEquals(volume, GameUtil.getRecord(15));
    }

    @Test
    public void helpPagesTurnAndWrapAndAboutReturns() throws Exception {
        this.choose(3);
        Play.waitFor(8);
        Play.press(Play.LEFT_SOFT);
        // One page turn sets phase to pageLines, the first line of page two. Turning on past the
        // last page brings it back to 0.
        Assert.assertEquals(GameUtil.pageLines, Play.get("phase"));
        for (int i = 0; i < 5 && Play.get("phase") != 0; ++i) {
            Play.press(Play.LEFT_SOFT);
        }
        Assert.assertEquals(0, Play.get("phase"));
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3);
        this.choose(4);
        Play.waitFor(9);
        // The about screen shows entry 1 of the text pack, and its left soft key leaves phase at
        // 0.
        Assert.assertEquals(GameUtil.loadText("/res/text.bin", 1), Play.field(Play.canvas, "text"));
        Play.press(Play.LEFT_SOFT);
        Assert.assertEquals(0, Play.get("phase"));
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3);
    }

    @Test
    public void newGameAsksBeforeClearingASaveAndContinueStartsFromIt() throws Exception {
        // With no saved level, new game goes straight to the level screen. With a saved level it
        // first asks on screen 18, where the right soft key returns to the menu and the left one
        // clears the save.
        GameUtil.clearRecords();
        this.choose(0);
        Play.waitFor(5);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(4);
        this.choose(3);
        Play.waitFor(3);
        // Level 4 is saved, with state 2 in its slot, so continue opens the map on level 4.
        GameUtil.setRecord(13, 4);
        GameUtil.setRecord(4, 2);
        this.choose(0);
        Play.waitFor(18);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3);
        this.choose(1);
        Play.waitFor(5);
        Assert.assertEquals(4, Play.field(Play.world(), "mapIndex"));
        Play.canvas.setScreen(3);
        this.choose(0);
        Play.waitFor(18);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(5);
        Assert.assertEquals(0, Play.field(Play.world(), "mapIndex"));
        Assert.assertEquals(-1, GameUtil.getRecord(13));
        Assert.assertEquals(0, GameUtil.getRecord(4));
    }

    @Test
    public void recordsOutliveTheProgram() throws Exception {
        GameUtil.setRecord(7, 2);
        GameUtil.saveRecords();
        GameUtil.setRecord(7, 0);
        GameUtil.loadRecords();
        Assert.assertEquals(2, GameUtil.getRecord(7));
    }
}
