/*
 * Consumes the eight-byte count and value field of an unsupported entry, keeping only tag, type
 * and count; it writes nothing and holds no values.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

public class TiffIFDNotSupportedTag extends TiffIFDTag
{

  public TiffIFDNotSupportedTag(int tagType, int dataType, FilterRandomAccess in, boolean intel) throws IOException
  {
    byte[] buffer = new byte[8];
    int readLen = in.read(buffer);
    if (readLen != buffer.length)
      throw new IOException("Can't read TagValue");
    this.setLen(TiffHeader.getInt4Bytes(buffer, 0, 4, intel));
    this.setTagType(tagType);
    this.setDataType(dataType);
  }

  @Override
  public void writeTag(OutputStream out) throws IOException
  {
  }

  @Override
  public void writeExternValues(OutputStream out) throws IOException
  {
  }

  @Override
  public int getCountBytesExternValues()
  {
    return 0;
  }

  @Override
  public void setValues(int[] values)
  {
  }

  @Override
  public int[] getValues()
  {
    // Always an empty array, and setValues ignores its input.
    return new int[]
        { };
  }

}
