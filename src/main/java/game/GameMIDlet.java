/*
 * Starts the game. The first startApp builds the canvas and one frame thread, and every call shows
 * the canvas again. The thread repaints until destroyApp clears running, so each frame is one
 * paint plus a 60 ms sleep.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet
extends MIDlet implements Runnable {
    private MainCanvas canvas;
    private boolean running;

    protected final void startApp() {
        // Only the first start builds these, so a resume after pauseApp keeps the same canvas and
        // its one thread.
        if (this.canvas == null) {
            this.canvas = MainCanvas.create(this);
            this.running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.running = false;
        this.notifyDestroyed();
    }

    // paint is the whole game loop, so this thread only asks for a frame about every 60 ms.
    public final void run() {
        while (this.running) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            try {
                Thread.sleep(60);
            }
            catch (InterruptedException ex) {
            }
        }
    }
}
