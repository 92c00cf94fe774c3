/*
 * Wraps a string into lines that fit a pixel width and draws them with a vertical line offset and
 * a scrollbar. The constructor runs wrapText once, storing every line ended by '%' and counting
 * the lines in lineCount. paint walks that stored text again, skipping lines above
 * firstVisibleLine and drawing the rest until the height is used up. scroll and reset move
 * firstVisibleLine and keep the two public flags in step with it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
  private String text;
  private int textWidth;
  private int height;
  private int firstVisibleLine;
  private int visibleLineCount;
  public int lineCount;
  private int lineSpacing;
  private FontRenderer renderer;
  /**
   * Glyph widths for character codes 32 to 127, indexed by code minus 32; any other character
   * counts as zero width.
   */
  private byte[] charWidths;
  public boolean canScrollUp;
  public boolean canScrollDown;

  public ScrollingText(FontRenderer fontRenderer, String input, int width, int height) {
      this.height = height;
      this.textWidth = width;
      this.firstVisibleLine = 0;
      this.lineCount = 0;
      this.renderer = fontRenderer;
      this.lineSpacing = 12;
      this.charWidths = this.renderer.glyphWidthsMain;

      this.text = this.wrapText(input);
      // A height of 50 fits 50 / 12 = 4 lines.
      this.visibleLineCount = this.height / this.lineSpacing;
      this.reset();
  }

  public final void reset() {
    this.firstVisibleLine = 0;
    this.canScrollUp = false;
    if (this.lineCount > this.visibleLineCount) {
      this.canScrollDown = true;
    }

  }

  /**
   * Direction 0 moves up and 1 moves down by one line; any other value only recomputes the flags.
   */
  public final void scroll(int direction) {
    if (direction == 0 && this.canScrollUp) {
      this.firstVisibleLine--;
    }

    if (direction == 1 && this.canScrollDown) {
      this.firstVisibleLine++;
    }

    if (this.firstVisibleLine > 0) {
      this.canScrollUp = true;
    } else {
      this.canScrollUp = false;
    }

    // With 10 lines and 4 visible, scrolling down stops at firstVisibleLine 6.
    if (this.firstVisibleLine + this.visibleLineCount < this.lineCount) {
      this.canScrollDown = true;
    } else {
      this.canScrollDown = false;
    }

  }

  public final void paint(Graphics graphics, int x, int y) {
      int textLength = this.text.length();
      int currentPos = 0;
      int cursorY = y;
      int maxWidth = x + this.textWidth;
      int maxY = y + this.height;
      int lineIndex = 0;

      // Lines above firstVisibleLine are still walked to find where the visible ones start, but
      // cursorY only advances for lines that are drawn.
      while (cursorY < maxY && currentPos < textLength) {
          int cursorX = x;
          char currentChar = this.text.charAt(currentPos++);
          while (currentChar == ' ') {
              currentChar = this.text.charAt(currentPos++);
          }

          int charIndex = currentChar - 32;
          int charWidth = 0;
          if (charIndex < 96 && charIndex >= 0) {
              charWidth = this.charWidths[charIndex];
          }

          int lineLength = 0;
          String lineText = "";

          // Each character takes its glyph width plus a one-pixel gap. Because the stored text
          // always ends with '%', reaching its end coincides with the last terminator.
          while (cursorX + charWidth <= maxWidth && currentPos < textLength && currentChar != '%') {
              cursorX += charWidth + 1;  // one pixel gap between characters
              lineText += currentChar;
              lineLength++;

              currentChar = this.text.charAt(currentPos++);
              charIndex = currentChar - 32;
              charWidth = 0;
              if (charIndex < 96 && charIndex >= 0) {
                  charWidth = this.charWidths[charIndex];
              }
          }

          lineText = lineText.substring(0, lineLength);
          // A character that did not fit is pushed back so that it starts the next line; a space
          // or '%' is consumed instead.
          if (cursorX + charWidth > maxWidth && currentChar != ' ' && currentChar != '%') {
              currentPos--;
          }

          if (lineIndex >= this.firstVisibleLine) {
              this.renderer.drawText(graphics, lineText, x, cursorY);
              cursorY += this.lineSpacing;
          }

          lineIndex++;
      }

      this.paintScrollbar(graphics, x + this.textWidth + 3, y, this.height);
  }

  private void paintScrollbar(Graphics graphics, int x, int y, int height) {
    if (this.lineCount > this.visibleLineCount) {
      // With height 48, 4 visible lines and 8 lines in all, the thumb is 24 pixels and sits at 24
      // * 2 / 4 = 12 when firstVisibleLine is 2.
      int thumbSize = height * this.visibleLineCount / this.lineCount;
      int thumbOffset = (height - thumbSize) * this.firstVisibleLine / (this.lineCount - this.visibleLineCount);
      graphics.setClip(x, y, 5, height);
      graphics.setColor(16777215);
      graphics.fillRect(x + 2, y, 1, height);
      graphics.fillRect(x, y + thumbOffset, 5, thumbSize);
    }

  }

  // breaks the input into lines that fit the width, each line terminated by '%'
  private String wrapText(String input) {
      // Leading spaces of each line are skipped. A '%' in the input ends a line early, because it
      // stops the scan and is consumed.
      int pos = 0;
      int textLength = input.length();
      int width = this.textWidth;
      StringBuffer result = new StringBuffer();

      while (pos < textLength) {
          int lineWidth = 0;
          char currentChar = input.charAt(pos);
          pos++;
          while (currentChar == ' ' && pos < textLength) {
              currentChar = input.charAt(pos);
              pos++;
          }

          int charIndex = currentChar - 32;
          int charCount = 0;
          byte charWidth = 0;
          if (charIndex < 96 && charIndex >= 0) {
              charWidth = this.charWidths[charIndex];
          }

          // lineStart is the input index of the line's first character, so adding it to an index
          // within the collected line gives the matching input index.
          int lineStart = pos - 1;
          String line = "";

          while (lineWidth + charWidth <= width && pos < textLength && currentChar != '%') {
              lineWidth = lineWidth + charWidth + 1;
              line = line + currentChar;
              charCount++;
              currentChar = input.charAt(pos);
              pos++;
              charIndex = currentChar - 32;
              charWidth = 0;
              if (charIndex < 96 && charIndex >= 0) {
                  charWidth = this.charWidths[charIndex];
              }
          }

          String wrapped = line.substring(0, charCount);
          // The scan stops with pos at the end before adding the final character, so that
          // character is appended here unless it is a space.
          if (pos == textLength && currentChar != ' ') {
              wrapped = wrapped + currentChar;
          }

          if (lineWidth + charWidth > width && pos < textLength && currentChar != '%') {
              if (currentChar == ' ') {
                  wrapped = wrapped + currentChar;
              }

              // break at the last space, or mid-word when there is none
              int lastSpace = wrapped.lastIndexOf(32);
              // Without a space the overflowing character is pushed back to start the next line.
              if (lastSpace < 0) {
                  pos--;
              } else {
                  // If 'L' overflows after HELLO WOR, lastSpace is 5, the line becomes HELLO and
                  // pos returns to the space, which the next line skips, so that line starts with
                  // WORLD.
                  pos = lineStart + lastSpace;
                  wrapped = wrapped.substring(0, lastSpace);
                  this.renderer.measureText(wrapped);
              }
          }

          result.append(wrapped).append('%');
          this.lineCount++;
      }

      return result.toString();
  }
}
