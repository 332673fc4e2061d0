/*
 * Reads and writes an IFD entry of 16-bit unsigned values, keeping them in an int array. When
 * parsing, the constructor takes the entry's 8 bytes after tag and type. The values sit inline
 * when there are at most two, and otherwise at the offset those bytes give; readValues decodes
 * them in the file's byte order. On output, writeTag emits the 12-byte entry, and for more than
 * two values writeExternValues emits them separately at the offset set through setOffset.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Container for TiffIFDTags stored as Short (16 Bits unsigned)
 *
 */
public class TiffIFDShortTag extends TiffIFDTag {
  protected int values[];

  public TiffIFDShortTag(int tagType, int dataType, FilterRandomAccess in, boolean intel) throws IOException {
    int readLen;
    byte buffer[] = new byte[8];
    readLen = in.read(buffer);
    if (readLen != buffer.length) {
      throw new IOException("Can't read TagValue");
    }
    setLen(TiffHeader.getInt4Bytes(buffer, 0, 4, intel));
    setTagType(tagType);
    setDataType(dataType);

    // Rejects negative counts and counts whose byte size, count*2, would overflow an int.
    if (getLen() < 0 || getLen() > Integer.MAX_VALUE / 2) {
      throw new IOException("Invalid TagValue count (" + tagType + "/" + dataType + "):" + getLen());
    }
    // Two shorts fill the 4-byte value field, so only three or more values live elsewhere; e.g. a
    // count of 3 seeks to the stored offset and reads 6 bytes.
    if (getLen() > 2) {
      in.seek(TiffHeader.getLong4Bytes(buffer, 4, 4, intel));
      buffer = new byte[getLen() * 2];
      readLen = in.read(buffer);
      if (readLen != buffer.length) {
        throw new IOException("Can't read TagValue (" + tagType + "/" + dataType + "):" + buffer.length + "!=" + readLen);
      }
      setValues(readValues(buffer, 0, getLen(), intel));
    }
    else {
      setValues(readValues(buffer, 4, getLen(), intel));
    }
  }


  protected int[] readValues(byte buffer[], int pos, int cnt, boolean intel) {
    int ret[] = new int[cnt];
    for (int i=0; i<cnt; i++) {
      ret[i] = TiffHeader.getInt4Bytes(buffer, pos+(i*2), 2, intel);
    }
    return ret;
  }


  public TiffIFDShortTag(int tagType, int values[]) {
    setTagType(tagType);
    setDataType(TiffIFDTag.DATA_TYP_SHORT);
    setLen(values.length);
    this.values = values;
  }


  @Override
  public int getCountBytesExternValues() {
    if (values.length > 2) {
      return 2 * values.length;
    }
    else {
      return 0;
    }
  }


  @Override
  public void writeExternValues(OutputStream out) throws IOException {
    if (values.length > 2) {
      for (int i=0; i<values.length; i++) {
        out.write(TiffIFDTag.getTiffShort4Int(values[i]));
      }
    }
  }


  @Override
  public void writeTag(OutputStream out) throws IOException {
    out.write(TiffIFDTag.get2Bytes4Int(getTagType()));
    out.write(TiffIFDTag.get2Bytes4Int(getDataType()));
    // The count written is the array length, not the len field.
    out.write(TiffIFDTag.getTiffLong4Int(values.length));
    if (values.length > 2) {
      out.write(TiffIFDTag.getTiffLong4Int(offset));
    }
    else {
      // Unused inline slots are written as 0 so the value field stays 4 bytes.
      out.write(TiffIFDTag.getTiffShort4Int(((values.length == 0)?0:values[0])));
      out.write(TiffIFDTag.getTiffShort4Int(((values.length < 2)?0:values[1])));
    }
  }


  @Override
  public void setValues(int[] values) {
    this.values = values;
  }


  @Override
  public int[] getValues() {
    return values;
  }

}
