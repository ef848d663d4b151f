// Stand-in for the Nokia UI API (com.nokia.mid.ui), which is not served: only the call the game
// makes, drawn through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Manipulation is a counter-clockwise rotation (0, 90, 180, 270), plus 8192 to flip
     * horizontally after it; 16384 alone flips vertically.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch(manipulation)
        {
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 8462: transform = Sprite.TRANS_MIRROR_ROT270; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 8282: transform = Sprite.TRANS_MIRROR_ROT90; break;
            default: transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
