/*
 * Draws one frame of a sprite sheet taken from a FrameSet. Each call clips to the frame's size at
 * (x, y) and shifts the whole sheet so that the frame lands there, optionally mirrored or turned.
 * The constructor keeps the sheet's size and a Sprite over it, then drops its own image reference;
 * release drops the rest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrame extends FrameSet
{
	public Sprite sprite;
	public int width;
	public int height;

	public SpriteFrame(FrameSet frameSet)
	{
		super();

		if (frameSet == null)
		{
			this.flags = 0;
			return;
		}

		this.flags = frameSet.flags;
		this.frameRects = frameSet.frameRects;
		this.image = frameSet.image;
		this.sprite = new Sprite(this.image);

		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.image = null;
	}

	public final void drawFrame(Graphics gfx, int x, int y, int frameIndex, int transform)
	{
		int offsetX;
		int offsetY;
		int width;
		int height;

		// each frame rect packs width, height, x and y into one byte each
		{
			width = (this.frameRects[frameIndex] >> 24) & 0xFF;
			height = (this.frameRects[frameIndex] >> 16) & 0xFF;
			offsetX = (this.frameRects[frameIndex] >> 8) & 0xFF;
			offsetY = this.frameRects[frameIndex] & 0xFF;
		}

		gfx.setClip(x, y, width, height);

		int refPxX = 0;
		int refPxY = 0;

		// For horizontal mirroring (2), vertical mirroring (1) or a half turn (3), the offset is
		// counted from the far edge. On a 64 px sheet, a frame at 16 that is 16 wide moves to 32.
		if (transform == 2 || transform == 3)
		{
			offsetX = (this.width - offsetX) - width;
			refPxX = this.width;
		}

		if (transform == 1 || transform == 3)
		{
			offsetY = (this.height - offsetY) - height;
			refPxY = this.height;
		}

		this.sprite.setRefPixelPosition(refPxX, refPxY);
		this.sprite.setTransform(transform);
		this.sprite.setPosition(x - offsetX, y - offsetY);
		this.sprite.paint(gfx);
	}

	public final void release()
	{
		this.frameRects = null;
		this.image = null;
		this.sprite = null;
	}
}
