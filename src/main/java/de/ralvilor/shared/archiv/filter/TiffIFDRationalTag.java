/*
 * Holds a TIFF RATIONAL entry as fraction/denominator pairs, either read from a file or given as a
 * flat int array; its values always go in the external area.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TiffIFDRationalTag extends TiffIFDTag
{
  protected TiffIFDRationalValue[] values;

  /**
   * Rationals take eight bytes each, so the values are always read from the offset: count times 8
   * bytes, parsed as count times 2 ints. Example: count 1 reads 8 bytes and yields one pair.
   */
  public TiffIFDRationalTag(int tagType, int dataType, FilterRandomAccess in, boolean intel) throws IOException
  {
    byte[] buffer = new byte[8];
    int readLen = in.read(buffer);
    if (readLen != buffer.length)
      throw new IOException("Can't read TagValue");
    this.setLen(TiffHeader.getInt4Bytes(buffer, 0, 4, intel));
    this.setTagType(tagType);
    this.setDataType(dataType);
    in.seek(TiffHeader.getLong4Bytes(buffer, 4, 4, intel));
    buffer = readValueBytes(in, (long)this.getLen() * 8);
    setValues(readValues(buffer, 0, this.getLen() * 2, intel));
  }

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

  /**
   * Reads cnt consecutive four-byte ints, which setValues then pairs up.
   */
  protected int[] readValues(byte[] buffer, int pos, int cnt, boolean intel)
  {
    int[] result = new int[cnt];
    for (int i = 0; i < cnt; i++)
    {
      result[i] = TiffHeader.getInt4Bytes(buffer, pos + i * 4, 4, intel);
    }
    return result;
  }

  public TiffIFDRationalTag(int tag, int[] values) throws TiffTagException
  {
    this.setTagType(tag);
    // Data type 5 is the TIFF RATIONAL type; the count is the number of pairs, so {300, 1} has
    // count 1.
    this.setDataType(5);
    if (values.length % 2 != 0)
    {
      throw new TiffTagException("Wrong values for TiffRationalTag");
    }
    this.setLen(values.length / 2);
    this.setValues(values);
  }

  @Override
  public void setValues(int[] values)
  {
    // Consecutive ints form pairs: {200, 1, 300, 1} gives 200/1 and 300/1.
    this.values = new TiffIFDRationalValue[values.length / 2];
    for (int pos = 0; pos < values.length; pos += 2)
    {
      this.values[pos / 2] = new TiffIFDRationalValue(values[pos], values[pos + 1]);
    }
  }

  @Override
  public void writeExternValues(OutputStream out) throws IOException
  {
    for (int i = 0; i < values.length; i++)
    {
      values[i].write(out);
    }
  }

  @Override
  public int getCountBytesExternValues()
  {
    // Every rational is external, even a single one, so writeTag always writes the offset.
    return 8 * values.length;
  }

  @Override
  public void writeTag(OutputStream out) throws IOException
  {
    out.write(get2Bytes4Int(this.getTagType()));
    out.write(get2Bytes4Int(this.getDataType()));
    out.write(getTiffLong4Int(values.length));
    out.write(getTiffLong4Int(offset));
  }

  @Override
  public int[] getValues()
  {
    // Flattens the pairs back into the form setValues accepts, so getValues and setValues
    // round-trip.
    int[] result = new int[values.length * 2];
    for (int i = 0; i < values.length; i++)
    {
      result[i * 2] = values[i].fraction;
      result[i * 2 + 1] = values[i].denominator;
    }
    return result;
  }

}
