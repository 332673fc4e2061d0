/*
 * Rational IFD entry for resolution tags that reduces the first stored rational to an integer.
 */
package de.ralvilor.shared.archiv.filter;

/**
 * Subclass of TiffIFDRationalTag for holding resolution information
 *
 */
public class TiffIFDResolution extends TiffIFDRationalTag {

  public TiffIFDResolution(int tag, int values[]) throws TiffTagException {
    super(tag, values);
    if ((values.length != 2)) {
      throw new TiffTagException("Wrong values for TiffResolution");
    }
  }

  /**
   * Integer quotient of the first rational, e.g. 300/1 gives 300; a quotient of 2 or less, such as
   * 1/1, yields 96.
   */
  public int getResolution() {
    int ret = 96;
    if ((values[0].fraction / values[0].denominator > 2)) {
      ret = values[0].fraction / values[0].denominator;
    }
    return ret;
  }

}
