/*
 * Holds a TIFF entry whose values are single bytes, either read from a file or given as an int
 * array, and writes it in the entry and external-value layout that TiffIFD sets up.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TiffIFDByteTag extends TiffIFDTag
{
  protected int[] values;

  /**
   * Reads the count and the value-or-offset field after the tag and type that the caller has
   * already consumed. More than four bytes are read from the offset; up to four are taken inline
   * from the field itself. A negative count is rejected.
   */
  public TiffIFDByteTag(int tagType, int dataType, FilterRandomAccess in, boolean intel) throws IOException
  {
    byte[] buffer = new byte[8];
    int readLen = in.read(buffer);
    if (readLen != buffer.length)
      throw new IOException("Can't read TagValue");
    this.setLen(TiffHeader.getInt4Bytes(buffer, 0, 4, intel));
    this.setTagType(tagType);
    this.setDataType(dataType);
    if (this.getLen() < 0)
      throw new IOException("Invalid TagValue count (" + tagType + "/" + dataType + "):" + this.getLen());
    if (this.getLen() > 4)
    {
      in.seek(TiffHeader.getLong4Bytes(buffer, 4, 4, intel));
      buffer = readValueBytes(in, this.getLen());
      setValues(readValues(buffer, 0, this.getLen(), intel));
    }
    else
    {
      setValues(readValues(buffer, 4, this.getLen(), intel));
    }
  }

  /**
   * Reads count bytes in chunks of at most 8192, so the buffer only grows with data actually read
   * and any short read fails; for example, 10000 bytes are read as 8192 and then 1808.
   */
  private static byte[] readValueBytes(FilterRandomAccess in, long count) throws IOException
  {
    if (count < 0 || count > Integer.MAX_VALUE - 8)
      throw new IOException("Invalid TagValue length: " + count);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] chunk = new byte[(int)Math.min(count, 8192)];
    long remaining = count;
    while (remaining > 0)
    {
      if (remaining < chunk.length)
        chunk = new byte[(int)remaining];
      if (in.read(chunk) != chunk.length)
        throw new IOException("Can't read TagValue");
      data.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return data.toByteArray();
  }

  protected int[] readValues(byte[] buffer, int pos, int cnt, boolean intel)
  {
    int[] result = new int[cnt];
    for (int i = 0; i < cnt; i++)
    {
      // Each byte becomes one value, starting at pos.
      result[i] = TiffHeader.getInt4Bytes(buffer, pos + i, 1, intel);
    }
    return result;
  }

  public TiffIFDByteTag(int tagType, int dataType, int[] values)
  {
    this.setTagType(tagType);
    this.setDataType(dataType);
    this.setLen(values.length);
    this.values = values;
  }

  /**
   * Any nonempty array counts as external, including four or fewer bytes read inline, so writeTag
   * always writes the offset.
   */
  @Override
  public int getCountBytesExternValues()
  {
    if (values.length > 0)
    {
      return values.length;
    }
    else
    {
      return 0;
    }
  }

  @Override
  public void writeExternValues(OutputStream out) throws IOException
  {
    if (values.length > 0)
    {
      for (int i = 0; i < values.length; i++)
      {
        // Only the low eight bits of each value are written.
        out.write( (byte)values[i]);
      }
    }
  }

  @Override
  public void writeTag(OutputStream out) throws IOException
  {
    out.write(get2Bytes4Int(this.getTagType()));
    out.write(get2Bytes4Int(this.getDataType()));
    out.write(getTiffLong4Int(values.length));
    out.write(getTiffLong4Int(this.offset));
  }

  @Override
  public void setValues(int[] values)
  {
    this.values = values;
  }

  @Override
  public int[] getValues()
  {
    return this.values;
  }
}
