/*
 * Holds a TIFF rational as numerator and denominator and writes them as two 4-byte ints, giving
 * the eight bytes of LENGTH.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.OutputStream;

public class TiffRationalValue {


  public static final int LENGTH = 8;

  int fraction;
  int denominator;




  public TiffRationalValue(int fraction, int denominator) {
    this.fraction = fraction;
    this.denominator = denominator;
  }




  public void write(OutputStream out) throws IOException {
    out.write(this.get4Bytes4Int(this.fraction));
    out.write(this.get4Bytes4Int(this.denominator));
  }

  /**
   * Least-significant byte first; e.g. 300 becomes 2C 01 00 00.
   */
  protected byte[] get4Bytes4Int(int i) {
    byte[] out = new byte[4];
    out[3] = new Integer((i>>24)&0xFF).byteValue();
    out[2] = new Integer((i>>16)&0xFF).byteValue();
    out[1] = new Integer((i>>8)&0xFF).byteValue();
    out[0] = new Integer(i&0xFF).byteValue();
    return out;
  }

}
