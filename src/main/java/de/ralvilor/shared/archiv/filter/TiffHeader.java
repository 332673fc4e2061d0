/*
 * Holds the eight-byte TIFF file header, either a fixed default or bytes read from a source, and
 * decodes its byte-order marker, magic number and first IFD offset. The static helpers build
 * integers from bytes in either byte order and are used here to read the first IFD offset.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

public class TiffHeader {
  protected static final int IFD_OFFSET_POS = 4;
  private static final byte[] RAW_TIFF_HEADER_DEFAULT = { 73, 73, 42, 0, 8, 0, 0, 0 };

  private byte[] rawTiffHeader;

  public TiffHeader() {
    this.rawTiffHeader = RAW_TIFF_HEADER_DEFAULT;
  }

  public TiffHeader(FilterRandomAccess in) throws IOException {
    this(in, 0);
  }

  /**
   * Reads the header's length of bytes starting at startPos; whether they form a TIFF header is
   * checked only later through isValid.
   */
  public TiffHeader(FilterRandomAccess in, long startPos) throws IOException {
    this.rawTiffHeader = new byte[RAW_TIFF_HEADER_DEFAULT.length];
    in.seek(startPos);
    in.read(this.rawTiffHeader);
  }

  public boolean isIntel() {
    return ((this.rawTiffHeader[0] == 'I') && (this.rawTiffHeader[1] == 'I'));
  }

  public boolean isMotorola() {
    return ((this.rawTiffHeader[0] == 'M') && (this.rawTiffHeader[1] == 'M'));
  }

  /**
   * Matching byte-order markers must be followed by 42 in that byte order; mixed or unknown
   * markers are invalid.
   */
  public boolean isValid() {
    if (isIntel()) {
      return (this.rawTiffHeader[2] == 42) && (this.rawTiffHeader[3] == 0);
    } else if (isMotorola()) {
      return (this.rawTiffHeader[2] == 0) && (this.rawTiffHeader[3] == 42);
    }
    return false;
  }

  public long getFirstIFDStart() {
    return getLong4Bytes(this.rawTiffHeader, IFD_OFFSET_POS, 4, isIntel());
  }

  /**
   * Combines len bytes starting at pos, taking the last byte as most significant when intel is set
   * and the first byte otherwise; negative Java bytes are shifted by 256 to be unsigned. Bytes 08
   * 00 00 00 give 8 with intel and 134217728 without.
   */
  public static int getInt4Bytes(byte[] data, int pos, int len, boolean intel) {
    int result = 0;
    int i, tmp;
    if (intel) {
      for (i = len - 1; i >= 0; i--) {
        result = result << 8;
        tmp = data[pos + i];
        if (tmp < 0) {
          tmp += 256;
        }
        result += tmp;
      }
    } else {
      for (i = 0; i < len; i++) {
        result = result << 8;
        tmp = data[pos + i];
        if (tmp < 0) {
          tmp += 256;
        }
        result += tmp;
      }
    }

    return result;
  }

  /**
   * Same as getInt4Bytes but returns a long, so four bytes with the top bit set stay positive: FF
   * FF FF FF gives 4294967295 rather than -1.
   */
  public static long getLong4Bytes(byte[] data, int pos, int len, boolean intel) {
    long result = 0;
    int i, tmp;
    if (intel) {
      for (i = len - 1; i >= 0; i--) {
        result = result << 8;
        tmp = data[pos + i];
        if (tmp < 0) {
          tmp += 256;
        }
        result += tmp;
      }
    } else {
      for (i = 0; i < len; i++) {
        result = result << 8;
        tmp = data[pos + i];
        if (tmp < 0) {
          tmp += 256;
        }
        result += tmp;
      }
    }

    return result;
  }

  public void write(OutputStream out) throws IOException {
    out.write(this.rawTiffHeader);
  }

  /**
   * Always 8, the size of the default array and of the array filled when reading.
   */
  public int getLength() {
    return this.rawTiffHeader.length;
  }
}
