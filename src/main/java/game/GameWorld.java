/*
 * Runs one platform level, or the level-select map, on a 13 by 12 grid of 16 px tiles. loadLevel
 * reads a level's text into static state and create copies it into a new world, so loadLevel must
 * come first. start then sets the lives, the map pointer and the player, and starts the music.
 * Each frame, update reads the key action, moves the player and changes screen on an exit, a
 * hazard or a fall, and draw paints the tiles, the player and the status line.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameWorld {
    // The level that create builds next: 0 to 12 a level, 13 the level-select map.
    private static int loadedLevel;
    // Its tiles, 13 columns by 12 rows of 16 px under the status line: '#' ground, '*' an item,
    // '^' a hazard, '>' the exit, '@' the player's start and, on the map, 'a' to 'm' levels 0 to
    // 12.
    private static String levelData;
    private int level;
    private char[] tiles;
    private PlayerStats stats;
    private int mapIndex;
    private int px;
    private int py;
    private int vx;
    private int vy;
    private boolean onGround;
    private int transform;
    private int step;

    public static final void loadLevel(int n) throws IOException {
        InputStream in = GameWorld.class.getResourceAsStream("/res/level" + n + ".txt");
        StringBuffer data = new StringBuffer();
        int c;
        // Only bytes above 32 are kept, so spaces and line breaks in the file are dropped and the
        // grid's 156 characters run on as one string.
        while ((c = in.read()) >= 0) {
            if (c > 32) {
                data.append((char) c);
            }
        }
        in.close();
        GameWorld.levelData = data.toString();
        GameWorld.loadedLevel = n;
    }

    // The player and the tiles; the loading screen draws them too.
    public static final void loadCommon() {
        SpriteSheet.load(0);
        SpriteSheet.load(39);
    }

    public static final GameWorld create() {
        GameWorld world = new GameWorld();
        world.level = GameWorld.loadedLevel;
        // Each world gets its own copy, so items taken in one run are back when the level is built
        // again.
        world.tiles = GameWorld.levelData.toCharArray();
        world.stats = new PlayerStats();
        // The required score is the number of items.
        for (int i = 0; i < world.tiles.length; ++i) {
            if (world.tiles[i] == '*') {
                ++world.stats.requiredScore;
            }
        }
        return world;
    }

    public final void start() {
        this.stats.lives = GameUtil.getRecord(14);
        this.mapIndex = MainCanvas.getInstance().getLevel();
        this.placePlayer();
        GameUtil.resumeAudio();
    }

    public final void release() {
        GameUtil.pauseAudio();
    }

    public final PlayerStats getStats() {
        return this.stats;
    }

    // On the map the player stands over the chosen level, in a level at its start.
    private final void placePlayer() {
        String data = String.valueOf(this.tiles);
        // On the map the player stands one row above the level's letter. Example: a letter at
        // index 43 gives i = 30, column 4, row 2, so px = 66 and py = 32. The 2 px inset centres
        // the 12 px box in its tile.
        int i = this.level == 13 ? data.indexOf('a' + this.mapIndex) - 13 : data.indexOf('@');
        this.px = (i % 13 << 4) + 2;
        this.py = i / 13 << 4;
        this.vx = 0;
        this.vy = 0;
    }

    public final void update() {
        int action = MainCanvas.getKeyAction();
        // A left or right key still held after another key is released walks on.
        if (action == 3840) {
            action = MainCanvas.applyPendingKey();
        }
        if (this.level == 13) {
            if (action == 4 || action == 6) {
                // Adding 12 modulo 13 steps back one with wrap-around: 0 goes to 12, and 12 plus 1
                // goes to 0.
                this.mapIndex = (this.mapIndex + (action == 4 ? 12 : 1)) % 13;
                this.placePlayer();
                MainCanvas.consumeKey(action);
            } else if (action == 5) {
                MainCanvas.getInstance().selectLevel(this.mapIndex);
            }
            return;
        }
        if (action == 4 || action == 6) {
            this.vx = action == 4 ? -3 : 3;
            this.transform = action == 4 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        } else if (this.onGround) {
            this.vx = 0;
        }
        if ((action == 2 || action == 5) && this.onGround) {
            this.vy = -10;
        }
        // Gravity adds 1 a frame up to 8. A jump at -10 rises 9 + 8 + ... + 1 = 45 px before it
        // falls.
        this.vy = Math.min(this.vy + 1, 8);
        ++this.step;
        this.move(this.vx, 0);
        this.onGround = false;
        // The horizontal move comes first, then the vertical one. A blocked vertical move while
        // falling lands the player; a blocked rise only ends the rise.
        if (!this.move(0, this.vy)) {
            this.onGround = this.vy > 0;
            this.vy = 0;
        }
        int item = this.find('*', this.px, this.py);
        if (item >= 0) {
            this.tiles[item] = '.';
            ++this.stats.score;
        }
        // A hazard, or dropping to y 192 below the grid, costs a life. The player restarts at '@'
        // until no lives are left.
        if (this.find('^', this.px, this.py) >= 0 || this.py >= 192) {
            if (--this.stats.lives <= 0) {
                MainCanvas.getInstance().setScreen(19);
            } else {
                this.placePlayer();
            }
        } else if (this.find('>', this.px, this.py) >= 0) {
            MainCanvas.getInstance().setScreen(7);
        }
    }

    // Moves the player a pixel at a time along one axis; false when ground or the screen's side
    // stops it.
    private final boolean move(int dx, int dy) {
        for (int i = Math.abs(dx + dy); i > 0; --i) {
            int x = this.px + (dx > 0 ? 1 : (dx < 0 ? -1 : 0));
            int y = this.py + (dy > 0 ? 1 : (dy < 0 ? -1 : 0));
            // An x above 196 would push the 12 px box past the 208 px edge. y is not bounded here,
            // since find ignores rows outside the grid.
            if (x < 0 || x > 196 || this.find('#', x, y) >= 0) {
                return false;
            }
            this.px = x;
            this.py = y;
        }
        return true;
    }

    // The index of a tile c under the player's 12 x 16 box at x, y, or -1.
    private final int find(char c, int x, int y) {
        for (int corner = 0; corner < 4; ++corner) {
            int cx = x + (corner & 1) * 11;
            int cy = y + (corner >> 1) * 15;
            // Rows above or below the grid are skipped. Columns stay 0 to 12 because move keeps x
            // within 0 to 196.
            if (cy >= 0 && cy < 192 && this.tiles[(cy >> 4) * 13 + (cx >> 4)] == c) {
                return (cy >> 4) * 13 + (cx >> 4);
            }
        }
        return -1;
    }

    public final void draw(Graphics g) {
        SpriteSheet tileSheet = SpriteSheet.get(39);
        SpriteSheet player = SpriteSheet.get(0);
        g.setClip(0, 0, 208, 208);
        GameUtil.fillRect(g, 0, 0, 208, 208, 3171500);
        for (int i = 0; i < this.tiles.length; ++i) {
            int x = i % 13 << 4;
            int y = 16 + (i / 13 << 4);
            // The characters '#', '*', '^' and '>' select tile sheet actions 0 to 3. Any other
            // character shows only the background.
            int action = "#*^>".indexOf(this.tiles[i]);
            if (action >= 0) {
                tileSheet.draw(g, x, y, action, 0, 0);
            } else if (this.tiles[i] >= 'a' && this.tiles[i] <= 'm') {
                // A level on the map, its frame the state saved in its record slot.
                tileSheet.draw(g, x, y, 4, GameUtil.getRecord(this.tiles[i] - 'a'), 0);
                this.drawNumber(g, this.tiles[i] - 'a' + 1, x + 2, y + 2);
            }
        }
        // The player uses action 2 while rising, 0 when standing and 1 when walking; step cycles
        // through that action's frames.
        int action = this.vy < 0 ? 2 : (this.vx == 0 ? 0 : 1);
        player.draw(g, this.px, 16 + this.py, action, this.step % player.getFrameCount(action), this.transform);
        // The map shows a panel with the chosen level in place of the lives and score.
        if (this.level == 13) {
            MainCanvas.getInstance().drawPanel(g, 10, 178, 188, 27);
            g.setColor(16765440);
            g.drawString("\u63095\u952e\u8fdb\u5165\u7b2c" + (this.mapIndex + 1) + "\u5173", 104, MainCanvas.getBlinkY(), 17);
            return;
        }
        g.setColor(16777215);
        g.drawString("\u751f\u547d", 4, MainCanvas.getTopY(), 20);
        this.drawNumber(g, this.stats.lives, 32, MainCanvas.getTopY());
        this.drawNumber(g, this.stats.score, 150, MainCanvas.getTopY());
        g.drawString("/", 172, MainCanvas.getTopY(), 20);
        this.drawNumber(g, this.stats.requiredScore, 180, MainCanvas.getTopY());
    }

    public final void drawNumber(Graphics g, int n, int x, int y) {
        g.setColor(16777215);
        g.drawString(String.valueOf(n), x, y, 20);
    }
}
