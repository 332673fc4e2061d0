/*
 * Minimal random-access byte source with seek, bulk read, position query and close, implemented
 * over a file or an in-memory array.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;

/**
 * TiffRandomAccess Interface for handling RandomAccess Data
 *
 */
public interface TiffRandomAccess {

  public void seek(long p) throws IOException;
  public int read(byte buffer[]) throws IOException;
  public long getFilePointer() throws IOException;
  public void close() throws IOException;

}
