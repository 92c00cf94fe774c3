/*
 * Draws text from bitmap font sheets and holds the screen metrics, background music and a picture
 * array for the rest of the program. Each glyph is found by character code − 32 in a per-font
 * width table and drawn by clipping to one cell and offsetting the whole sheet image. The measure
 * methods sum the same widths so the centring helpers can place strings. Until screenHeight is
 * set, as updateLayout does, every text call returns without drawing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class TextRenderer
{
	public ImageBank imageBank;
	public Image[] pictures;
	public byte[] scratch;
	public boolean busy;
	public boolean ready;
	public int splashPage;
	public int splashTimer;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int thirdWidth;
	public int thirdHeight;
	public Player midiPlayer;
	public MainCanvas canvas;
	public Image fontAlt;
	public Image fontSmall;
	public Image fontMain;
	public byte[] glyphWidthsSmall;
	public byte[] glyphWidthsMain;
	public byte[] glyphWidthsExtra;
	public Image fontTiny;
	public byte[] glyphWidthsTiny;
	/**
	 * Set by drawWrappedText: true when its last line fell at or below maxY.
	 */
	public boolean overflow;
	/**
	 * Added to startY by drawWrappedText, so changing it scrolls wrapped text.
	 */
	public int lineOffset;
	/**
	 * Id of the playing track, or -1 for none.
	 */
	public int musicId;

	public TextRenderer()
	{
		this.scratch = new byte[4];

		for (int idx = 0; idx < 4; idx++)
		{
			this.scratch[idx] = 0;
		}

		// Width tables are indexed by character code − 32. The small and main tables cover 96
		// codes, the extra table 70 and the tiny table 59.
		this.glyphWidthsSmall = new byte[] {
			3, 2, 5, 7, 5, 8, 7, 2,
			3, 3, 3, 6, 2, 3, 2, 3,
			5, 4, 5, 5, 6, 5, 5, 5,
			5, 5, 2, 2, 5, 5, 5, 6,
			7, 7, 6, 6, 6, 5, 5, 6,
			6, 2, 6, 7, 5, 7, 6, 6,
			5, 6, 7, 5, 6, 6, 7, 10,
			7, 8, 5, 3, 3, 3, 6, 5,
			2, 5, 5, 5, 5, 5, 4, 5,
			5, 2, 3, 5, 2, 8, 5, 5,
			5, 5, 4, 4, 4, 5, 5, 9,
			5, 5, 4, 4, 1, 4, 8, 7
		};

		this.glyphWidthsMain = new byte[] {
			3, 1, 3, 6, 5, 9, 5, 1,
			2, 2, 3, 5, 1, 2, 1, 3,
			5, 3, 5, 5, 5, 5, 5, 5,
			5, 5, 1, 1, 5, 5, 5, 5,
			9, 7, 5, 5, 5, 5, 4, 6,
			5, 1, 4, 5, 4, 7, 5, 6,
			5, 6, 5, 5, 5, 5, 7, 9,
			5, 5, 4, 2, 3, 2, 4, 6,
			1, 5, 5, 5, 5, 5, 2, 5,
			5, 1, 2, 4, 1, 7, 5, 5,
			5, 5, 3, 5, 2, 5, 6, 9,
			5, 5, 4, 4, 1, 4, 5, 6
		};

		this.glyphWidthsExtra = new byte[] {
			5, 8, 4, 9, 5, 8, 4, 5,
			1, 7, 3, 5, 7, 7, 7, 7,
			7, 7, 9, 5, 5, 5, 5, 5,
			2, 2, 3, 3, 6, 5, 6, 6,
			6, 6, 6, 5, 5, 5, 5, 5,
			6, 5, 5, 5, 5, 5, 5, 9,
			5, 5, 5, 5, 5, 2, 2, 3,
			3, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5
		};

		this.glyphWidthsTiny = new byte[] {
			3, 1, 3, 5, 5, 5, 4, 1,
			2, 2, 3, 3, 2, 4, 1, 3,
			3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 1, 2, 3, 3, 3, 4,
			1, 4, 4, 4, 4, 4, 4, 4,
			4, 3, 4, 4, 4, 5, 4, 4,
			4, 4, 4, 4, 3, 4, 4, 5,
			4, 4, 4
		};

		this.lineOffset = 0;
		this.musicId = -1;
	}

	/**
	 * Breaks lines at the last space within 15 characters of the offset and ends a line early at a
	 * section sign. Lines move down 9 px; each is drawn only strictly between minY and maxY but
	 * always advances y. Example: "HELLO THERE WORLD AGAIN" breaks at the space at index 11 and
	 * draws "HELLO THERE". The 11 characters left fit, so "WORLD AGAIN" is drawn as the last line.
	 */
	public final void drawWrappedText(Graphics gfx, String content, int minY, int maxY, int startX, int startY)
	{
		final int charsPerLine = 15;
		int offset = 0;
		int y = startY;
		y += this.lineOffset;

		while (true)
		{
			int lineEnd = content.lastIndexOf(32, offset + charsPerLine);

			// The rest is taken whole when no space is found, when the offset has passed the end,
			// or when 15 or fewer characters remain.
			if (lineEnd == -1 || offset >= content.length() || offset + charsPerLine > content.length() - 1)
			{
				String remnant = content.substring(offset, content.length());

				// a section sign ends the current line early
				int breakIndex = remnant.indexOf("\u00a7");

				if (breakIndex != -1)
				{
					remnant = remnant.substring(0, breakIndex);
				}

				remnant = remnant.trim();

				if (y < maxY)
				{
					if (y > minY)
					{
						this.drawText(gfx, remnant, startX, y);
					}

					this.overflow = false;
				}
				else
				{
					this.overflow = true;
				}

				if (breakIndex == -1)
				{
					return;
				}

				// Skips the section sign and wraps the text after it as usual.
				offset += breakIndex + 1;
				y += 9;
				continue;
			}

			// lastIndexOf also searches before the offset, so a space there gives no usable break
			// and exactly 15 characters are cut.
			if (offset > lineEnd)
			{
				lineEnd = (offset + charsPerLine) - 1;
			}

			String chunk = content.substring(offset, lineEnd + 1);
			int newlineIndex = chunk.indexOf("\u00a7");

			if (newlineIndex != -1)
			{
				chunk = chunk.substring(0, newlineIndex);
				// lineEnd moves to the sign so that the next line starts after it.
				lineEnd = offset + newlineIndex;
			}

			chunk = chunk.trim();

			if (y < maxY)
			{
				if (y > minY)
				{
					this.drawText(gfx, chunk, startX, y);
				}

				this.overflow = false;
			}
			else
			{
				this.overflow = true;
			}

			offset = lineEnd + 1;
			y += 9;
		}
	}

	public final void drawText(Graphics gfx, String content, int x, int y)
	{
		this.drawGlyphs(gfx, content, x, y, false);
	}

	public final void drawTextAlt(Graphics gfx, String content, int x, int y)
	{
		this.drawGlyphs(gfx, content, x, y, true);
	}

	/**
	 * Both sheets share glyphWidthsMain and a 9 × 9 cell grid with 8 glyphs per column. 'A' (65)
	 * is index 33, which is column 4, row 1, so the sheet is drawn 36 px left and 9 px up behind a
	 * clip as wide as the glyph. Codes outside 32 to 127 draw nothing but advance by the previous
	 * glyph's width plus 1, or by 1 at the start.
	 */
	private void drawGlyphs(Graphics gfx, String content, int x, int y, boolean alt)
	{
		byte _scratch1 = 0;

		int penX = x;

		if (y < 0 || y >= this.screenHeight)
		{
			gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
			return;
		}

		for (int i = 0; i < content.length(); i++)
		{
			char charCode = content.charAt(i);
			int glyphIndex = charCode - 32;

			if (glyphIndex < 96 && glyphIndex >= 0)
			{
				_scratch1 = this.glyphWidthsMain[glyphIndex];
				gfx.setClip(penX, y, _scratch1, 9);

				if (alt)
				{
					gfx.drawImage(this.fontAlt, penX - ((glyphIndex >> 3) * 9), y - ((glyphIndex & 7) * 9), Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					gfx.drawImage(this.fontMain, penX - ((glyphIndex >> 3) * 9), y - ((glyphIndex & 7) * 9), Graphics.TOP | Graphics.LEFT);
				}
			}

			penX += _scratch1 + 1;
		}

		// Leaves the clip at the full screen, not at whatever the caller had set.
		gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Works like drawGlyphs with the small sheet, whose columns are 10 px apart and rows 9 px.
	 */
	public final void drawSmallText(Graphics gfx, String content, int x, int y)
	{
		byte _scratch2 = 0;
		int penX = x;

		if (y < 0 || y >= this.screenHeight)
		{
			gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
			return;
		}

		for (int i = 0; i < content.length(); i++)
		{
			char charCode = content.charAt(i);
			int glyphIndex = charCode - 32;

			if (glyphIndex < 96 && glyphIndex >= 0)
			{
				_scratch2 = this.glyphWidthsSmall[glyphIndex];
				gfx.setClip(penX, y, _scratch2, 9);

				gfx.drawImage(this.fontSmall, penX - ((glyphIndex >> 3) * 10), y - ((glyphIndex & 7) * 9), Graphics.TOP | Graphics.LEFT);
			}

			penX += _scratch2 + 1;
		}

		gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Unlike the other draw methods, it keeps and restores the caller's clip. The string is
	 * skipped unless its 5 px line fits the clip vertically. A glyph is drawn only when it lies
	 * fully inside the clip horizontally, but it still advances the pen. The sheet holds 4 glyphs
	 * per 5 px column; unknown codes neither draw nor advance.
	 */
	public final void drawTinyText(Graphics gfx, String content, int x, int y)
	{
		int penX = x;
		byte _scratch3 = 0;
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipRight = clipX + gfx.getClipWidth();
		int clipBottom = clipY + gfx.getClipHeight();

		if (y < 0 || y >= this.screenHeight)
		{
			gfx.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
			return;
		}

		if (y < clipY || y + 5 > clipBottom)
		{
			gfx.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
			return;
		}

		for (int i = 0; i < content.length(); i++)
		{
			char charCode = content.charAt(i);
			int glyphIndex = charCode - 32;

			if (glyphIndex < 59 && glyphIndex >= 0)
			{
				_scratch3 = this.glyphWidthsTiny[glyphIndex];

				if (penX >= clipX && penX + _scratch3 <= clipRight)
				{
					gfx.setClip(penX, y, _scratch3, 5);
					gfx.drawImage(this.fontTiny, penX - ((glyphIndex >> 2) * 5), y - ((glyphIndex & 3) * 5), Graphics.TOP | Graphics.LEFT);
				}

				penX += _scratch3 + 1;
			}
		}

		gfx.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
	}

	/**
	 * Each glyph counts its width plus a 1 px gap, trailing gap included, so glyphs of widths 5
	 * and 3 measure 10. An empty string measures 0.
	 */
	public final int measureText(String content)
	{
		byte _scratch1 = 0;
		int _scratch2 = 0;
		int totalWidth = 0;

		int len = content.length();

		for (int idx = 0; idx < len; idx++)
		{
			char charCode = content.charAt(idx);
			int glyphIndex = charCode - 32;

			// Codes above the main table use the extra table, which holds only 70 entries; codes
			// outside both keep the previous glyph's width, as drawing advances by it.
			if (glyphIndex < 96 && glyphIndex >= 0)
			{
				_scratch1 = this.glyphWidthsMain[glyphIndex];
			}
			else if (glyphIndex >= 96 && glyphIndex - 96 < this.glyphWidthsExtra.length)
			{
				_scratch1 = this.glyphWidthsExtra[glyphIndex - 96];
			}

			_scratch2 = _scratch1 + 1;
			totalWidth += _scratch2;
		}

		return totalWidth;
	}

	public final int measureSmall(String content)
	{
		int _scratch1 = 0;
		int _scratch2 = 0;
		int totalWidth = 0;

		int len = content.length();

		for (int idx = 0; idx < len; idx++)
		{
			char charCode = content.charAt(idx);
			int glyphIndex = charCode - 32;

			// An out-of-range code keeps the previous glyph's width, as drawing advances by it.
			if (glyphIndex < 96 && glyphIndex >= 0)
			{
				_scratch1 = this.glyphWidthsSmall[glyphIndex];
			}

			_scratch2 = _scratch1 + 1;
			totalWidth += _scratch2;
		}

		return totalWidth;
	}

	public final int measureTiny(String content)
	{
		byte _scratch1 = 0;
		int _scratch2 = 0;
		int totalWidth = 0;

		int len = content.length();

		for (int idx = 0; idx < len; idx++)
		{
			char charCode = content.charAt(idx);
			int glyphIndex = charCode - 32;

			if (glyphIndex < 59 && glyphIndex >= 0)
			{
				_scratch1 = this.glyphWidthsTiny[glyphIndex];
			}
			else
			{
				// Drawing gives unknown characters no advance, so they measure nothing.
				_scratch1 = -1;
			}

			_scratch2 = _scratch1 + 1;
			totalWidth += _scratch2;
		}

		return totalWidth;
	}

	/**
	 * Centres on centerX using the alt sheet. x = centerX − width / 2 rounded down, so a width of
	 * 41 starts 20 px left of centre.
	 */
	public final void drawTextCentered(Graphics gfx, String content, int y)
	{
		int width = this.measureText(content);
		this.drawTextAlt(gfx, content, this.centerX - (width >> 1), y);
	}

	public final void drawTextCenteredAlt(Graphics gfx, String content, int y)
	{
		int width = this.measureText(content);
		this.drawText(gfx, content, this.centerX - (width >> 1), y);
	}

	public final void drawSmallCentered(Graphics gfx, String content, int x, int y)
	{
		int width = this.measureSmall(content);
		this.drawSmallText(gfx, content, x - (width >> 1), y);
	}

	public final void drawCenteredX(Graphics gfx, String content, int x, int y)
	{
		int width = this.measureText(content);
		this.drawText(gfx, content, x - (width >> 1), y);
	}

	/**
	 * width and height are the outer size in pixels. drawRect covers one pixel more than its
	 * arguments, which is why the first decrement is needed, and the interior is two less each
	 * way. The fill is interior width × value / maxValue, so maxValue must be nonzero: width 50,
	 * value 3 and maxValue 4 give 48 × 3 / 4 = 36 px.
	 */
	public static void drawProgressBar(Graphics gfx, int x, int y, int width, int height, int borderColor, int bgColor, int fgColor, int value, int maxValue)
	{
		gfx.setClip(x, y, width + 30, height + 30);

		width--;
		height--;

		int paddingX = x + 1;
		int paddingY = y + 1;

		gfx.setColor(borderColor);
		gfx.drawRect(x, y, width, height);

		height--;
		width--;

		int barScale = (width * value) / maxValue;

		gfx.setColor(bgColor);
		gfx.fillRect(paddingX, paddingY, width, height);
		gfx.setColor(fgColor);
		gfx.fillRect(paddingX, paddingY, barScale, height);
	}

	/**
	 * musicId is cleared first so it reads -1 even if stop or close throws. Exceptions are
	 * swallowed, and midiPlayer keeps its closed reference.
	 */
	public final void stopMusic()
	{
		try
		{
			this.musicId = -1;

			if (this.midiPlayer != null)
			{
				this.midiPlayer.stop();
				this.midiPlayer.close();
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * pictures must be set. It is null afterwards, so it needs a new array before another call.
	 */
	public final void releaseImages()
	{
		for (int index2 = 0; index2 < this.pictures.length; index2++)
		{
			this.pictures[index2] = null;
		}

		this.pictures = null;
		System.gc();
	}

	/**
	 * Plays only when the options' soundOn flag is set; the same id is not restarted. Only id 0 has
	 * a stream, and a failed start leaves musicId at -1.
	 */
	public final void playMusic(int id)
	{
		if (this.canvas.saveManager.soundOn)
		{
			if (this.musicId == id)
			{
				return;
			}

			InputStream stream = null;

			this.stopMusic();

			try
			{
				switch (id)
				{
					case 0:
						stream = this.getClass().getResourceAsStream("/menu.mid");
						break;

					default:
						break;
				}

				// realize, prefetch and start follow the Player lifecycle order, and a loop count
				// of -1 repeats the track indefinitely.
				this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
				this.midiPlayer.realize();
				this.midiPlayer.setLoopCount(-1);
				this.midiPlayer.prefetch();
				this.midiPlayer.start();
				this.musicId = id;
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * The outline covers w + 1 by h + 1 pixels and the fill covers exactly its w − 1 by h − 1
	 * interior.
	 */
	public static void drawFramedRect(Graphics gfx, int x, int y, int w, int h, int outline, int fill)
	{
		gfx.setColor(outline);
		gfx.drawRect(x, y, w, h);

		gfx.setColor(fill);
		gfx.fillRect(x + 1, y + 1, w - 1, h - 1);
	}

	public final void fillScreen(int color, Graphics gfx)
	{
		// Resets the clip first so that an earlier clip cannot limit the fill.
		gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
		gfx.setColor(color);
		gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Reads the size from context but writes the offsets and size to this.canvas. Because
	 * screenWidth and screenHeight were just set from the same values, both offsets come out 0. A
	 * 240 × 320 screen gives a centre of (120, 160) and thirds of 80 and 106.
	 */
	public void updateLayout(MainCanvas context)
	{
		int scaleW = context.getWidth();
		int scaleH = context.getHeight();

		this.screenWidth = scaleW;
		this.screenHeight = scaleH;

		this.canvas.offsetX = (scaleW - this.screenWidth) / 2;
		this.canvas.offsetY = (scaleH - this.screenHeight) / 2;

		this.canvas.width = this.screenWidth;
		this.canvas.height = this.screenHeight;

		this.centerX = this.screenWidth >> 1;
		this.centerY = this.screenHeight >> 1;

		this.thirdWidth = this.screenWidth / 3;
		this.thirdHeight = this.screenHeight / 3;
	}
}
