/*
 * A PageNumber (0x129) short tag whose two values start at zero.
 */
package de.ralvilor.shared.archiv.filter;

public class TiffIFDPageNumberTag extends TiffIFDShortTag
{

  public TiffIFDPageNumberTag()
  {
    super(0x129, new int[2]);
  }

}
