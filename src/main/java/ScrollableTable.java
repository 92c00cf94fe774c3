/*
 * Lays out text rows in a fixed number of columns inside a viewport and draws them with a scroll
 * offset and scrollbars. addRow splits each row into cells, widens columns to fit the widest
 * measured cell and grows the content height, then updateBounds recomputes the scroll flags and
 * resets the offset. scroll moves the offset five pixels at a time within the content bounds.
 * paint draws striped column backgrounds, the cells, row rules and proportional scrollbar thumbs
 * from that shared state. After release nulls the arrays, the methods that index them can no
 * longer be used.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableTable {
  private short viewWidth;
  private short viewHeight;
  private int rowGap;
  private FontRenderer renderer;
  private String[] cells;
  private boolean[] rowRules;
  private boolean[] headerRows;
  /**
   * True until the first data row is measured. That row sets every column width outright, even
   * below the initial 20, and the stretching in updateBounds waits until it has been measured.
   */
  private boolean firstCell;
  private short[] columnWidths;
  public boolean canScrollUp;
  public boolean canScrollDown;
  public boolean canScrollLeft;
  public boolean canScrollRight;
  private int columnCount;
  private int maxRows;
  private int rowCount;
  private int scrollX;
  private int scrollY;
  private int contentWidth;
  private int contentHeight;

  public ScrollableTable(FontRenderer fontRenderer, int columns, int rows, int width, int height) {
    // The viewport is 6 pixels smaller than the given area in each direction, and paint draws the
    // scrollbars in that margin.
    this.viewHeight = (short) (height - 6);
    this.viewWidth = (short) (width - 6);
    this.renderer = fontRenderer;
    this.columnCount = columns;
    this.maxRows = rows;
    this.rowGap = 5;
    // Cells are stored row-major, so row r, column c is at index r * columnCount + c.
    this.cells = new String[this.columnCount * this.maxRows];
    this.columnWidths = new short[this.columnCount];
    this.rowRules = new boolean[this.maxRows];
    this.headerRows = new boolean[this.maxRows];
    for (int i = 0; i < this.columnCount; i++) {
      this.columnWidths[i] = 20;
    }
    this.contentWidth = 20 * this.columnCount;
    this.contentHeight = 0;
    this.firstCell = true;
    for (int i = 0; i < this.maxRows; i++) {
      this.rowRules[i] = false;
      this.headerRows[i] = false;
    }
    this.rowCount = 0;
    this.updateBounds();
  }

  public final void release() {
    if (this.cells != null) {
      for (int i = 0; i < this.columnCount * this.maxRows; i++)
        this.cells[i] = null;
    }
    this.cells = null;
    this.columnWidths = null;
    this.rowRules = null;
    this.headerRows = null;
    System.gc();
  }

  /**
   * Puts the view back at the top-left corner, so every addRow also scrolls back to the start.
   */
  public final void updateBounds() {
    this.scrollX = 0;
    this.scrollY = 0;
    this.canScrollLeft = false;
    if (this.contentWidth > this.viewWidth) {
      this.canScrollRight = true;
    } else if (this.contentWidth < this.viewWidth && !this.firstCell) {
      // stretch the last column so the columns fill the view
      short usedWidth = 0;
      for (int i = 0; i < this.columnCount - 1; i++) {
        usedWidth += this.columnWidths[i];
      }
      // With a view width of 100 and columns of 30 and 40, usedWidth is 30 and the last column
      // becomes 70, so contentWidth is exactly 100.
      this.columnWidths[this.columnCount - 1] = (short) (this.viewWidth - usedWidth);
      this.contentWidth = this.viewWidth;
    }
    this.canScrollUp = false;
    if (this.contentHeight > this.viewHeight) {
      this.canScrollDown = true;
    }
  }

  /**
   * Rows beyond maxRows are dropped without notice. For a data row, text must hold one terminator
   * after each of the columnCount cells; if one is missing, indexOf returns -1 and substring
   * throws. Each row adds rowGap + 4 = 9 pixels of height.
   */
  public final void addRow(String text, boolean underline, boolean header) {
    if (this.rowCount < this.maxRows) {
      int end = -1;
      int base = this.rowCount * this.columnCount;
      if (header) {
        // A header row keeps its text only in the first cell, blanks the others and leaves the
        // column widths unchanged.
        this.cells[base] = text.toUpperCase();

        for (int col = 1; col < this.columnCount; col++) {
          this.cells[base + col] = " ";
        }

        this.headerRows[this.rowCount] = true;
      } else {
        // cells are terminated by the character 167
        for (int col = 0; col < this.columnCount; col++) {
          int start = end;
          end = text.indexOf(167, start + 1);
          String cell = text.substring(start + 1, end).toUpperCase();
          this.cells[base + col] = cell;
          // Cells are padded 10 pixels beyond the measured text. A measured width of 30 needs 40,
          // so a column that was 20 wide grows contentWidth by 20.
          short cellWidth = (short) (10 + this.renderer.measureTiny(cell));
          if (cellWidth > this.columnWidths[col] || this.firstCell) {
            this.contentWidth += cellWidth - this.columnWidths[col];
            this.columnWidths[col] = cellWidth;
            this.firstCell = false;
          }
        }
      }

      this.rowRules[this.rowCount] = underline;
      this.contentHeight += this.rowGap + 4;
      this.rowCount++;
      this.updateBounds();
    }
  }

  /**
   * Directions are 0 up, 1 down, 2 left and 3 right, five pixels per step; afterwards both offsets
   * are clamped and all four flags are recomputed.
   */
  public final void scroll(int direction) {
    if (direction == 0 && this.canScrollUp) {
      this.scrollY -= 5;
    }

    if (direction == 1 && this.canScrollDown) {
      this.scrollY += 5;
    }

    if (direction == 3 && this.canScrollRight) {
      this.scrollX += 5;
    }

    if (direction == 2 && this.canScrollLeft) {
      this.scrollX -= 5;
    }

    // When the content is narrower than the view this limit is negative, for example 80 - 100 =
    // -20, and the check below then puts scrollX back to 0.
    if (this.scrollX > this.contentWidth - this.viewWidth) {
      this.scrollX = this.contentWidth - this.viewWidth;
      this.canScrollRight = false;
    } else {
      this.canScrollRight = true;
    }

    if (this.scrollX > 0) {
      this.canScrollLeft = true;
    } else {
      this.canScrollLeft = false;
      this.scrollX = 0;
    }

    if (this.scrollY > this.contentHeight - this.viewHeight) {
      this.scrollY = this.contentHeight - this.viewHeight;
      this.canScrollDown = false;
    } else {
      this.canScrollDown = true;
    }

    if (this.scrollY > 0) {
      this.canScrollUp = true;
    } else {
      this.canScrollUp = false;
      this.scrollY = 0;
    }
  }

  public final void paint(Graphics graphics, int x, int y) {
    int columnX = x - this.scrollX;
    // The first stripe pass asks for viewHeight + 7 pixels but is clipped to the viewport; the
    // strip below the viewport is filled by the second pass once the clip is widened.
    graphics.setClip(x, y, this.viewWidth, this.viewHeight);

    for (int col = 0; col < this.columnCount; col++) {
      if ((col & 1) == 0) {
        graphics.setColor(15983283);
      } else {
        graphics.setColor(15386744);
      }

      graphics.fillRect(columnX, y, this.columnWidths[col], this.viewHeight + 7);
      columnX += this.columnWidths[col];
    }

    graphics.setColor(9466130);
    int rowY = y - this.scrollY;

    for (int row = 0; row < this.rowCount; row++) {
      int cellX = x - this.scrollX;
      int base = row * this.columnCount;
      // Header rows get a full-width band in the even-column colour, with their text at the left.
      if (this.headerRows[row]) {
        graphics.setColor(15983283);
        graphics.fillRect(x, rowY, this.viewWidth, this.rowGap + 4);
        graphics.setColor(9466130);
        this.renderer.drawTinyText(graphics, this.cells[base], cellX + 3, rowY + 1);
      } else {
        this.renderer.drawTinyText(graphics, this.cells[base], cellX + 3, rowY + 1);
        int rightEdge = cellX + this.columnWidths[0];

        // remaining columns are right-aligned
        for (int col = 1; col < this.columnCount; col++) {
          // rightEdge is the running right border of column col, and the cell text ends 3 pixels
          // inside it.
          rightEdge += this.columnWidths[col];
          this.renderer.drawTinyText(graphics, this.cells[base + col],
                  rightEdge - 3 - this.renderer.measureTiny(this.cells[base + col]), rowY + 1);
        }
      }

      if (this.rowRules[row]) {
        graphics.drawLine(x, rowY + this.rowGap + 3, x + this.viewWidth, rowY + this.rowGap + 3);
      }

      rowY += this.rowGap + 4;
    }

    graphics.setClip(x, y, this.viewWidth, this.viewHeight + 7);
    columnX = x - this.scrollX;

    for (int col = 0; col < this.columnCount; col++) {
      if ((col & 1) == 0) {
        graphics.setColor(15983283);
      } else {
        graphics.setColor(15386744);
      }

      graphics.fillRect(columnX, y + this.viewHeight, this.columnWidths[col], 7);
      columnX += this.columnWidths[col];
    }

    // The clip now also covers the 6-pixel margin, so the scrollbars can be drawn there.
    graphics.setClip(x, y, this.viewWidth + 6, this.viewHeight + 6);
    graphics.setColor(9466130);
    if (this.contentWidth > this.viewWidth) {
      // Thumb length is a fifth of the content size, and its offset scales with the scroll
      // position. With contentWidth 200, viewWidth 100 and scrollX 50, the thumb is 40 wide at
      // offset 60 * 50 / 100 = 30.
      int thumbSize = this.contentWidth / 5;
      int thumbOffset = (this.viewWidth - thumbSize) * this.scrollX / (this.contentWidth - this.viewWidth);
      graphics.fillRect(x + 2, y + this.viewHeight + 3, this.viewWidth, 1);
      graphics.fillRect(x + 2 + thumbOffset, y + this.viewHeight + 1, thumbSize, 5);
    }

    if (this.contentHeight > this.viewHeight) {
      int thumbSize = this.contentHeight / 5;
      int thumbOffset = (this.viewHeight - thumbSize) * this.scrollY / (this.contentHeight - this.viewHeight);
      graphics.fillRect(x + this.viewWidth + 3, y + 2, 1, this.viewHeight);
      graphics.fillRect(x + this.viewWidth + 1, y + 2 + thumbOffset, 5, thumbSize);
    }
  }
}
