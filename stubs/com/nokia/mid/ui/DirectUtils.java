// Stand-in for the Nokia UI API (com.nokia.mid.ui), which is not served: only the call the game
// makes, drawn through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }
}
