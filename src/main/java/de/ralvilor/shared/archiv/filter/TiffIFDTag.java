/*
 * Base for one 12-byte TIFF IFD entry (tag number, field type, count, value or offset), with two
 * factories and the byte encoders shared by the subclasses. One factory parses an entry at the
 * current stream position: it reads tag and type, lets the subclass chosen by field type read the
 * rest, then repositions to the next entry. The other builds an entry for writing from a tag
 * number and int values. When writing, the caller sets the offset of any external values, then
 * writeTag emits the entry and writeExternValues the out-of-line data; every encoder here emits
 * least-significant byte first.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * General Enity for holding TiffIFDTags.
 * This class using a factory-method for generating
 * TiffIFDTags
 *
 */
public abstract class TiffIFDTag {
  /**
   * TIFF field types: SHORT is 16-bit unsigned, LONG 32-bit unsigned, RATIONAL two LONGs,
   * UNDEFINED raw bytes.
   */
  public final static int DATA_TYP_SHORT     =  3;
  public final static int DATA_TYP_LONG      =  4;
  public final static int DATA_TYP_RATIONAL  =  5;
  public final static int DATA_TYP_UNDEFINED =  7;

  /**
   * Standard TIFF tag numbers, used as the first field of an entry and as the keys of the factory.
   */
  public final static int SUBFILE_TYPE         = 254;
  public final static int IMAGE_WIDTH          = 256;
  public final static int IMAGE_LENGTH         = 257;
  public final static int BITS_PER_SAMPLE      = 258;
  public final static int COMPRESSION          = 259;
  public final static int PHOTOMETRIC          = 262;
  public final static int FILLORDER            = 266;
  public final static int STRIPOFFSET          = 273;
  public final static int ORIENTATION          = 274;
  @Deprecated
  public final static int ORIANTATION          = ORIENTATION; // misspelled alias of ORIENTATION
  public final static int SAMPLES_PER_PIXEL    = 277;
  public final static int ROWS_PER_STRIPE      = 278;
  public final static int STRIP_BYTE_COUNTS    = 279;
  public final static int MIN_SAMPLE_VALUE     = 280;
  public final static int MAX_SAMPLE_VALUE     = 281;
  public final static int XRESOLUTION          = 282;
  public final static int YRESOLUTION          = 283;
  public final static int PLANAR_CONFIG        = 284;
  public final static int T4OPTIONS            = 292;
  public final static int T6OPTIONS            = 293;
  public final static int RESOLUTION_UNIT      = 296;
  public final static int PAGE_NUMBER          = 297;
  public final static int INK_SET              = 332;
  public final static int THRESHOLDING         = 263;
  public final static int PREDICTOR            = 317;
  public final static int SAMPLE_FORMAT        = 339;
  public final static int JPEG_TABLES          = 347;

  public final static int JPEG_IFOFFSET        = 513;

  /**
   * Values of the Compression tag: 4 is CCITT Group 4, 6 the older JPEG scheme, 7 JPEG.
   */
  public final static int COMPRESSION_G4        = 4;
  public final static int COMPRESSION_JPEG      = 7;
  public final static int COMPRESSION_JPEG_OLD  = 6;

  /**
   * Size of one IFD entry: 2-byte tag, 2-byte type, 4-byte count and a 4-byte value or offset.
   */
  public final static int LENGTH = 12;

  /**
   * Orientation tag values 1 to 8, naming where row 0 and column 0 of the image lie.
   */
  public final static int ORIENTATION_TOPLEFT  = 1;
  public final static int ORIENTATION_TOPRIGHT = 2;
  public final static int ORIENTATION_BOTRIGHT = 3;
  public final static int ORIENTATION_BOTLEFT  = 4;
  public final static int ORIENTATION_LEFTTOP  = 5;
  public final static int ORIENTATION_RIGHTTOP = 6;
  public final static int ORIENTATION_RIGHTBOT = 7;
  public final static int ORIENTATION_LEFTBOT  = 8;

  /**
   * File position of values that do not fit the 4-byte field; set before writing, and the short
   * tag writes it in place of inline values.
   */
  protected int offset;

  protected int tagType;
  protected int dataType;
  protected int len;

  protected TiffIFDTag() {
    // EMPTY
  }

