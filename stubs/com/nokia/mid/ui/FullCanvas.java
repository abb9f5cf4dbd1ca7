/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * A plain MIDP Canvas that puts itself in full-screen mode; the soft keys arrive through
 * keyPressed as -6 (left) and -7 (right), as on the phones this game was made for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
