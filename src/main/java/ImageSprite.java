/*
 * Draws one rectangular region of an Image, width by height starting at trimLeft, trimTop, by
 * clipping to the target rectangle and drawing the whole image shifted so that region falls inside
 * the clip. Transform codes 0 to 7 use bit 1 for a vertical flip, bit 2 for a horizontal flip and
 * bit 4 for swapped axes, and the offset and size getters follow the same bits so callers can lay
 * out a transformed sprite. drawRotated applies the transform through the Nokia DirectGraphics
 * API, while drawClipped draws the region unchanged. Both restore the caller's clip afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends SpriteBase
{
    /**
     * The offsets place the region relative to the draw point; trimLeft and trimTop locate it
     * inside the image.
     */
    public Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short extentX;
    public short extentY;
    public short spanX;
    public short spanY;
    short trimLeft;
    short trimTop;

    ImageSprite(Image image)
    {
        this.image = image;
    }

    public final void drawRotated(Graphics graphics, int x, int y, int transform)
    {
        // After the offsets, x and y are the top-left corner of the drawn box.
        x += getOffsetX(transform);
        y += getOffsetY(transform);

        short width = this.width;
        short height = this.height;
        short trimLeft = this.trimLeft;
        short trimTop = this.trimTop;
        // An empty region returns before the clip is touched.
        if(width <= 0 || height <= 0)
        {
            return;
        } else
        {
            Image image = this.image;
            // 20 is Graphics.TOP (16) plus Graphics.LEFT (4).
            int anchor = 20; //top | left
            int finalTransform = transform;
            int srcX = trimLeft;
            int srcY = trimTop;
            // map to the Nokia transform and move the source offset into the transformed image
            switch(transform)
            {
                case 1: 
                    finalTransform = 16384; // flip vertical
                    // Mirrors the source position in the flipped image, e.g. image height 100,
                    // region height 20, trimTop 10 gives srcY 70.
                    srcY = image.getHeight() - height - srcY;
                    break;

                case 2:
                    finalTransform = 8192; // flip horizontal
                    srcX = image.getWidth() - width - srcX;
                    break;

                case 3:
                    finalTransform = 180;
                    srcX = image.getWidth() - width - srcX;
                    srcY = image.getHeight() - height - srcY;
                    break;

                case 4:
                {
                    finalTransform = 8462; // flip horizontal, rotate 270
                    int tmp = srcY;
                    srcY = srcX;
                    srcX = tmp;
                    break;
                }

                case 5:
                {
                    finalTransform = 270;
                    int tmp = srcY;
                    srcY = srcX;
                    srcX = image.getHeight() - height - tmp;
                    break;
                }

                case 6:
                {
                    finalTransform = 90;
                    int tmp = srcX;
                    srcX = srcY;
                    srcY = image.getWidth() - tmp - width;
                    break;
                }

                case 7:
                {
                    finalTransform = 8282; // flip horizontal, rotate 90
                    int tmp = srcX;
                    srcX = image.getHeight() - srcY - height;
                    srcY = image.getWidth() - width - tmp;
                    break;
                }
            }

            // Codes 4 to 7 swap axes, so the on-screen box is height wide and width tall.
            if(transform > 3)
            {
                short tmp = width;
                width = height;
                height = tmp;
            }

            // The clip is saved because clipRect only narrows it; restoring it keeps this draw
            // from limiting the caller's later drawing.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, width, height);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Shifting by srcX and srcY puts the region's corner in the transformed image at x, y,
            // so only the region shows through the clip.
            directGraphics.drawImage(image, x - srcX, y - srcY, anchor, finalTransform);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * The transform only chooses the offsets here; the region is drawn without mirroring or
     * rotation and width and height are not swapped.
     */
    public final void drawClipped(Graphics graphics, int x, int y, int transform)
    {
        x += getOffsetX(transform);
        y += getOffsetY(transform);

        short width = this.width;
        short height = this.height;
        short trimLeft = this.trimLeft;
        short trimTop = this.trimTop;
        if(width <= 0 || height <= 0)
        {
            return;
        } else
        {
            Image image = this.image;
            int anchor = 0; //top | left

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - trimLeft, y - trimTop, anchor);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * True for codes 4 to 7, the ones that swap axes.
     */
    public static boolean isRotated(int transform)
    {
        return (transform & 4) != 0;
    }

    public final int getOffsetX(int transform)
    {
        // A horizontal flip mirrors the offset about the anchor, e.g. offsetX -5 with width 20
        // gives -15, so the box spans -15 to 5 instead of -5 to 15; with swapped axes offsetY and
        // bit 1 are used instead.
        return ((transform & 4) == 0)?
                ((transform & 2) == 0)?
                    offsetX:
                    -(offsetX + width):
                ((transform & 1) == 0)?
                    offsetY:
                    -(offsetY + height);
    }

    public final int getOffsetY(int transform)
    {
        // With swapped axes the vertical offset comes from offsetX and bit 2; otherwise from
        // offsetY and bit 1.
        return (transform & 4) != 0?
                ((transform & 2) == 0)?
                    offsetX:
                    -(offsetX + width):
                ((transform & 1) == 0)?
                    offsetY:
                    -(offsetY + height);
    }

    public final int getWidthFor(int transform)
    {
        // Returns the on-screen width, which is the stored height for codes 4 to 7.
        return (transform & 4) == 0? width : height;
    }

    public final int getHeightFor(int transform)
    {
        return (transform & 4) == 0? height : width;
    }
}
