/*
 * Loads a packed resource file into memory and serves its entries by name as images, strings or
 * byte arrays. load reads a 12-byte header of total size, index size and entry count, passes the
 * index to parseIndex to build the names, lengths (widths) and offsets tables, then reads the
 * remaining data block. Every lookup goes through indexOf and slices data by offsets and widths.
 * getDecompressed checks a 4-byte marker and runs matching entries through the LZSS decoder in
 * decompress.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
  public static final byte[] PLAIN_MARKER = {
      (byte) 0x0a, 0x0b, (byte) 0x0c, '!'
  };

  public static final byte[] COMPRESSED_MARKER = {
      (byte) 0x0a, 0x0b, (byte) 0x0c, '.'
  };
  private byte[][] names;
  private short[] widths;
  /**
   * Start of each entry in data, the running sum of earlier entries' lengths, e.g. lengths 10 and
   * 20 give offsets 0 and 10.
   */
  public int[] offsets;
  public byte[] data;
  private int indexSize;
  private int entryCount;
  private int totalSize;
  public boolean loaded;

  /**
   * Reads filePath as a resource via String's class; every failure, including a missing resource
   * whose null stream makes close throw, is swallowed and leaves loaded false.
   */
  public ResourceArchive(String filePath) {
    try {
      Class t = "o".getClass();
      InputStream is = t.getResourceAsStream(filePath);

      load(is);

      is.close();
      is = null;
    }
    catch (Exception ex) {}
  }

  public ResourceArchive() {}

  public void load(InputStream is) {
    if (is != null) {
      try {
        // A stream may give fewer bytes than asked in one read, so each part is read fully.
        DataInputStream in = new DataInputStream(is);
        byte[] tempbuffer = new byte[4];
        in.readFully(tempbuffer);
        totalSize = GameCore.readInt(tempbuffer);

        in.readFully(tempbuffer);
        indexSize = GameCore.readInt(tempbuffer);

        in.readFully(tempbuffer);
        entryCount = GameCore.readInt(tempbuffer);

        byte[] indexBuffer = new byte[indexSize];
        in.readFully(indexBuffer);

        parseIndex(indexBuffer);

        // totalSize counts the 12 header bytes and the index, so what remains is the packed entry
        // data.
        data = new byte[totalSize - indexSize - 12];
        in.readFully(data);

        loaded = true;
      }
      catch (IOException e) {
        loaded = false;
      }
    }
  }

  public Image getImage(String name) {
    int index = -1;
    Image img = null;
    if ( (index = indexOf(name)) == -1) {
      return null;
    }
    try {

      // Decodes the entry's bytes straight from data; a decode failure is printed and null
      // returned, as for an unknown name.
      img = Image.createImage(data, offsets[index], widths[index]);

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return img;
  }

  public String getString(String name) {
    int index = -1;
    if ( (index = indexOf(name)) == -1) {
      return null;
    }
    return getStringAt(index);
  }

  public String getStringAt(int index) {
    return GameCore.decodeUtf8(data, offsets[index], widths[index]);
  }

  public byte[] getDecompressed(String name) {
    int index = indexOf(name);
    byte[] fileBuffer = new byte[widths[index]];
    System.arraycopy(data, offsets[index], fileBuffer, 0, fileBuffer.length);
    int format = 0;
    ByteArrayInputStream bais = new ByteArrayInputStream(fileBuffer);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      byte[] tempbuffer = new byte[4];
      bais.read(tempbuffer);

      // format 0 means all four bytes match PLAIN_MARKER, 2 means the first three match and the
      // fourth is '.', and 1 anything else; only format 0 is decoded, the rest are returned as
      // stored, marker included.
      for (int i = 2; i >= 0; i--) {
        if (tempbuffer[i] != PLAIN_MARKER[i]) {
          format = 1;
          break;
        }
      }

      if (format == 0) {
        if (tempbuffer[3] != PLAIN_MARKER[3]) {
          if (tempbuffer[3] == COMPRESSED_MARKER[3]) {
            format = 2;
          }
          else {
            format = 1;
          }
        }
      }
      if (format == 0) {
        // bais has already consumed the four marker bytes, so decoding starts at the entry's fifth
        // byte.
        decompress(bais, baos, 0, 1);
        fileBuffer = baos.toByteArray(); 
      }
    }
    catch (Exception ex) {}

    return fileBuffer;
  }

  // LZSS decoder: each flag bit selects a literal byte or a 12-bit offset / 4-bit length back-reference.
  public final int decompress(ByteArrayInputStream in,
                              ByteArrayOutputStream out, int outSize,
                              int targetIndex) {
    int i;
    int dword = 0;
    int distance = 0;
    int loLength;
    int length = 0;

    final int N = 4096;
    final int LOW_LENGTH_BITS = 4;
    final int MAX_LENGTH = ( (1 << LOW_LENGTH_BITS) - 1) + 3;

    byte[] window = new byte[N + MAX_LENGTH - 1];
    int wp = 0;
    byte c = 0;

    int ww = 0;
    int outCount = 0;
    int isEncoded = 0;

    int state = 0;

    do {
      switch (state) {
        case 0:
          dword = 0;

          // Writing starts at N - MAX_LENGTH = 4078 in a zero-filled window, so a back-reference
          // to a position not yet written yields zeros.
          wp = N - MAX_LENGTH;
          state = 1;
          break;

        case 1:
          // The flag byte is ORed with 0xff00 so bit 8 stays set for exactly eight shifts; when it
          // clears the next flag byte is read. Flags are used from bit 0 upward, 1 for a literal
          // and 0 for a back-reference, and end of input at any read moves to state 4 and stops.
          if (((dword >>>= 1) & 0x100) == 0) {
            if ( (i = in.read()) != -1) {
              dword = i | 0xff00;
            }
            else {

              state = 4;
              break;
            }
          }
          if ( (dword & 0x01) == 1) {
            if ( (i = in.read()) != -1) {
              isEncoded = i;
              state = 2;
            }
            else {

              state = 4;
              break;
            }
          }
          else {

            if ( (i = in.read()) != -1) {
              distance = i;
              if ( (i = in.read()) != -1) {
                loLength = i;
                // The second byte's high nibble supplies bits 8..11 of an absolute window position
                // and its low nibble plus 2 gives length; state 3 copies length + 1 bytes. E.g.
                // bytes 0x10, 0x35 copy 8 bytes starting at position 0x310.
                distance |= (loLength & 0xf0) << 4;
                length = (loLength & ( (1 << LOW_LENGTH_BITS) - 1)) + 2;
                outCount = 0;
                state = 3;
              }
              else {

                state = 4;
                break;
              }
            }
            else {

              state = 4;
              break;
            }
          }
          break;

        case 2:

          window[wp++] = (byte) (c = (byte) isEncoded);
          out.write( (byte) c & 0xff);

          outCount++;

          // Masking wraps the write position around the 4096-byte ring.
          wp &= N - 1;
          ww++;

          state = 1;
          break;

        case 3:
          if (outCount <= length) {

            c = window[ (distance + outCount) & N - 1];
            window[wp++] = c;
            out.write( (byte) c & 0xff);

            outCount++;

            wp &= N - 1;
            ww++;
          }
          else {

            state = 1;
          }
          break;
      }
    }
    while (state < 4);

    // Returns the number of bytes written, or -1 when none were.
    if (ww == 0) {
      ww = -1;
    }

    return ww;
  }

  /**
   * The query is trimmed and its first byte ignored; the rest must equal a stored name exactly,
   * e.g. "/map" matches a stored "map". No match prints a message and returns -1.
   */
  public int indexOf(String name) {

    byte buffer[] = name.trim().getBytes();
    for (int i = 0; i < offsets.length; i++) {
      if (nameMatches(i, buffer)) {
        return i;
      }
    }
    System.out.println(name + " not found");
    return -1;

  }

  private boolean nameMatches(int index, byte[] buffer) {
    boolean ret = false;
    if (buffer.length - 1 != names[index].length) {
      return ret;
    }

    for (int i = 1; i < buffer.length; i++) {
      if (buffer[i] != names[index][i - 1]) {
        return ret;
      }
    }
    return true;
  }

  private void parseIndex(byte[] buffer) {
    names = new byte[entryCount][];
    offsets = new int[entryCount];
    widths = new short[entryCount];
    String indexFile = new String(buffer);

    int index = -1;
    int number = 0;
    int placeholder = 0;

    int offset = 0;
    for (int i = 0; i < buffer.length; i++) {
      if ( (buffer[i] == (byte) 13) || (i == buffer.length - 1)) {
        // Four bytes of length precede each name; empty or short records are skipped. A last
        // record with no byte 13 keeps its final byte.
        number = i - offset - 4 + (buffer[i] == (byte) 13 ? 0 : 1);
        if (number <= 0) {
          continue;
        }

        // The four length bytes are combined big-endian and kept as a short; offsets accumulate in
        // record order.
        widths[++index] =
            (short) ( (buffer[offset] << 24) | (buffer[offset + 1] << 16) |
                     (buffer[offset + 2] << 8) | (buffer[offset + 3] & 0xFF));
        offsets[index] = placeholder;
        placeholder += widths[index];
        names[index] = new byte[number];
        for (int j = 0; j < number; j++) {
          names[index][j] = buffer[offset + 4 + j];
        }
        offset = i + 1;
      }
    }
  }
}
