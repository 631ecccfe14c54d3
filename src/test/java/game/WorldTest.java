/*
 * Plays levels in the emulator and checks finishing, lives, the game's end and the pausing of the
 * music. Each test starts from screen 3 with cleared progress, so lives begin at 3. Some tests
 * call setScreen(7), the screen update sets on an exit, directly.
 */
package game;

import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Play.toMainMenu();
    }

    @Before
    public void newGameFromMainMenu() throws Exception {
        Play.canvas.setScreen(3);
        GameUtil.clearRecords();
    }

    @Test
    public void finishingALevelShowsItsStatsAndSaves() throws Exception {
        // Holding right through level 0 takes all 4 items and reaches the exit. The extra life
        // makes 3 + 1 = 4 lives, saved in record 14, with record 13 set to the finished level 0
        // and 1 in level 0's slot.
        Play.enterLevel(0);
        Play.canvas.keyPressed(Play.RIGHT);
        Play.waitFor(7);
        Play.canvas.keyReleased(Play.RIGHT);
        PlayerStats stats = Play.world().getStats();
        Assert.assertEquals(4, stats.getRequiredScore());
        Assert.assertEquals(4, stats.getScore());
        Assert.assertTrue(stats.hasExtraLife());
        Assert.assertEquals(4, stats.getLives());
        Assert.assertEquals(0, GameUtil.getRecord(13));
        Assert.assertEquals(4, GameUtil.getRecord(14));
        Assert.assertEquals(1, GameUtil.getRecord(0));
        Play.press(Play.LEFT_SOFT);
        Play.waitForLevel(13);
    }

    // Right held, a jump pressed and let go: the player walks on to the exit.
    @Test
    public void aHeldDirectionWalksOnAfterAJump() throws Exception {
        Play.enterLevel(0);
        Play.canvas.keyPressed(Play.RIGHT);
        Thread.sleep(300);
        Play.press(Play.FIVE);
        Play.waitFor(7);
        Play.canvas.keyReleased(Play.RIGHT);
    }

    // Level 2 opens on a pit and level 1 on a hazard: each costs a life, and the last one ends
    // the game.
    @Test
    public void losingEveryLifeEndsTheGame() throws Exception {
        // With one life, level 2 goes straight to screen 19; FIVE there returns to the menu.
        GameUtil.setRecord(14, 1);
        Play.enterLevel(2);
        Play.canvas.keyPressed(Play.RIGHT);
        Play.waitFor(19);
        Play.canvas.keyReleased(Play.RIGHT);
        Play.press(Play.FIVE);
        Play.waitFor(3);
        GameUtil.setRecord(14, 3);
        Play.enterLevel(1);
        Play.canvas.keyPressed(Play.RIGHT);
        // Waits up to 2 s for the first lost life, then checks the level is still on screen 5.
        // Screen 19 comes only when lives reach 0.
        for (int i = 0; i < 100 && Play.world().getStats().getLives() == 3; ++i) {
            Thread.sleep(20);
        }
        Assert.assertEquals(5, Play.get("screen"));
        Play.waitFor(19);
        Play.canvas.keyReleased(Play.RIGHT);
        Assert.assertEquals(0, Play.world().getStats().getLives());
    }

    // What the exit leads to: levels 6 and 8 save and go back to the map, level 7 clears the
    // game.
    @Test
    public void levelsSixAndSevenLeadToTheMapAndToTheGameClear() throws Exception {
        Play.enterLevel(6);
        // After level 6 the exit saves 6 in record 13 and 1 in slot 6, then reopens the map.
        Play.canvas.setScreen(7);
        Play.waitForLevel(13);
        Assert.assertEquals(6, GameUtil.getRecord(13));
        Assert.assertEquals(1, GameUtil.getRecord(6));
        Play.pickLevel(7);
        Play.canvas.setScreen(7);
        Play.waitFor(21);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(3);
    }

    @Test
    public void pauseMenuAndHidingPauseTheMusic() throws Exception {
        Play.enterLevel(3);
        // STARTED and PREFETCHED are MMAPI player states, and stop on a started player leaves it
        // PREFETCHED.
        Assert.assertEquals(Player.STARTED, GameUtil.player.getState());
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(4);
        // The pause menu's other items open screens 23 and 16, and each comes back to 4; FIVE
        // there returns to the level.
        Play.press(Play.DOWN);
        Play.press(Play.FIVE);
        Play.waitFor(23);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(4);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIVE);
        Play.waitFor(16);
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(4);
        Play.press(Play.FIVE);
        Play.waitFor(5);
        // hideNotify on a running level switches to the pause screen and stops the music; FIVE
        // resumes both.
        Play.canvas.hideNotify();
        Assert.assertEquals(4, Play.get("screen"));
        Assert.assertEquals(Player.PREFETCHED, GameUtil.player.getState());
        Play.press(Play.FIVE);
        Play.waitFor(5);
        Assert.assertEquals(Player.STARTED, GameUtil.player.getState());
    }
}
