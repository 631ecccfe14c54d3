/*
 * Runs the game's screens as a state machine on one full-screen canvas. Each paint dispatches on
 * the screen code, draws that screen and polls the static keyAction written by keyPressed and
 * keyReleased; setScreen performs each transition and clears the keys. Loading screens start a new
 * thread running run, which picks a loader from the current screen and sets loaded when it
 * returns; paint then moves on to play or to the main menu. Playing screens step and draw the
 * GameWorld inside paint. Level, lives and volume are kept as numbered records through GameUtil.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that setScreen can run the resource and level loaders on a fresh thread
 * while paint keeps drawing the progress bar.
 */
public final class MainCanvas
extends FullCanvas implements Runnable {
    /**
     * Help or about text loaded by setScreen for screens 8, 16 and 9; drawScrollingText shows it
     * one page at a time, starting at the line index held in phase.
     */
    private String text;
    /**
     * Sprite sheet most recently used by drawProgressBar; it is reassigned for each animation row
     * on every paint.
     */
    SpriteSheet sprite;
    /**
     * Volume in steps of 20, clamped to 0..100 by updateSoundSettings and stored as record 15. It
     * also sets the width of the volume bar.
     */
    private int volume;
    /**
     * Six rows whose indices match the cases in updateMainMenu; the wrap limits there (0 and 5)
     * assume this length.
     */
    private static final String[] mainMenu = new String[]{"\u65b0  \u6e38  \u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e      \u52a9", "\u5173      \u4e8e", "\u9000      \u51fa"};
    /**
     * Four rows whose indices match the cases in updatePauseMenu, which wraps between 0 and 3.
     */
    private static final String[] pauseMenu = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e      \u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Shared counter whose meaning depends on the screen: the step of the logo splash, the number
     * of loader steps done, or the first line of the current text page.
     */
    private int phase;
    /**
     * Index into levelActions and also a record slot in saveGame, so it must stay within 0..12.
     */
    private int level;
    /**
     * Last translated key action. 3840 means no key; setScreen, resetKeys and keyReleased all
     * store that value.
     */
    private static int keyAction;
    /**
     * Holds the last left or right action (4 or 6) while that key is down. It is cleared to 3840
     * when a left or right key is released; applyPendingKey copies it back into keyAction.
     */
    private static int pendingKey;
    private boolean painting;
    /**
     * Current screen code read by paint, run and the key handlers. run reads it at thread start,
     * so it must be assigned before the loader thread starts.
     */
    private int screen;
    /**
     * Counts paints; its low bit alternates every frame and drives the blinking in
     * drawContinuePrompt and getBlinkY.
     */
    private static int frameCount;
    /**
     * Highlighted row of whichever menu is showing. setScreen resets it to 0 on entering screen 3
     * or 4.
     */
    private int selection;
    private GameMIDlet midlet;
    private GameWorld world;
    /**
     * Sole instance, set by create and returned by getInstance.
     */
    private static MainCanvas instance;
    private ImageSet sprites;
    private SpriteSheet playerSheet;
    private Image background;
    /**
     * Five images from entries 0..4 of logo.bin for the splash and the continue prompt.
     * setScreen(10) drops them and leaves this field null.
     */
    private Image[] logoImages;
    /**
     * Time at which the current splash image was drawn; the waiting phases compare against it.
     */
    private long lastTime;
    /**
     * Written by the loader thread in run and read by paint; cleared by setScreen before each
     * loader starts.
     */
    private boolean loaded;
    /**
     * Stripe colours shared by the volume bar and the progress bar, drawn top to bottom.
     */
    private static final int[] barColors;
    /**
     * Stripe heights adding up to 10 px, which fills the 12 px inner area of either bar when
     * starting 1 px below its top.
     */
    private static final int[] barHeights;
    private int progress;
    /**
     * Action taken when level i is finished: 0 shows the stats screen, 1 saves and reloads through
     * screen 25, 2 shows the game-clear screen. Levels 6 and 8 map to 1 and level 7 maps to 2.
     */
    private static final int[] levelActions;
    /**
     * x of the header sprite while it slides in. It starts at minus that sprite's width, just off
     * the left edge.
     */
    private int slideX;
    /**
     * Centred x of header sprite 0 and its final slide position; most screens draw the header here
     * at y 3.
     */
    private int targetX;
    private int titleX;
    private int titleY;
    /**
     * Resting y of title sprite 21, centred vertically against header sprite 0 and then raised 2
     * px.
     */
    private int titleRestY;
    /**
     * Gap between main menu rows: the height below the header is split into seven gaps around six
     * rows of text.
     */
    private int menuSpacing;
    /**
     * Same split for the pause menu: five gaps around four rows.
     */
    private int pauseMenuSpacing;
    private int titleHeight;
    /**
     * Taken from the height of sprite 24 and halved wherever the panel border is inset.
     */
    private int scrollBarWidth;
    /**
     * Taken from the width of sprite 24; it shifts the border tiles and the bottom-right corner
     * sprite.
     */
    private int scrollBarOffset;
    /**
     * y of the first loading animation, 178, which is the top of the progress bar's inner area.
     */
    private int baseY;
    /**
     * y of the second loading animation: baseY plus the height of frame 0 of playerSheet.
     */
    private int endY;
    private int playerHeight;
    /**
     * Number of rows in animations that drawProgressBar plays, at most 2 because animations has
     * two rows.
     */
    private int animCount;
    /**
     * Per-row loading animation: [0] sprite sheet id, [1] animation index, [2] current frame, [4]
     * y.
     */
    private int[][] animations;
    /**
     * Title fall speed in px per frame. 0 means either not started or at rest, and stepBounce
     * treats 0 at entry as a fresh start.
     */
    private int bounceSpeed;

    static {
        barColors = new int[]{16418816, 16766976, 16432896, 16766976, 12474115};
        barHeights = new int[]{1, 3, 2, 2, 2};
        levelActions = new int[]{0, 0, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0};
    }

    /**
     * Private so that create is the only way to build the canvas.
     */
    private MainCanvas() {
        this.logoImages = new Image[5];
        this.animations = new int[2][5];
    }

    /**
     * Builds the singleton and enters screen 13, which starts loadResources on a new thread right
     * away. midlet is set first because the main menu later calls destroyApp on it.
     */
    public static final MainCanvas create(GameMIDlet midlet) {
        MainCanvas.instance = new MainCanvas();
        MainCanvas.instance.midlet = midlet;
        MainCanvas.instance.painting = false;
        MainCanvas.instance.setScreen(13);
        return MainCanvas.instance;
    }

    public static final MainCanvas getInstance() {
        return MainCanvas.instance;
    }

    /**
     * Each screen's draw method also reads the current key and may call setScreen, so a transition
     * takes effect from the next paint.
     */
    public final void paint(Graphics g) {
        ++MainCanvas.frameCount;
        this.painting = true;
        // Screens that switch to SIZE_LARGE for titles switch back, and every paint starts from
        // small again.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (this.screen) {
            case 13: {
                this.drawLoadingWait(g);
                break;
            }
            case 0: {
                this.drawLogoSplash(g);
                break;
            }
            case 20: {
                this.drawContinuePrompt(g);
                break;
            }
            // Sound settings serve three entry points; updateSoundSettings uses the screen code to
            // pick the exit.
            case 17: 
            case 22: 
            case 23: {
                this.drawSoundSettings(g);
                this.updateSoundSettings();
                break;
            }
            case 18: {
                this.drawSaveConfirm(g);
                break;
            }
            case 10: {
                this.drawSlideIn(g);
                break;
            }
            case 11: {
                this.drawBounceTitle(g);
                break;
            }
            // Screens 24 and 25 draw nothing; they only start the loaders for screens 2 and 1 from
            // the paint thread.
            case 24: {
                this.setScreen(2);
                break;
            }
            case 25: {
                this.setScreen(1);
                break;
            }
            case 3: {
                this.drawMainMenu(g);
                this.updateMainMenu();
                break;
            }
            case 4: {
                this.drawPauseMenu(g);
                this.updatePauseMenu();
                break;
            }
            case 1: {
                this.drawLoadingStage1(g);
                break;
            }
            case 2: {
                this.drawLoadingStage2(g);
                break;
            }
            // The world advances one step per paint, so game speed follows the repaint rate.
            case 5: 
            case 6: {
                this.world.update();
                this.world.draw(g);
                break;
            }
            case 7: {
                this.drawStats(g);
                break;
            }
            case 8: 
            case 16: {
                this.drawHelp(g);
                break;
            }
            case 9: {
                this.drawAboutInfo(g);
                break;
            }
            case 19: {
                this.drawGameOver(g);
                break;
            }
            case 21: {
                this.drawGameClear(g);
            }
        }
        this.painting = false;
    }

    /**
     * Draws nothing while loadResources runs; the splash follows once loaded is set.
     */
    private final void drawLoadingWait(Graphics g) {
        if (this.loaded) {
            this.setScreen(0);
        }
    }

    /**
     * Shows three images in turn. Even phases draw an image once and stamp lastTime, and odd
     * phases leave it on screen until 1500, 1500 or 1200 ms have passed. For example, phase 0
     * draws, phase 1 waits more than 1500 ms, then phase 2 draws the next one.
     */
    private final void drawLogoSplash(Graphics g) {
        g.setClip(0, 0, 208, 208);
        switch (this.phase) {
            case 0: {
                GameUtil.fillRect(g, 0, 0, 208, 208, 16777215);
                // Anchor 17 is Graphics.HCENTER | TOP and anchor 20 is TOP | LEFT, as used
                // throughout this class.
                g.drawImage(this.logoImages[0], 104, (208 - this.logoImages[0].getHeight()) / 2, 17);
                this.phase = 1;
                this.lastTime = System.currentTimeMillis();
                break;
            }
            case 1: {
                if (System.currentTimeMillis() - this.lastTime <= 1500) break;
                this.phase = 2;
                break;
            }
            case 2: {
                GameUtil.fillRect(g, 0, 0, 208, 208, 16777215);
                g.drawImage(this.logoImages[1], 12, 15, 20);
                g.drawImage(this.logoImages[2], 104, 104, 17);
                g.setColor(155, 166, 173);
                g.drawString("\u661f\u5149\u6e38\u620f\u4ee3\u7406\u53d1\u884c", 104, 149, 17);
                this.phase = 3;
                this.lastTime = System.currentTimeMillis();
                break;
            }
            case 3: {
                if (System.currentTimeMillis() - this.lastTime <= 1500) break;
                this.phase = 4;
                break;
            }
            case 4: {
                GameUtil.fillRect(g, 0, 0, 208, 208, 16777215);
                g.drawImage(this.logoImages[3], (208 - this.logoImages[3].getWidth()) / 2, (208 - this.logoImages[3].getHeight()) / 2, 20);
                this.lastTime = System.currentTimeMillis();
                this.phase = 5;
                break;
            }
            case 5: {
                if (System.currentTimeMillis() - this.lastTime <= 1200) break;
                this.phase = 6;
                break;
            }
            case 6: {
                // After the splash the sound settings appear first; selecting there leads on to
                // the continue prompt on screen 20.
                this.setScreen(17);
            }
        }
    }

    /**
     * The prompt colour switches on each paint because it follows the low bit of frameCount. Key 5
     * moves to screen 10, which frees the logo images this method draws.
     */
    private final void drawContinuePrompt(Graphics g) {
        g.drawImage(this.logoImages[4], 0, 0, 20);
        g.setColor((MainCanvas.frameCount & 1) == 0 ? 16777215 : 16765440);
        g.drawString("\u63095\u952e\u7ee7\u7eed", 104, 178, 17);
        if (this.isFivePressed()) {
            this.setScreen(10);
        }
    }

    /**
     * The bar stripes are volume - 2 px wide, so volume 100 gives 98 px inside the 100 px inner
     * area. At volume 0 the width is -2, and MIDP fillRect draws nothing when width is zero or
     * less.
     */
    private final void drawSoundSettings(Graphics g) {
        int y = 0;
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        GameUtil.drawOutlinedString(g, "\u58f0  \u97f3  \u8bbe  \u7f6e", 104, 3 + (this.titleHeight - GameUtil.largeFontHeight) / 2, 9383168, 16765440, 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(683519);
        g.drawString("\u5de6\u53f3\u952e\u8c03\u6574\u97f3\u91cf", 104, 124, 17);
        g.setColor(16773120);
        g.fillRect(53, 103, 102, 14);
        g.setColor(4804);
        g.fillRect(54, 104, 100, 12);
        for (int i = 0; i < MainCanvas.barColors.length; ++i) {
            g.setColor(MainCanvas.barColors[i]);
            // y accumulates the heights of the stripes above, so stripe i starts at 105 plus their
            // sum. Stripe 2, for example, starts at 105 + 1 + 3 = 109.
            y += i != 0 ? MainCanvas.barHeights[i - 1] : 0;
            g.fillRect(55, 105 + y, this.volume - 2, MainCanvas.barHeights[i]);
        }
        GameUtil.drawSoftKey(g, 0, this.firstOption());
    }

    /**
     * Left and right change the volume in steps of 20 and apply it at once, for example 40 to 60
     * on right. keyAction is not cleared here, so the step repeats on each paint until keyReleased
     * resets it. The value is stored only when select is pressed.
     */
    private final void updateSoundSettings() {
        if (MainCanvas.keyAction == 4) {
            this.volume = Math.max(0, this.volume - 20);
            this.applyVolume();
            return;
        }
        if (MainCanvas.keyAction == 6) {
            this.volume = Math.min(100, this.volume + 20);
            this.applyVolume();
            return;
        }
        if (this.isSelectPressed()) {
            // Record 15 is read back into volume by loadResources on the next start.
            GameUtil.setRecord(15, this.volume);
            GameUtil.saveRecords();
            // Screen 22 came from the main menu and screen 23 from the pause menu; 17, reached
            // from the splash, goes on to the continue prompt.
            if (this.screen == 22) {
                this.setScreen(3);
            } else if (this.screen == 23) {
                this.setScreen(4);
            } else {
                this.setScreen(20);
            }
        }
    }

    private final void applyVolume() {
        GameUtil.setVolume(this.volume);
    }

    /**
     * Screen 18 appears when the main menu starts a new game while record 13 is non-negative.
     * Select clears all records and loads from screen 1; loadProgress then clamps a negative
     * record 13 to level 0. Cancel returns to the main menu.
     */
    private final void drawSaveConfirm(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        this.sprites.draw(g, this.titleX, this.titleRestY, 21, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(683519);
        g.drawString("\u662f\u5426\u6e05\u9664\u8bb0\u5f55", 104, 124, 17);
        GameUtil.drawSoftKey(g, 4, this.firstOption());
        GameUtil.drawSoftKey(g, 5, this.secondOption());
        if (this.isSelectPressed()) {
            GameUtil.clearRecords();
            this.setScreen(1);
        } else if (this.isCancelPressed()) {
            this.setScreen(3);
        }
    }

    /**
     * Screen 19 returns to the main menu on select or key 5.
     */
    private final void drawGameOver(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        GameUtil.drawOutlinedString(g, "\u6e38  \u620f  \u5931  \u8d25", 104, 3 + (this.titleHeight - GameUtil.largeFontHeight) / 2, 9383168, 16765440, 2);
        g.setClip(0, 0, 208, 208);
        g.setColor(683519);
        g.drawString("\u4e0b\u6b21\u7ee7\u7eed\u52aa\u529b", 104, 124, 17);
        GameUtil.drawSoftKey(g, 0, this.firstOption());
        if (this.isConfirmPressed()) {
            this.setScreen(3);
        }
    }

    /**
     * slideIn clamps slideX to targetX, so the equality test here is reached and the title bounce
     * follows.
     */
    private final void drawSlideIn(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.slideIn(), 3, 0, 0);
        if (this.slideX == this.targetX) {
            this.setScreen(11);
        }
    }

    /**
     * Moves to the main menu once stepBounce has set titleY exactly to titleRestY with zero speed.
     */
    private final void drawBounceTitle(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        this.sprites.draw(g, this.titleX, this.stepBounce(), 21, 0);
        if (this.titleY == this.titleRestY && this.bounceSpeed == 0) {
            this.setScreen(3);
        }
    }

    /**
     * Row i is drawn at titleHeight + 3 + (i + 1) * menuSpacing + i * fontHeight. With titleHeight
     * 40, spacing 11 and fontHeight 14, row 2 sits at 40 + 3 + 33 + 28 = 104. The cursor sprite 11
     * uses the same y, placed 40 px left of a centred four-character label.
     */
    private final void drawMainMenu(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        this.sprites.draw(g, this.titleX, this.titleRestY, 21, 0);
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < MainCanvas.mainMenu.length; ++i) {
            if (this.selection == i) {
                GameUtil.drawOutlinedString(g, MainCanvas.mainMenu[i], 104, this.titleHeight + 3 + (i + 1) * this.menuSpacing + i * GameUtil.fontHeight, 9383168, 16765440, 2);
                continue;
            }
            GameUtil.drawOutlinedString(g, MainCanvas.mainMenu[i], 104, this.titleHeight + 3 + (i + 1) * this.menuSpacing + i * GameUtil.fontHeight, 3727, 47871, 2);
        }
        this.sprites.draw(g, (208 - 4 * GameUtil.charWidth) / 2 - 40, this.titleHeight + 3 + this.menuSpacing * (1 + this.selection) + this.selection * GameUtil.fontHeight, 11, 0);
    }

    /**
     * Same layout as drawMainMenu, using pauseMenuSpacing and four rows.
     */
    private final void drawPauseMenu(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        this.sprites.draw(g, this.titleX, this.titleRestY, 21, 0);
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < MainCanvas.pauseMenu.length; ++i) {
            if (this.selection == i) {
                GameUtil.drawOutlinedString(g, MainCanvas.pauseMenu[i], 104, this.titleHeight + 3 + this.pauseMenuSpacing * (i + 1) + i * GameUtil.fontHeight, 9383168, 16765440, 2);
                continue;
            }
            GameUtil.drawOutlinedString(g, MainCanvas.pauseMenu[i], 104, this.titleHeight + 3 + this.pauseMenuSpacing * (i + 1) + i * GameUtil.fontHeight, 3727, 47871, 2);
        }
        this.sprites.draw(g, (208 - 4 * GameUtil.charWidth) / 2 - 40, this.titleHeight + 3 + this.pauseMenuSpacing * (this.selection + 1) + this.selection * GameUtil.fontHeight, 11, 0);
    }

    /**
     * Screen 1 loads the map for the saved level; the progress bar runs until the loader thread
     * sets loaded.
     */
    private final void drawLoadingStage1(Graphics g) {
        this.drawProgressBar(g);
        // A loader that failed leaves no world, and the main menu follows instead of play.
        if (this.loaded) {
            this.setScreen(this.world != null ? 5 : 3);
        }
    }

    private void drawProgressBar(Graphics g) {
        // The bar is capped at the next loader step, (phase + 1) * 56, at most 168, which is the
        // inner width of the bar. With phase 1 the bar climbs 14 px per frame up to 112.
        int progressCap = Math.min((this.phase + 1) * 56, 168);
        this.progress = Math.min(this.progress + 14, progressCap);
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        g.setColor(0);
        this.sprites.draw(g, this.titleX, this.titleRestY, 21, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16773120);
        g.fillRect(19, 177, 170, 14);
        g.setColor(4804);
        g.fillRect(20, 178, 168, 12);
        int y = 0;
        for (int i = 0; i < MainCanvas.barColors.length; ++i) {
            g.setColor(MainCanvas.barColors[i]);
            y += i != 0 ? MainCanvas.barHeights[i - 1] : 0;
            // Stripes are progress - 1 px wide, starting 1 px inside the 168 px inner area.
            g.fillRect(21, 179 + y, this.progress - 1, MainCanvas.barHeights[i]);
        }
        // Each animation row is drawn at the bar's leading edge, x = 20 + progress, so it rides
        // along as the bar fills. Its frame advances once per paint and wraps to 0 at that
        // animation's frame count.
        for (int i = 0; i < this.animCount; ++i) {
            this.sprite = SpriteSheet.get(this.animations[i][0]);
            this.sprite.draw(g, 20 + this.progress, this.animations[i][4], this.animations[i][1], this.animations[i][2], 0);
            if (++this.animations[i][2] < this.sprite.getFrameCount(this.animations[i][1])) continue;
            this.animations[i][2] = 0;
        }
    }

    /**
     * Screen 2 loads the level chosen through selectLevel; the transitions are the same as for
     * screen 1.
     */
    private final void drawLoadingStage2(Graphics g) {
        this.drawProgressBar(g);
        if (this.loaded) {
            this.setScreen(this.world != null ? 5 : 3);
        }
    }

    /**
     * Screen 7, entered through finishLevel, shows the current score beside the required one.
     * Sprite 13 is drawn when they are equal and 14 otherwise. Select reloads through screen 1,
     * which reads the level that saveGame has just written to record 13.
     */
    private final void drawStats(Graphics g) {
        PlayerStats stats = this.world.getStats();
        int currentScore = stats.getScore();
        int requiredScore = stats.getRequiredScore();
        GameUtil.fillRect(g, 0, 0, 208, 208, 0);
        g.setColor(16777215);
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        GameUtil.drawOutlinedString(g, "\u8fc7  \u5173  \u7edf  \u8ba1", 104, 3 + (this.titleHeight - GameUtil.largeFontHeight) / 2, 9383168, 16765440, 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.sprites.draw(g, 26, 104, 11, 0);
        this.world.drawNumber(g, currentScore, 69, 104);
        this.sprites.draw(g, 93, 104, 17, 0);
        this.world.drawNumber(g, requiredScore, 105, 104);
        this.sprites.draw(g, 156, 104, currentScore == requiredScore ? 13 : 14, 0);
        if (stats.hasExtraLife()) {
            g.setClip(0, 0, 208, 208);
            g.setColor(683519);
            g.drawString("\u589e\u52a0\u4e00\u6b21\u751f\u547d\uff01", 104, 156, 17);
        }
        GameUtil.drawSoftKey(g, 0, this.firstOption());
        if (this.isSelectPressed()) {
            this.setScreen(1);
        }
    }

    private final void drawHelp(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        GameUtil.drawOutlinedString(g, "\u5e2e  \u52a9  \u4fe1  \u606f", 104, 3 + (this.titleHeight - GameUtil.largeFontHeight) / 2 - 3, 9383168, 16765440, 2);
        // The panel runs from titleHeight + menuSpacing down to 208 - fontHeight - menuSpacing -
        // 3, leaving that strip at the bottom below the text area.
        this.drawPanel(g, 10, this.titleHeight + 3 + this.menuSpacing - 3, 188, 208 - GameUtil.fontHeight - this.titleHeight - 3 - this.menuSpacing * 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawScrollingText(g);
    }

    /**
     * Draws a filled box with two-line top and bottom borders and sprite 24 at its top-left
     * corner. A column of sprite 26 runs down the left edge and another runs up the right edge,
     * stepping 8 px, with sprite 25 at the bottom-right corner. Help and about use it as their
     * text panel.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 208, 208);
        g.setColor(4804);
        g.fillRect(x, y, width, height);
        this.sprites.draw(g, x, y, 24, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.drawLine(x + (this.scrollBarWidth >> 1), y, x + width - (this.scrollBarWidth >> 1), y);
        g.setColor(11164179);
        g.drawLine(x + (this.scrollBarWidth >> 1), y + 1, x + width - (this.scrollBarWidth >> 1), y + 1);
        // Left tiles start just below the top inset and stop 4 px above the bottom edge; the right
        // column mirrors this from the bottom up.
        int py = y + (this.scrollBarWidth >> 1) + this.scrollBarOffset;
        while (py < y + height - 4) {
            this.sprites.draw(g, x + (this.scrollBarWidth >> 1), py, 26, 0);
            py += 8;
        }
        py = y + height - (this.scrollBarWidth >> 1) - this.scrollBarOffset;
        while (py > y + 4) {
            this.sprites.draw(g, x + width - (this.scrollBarWidth >> 1), py, 26, 0);
            py -= 8;
        }
        this.sprites.draw(g, x + width - this.scrollBarWidth + 2, height + y - this.scrollBarOffset - 1, 25, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.drawLine(x + (this.scrollBarWidth >> 1), y + height - 1, x + width - (this.scrollBarWidth >> 1), y + height - 1);
        g.setColor(11164179);
        g.drawLine(x + (this.scrollBarWidth >> 1), y + height, x + width - (this.scrollBarWidth >> 1), y + height);
    }

    private final void drawScrollingText(Graphics g) {
        g.setColor(3329535);
        // true when the last page of the text is shown
        boolean lastPage = GameUtil.drawTextPage(g, this.text, this.phase, GameUtil.pageLines, GameUtil.textX, GameUtil.textY, GameUtil.textWidth, 20);
        if (lastPage) {
            GameUtil.drawSoftKey(g, 1, this.firstOption());
        } else {
            GameUtil.drawSoftKey(g, 2, this.firstOption());
        }
        GameUtil.drawSoftKey(g, 3, this.secondOption());
        if (this.isSelectPressed()) {
            if (lastPage) {
                this.phase = 0;
            } else {
                this.phase += GameUtil.pageLines;
            }
            MainCanvas.resetKeys();
            return;
        }
        if (this.isCancelPressed()) {
            if (this.screen == 9) {
                this.setScreen(3);
            } else if (this.screen == 8 || this.screen == 16) {
                this.setScreen(this.screen == 8 ? 3 : 4);
            }
        }
    }

    /**
     * Screen 9 loads text entry 1 of text.bin and otherwise shares the help layout.
     */
    private final void drawAboutInfo(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(16762399);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        GameUtil.drawOutlinedString(g, "\u5173  \u4e8e  \u4fe1  \u606f", 104, 3 + (this.titleHeight - GameUtil.largeFontHeight) / 2 - 3, 9383168, 16765440, 2);
        this.drawPanel(g, 10, this.titleHeight + 3 + this.menuSpacing - 3, 188, 208 - GameUtil.fontHeight - this.titleHeight - 3 - this.menuSpacing * 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawScrollingText(g);
    }

    /**
     * Screen 21 is shown when levelActions for the finished level is 2; select returns to the main
     * menu.
     */
    private final void drawGameClear(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        this.sprites.draw(g, this.targetX, 3, 0, 0);
        this.sprites.draw(g, this.titleX, this.titleRestY, 21, 0);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        GameUtil.drawOutlinedString(g, "\u6e38  \u620f  \u901a  \u5173", 104, 94, 9383168, 16765440, 2);
        GameUtil.drawSoftKey(g, 0, this.firstOption());
        if (this.isSelectPressed()) {
            this.setScreen(3);
        }
    }

    /**
     * Up and down move the selection one row per press and wrap between 0 and 5, because resetKeys
     * runs on every call, including calls with no key.
     */
    private final void updateMainMenu() {
        if (MainCanvas.keyAction == 2) {
            --this.selection;
            if (this.selection < 0) {
                this.selection = 5;
            }
        } else if (MainCanvas.keyAction == 8) {
            ++this.selection;
            if (this.selection > 5) {
                this.selection = 0;
            }
        } else if (this.isConfirmPressed()) {
            switch (this.selection) {
                case 0: {
                    // A negative record 13 means no saved level, so a new game loads directly;
                    // otherwise the clear-records prompt comes first.
                    this.setScreen(GameUtil.getRecord(13) < 0 ? 1 : 18);
                    break;
                }
                case 1: {
                    this.setScreen(1);
                    break;
                }
                case 2: {
                    this.setScreen(22);
                    break;
                }
                case 3: {
                    this.setScreen(8);
                    break;
                }
                case 4: {
                    this.setScreen(9);
                    break;
                }
                case 5: {
                    this.midlet.destroyApp(false);
                }
            }
        }
        MainCanvas.resetKeys();
    }

    /**
     * Navigation follows updateMainMenu over four rows. Resuming returns to screen 5 with audio
     * restarted, and the world is kept in every case.
     */
    private final void updatePauseMenu() {
        if (MainCanvas.keyAction == 2) {
            --this.selection;
            if (this.selection < 0) {
                this.selection = 3;
            }
        } else if (MainCanvas.keyAction == 8) {
            ++this.selection;
            if (this.selection > 3) {
                this.selection = 0;
            }
        } else if (this.isConfirmPressed()) {
            switch (this.selection) {
                case 0: {
                    this.setScreen(5);
                    GameUtil.resumeAudio();
                    break;
                }
                case 1: {
                    this.setScreen(23);
                    break;
                }
                case 2: {
                    this.setScreen(16);
                    break;
                }
                case 3: {
                    this.setScreen(3);
                }
            }
        }
        MainCanvas.resetKeys();
    }

    /**
     * Only sets screen 24; the next paint turns that into setScreen(2), so the loader thread is
     * started from paint rather than from the caller.
     */
    public final void selectLevel(int idx) {
        this.level = idx;
        this.setScreen(24);
    }

    final int getLevel() {
        return this.level;
    }

    /**
     * Clamps an unset or negative record 13, such as -1, to level 0.
     */
    private final void loadProgress() {
        this.level = GameUtil.getRecord(13);
        this.level = Math.max(0, this.level);
    }

    /**
     * Every change of screen passes through here and always ends with resetKeys, so the key that
     * caused the change does not act on the new screen. Loader screens 13, 1 and 2 clear loaded
     * and assign screen before starting the thread, because run chooses its loader from screen.
     * Codes not listed only reset the keys.
     */
    public final void setScreen(int _screen) {
        switch (_screen) {
            case 13: {
                this.screen = 13;
                this.loaded = false;
                new Thread(this).start();
                break;
            }
            case 1: {
                this.screen = 1;
                this.loadProgress();
                // initLevel resets progress and phase on this thread before the loader starts
                // calling advanceLoading.
                this.initLevel();
                this.loaded = false;
                new Thread(this).start();
                break;
            }
            case 2: {
                this.screen = 2;
                this.initLevel();
                this.loaded = false;
                new Thread(this).start();
                break;
            }
            case 5: {
                this.screen = 5;
                break;
            }
            case 6: {
                this.screen = 6;
                break;
            }
            case 3: {
                this.screen = 3;
                this.selection = 0;
                break;
            }
            case 4: {
                this.screen = 4;
                this.selection = 0;
                break;
            }
            case 7: {
                // onLevelFinished sets the screen itself, to 7, 25 or 21, depending on the level.
                this.onLevelFinished();
                break;
            }
            case 0: {
                this.screen = 0;
                this.phase = 0;
                break;
            }
            case 8: 
            case 16: {
                this.text = null;
                this.screen = _screen;
                this.phase = 0;
                this.text = GameUtil.loadText("/res/text.bin", 0);
                break;
            }
            case 9: {
                this.text = null;
                this.phase = 0;
                this.text = GameUtil.loadText("/res/text.bin", 1);
                this.screen = 9;
                break;
            }
            // After this logoImages is null, so screens 0 and 20 and a second loadResources would
            // all fail on it.
            case 10: {
                for (int i = 0; i < this.logoImages.length; ++i) {
                    this.logoImages[i] = null;
                }
                this.logoImages = null;
                this.screen = 10;
                break;
            }
            case 11: {
                this.screen = 11;
                break;
            }
            case 12: {
                this.screen = 12;
                break;
            }
            case 17: {
                this.screen = 17;
                break;
            }
            case 18: {
                this.screen = 18;
                break;
            }
            case 19: {
                this.screen = 19;
                break;
            }
            case 20: {
                this.screen = 20;
                break;
            }
            case 21: {
                this.screen = 21;
                break;
            }
            case 22: {
                this.screen = 22;
                break;
            }
            case 23: {
                this.screen = 23;
                break;
            }
            case 24: {
                this.screen = 24;
            }
        }
        MainCanvas.resetKeys();
    }

    /**
     * levelActions has 13 entries, so level must be 0..12. Case 1 sets screen 25 directly without
     * resetting keys; the next paint turns it into setScreen(1), which reloads from the saved
     * record.
     */
    private final void onLevelFinished() {
        switch (MainCanvas.levelActions[this.level]) {
            case 0: {
                this.finishLevel();
                break;
            }
            case 1: {
                this.screen = 25;
                this.saveGame(1);
                break;
            }
            case 2: {
                this.setScreen(21);
            }
        }
    }

    /**
     * Records 13, 14 and 15 hold level, lives and volume, while record slots 0..12 hold one state
     * per level, indexed by level.
     */
    private final void saveGame(int state) {
        GameUtil.setRecord(13, this.level);
        GameUtil.setRecord(14, this.world.getStats().getLives());
        GameUtil.setRecord(this.level, state);
        GameUtil.saveRecords();
    }

    /**
     * A level finished with the extra-life flag gets applyBonus(36) and state 1 saved; any other
     * finish saves state 2.
     */
    private final void finishLevel() {
        int state;
        this.screen = 7;
        PlayerStats stats = this.world.getStats();
        if (stats.hasExtraLife()) {
            stats.applyBonus(36);
            state = 1;
        } else {
            state = 2;
        }
        this.saveGame(state);
    }

    /**
     * Runs on the thread started by setScreen: screen 13 loads shared resources, 1 the map for the
     * saved level, 2 the level from selectLevel.
     */
    public final void run() {
        switch (this.screen) {
            case 13: {
                this.loadResources();
                break;
            }
            case 1: {
                this.loadMap();
                break;
            }
            case 2: {
                this.loadSelectedLevel();
            }
        }
        // Set once the loader returns, even when it failed. The loading screens move on as soon as
        // they see it: to play, or without a world to the main menu.
        this.loaded = true;
    }

    /**
     * Refills both animation rows from index 0, so repeated calls overwrite rather than grow:
     * sheet 0 animation 7 at baseY, and sheet 39 animation 0 at endY.
     */
    private void initLevel() {
        this.progress = 0;
        this.phase = 0;
        this.animCount = 0;
        this.animations[this.animCount][0] = 0;
        this.animations[this.animCount][1] = 7;
        this.animations[this.animCount][2] = 0;
        this.animations[this.animCount][3] = 20;
        this.animations[this.animCount][4] = this.baseY;
        ++this.animCount;
        this.animations[this.animCount][0] = 39;
        this.animations[this.animCount][1] = 0;
        this.animations[this.animCount][2] = 0;
        this.animations[this.animCount][3] = 20;
        this.animations[this.animCount][4] = this.endY;
        ++this.animCount;
    }

    /**
     * Entries 0..4 of logo.bin are the splash images and entry 5 is the shared background. Sheet
     * 39 is loaded without keeping a reference; drawProgressBar later fetches it through
     * SpriteSheet.get.
     */
    private final void loadResources() {
        for (int i = 0; i < this.logoImages.length; ++i) {
            this.logoImages[i] = GameUtil.loadImage("/res/logo.bin", i);
        }
        this.background = GameUtil.loadImage("/res/logo.bin", 5);
        this.sprites = ImageSet.load(1);
        this.playerSheet = SpriteSheet.load(0);
        SpriteSheet.load(39);
        GameUtil.init();
        GameUtil.loadRecords();
        this.volume = GameUtil.getRecord(15);
        // layoutMetrics reads sizes from sprites and playerSheet, so both must be loaded above.
        this.layoutMetrics();
    }

    /**
     * With titleHeight 40 and fontHeight 14, contentHeight is 165, menuSpacing is (165 - 84) / 7 =
     * 11 and pauseMenuSpacing is (165 - 56) / 5 = 21, both truncated. slideX and titleY start just
     * off the left and top edges.
     */
    private final void layoutMetrics() {
        this.slideX = -this.sprites.getWidth(0);
        this.targetX = (208 - this.sprites.getWidth(0)) / 2;
        this.titleX = (208 - this.sprites.getWidth(21)) / 2;
        this.titleY = -this.sprites.getHeight(21);
        this.titleRestY = (this.sprites.getHeight(0) - this.sprites.getHeight(21)) / 2 - 2;
        this.titleHeight = this.sprites.getHeight(0);
        this.baseY = 178;
        this.playerHeight = this.playerSheet.heights[0];
        this.endY = this.baseY + this.playerHeight;
        int contentHeight = 208 - this.titleHeight - 3;
        this.menuSpacing = (contentHeight - GameUtil.fontHeight * 6) / 7;
        this.pauseMenuSpacing = (contentHeight - GameUtil.fontHeight * 4) / 5;
        this.scrollBarWidth = this.sprites.getHeight(24);
        this.scrollBarOffset = this.sprites.getWidth(24);
    }

    /**
     * Each of the three advanceLoading calls adds one step, so a full load ends with phase 3 and
     * progress 168, the full inner bar width.
     */
    private final void loadMap() {
        try {
            Thread.sleep(100);
            // Any earlier world is released before the next level loads. When anything below
            // fails, the world is dropped, and run still sets loaded.
            if (this.world != null) {
                this.world.release();
                this.world = null;
            }
            GameWorld.loadLevel(13);
            this.advanceLoading();
            GameWorld.loadCommon();
            this.advanceLoading();
            this.world = GameWorld.create();
            this.world.start();
            this.advanceLoading();
        }
        catch (Exception ex) {
            this.world = null;
        }
    }

    /**
     * Same steps as loadMap, but loads this.level, with the level and common loads placed between
     * SpriteSheet.beginLoad and endLoad.
     */
    private final void loadSelectedLevel() {
        try {
            Thread.sleep(100);
            if (this.world != null) {
                this.world.release();
                this.world = null;
            }
            SpriteSheet.beginLoad();
            GameWorld.loadLevel(this.level);
            this.advanceLoading();
            GameWorld.loadCommon();
            this.advanceLoading();
            SpriteSheet.endLoad();
            this.world = GameWorld.create();
            this.world.start();
            this.advanceLoading();
        }
        catch (Exception ex) {
            this.world = null;
        }
    }

    /**
     * Runs on the loader thread: step n sets progress to n * 56, and drawProgressBar then climbs
     * 14 px per paint toward the next cap. After step 2, for example, progress is 112 and the cap
     * is 168. The yield lets the paint thread run between loader steps.
     */
    private final void advanceLoading() {
        ++this.phase;
        this.progress = this.phase * 56;
        Thread.yield();
    }

    // Maps a raw key code to a game action; left and right also remember the pending key.
    private int keyToAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            // Action numbers follow the keypad digit of each group: 2, 8, 4 and 6 for the
            // directions, 5 for the centre. The positive codes 1, 6, 2 and 5 equal Canvas's UP,
            // DOWN, LEFT and RIGHT game-action constants.
            case -1: 
            case 1: 
            case Canvas.KEY_NUM2: {
                action = 2;
                break;
            }
            case -4: 
            case 5: 
            case Canvas.KEY_NUM6: {
                action = 6;
                MainCanvas.pendingKey = 6;
                break;
            }
            case -2: 
            case 6: 
            case Canvas.KEY_NUM8: {
                action = 8;
                break;
            }
            case -5: 
            case Canvas.KEY_NUM5: {
                action = 5;
                break;
            }
            // -6 and -7 are the FullCanvas soft keys. Their actions are the values checked by
            // isSelectPressed and isCancelPressed. Action 0 covers both key 0 and unknown
            // keys.
            case -6: {
                action = 262144;
                break;
            }
            case -7: {
                action = 524288;
                break;
            }
            case Canvas.KEY_NUM0: {
                action = 0;
                break;
            }
            case Canvas.KEY_NUM1: {
                action = 1;
                break;
            }
            case Canvas.KEY_NUM3: {
                action = 3;
                break;
            }
            case -3: 
            case 2: 
            case Canvas.KEY_NUM4: {
                action = 4;
                MainCanvas.pendingKey = 4;
                break;
            }
            case Canvas.KEY_STAR: {
                action = 10;
                break;
            }
            case Canvas.KEY_NUM7: 
            case Canvas.KEY_NUM9: {
                action = 7;
                break;
            }
            default: {
                action = 0;
            }
        }
        return action;
    }

    public final void keyPressed(int keyCode) {
        // During play, soft key -6 opens the pause menu instead of acting as select. Otherwise the
        // new action replaces any action not yet read.
        if (this.isBackKey(keyCode) && (this.screen == 5 || this.screen == 6)) {
            this.setScreen(4);
            return;
        }
        MainCanvas.keyAction = this.translateKey(keyCode);
    }

    private final int translateKey(int key) {
        return this.keyToAction(key);
    }

    private final boolean isBackKey(int key) {
        if (key == -6) {
            return true;
        }
        return false;
    }

    private final boolean isSelectPressed() {
        if (MainCanvas.keyAction == 262144) {
            return true;
        }
        return false;
    }

    private final boolean isCancelPressed() {
        if (MainCanvas.keyAction == 524288) {
            return true;
        }
        return false;
    }

    /**
     * True for the select soft key or key 5; screens that accept only select use isSelectPressed.
     */
    private final boolean isConfirmPressed() {
        if (this.isSelectPressed() || this.isFivePressed()) {
            return true;
        }
        return false;
    }

    private final boolean isFivePressed() {
        if (MainCanvas.keyAction == 5) {
            return true;
        }
        return false;
    }

    /**
     * Value passed to GameUtil.drawSoftKey as its second argument.
     */
    private final int firstOption() {
        return 0;
    }

    private final int secondOption() {
        return 1;
    }

    /**
     * Matches the y of 3 at which header sprite 0 is drawn on every screen here.
     */
    public static final int getTopY() {
        return 3;
    }

    /**
     * Alternates between 188 and 190 on successive paints, following the low bit of frameCount.
     */
    public static final int getBlinkY() {
        return 188 + ((MainCanvas.frameCount & 1) == 0 ? 0 : 2);
    }

    /**
     * Checks the same six codes that keyToAction maps to actions 4 and 6.
     */
    private boolean isLeftRightKey(int keyCode) {
        if (keyCode != -3 && keyCode != Canvas.KEY_NUM4 && keyCode != 2 && keyCode != 5 && keyCode != -4 && keyCode != Canvas.KEY_NUM6) {
            return false;
        }
        return true;
    }

    /**
     * Any release clears keyAction, but pendingKey is kept unless the released key is left or
     * right. If right is held and 5 is tapped, releasing 5 leaves pendingKey at 6 for
     * applyPendingKey.
     */
    public final void keyReleased(int key) {
        if (this.isLeftRightKey(key)) {
            MainCanvas.pendingKey = 3840;
        }
        MainCanvas.keyAction = 3840;
    }

    public static final int getKeyAction() {
        return MainCanvas.keyAction;
    }

    /**
     * Restores a held left or right into keyAction, or 3840 when none is held, and returns it.
     */
    public static final int applyPendingKey() {
        MainCanvas.keyAction = MainCanvas.pendingKey;
        return MainCanvas.keyAction;
    }

    /**
     * 3840 is the shared no-key value; keyToAction never returns it, so it cannot match any action
     * test.
     */
    public static final void resetKeys() {
        MainCanvas.pendingKey = 3840;
        MainCanvas.keyAction = 3840;
    }

    /**
     * Clears both key fields only when action is still the current one, so a newer key is left in
     * place.
     */
    public static final void consumeKey(int action) {
        if (MainCanvas.keyAction == action) {
            MainCanvas.resetKeys();
        }
    }

    /**
     * Audio is paused on every hide, but only screen 5 is switched to the pause menu.
     */
    public final void hideNotify() {
        GameUtil.pauseAudio();
        if (this.screen == 5) {
            this.setScreen(4);
        }
    }

    // Drops the title in from above and lets it bounce until it rests.
    public final int stepBounce() {
        if (this.bounceSpeed == 0) {
            this.bounceSpeed = 8;
        }
        this.bounceSpeed += 1;
        this.titleY += this.bounceSpeed;
        if (this.titleY >= this.titleRestY) {
            // On reaching the rest line, a moving title reverses at half speed: 20 becomes -10,
            // and the +1 per frame then slows the rise. Only a speed of exactly 0 at this check
            // snaps the title to rest.
            if (Math.abs(this.bounceSpeed) >= 1) {
                this.bounceSpeed = -(this.bounceSpeed >> 1);
            } else {
                this.bounceSpeed = 0;
                this.titleY = this.titleRestY;
            }
        }
        return this.titleY;
    }

    /**
     * Moves 8 px per call and clamps at targetX. From -100 toward 54, the twentieth call gives 60,
     * which is clamped to 54.
     */
    private int slideIn() {
        this.slideX += 8;
        if (this.slideX >= this.targetX) {
            this.slideX = this.targetX;
        }
        return this.slideX;
    }
}
