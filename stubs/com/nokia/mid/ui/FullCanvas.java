/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas that is
 * full screen from its constructor. Nothing else of it is used.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * The real class declares soft-key code constants such as KEY_SOFTKEY1, but this stub has none.
 */
public abstract class FullCanvas
extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
