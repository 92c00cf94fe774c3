/*
 * Maps a byte index to one of 14 PNG resource paths and loads that image on demand with
 * Image.createImage, requesting garbage collection after each successful load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
	public final String[] imagePaths;

	static
	{
		String[] dataFiles = {
			"/game.dat",
			"/midi.dat",
		};
	}

	public ImageBank()
	{
		String[] archiveFiles = {
			"/game.arc",
			"/midi.arc",
		};

		this.imagePaths = new String[] {
			"/iwtim.png",
			"/largeFont.png",
			"/logo.png",
			"/minifont.png",
			"/sFont.png",
			"/smallFont.png",
			"/stage00.png",
			"/stage01.png",
			"/stage02.png",
			"/stage03.png",
			"/stage04.png",
			"/stage05.png",
			"/stage06.png",
			"/title.png",
		};

		int[] fileOffsets = {
			0,
			878,
		};
	}

	/**
	 * Returns null for a negative index or an IOException; an index past the last path throws.
	 */
	public final Image loadImage(byte index)
	{
		if (index < 0)
		{
			return null;
		}

		Image image = null;

		try
		{
			image = Image.createImage(this.imagePaths[index]);
			System.gc();
		}
		catch (IOException exception)
		{
		}

		return image;
	}
}
