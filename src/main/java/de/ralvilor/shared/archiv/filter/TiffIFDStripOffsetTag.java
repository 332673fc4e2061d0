/*
 * A long-valued IFD entry whose tag number is fixed to STRIPOFFSET.
 */
package de.ralvilor.shared.archiv.filter;

public class TiffIFDStripOffsetTag extends TiffIFDLongTag {

  public TiffIFDStripOffsetTag(int offsets[]) throws TiffTagException {
    super(TiffIFDTag.STRIPOFFSET, offsets);
  }

}
