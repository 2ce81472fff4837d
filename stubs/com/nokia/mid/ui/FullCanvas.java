/*
 * Stand-in for FullCanvas of the Nokia UI API, which no package registry serves: a MIDP 2.0
 * Canvas in full-screen mode. The key codes (-1..-4 arrows, -5 fire, -6/-7 soft keys) are the
 * ones MicroEmulator already sends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
