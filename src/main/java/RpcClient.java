/*
 * Sends a method call to an HTTP endpoint as a binary packet and decodes the single result that
 * comes back. call builds the packet with encodeRequest, which serialises the method name and
 * arguments through writeValue, XORs the body with the shared key and prefixes a header of magic
 * number, algorithm byte, additive checksum and length. The packet travels either encoded in a GET
 * query or as a POST body. readResponse checks the same header fields, undoes the XOR and decodes
 * each result with readValue into the results field, which call then inspects. Checked exceptions
 * from stream code leave every method through rethrow without being declared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class RpcClient {
  private String url;
  /**
   * When true the packet is sent through encodeBase64 in the r query parameter of a GET; otherwise
   * it is written as the body of a POST.
   */
  private boolean useGet = false;
  /**
   * Results decoded by the latest readResponse; each call replaces this before reading it back.
   */
  private Object[] results;
  // shared XOR key; must match the server's key
  private static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0};

  public RpcClient(String url, boolean useGet) {
    this.url = url;
    this.useGet = useGet;
  }

  /**
   * Returns the single result of the remote method, or null when the response carries none. Throws
   * when the response carries more than one result, or when its one result is an error value (tag
   * 8). params may be null, an Object[] of arguments, or one value sent as a single argument.
   */
  public final Object call(String method, Object params) {
    DataInputStream in = null;
    HttpConnection conn = null;
    OutputStream out = null;
    try {
      byte[] payload = encodeRequest(method, params, 1);
      if (this.useGet) {
        in = Connector.openDataInputStream(this.url + "?r=" + encodeBase64(payload));
      } else {
        // Mode 3 is Connector.READ_WRITE, so the same connection can send the body and read the
        // reply; the true flag asks for timeout exceptions.
        conn = (HttpConnection) Connector.open(this.url, 3, true);
        conn.setRequestMethod("POST");
        out = ((OutputConnection) conn).openOutputStream();
        out.write(payload);
        out.flush();
        in = ((InputConnection) conn).openDataInputStream();
      }

      this.readResponse(in);
      if (this.results.length > 1) {
        throw new Exception("METHOD: " + method + " returns more than 1 result");
      } else if (this.results.length > 0) {
        // An error value decoded from the response is thrown here with its message, so server
        // errors reach the caller as exceptions rather than as return values.
        if (this.results[0] instanceof Exception) {
          throw new Exception(((Exception) this.results[0]).getMessage());
        } else {
          return this.results[0];
        }
      } else {
        return null;
      }
    } catch (Throwable thrown) {
      // rethrow passes the original throwable on unchanged, IOExceptions included, although call
      // declares none.
      throw rethrow(thrown);
    } finally {
      // the streams and the connection are released on every path, errors included
      try { if (in != null) in.close(); } catch (Exception e) {}
      try { if (out != null) out.close(); } catch (Exception e) {}
      try { if (conn != null) conn.close(); } catch (Exception e) {}
    }
  }

  /**
   * Reads one tagged value, an unsigned type byte and then its payload, recursing for table
   * entries and vector elements. Nested containers are therefore decoded depth-first in the order
   * writeValue wrote them. Tags 3, 5 and any other unknown tag raise an exception that aborts the
   * whole response.
   */
  private final Object readValue(DataInputStream in) {
    try {
      int type = in.readUnsignedByte();
      int count;
      switch (type) {
        case 0:
          return new Integer(in.readInt());
        case 1:
          return new Boolean(in.readBoolean());
        case 2:
          return in.readUTF();
        case 4:
          return new Date(in.readLong());
        case 6:
          count = in.readInt();
          Hashtable hashtable = new Hashtable();
          for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            hashtable.put(key, this.readValue(in));
          }
          return hashtable;
        case 7:
          count = in.readInt();
          Vector vector = new Vector();
          for (int i = 0; i < count; i++) {
            vector.addElement(this.readValue(in));
          }
          return vector;
        // An error tag becomes an Exception object returned as data, not thrown; call decides
        // whether to throw it.
        case 8:
          String errorMsg = in.readUTF();
          return new Exception(errorMsg);
        default:
          throw new Exception("INVALID PARAMETER TYPE: " + type);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Reads the header fields in the order encodeRequest writes them: magic int, algorithm byte,
   * checksum int, body length int. Only algorithm 1 and lengths from 1 to 1024 are accepted, so an
   * empty or oversized body is rejected before any body buffer is allocated.
   */
  private void readResponse(DataInputStream in) {
    try {
      if (in == null) {
        throw new Exception("NULL INPUTSTREAM");
      } else if (in.readInt() != 1296651092) {
        throw new Exception("INVALID HEADER");
      } else {
        int cryptAlgo = in.readUnsignedByte();
        int crc = in.readInt();
        int len = in.readInt();
        if (cryptAlgo != 1) {
          throw new Exception("INVALID CRYPT ALGO: " + cryptAlgo);
        } else if (len > 0 && len <= 1024) {
          byte[] body = new byte[len];
          in.readFully(body);
          in.close();

          // The checksum is the sum of the signed body bytes as received, before the XOR is
          // undone, matching encodeRequest, which sums after applying it; bytes 0x10 and 0xF0 sum
          // to 16 + (-16) = 0.
          int sum = 0;
          for (int i = 0; i < body.length; i++) {
            sum += body[i];
          }

          if (sum != crc) {
            throw new Exception("INVALID CRC: " + sum + " SHOULD BE: " + crc);
          } else {
            // XOR with the key repeated every keyLen bytes is its own inverse, so the same loop
            // shape encodes and decodes.
            int keyLen = xorKey.length;
            for (int i = 0; i < body.length; i++) {
              body[i] = (byte) (body[i] ^ xorKey[i % keyLen]);
            }

            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(body));
            // skip the echoed method name
            dataIn.readUTF();
            // The result count is a single unsigned byte, so a response can describe at most 255
            // results.
            int resultCount = dataIn.readUnsignedByte();
            this.results = new Object[resultCount];
            for (int i = 0; i < resultCount; i++) {
              this.results[i] = this.readValue(dataIn);
            }

          }
        } else {
          throw new Exception("INVALID LEN: " + len);
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * The body is the UTF method name, a one-byte argument count and then each argument written by
   * writeValue. The body is XORed and summed before the header is written in front of it. A null
   * params sends a count of 0, and a non-array value is sent as one argument.
   */
  private byte[] encodeRequest(String method, Object params, int cryptAlgo) {
    try {
      if (cryptAlgo != 1) {
        throw new Exception("INVALID CRYPT ALGO: " + cryptAlgo);
      } else {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(method);
        if (params == null) {
          out.writeByte(0);
        } else if (params instanceof Object[]) {
          Object[] paramArray = (Object[]) params;
          // writeByte keeps only the low 8 bits of the array length.
          out.writeByte(paramArray.length);

          for (int i = 0; i < paramArray.length; i++) {
            this.writeValue(out, paramArray[i]);
          }
        } else {
          out.writeByte(1);
          this.writeValue(out, params);
        }

        out.close();
        byte[] body = buffer.toByteArray();
        int keyLen = xorKey.length;

        for (int i = 0; i < body.length; i++) {
          body[i] = (byte) (body[i] ^ xorKey[i % keyLen]);
        }

        int crc = 0;

        for (int i = 0; i < body.length; i++) {
          crc += body[i];
        }

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream packetOut = new DataOutputStream(packet);
        packetOut.writeInt(1296651092);
        packetOut.writeByte(cryptAlgo);
        packetOut.writeInt(crc);
        packetOut.writeInt(body.length);
        packetOut.write(body);
        packetOut.close();
        return packet.toByteArray();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Writes a type byte and then the payload, mirroring readValue: 0 int, 1 boolean, 2 UTF string,
   * 4 Date as epoch milliseconds, 6 Hashtable, 7 Vector. Hashtable keys are cast to String, so any
   * other key type fails with ClassCastException. A null value falls through every check and
   * throws UNKNOWN TYPE, as does any other unlisted type.
   */
  private final void writeValue(DataOutputStream out, Object value) {
    try {
      if (value instanceof Integer) {
        out.writeByte(0);
        out.writeInt((Integer) value);
      } else if (value instanceof Boolean) {
        out.writeByte(1);
        out.writeBoolean((Boolean) value);
      } else if (value instanceof String) {
        out.writeByte(2);
        out.writeUTF((String) value);
      } else if (value instanceof Date) {
        out.writeByte(4);
        out.writeLong(((Date) value).getTime());
      } else if (value instanceof Hashtable) {
        out.writeByte(6);
        Hashtable hashtable = (Hashtable) value;
        out.writeInt(hashtable.size());
        Enumeration keys = hashtable.keys();

        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          out.writeUTF(key);
          this.writeValue(out, hashtable.get(key));
        }
      } else {
        if (!(value instanceof Vector)) {
          throw new Exception(new StringBuffer().append("UNKNOWN TYPE: ").append(value).toString());
        }

        out.writeByte(7);
        Vector vector = (Vector) value;
        out.writeInt(vector.size());

        for (int i = 0; i < vector.size(); i++) {
          this.writeValue(out, vector.elementAt(i));
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // length-prefixed (little-endian), zero-padded to a multiple of 3, encoded with a custom 64-char alphabet
  private static String encodeBase64(byte[] src) {
    // The two leading length bytes hold only the low 16 bits of the payload length.
    byte[] data = new byte[src.length + 2];
    data[0] = (byte) (src.length & 255);
    data[1] = (byte) ((src.length & 0xff00) >> 8);
    System.arraycopy(src, 0, data, 2, src.length);
    // A 5-byte payload becomes 7 bytes with the prefix and is padded to 9, which encode to 12
    // characters; a 4-byte payload gives exactly 6 bytes and 8 characters.
    if (data.length % 3 != 0) {
      byte[] padded = new byte[(data.length / 3 + 1) * 3];
      System.arraycopy(data, 0, padded, 0, data.length);
      data = padded;
    }

    String encoded = "";

    int i = 0;
    // Each pass consumes three bytes and emits four 6-bit indices into the alphabet. Java
    // evaluates operands left to right, so in each expression data[i++] reads the current byte
    // before data[i] reads the next one.
    while (i < data.length) {
      encoded = encoded + "pasdfghjklzBVCXZqwe54321rtyuioTYUIOQWERPLKJHGFDSAxcvbMN!-nm09876"
              .charAt((data[i] & 252) >>> 2);
      encoded = encoded + "pasdfghjklzBVCXZqwe54321rtyuioTYUIOQWERPLKJHGFDSAxcvbMN!-nm09876"
              .charAt(((data[i++] & 3) << 4) + ((data[i] & 240) >>> 4));
      encoded = encoded + "pasdfghjklzBVCXZqwe54321rtyuioTYUIOQWERPLKJHGFDSAxcvbMN!-nm09876"
              .charAt(((data[i++] & 15) << 2) + ((data[i] & 192) >>> 6));
      encoded = encoded + "pasdfghjklzBVCXZqwe54321rtyuioTYUIOQWERPLKJHGFDSAxcvbMN!-nm09876"
              .charAt(data[i++] & 63);
    }

    return encoded;
  }

  /**
   * The cast to T is erased to Throwable, so the throwable is rethrown as is while callers need
   * not declare checked exceptions. The RuntimeException return type only lets callers write throw
   * rethrow(...) for flow analysis; no value is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
