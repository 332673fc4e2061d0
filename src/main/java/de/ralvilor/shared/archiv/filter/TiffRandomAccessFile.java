/*
 * Random access backed by a RandomAccessFile, forwarding each call to it.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Implementation of TiffRandomAccess for Files.
 *
 */
public class TiffRandomAccessFile implements TiffRandomAccess {

  RandomAccessFile rf;

  /**
   * Opens the file itself with the given RandomAccessFile mode, such as "r".
   */
  public TiffRandomAccessFile(File f, String mode) throws IOException {
    rf = new RandomAccessFile(f, mode);
  }


  /**
   * Wraps a file opened by the caller; close still closes it.
   */
  public TiffRandomAccessFile(RandomAccessFile rf) throws IOException {
    this.rf = rf;
  }


  @Override
  public void seek(long p) throws IOException {
    rf.seek(p);
  }


  @Override
  public int read(byte[] buffer) throws IOException {
    // Follows RandomAccessFile: may return fewer bytes than requested, and -1 at end of file.
    return rf.read(buffer);
  }


  @Override
  public long getFilePointer() throws IOException {
    return rf.getFilePointer();
  }


  @Override
  public void close() throws IOException {
    rf.close();
  }

}
