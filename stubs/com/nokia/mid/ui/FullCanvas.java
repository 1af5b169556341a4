/*
 * Small replacement for the Nokia UI API's FullCanvas (no registry serves the Nokia UI API):
 * a MIDP 2.0 Canvas in full screen mode from its constructor on, so getWidth and getHeight
 * already give the whole screen in subclass field initialisers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
