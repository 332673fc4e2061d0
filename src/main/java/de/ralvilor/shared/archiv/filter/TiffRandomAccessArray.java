/*
 * Random-access reading over an in-memory byte array, with a position that seek sets freely.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;

/**
 * Implementation of TiffRandomAccess for Arrays
 *
 */
public class TiffRandomAccessArray implements TiffRandomAccess {

  protected byte[] data;
  protected long pos = 0;

  public TiffRandomAccessArray(byte[] data) {
    this.data = data;
  }

  @Override
  public void seek(long p) throws IOException {
    pos = p;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    try {
      // Reads only up to the array end, so at the end it returns 0 rather than -1. A position past
      // the end makes the length negative and arraycopy throws, which surfaces as IOException.
      int toRead = (((int)pos + buffer.length) > data.length)?data.length - (int)pos:buffer.length;
      System.arraycopy(data, (int)pos, buffer, 0, toRead);
      pos += toRead;
      return toRead;
    }
    catch (Exception e) {
      throw new IOException(e);
    }
  }


  @Override
  public long getFilePointer() throws IOException {
    return pos;
  }


  @Override
  public void close() throws IOException {
    // NOTHING
  }

}
