/*
 * Plots several data series as line graphs inside a bordered box under a legend strip. The
 * constructor reads data row by row, with sample index row × columns + column, takes each column's
 * minimum and maximum, and scales every sample into a band of its own as a pixel offset in barY.
 * draw fills the background, prints the upper-cased labels with colour swatches through the font's
 * tiny-text calls, and joins each column's offsets into a polyline.
 */
import javax.microedition.lcdui.Graphics;

public final class BarChart
{
	public int[] barY;
	public int columns;
	public int innerWidth;
	public int innerHeight;
	public int totalSamples;
	public int unit;
	public int[] minValues;
	public int[] maxValues;
	public String[] labels;

	private FontRenderer font;
	private int padding;

	public BarChart(FontRenderer font, int[] data, String[] labels, int columns, int width, int height, byte rows)
	{
		this.columns = columns;
		this.innerWidth = width - 2;
		this.innerHeight = height - 2;
		this.font = font;
		this.labels = labels;

		this.padding = 5;

		this.totalSamples = rows * this.columns;

		// With no samples the arrays stay null and columns is 0, so draw paints only the box and
		// legend strip.
		if (this.totalSamples == 0)
		{
			this.columns = 0;
			return;
		}

		this.minValues = new int[this.columns];
		this.maxValues = new int[this.columns];
		this.labels = new String[this.columns];
		this.barY = new int[data.length];

		for (int column = 0; column < this.columns; column++)
		{
			this.minValues[column] = data[column];
			this.maxValues[column] = data[column];

			for (int sampleIdx = column; sampleIdx < this.totalSamples; sampleIdx += this.columns)
			{
				if (data[sampleIdx] < this.minValues[column])
				{
					this.minValues[column] = data[sampleIdx];
				}

				if (data[sampleIdx] > this.maxValues[column])
				{
					this.maxValues[column] = data[sampleIdx];
				}
			}

			this.labels[column] = labels[column].toUpperCase();
		}

		// With padding 5 this is (innerHeight − 14) / 2: a height of 100 gives innerHeight 98 and
		// unit 42, the full swing of one series.
		this.unit = (this.innerHeight - ((this.padding * 2) + 4)) / 2;

		for (int column = 0; column < this.columns; column++)
		{
			// minBase lifts a negative minimum to 0. A constant negative column is doubled so it
			// reaches a full unit, and an all-zero column plots at a third of a unit (5 of 15).
			// Every branch keeps the divisor positive.
			int minBase = 0;

			if (this.minValues[column] < 0)
			{
				if (this.minValues[column] == this.maxValues[column])
				{
					minBase = -2 * this.minValues[column];
				}
				else
				{
					minBase = -this.minValues[column];
				}
			}
			else if (this.minValues[column] == 0 && this.maxValues[column] == 0)
			{
				minBase = 5;
				this.maxValues[column] = 10;
			}

			for (int sampleIdx = column; sampleIdx < this.totalSamples; sampleIdx += this.columns)
			{
				this.barY[sampleIdx] = this.unit * (data[sampleIdx] + minBase) / (this.maxValues[column] + minBase);
			}
		}

		// This is the height left after the legend box and one unit, split among the columns: 98 −
		// 22 − 42 = 34, or 17 px each for two columns.
		int barHeight = ((this.innerHeight - ((this.padding * 4) + 2)) - this.unit) / this.columns;

		for (int column = 0; column < this.columns; column++)
		{
			for (int sampleIdx = column; sampleIdx < this.totalSamples; sampleIdx += this.columns)
			{
				// Column c's baseline is barHeight × (c + 1) above innerHeight + 3, and larger
				// values rise. A column 0 sample scaled to 42 gives 101 − 17 − 42 = 42.
				this.barY[sampleIdx] = ((this.innerHeight + 3) - (barHeight * (column + 1))) - this.barY[sampleIdx];
			}
		}
	}

	public final void draw(Graphics gfx, int x, int y)
	{
		// Sample row k is drawn at k × innerWidth / 27, so 28 rows span the width.
		final int maxChartWidth = 27;

		gfx.setClip(x, y, this.innerWidth + 2, this.innerHeight + 2);
		gfx.setColor(9466130);
		gfx.drawRect(x, y, this.innerWidth + 1, this.innerHeight + 1);

		++x;
		++y;

		gfx.setColor(15386744);
		gfx.fillRect(x, y, this.innerWidth, this.innerHeight);
		gfx.setColor(15983283);
		gfx.fillRect(x, y, (6 * this.innerWidth) / maxChartWidth + 1, this.innerHeight);
		gfx.fillRect(x + 1 + ((13 * this.innerWidth) / maxChartWidth), y, (7 * this.innerWidth) / maxChartWidth + 1, this.innerHeight);

		int childTextColour = 0xFF0000;

		gfx.setColor(9466130);
		gfx.drawRect(x + 1, y + 1, this.innerWidth - 3, (this.padding * 4) + 1);

		gfx.setColor(15263976);
		gfx.fillRect(x + 2, y + 2, this.innerWidth - 4, this.padding * 4);

		for (int column = 0; column < this.columns; column++)
		{
			gfx.setColor(childTextColour);

			if (column < 2)
			{
				// The 2 px swatch under each label is measureTiny − 1 wide, which drops the
				// trailing gap after the last glyph.
				gfx.fillRect(x + 3, (((y + this.padding) + 4) + ((column * 2) * this.padding)), this.font.measureTiny(this.labels[column]) - 1, 2);
				this.font.drawTinyText(gfx, this.labels[column], x + 3, ((y + 3) + ((column * 2) * this.padding)));
			}
			else
			{
				gfx.fillRect(((x + (this.innerWidth / 2)) - 2), (((y + this.padding) + 4) + (((column % 2) * 2) * this.padding)), this.font.measureTiny(this.labels[column]) - 1, 2);
				this.font.drawTinyText(gfx, this.labels[column], ((x + (this.innerWidth / 2)) - 2), ((y + 3) + (((column % 2) * 2) * this.padding)));
			}

			int firstIdx = column;

			int prevX = x;
			int prevY = y + this.barY[firstIdx];

			gfx.fillRect(prevX, prevY, 1, 1);

			int sampleIdx = firstIdx + this.columns;
			int xPos = 1;

			for (; sampleIdx < this.totalSamples; sampleIdx += this.columns)
			{
				int newX = x + (xPos * this.innerWidth) / maxChartWidth;
				int newY = y + this.barY[sampleIdx];

				gfx.drawLine(prevX, prevY, newX, newY);

				prevX = newX;
				prevY = newY;

				++xPos;
			}

			// next column gets the next colour of the cycle
			if (childTextColour == 0xFF0000)
			{
				childTextColour = 0x75ED7D;
			}
			else if (childTextColour == 0x75ED7D)
			{
				childTextColour = 0x6161BD;
			}
			else if (childTextColour == 0x6161BD)
			{
				childTextColour = 0x83BABB;
			}
			else
			{
				// Every column from the fifth on gets this colour.
				childTextColour = 0xCD6363;
			}
		}
	}
}
