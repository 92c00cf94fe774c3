/*
 * Rebuilds a displayable image from a sprite-sheet stream. The stream holds a short header, then
 * one packed int per frame, then image chunks. load reassembles those chunks in memory behind a
 * fixed eight-byte signature. skipChunks gathers one chosen group of leading chunks, plus the
 * chunk that ends the search, into a scratch buffer. readChunk and readFully do the raw reads and
 * readInt decodes big-endian lengths. The rebuilt bytes go to Image.createImage and come back with
 * the frame table in a FrameSet.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {

  public static final FrameSet load(DataInputStream stream, int paletteIndex, int skip) {
    try {
      byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
      byte[] lengthBuffer = new byte[]{1, 2, 3, 4};

      // Asks the VM to collect garbage before the large arrays below are allocated, and again
      // after each big step.
      System.gc();

      FrameSet frameSet = new FrameSet();
      stream.skipBytes(skip);
      stream.readShort();
      stream.readShort();

      // The count read into flags sizes frameRects, one int per frame.
      frameSet.flags = (short) stream.readShort();
      frameSet.frameRects = new int[frameSet.flags];

      for (int i = 0; i < frameSet.flags; i++) {
          frameSet.frameRects[i] = stream.readInt();
      }

      byte[] chunkBuffer = new byte[820];
      // chunkLength is the number of bytes kept in chunkBuffer: the selected group plus the chunk
      // that ended the search.
      int chunkLength = skipChunks(chunkBuffer, stream, paletteIndex);

      readFully(4, lengthBuffer, stream, 0);
      int length1 = readInt(lengthBuffer, 0);
      // Signature, kept chunks, the next chunk (length1 data bytes plus 12 of framing) and a
      // closing 12-byte chunk; for example chunkLength 25 and length1 100 give 8 + 25 + 112 + 12 =
      // 157 bytes.
      int totalLength = 8 + chunkLength + (12 + length1) + 12;
      byte[] imageData = new byte[totalLength];

      // Copy PNG signature
      for (int i = 0; i < 8; i++) {
          imageData[i] = pngSignature[i];
      }

      // the 25-byte chunk read last goes right after the signature
      int headerStart = chunkLength - 25;
      for (int i = 8; i < 33; i++) {
          imageData[i] = chunkBuffer[headerStart + (i - 8)];
      }

      // Everything kept ahead of that last chunk follows it, so start marks where the first
      // chunkLength - 25 bytes of chunkBuffer end.
      int start = 33 + chunkLength - 25;
      for (int i = 33; i < start; i++) {
          imageData[i] = chunkBuffer[i - 33];
      }

      int dataStart = start + 4;
      for (int i = start; i < dataStart; i++) {
          imageData[i] = lengthBuffer[i - start];
      }

      // The rest of that chunk (type, data, trailer: length1 + 8) and the 12-byte closing chunk
      // come straight from the stream, filling imageData exactly to totalLength.
      readFully(length1 + 20, imageData, stream, dataStart);
      stream.close();
      System.gc();

      try {
          // If the bytes don't decode, the exception is swallowed and image stays null while the
          // frame table is still returned.
          frameSet.image = Image.createImage(imageData, 0, totalLength);
      } catch (Exception e) {
          // Image creation failed, but we continue
      }

      System.gc();
      return frameSet;
    } catch (Throwable thrown) {
      // rethrow lets checked exceptions from the stream leave load without a throws clause.
      throw rethrow(thrown);
    }
  }

  /**
   * Stops when length bytes have arrived, the stream ends or a read throws; the last two return
   * quietly with the buffer only partly filled.
   */
  private static final void readFully(int length, byte[] buffer, DataInputStream stream, int offset) {
    int totalRead = 0;

    try {
      while (totalRead < length) {
        int bytesRead = stream.read(buffer, offset + totalRead, length - totalRead);
        totalRead += bytesRead;
        if (bytesRead == -1 || totalRead >= length) {
          return;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads groups made of a chunk passing the first type check, optionally followed by one passing
   * the second. Only the group whose index equals skipCount advances offset; every other group is
   * read at the same offset and overwritten. The first chunk failing the first check ends the
   * search and is kept last. Example: skipCount 1 and chunks A0 B0 A1 B1 H keep A1 B1 H and return
   * their total size.
   */
  private static final int skipChunks(byte[] buffer, DataInputStream stream, int skipCount) {
    int offset = 0;

    for (int i = 0; i < 100; i++) {
      int chunkLength = readChunk(buffer, stream, offset);

      // Check for "PLTE" chunk
      if (buffer[offset + 4] == 80 && buffer[offset + 5] == 76 && buffer[offset + 6] == 84
          && buffer[offset + 7] == 69) {
        if (i == skipCount) offset += chunkLength;
        chunkLength = readChunk(buffer, stream, offset);

        // Check for "tRNS" chunk
        if (buffer[offset + 4] == 116 && buffer[offset + 5] == 82 && buffer[offset + 6] == 78
            && buffer[offset + 7] == 83) {
          if (i == skipCount) offset += chunkLength;
        } else {
          return offset + chunkLength;
        }
      } else {
        return offset + chunkLength;
      }
    }

    // Reached only after 100 groups without an ending chunk.
    return 0;
  }

  /**
   * Layout: 4-byte length, 4-byte type at offset + 4, data, then a 4-byte trailer; the returned
   * size is length + 12.
   */
  private static final int readChunk(byte[] buffer, DataInputStream stream, int offset) {
    readFully(4, buffer, stream, offset);
    int length = readInt(buffer, offset);
    readFully(4, buffer, stream, offset + 4);
    readFully(length, buffer, stream, offset + 8);
    readFully(4, buffer, stream, offset + length + 8);
    return length + 12;
  }

  /**
   * Big-endian: bytes 0, 0, 1, 2 give 258.
   */
  private static int readInt(byte[] buffer, int offset) {
    return (buffer[offset + 3] & 255) | (buffer[offset + 2] & 255) << 8
        | (buffer[offset + 1] & 255) << 16 | (buffer[offset] & 255) << 24;
  }

  /**
   * T is inferred as an unchecked type at the call, so the cast does nothing at run time and the
   * original Throwable, checked or not, is thrown unchanged; the return type only lets callers
   * write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
