/*
 * Holds one TIFF rational as a numerator/denominator int pair and serializes it as eight bytes,
 * each int least-significant byte first.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Entity for TiffIFDRationalTag
 *
 */
public class TiffIFDRationalValue {

  /**
   * Serialized size: two 4-byte ints.
   */
  public static final int LENGTH = 8;

  int fraction;
  int denominator;

  public TiffIFDRationalValue(int fraction, int denominator) {
    this.fraction = fraction;
    this.denominator = denominator;
  }

  public void write(OutputStream out) throws IOException {
    out.write(TiffIFDTag.get4Bytes4Int(fraction));
    out.write(TiffIFDTag.get4Bytes4Int(denominator));
  }

}
