/*
 * Draws frames cut from one shared sheet image. Each frameRects entry packs a frame's width,
 * height and x and y position in the sheet as four unsigned bytes, high byte first, so each value
 * lies in 0..255. Drawing clips to the frame and offsets the whole sheet so that frame lands at
 * the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSet {

    public short flags;
    public int[] frameRects;
    public Image image;

    public FrameSet() {
        flags = 0;
    }

    /**
     * Clips to the frame size and shifts the whole image so the frame lands at x,y. The
     * clip stays set afterwards.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame) {
        int rect = frameRects[frame];
        // E.g. an entry of 0x10200408 gives w 16, h 32, ox 4, oy 8.
        int w = (rect >> 24) & 0xff;
        int h = (rect >> 16) & 0xff;
        int ox = (rect >> 8) & 0xff;
        int oy = rect & 0xff;
        g.setClip(x, y, w, h);
        g.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrameClipped(Graphics g, int x, int y, int srcX, int srcY, int width, int height, int frame) {
        int rect = frameRects[frame];
        int fw = (rect >> 24) & 0xff;
        int fh = (rect >> 16) & 0xff;
        int ox = (rect >> 8) & 0xff;
        int oy = rect & 0xff;
        // Skips srcX and srcY pixels into the frame and clips to the smaller of what remains and
        // width or height; e.g. fw 16, srcX 4 and width 20 give a clip 12 wide, with the sheet
        // shifted 4 more pixels left.
        int clipW = fw - srcX;
        int clipH = fh - srcY;
        int adjX = ox + srcX;
        int adjY = oy + srcY;
        if (width < clipW) clipW = width;
        if (height < clipH) clipH = height;
        g.setClip(x, y, clipW, clipH);
        g.drawImage(image, x - adjX, y - adjY, Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameWidth(int frame) {
        return (frameRects[frame] >> 24) & 0xff;
    }

    public final int getFrameHeight(int frame) {
        return (frameRects[frame] >> 16) & 0xff;
    }

    public void release() {
        frameRects = null;
        image = null;
    }
}