  /**
   * Maps a tag number to the subclass that stores it: size fields and T4 options as LONG, small
   * enumerations as SHORT, resolutions as RATIONAL, JPEG tables as raw bytes. The page-number
   * entry ignores the values. Any tag not listed, such as THRESHOLDING, yields null.
   */
  public static TiffIFDTag getTiffIFDTag(int tag, int values[]) throws TiffTagException {
    switch (tag) {
      case SUBFILE_TYPE:
      case IMAGE_WIDTH:
      case IMAGE_LENGTH:
      case ROWS_PER_STRIPE:
      case STRIP_BYTE_COUNTS:
      case T4OPTIONS:
        return new TiffIFDLongTag(tag, values);
      case COMPRESSION:
      case PHOTOMETRIC:
      case FILLORDER:
      case ORIENTATION:
      case SAMPLES_PER_PIXEL:
      case MIN_SAMPLE_VALUE:
      case MAX_SAMPLE_VALUE:
      case PLANAR_CONFIG:
      case RESOLUTION_UNIT:
      case PREDICTOR:
      case INK_SET:
      case SAMPLE_FORMAT:
        return new TiffIFDShortTag(tag, values);
      case STRIPOFFSET:
            return new TiffIFDStripOffsetTag(values);
      case XRESOLUTION:
      case YRESOLUTION:
        return new TiffIFDResolution(tag, values);
      case PAGE_NUMBER:
        return new TiffIFDPageNumberTag();
      case JPEG_TABLES:
        return new TiffIFDByteTag(tag, DATA_TYP_UNDEFINED, values);
      default:
        return null;
    }
  }


  public static TiffIFDTag getTiffIFDTag(FilterRandomAccess in, boolean intel) throws TiffTagException, IOException {
    int tagType;
    int dataType;
    long orgPos;
    int readLen;
    TiffIFDTag tag;

    // The start is kept so the stream can be put at the next entry whatever the subclass read.
    orgPos = in.getFilePointer();
    byte tagData[] = new byte[4];
    readLen = in.read(tagData);
    if (readLen != tagData.length) {
      throw new TiffTagException("Can't read Tagdata from file");
    }
    tagType = TiffHeader.getInt4Bytes(tagData, 0, 2, intel);
    dataType = TiffHeader.getInt4Bytes(tagData, 2, 2, intel);
    tag = null;

    // The field type, not the tag number, picks the reader; unknown types go to the not-supported
    // class.
    switch (dataType) {
      case DATA_TYP_SHORT:
        tag = new TiffIFDShortTag(tagType, dataType, in, intel);
        break;
      case DATA_TYP_LONG:
        tag = new TiffIFDLongTag(tagType, dataType, in, intel);
        break;
      case DATA_TYP_UNDEFINED:
        tag = new TiffIFDByteTag(tagType, dataType, in, intel);
        break;
      case DATA_TYP_RATIONAL:
        tag = new TiffIFDRationalTag(tagType, dataType, in, intel);
        break;
      default:
        tag = new TiffIFDNotSupportedTag(tagType, dataType, in, intel);
        break;
    }
    // Subclasses may seek to external values, so the position is reset to exactly one entry past
    // the start; e.g. an entry at 10 leaves the stream at 22.
    in.seek(orgPos+LENGTH);
    return tag;
  }

  protected void dumpBuffer(byte buffer[]) {
    for (int i=0; i<buffer.length; i++) {
    }
  }


  public void setTagType(int tagType) {
    this.tagType = tagType;
  }

  public int getTagType() {
    return tagType;
  }

  public void setDataType(int dataType) {
    this.dataType = dataType;
  }

  public int getDataType() {
    return dataType;
  }

  public void setLen(int len) {
    this.len = len;
  }

  public int getLen() {
    return len;
  }

  public abstract int getCountBytesExternValues();

  public abstract void writeExternValues(OutputStream out) throws IOException;
  public abstract void writeTag(OutputStream out) throws IOException;
  public abstract void setValues(int values[]);
  public abstract int[] getValues();

  public void setOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Same bytes as getTiffShort4Int: low byte first, bits above 16 dropped.
   */
  protected static byte[] get2Bytes4Int(int i) {
    byte[] out = new byte[2];
    out[1] = new Integer((i>>8)&0xFF).byteValue();
    out[0] = new Integer(i&0xFF).byteValue();
    return out;
  }


  protected static byte[] getTiffShort4Int(int i) {
    byte[] out = new byte[2];
    out[0] = new Integer(i&0xFF).byteValue();
    out[1] = new Integer((i>>8)&0xFF).byteValue();
    return out;
  }


  /**
   * Four bytes, least significant first; e.g. 0x01020304 becomes 04 03 02 01. get4Bytes4Int
   * returns identical bytes.
   */
  protected static byte[] getTiffLong4Int(int i) {
    byte[] out = new byte[4];
    out[3] = new Integer((i>>24)&0xFF).byteValue();
    out[2] = new Integer((i>>16)&0xFF).byteValue();
    out[1] = new Integer((i>>8)&0xFF).byteValue();
    out[0] = new Integer(i&0xFF).byteValue();
    return out;
  }

  protected static byte[] get4Bytes4Int(int i) {
    byte[] out = new byte[4];
    out[3] = new Integer((i>>24)&0xFF).byteValue();
    out[2] = new Integer((i>>16)&0xFF).byteValue();
    out[1] = new Integer((i>>8)&0xFF).byteValue();
    out[0] = new Integer(i&0xFF).byteValue();
    return out;
  }

}
