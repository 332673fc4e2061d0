/*
 * Models one TIFF image file directory, either parsed from a file or built from fax page metadata,
 * and writes it back out. Parsing passes every entry through checkTag, which keeps known tags,
 * remembers key ones in fields, and rejects or drops the rest. createReferences places the
 * external value area and the strip data after the directory and updates their offsets, which
 * getLength and write rely on; setOffset repeats this after the directory moves. write emits the
 * entry count, the entries, the next-IFD pointer and the external values in that fixed order.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.IFaksimFDE;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvalix.tools.BluelineUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class TiffIFD
{
  /**
   * Tag numbers that are skipped without error when only known tags are read, instead of raising
   * TiffTagException; checkTag searches this list before the configured custom list. Tags that
   * have their own case in checkTag, such as 0x102, never reach this lookup.
   */
  private static final int[] IGNORE_TAGS =
    { 0xff, // SubFileType
      0x102, // BitsPerSample
      0x10D, // DocumentName
      0x10E, // ImageDescription
      0x10F, // Make
      0x110, // Model
      0x11e, // XPosition
      0x11f, // YPosition
      0x11d, // PageName
      0x131, // Software
      0x132, // DateTime
      0x13b, // Artist
      0x13c, // HostComputer
      0x14d, // InkNames
      0x151, // TargetPrinter
      0x82FE,
      0x82FF,
      0x118, // MinSampleValue
      0x119, // MaxSampleValue
      0x80E8,
      0x80A6,
      0x213, // YCbCrPositioning
      0x501B, // ThumbnailData
      0x5023,
      0x5090, // LuminanceTable
      0x5091, // ChrominanceTable
      0x82FE,
      0x8773, // ICC profile
      0x9000, // ExifVersion
      0x9101, // ComponentsConfiguration
      0x9286, // UserComment
      0xA000, // FlashPixVersion
      0xA001, // ColorSpace
      0xA002, // PixelXDimension
      0xA003, // PixelYDimension
    };

  /**
   * Bytes of the leading entry count; getLength adds 12 bytes per entry and 4 bytes for the
   * next-IFD pointer.
   */
  private static final int TAG_COUNTER_LEN = 2;

  /**
   * Values of the Compression tag
   */

  public static final int COMPRESSION_G42D = 4; // CCITT Group 4.
  public static final int COMPRESSION_G31D = 3; // CCITT Group 3.
  public static final int COMPRESSION_OLD_STYLE_JPEG = 6;

  /**
   * Output position of this IFD; createReferences derives the strip and external value offsets
   * from it.
   */
  private int offSet;

  /**
   * tags holds every entry in write order; extTags is the subset whose values are written after
   * the next-IFD pointer, in the same order in which createReferences assigns their offsets.
   */
  private Vector<TiffIFDTag> tags, extTags;
  private long nextIFD;
  /**
   * Total bytes of external values; -1 means not yet computed, which getLength uses to trigger
   * createReferences lazily.
   */
  private int extLen = -1;

  /**
   * Kept so setPageNumber can update the entry in place; stays null when no PageNumber tag was
   * read.
   */
  private TiffIFDPageNumberTag pageNumber;

  /**
   * Direct references to entries that are also held in tags, set by checkTag or by the fax
   * constructor, so the getters and createReferences can reach them without a search; any of them
   * may stay null.
   */
  private TiffIFDTag stripOffset, stripByteCount, fillOrder, imageWidth, imageLength, photometric, orientation,
      compression, inkset, jpegIFOffset, t4Options;

  protected String serverKey;

  private static final Log logger = BluelineUtils.getLog("blueline.archiv.filter");

  /**
   * Reads the IFD at start: a two-byte entry count, that many entries filtered by checkTag, then
   * the four-byte next-IFD pointer, with intel selecting the byte order. offset is the output
   * position used later by createReferences and is independent of start. extLen stays -1, so
   * references are computed on the first getLength call.
   */
  public TiffIFD(String serverKey, FilterRandomAccess in, long start, boolean intel, boolean readOnlyKnownTags, int offset)
      throws IOException, TiffTagException
  {
    this.serverKey  =serverKey;
    byte[] buffer = new byte[4];
    nextIFD = 0;
    tags = new Vector<TiffIFDTag>();
    extTags = new Vector<TiffIFDTag>();
    this.offSet = offset;
    byte[] twoBytes = new byte[2];
    in.seek(start);
    in.read(twoBytes);
    int tagCnt = TiffHeader.getInt4Bytes(twoBytes, 0, 2, intel);
    int i = 0;
    int readLen;
    while (i < tagCnt)
    {
      TiffIFDTag tag = TiffIFDTag.getTiffIFDTag(in, intel);
      // checkTag may replace the tag with a specialised object or return null to drop it; only
      // non-null results are kept, and those with external bytes also go into extTags.
      tag = checkTag(tag, readOnlyKnownTags);
      if (tag != null)
      {
        tags.addElement(tag);
        if (tag.getCountBytesExternValues() > 0)
          extTags.addElement(tag);
      }
      i++;
    }
    // Runs after all entries are read, because the JPEGInterchangeFormat check compares against
    // StripOffsets and Compression, which may come later in the directory.
    checkTag201();
    // The pointer follows directly after the last entry; a short read here means the directory is
    // truncated.
    readLen = in.read(buffer);
    if (readLen != buffer.length)
      throw new IOException("Can't read NextIFDPointer");
    nextIFD = TiffHeader.getLong4Bytes(buffer, 0, 4, intel);
  }

  /**
   * Accepts a remembered JPEGInterchangeFormat (0x201) entry only when StripOffsets exists with
   * the same number of values and identical values, and Compression is not old-style JPEG (6);
   * otherwise it raises TiffTagException as for an unknown tag. Without such an entry nothing is
   * checked. Example: 0x201 {500} with StripOffsets {500} and Compression 4 passes, while
   * StripOffsets {500, 900} fails on the length.
   */
  private void checkTag201()
  {
    boolean throwException = false;
    if (jpegIFOffset != null)
    {
      if (stripOffset != null && (jpegIFOffset.getValues().length == stripOffset.getValues().length))
      {
        for (int i = 0; i < jpegIFOffset.getValues().length; i++)
        {
          if (jpegIFOffset.getValues()[i] != stripOffset.getValues()[i])
            throwException = true;
        }
      }
      else
      {
        throwException = true;
      }
      if (getCompression() == COMPRESSION_OLD_STYLE_JPEG)
        throwException = true;
    }
    if (throwException)
      throw new TiffTagException("Unknown Tag: 0x" + Integer.toHexString(jpegIFOffset.getTagType()) + "("
          + jpegIFOffset.getTagType() + ")");
  }

  /**
   * Checks the FAKSIM rules: ImageWidth, ImageLength, Compression, StripOffsets and
   * StripByteCounts must be present, Compression must be G3 or G4, and both strip tags must hold a
   * single value. Each tag adds a distinct power of two, so with all five present once the sum is
   * 1+2+16+8+4 = 31. A missing tag leaves the sum short and returns false without logging; a wrong
   * compression or strip count logs an error and returns false at once.
   */
  public boolean isValid4FAKSIM()
  {
    TiffIFDTag tag;
    int countValidTags = 0;
    for (int i = 0; i < tags.size(); i++)
    {
      tag = tags.elementAt(i);
      switch ( tag.getTagType())
      {
        // The case values are the decimal forms of 0x100, 0x101, 0x103, 0x111 and 0x117.
        case 256 :
          countValidTags += 1;
          break;
        case 257 :
          countValidTags += 2;
          break;
        case 259 :
          countValidTags += 16;
          if (tag.getValues()[0] != COMPRESSION_G42D && tag.getValues()[0] != COMPRESSION_G31D)
          {
            logger.error("Only G4- or G3-Compression allowed");
            return false;
          }
          break;
        case 273 :
          countValidTags += 8;
          if (tag.getLen() != 1)
          {
            logger.error("Only singlestrip allowed");
            return false;
          }
          break;
        case 279 :
          countValidTags += 4;
          if (tag.getLen() != 1)
          {
            logger.error("Only singlestrip allowed");
            return false;
          }
          break;
      }
    }
    return countValidTags == 31;
  }

  /**
   * checkTag checks the given tag. If the tags is supported, the tags is stored internaly and returned.
   *
   * @param tag TiffIFDTag
   * @param readOnlyKnownTags boolean
   *
   * @return TiffIFDTag
   *
   * @throws TiffTagException
   *
   */
  protected TiffIFDTag checkTag(TiffIFDTag tag, boolean readOnlyKnownTags) throws TiffTagException
  {
    int tagType;
    TiffIFDTag result = null;
    tagType = tag.getTagType();
    // Known tags are kept, some wrapped in a specialised class, and the ones needed later are also
    // stored in their field. A repeated tag overwrites the field, but the constructor keeps both
    // entries in tags.
    switch ( tagType)
    {
      case 0xfe : // NewSubfileType // 254 : long(1)
        result = tag;
        break;
      case 0x100 : // ImageWidth // 256 : short(1)
        result = tag;
        imageWidth = result;
        break;
      case 0x101 : // ImageLength // 257 : short(1)
        result = tag;
        imageLength = result;
        break;
      case 0x102 : // BitsPerSample;
        result = tag;
        break;
      case 0x103 : // Compression;
        result = tag;
        compression = result;
        break;
      case 0x106 : // PhotometricInterpretation
        result = tag;
        photometric = result;
        break;
      case 0x107 : //Threshholding
        result = tag;
        break;
      case 0x10a : // FillOrder
        result = tag;
        fillOrder = result;
        break;
      case 0x111 : // StripOffsets
        // StripOffsets is rebuilt as a TiffIFDStripOffsetTag from the values read;
        // createReferences later replaces those values with positions in the output.
        result = new TiffIFDStripOffsetTag(tag.getValues());
        stripOffset = result;
        break;
      case 0x112 : // Orientation
        result = tag;
        orientation = result;
        break;
      case 0x115 : // SamplesPerPixel
        result = tag;
        break;
      case 0x116 : // RowsPerStrip
        result = tag;
        break;
      case 0x117 : // StripByteCounts
        result = tag;
        stripByteCount = result;
        break;
      case 0x11a : // XResolution
      case 0x11b : // YResolution
        // Both resolution tags become TiffIFDResolution objects, which getResolution,
        // getXResolution and getYResolution look for in extTags.
        result = new TiffIFDResolution(tag.getTagType(), tag.getValues());
        break;
      case 0x11c : // PlanarConfiguration
        result = tag;
        break;
      case 0x124 : // T4Options
        result = tag;
        t4Options = result;
        break;
      case 0x125 : // T6Options
        result = tag;
        break;
      case 0x128 : // ResolutionUnit
        result = tag;
        break;
      case 0x129 : // PageNumber
        // The values go into a fresh TiffIFDPageNumberTag so that setPageNumber can update them
        // later.
        result = new TiffIFDPageNumberTag();
        result.setValues(tag.getValues());
        pageNumber = (TiffIFDPageNumberTag)result;
        break;
      case 0x13d : // Predictor
        result = tag;
        break;
      case 0x14c : // InkSet
        result = tag;
        inkset = result;
        break;
      case 0x153 : // SampleFormat
        result = tag;
        break;
      case 0x15b : // JPEGTables
        result = tag;
        break;
      // Every other tag returns null and is dropped. With readOnlyKnownTags false this happens
      // silently; otherwise the tag must be in IGNORE_TAGS or the custom list, or be
      // JPEGInterchangeFormat, or a TiffTagException stops the read.
      default :
        if (readOnlyKnownTags)
        {
          boolean foundIgnoreTag = false;;
          int[] cstmIgnoreTags;
          // Each comparison is stored in foundIgnoreTag and the loop stops at the first match, so
          // the flag ends true only when the tag is listed.
          for ( int i=0; (i < IGNORE_TAGS.length) && !(foundIgnoreTag=tagType == IGNORE_TAGS[i]); i++)
          {
            // empty
          }
          // The custom list comes from the filter configuration for serverKey and is fetched for
          // every unhandled tag, even when the built-in list has already matched.
          cstmIgnoreTags = BLConfig.getFilter(serverKey).getExportFilter().getTiffFilter().getCustomIgnoreTiffTags();
          if ( !foundIgnoreTag)
          {
            for( int i=0; (i < cstmIgnoreTags.length) && !(foundIgnoreTag=tagType == cstmIgnoreTags[i]); i++)
            {
              // empty
            }
          }
          if ( !foundIgnoreTag)
          {
            // JPEGInterchangeFormat is only remembered for checkTag201; it is not added to tags
            // and so is never written.
            if ( (tagType == 0x201))// JPEGInterchangeFormat
            {
              jpegIFOffset = tag;
            }
            else
            {
              throw new TiffTagException("Unknown Tag: 0x" + Integer.toHexString(tagType) + "(" + tagType + ")");
            }
          }
          else
          {
            logger.debug("Tag: 0x" + Integer.toHexString(tagType) + "(" + tagType + ") ignored.");
          }
        }
    }
    // Null for every tag that reaches the default branch.
    return result;
  }

  public long getNextIFD()
  {
    return nextIFD;
  }

  /**
   * Builds the IFD for one page from fax page metadata instead of reading a file. Each entry gets
   * a fixed or derived value, only the two resolution tags are registered as external, and
   * rawDataLen becomes the single strip byte count. Offsets are computed at the end by
   * createReferences, relative to offSet.
   */
  public TiffIFD(IFaksimFDE fde, int offSet, int rawDataLen) throws TiffTagException
  {
    TiffIFDTag tag;
    this.offSet = offSet;
    tags = new Vector<TiffIFDTag>();
    extTags = new Vector<TiffIFDTag>();
    nextIFD = 0;
    // NewSubfileType value 2 marks a page of a multi-page image.
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x00fe, new int[]
                                  {
                                  2 // page of a multi-page image
                                  }));
    imageWidth = TiffIFDTag.getTiffIFDTag(0x100, new int[]
                               {
                               fde.getXResolution()
                               });
    tags.addElement(imageWidth);
    imageLength = TiffIFDTag.getTiffIFDTag(0x101, new int[]
                                {
                                fde.getYResolution()
                                });
    tags.addElement(imageLength);
    // Maps the fax compression code: 0 to uncompressed (1), 1 and 2 to G3 (3), and 3 to G4 (4).
    // Any other code adds no Compression tag, so getCompression returns 0.
    switch (fde.getCompression())
    {
      case 0 :
        tags.addElement(compression = TiffIFDTag.getTiffIFDTag(0x103, new int[]
                                      {
                                      1 // Uncompression=1
                                      }));
        break;
      case 1 :
      case 2 :
        tags.addElement(compression = TiffIFDTag.getTiffIFDTag(0x103, new int[]
                                      {
                                      3 // G3=3, 1D or 2D as T4Options says
                                      }));
        break;
      case 3 :
        tags.addElement(compression = TiffIFDTag.getTiffIFDTag(0x103, new int[]
                                      {
                                      4 // G42D=4
                                      }));
        break;
    }
    // A dot marker of 1 gives photometric 0; any other value gives 1.
    if (fde.getDotMarker() == 1)
      tags.addElement(photometric = TiffIFDTag.getTiffIFDTag(0x106, new int[]
                                    {
                                    0 // "Black is white"
                                    }));
    else
      tags.addElement(photometric = TiffIFDTag.getTiffIFDTag(0x106, new int[]
                                    {
                                    1 // "Black is black"
                                    }));
    tags.addElement(fillOrder = TiffIFDTag.getTiffIFDTag(0x10a, new int[]
                                  {
                                  2 // Fillorder by bits; by Bytes invert
                                    // bytebits
                                  }));
    // The 0 is replaced by createReferences with the position right after this IFD.
    stripOffset = TiffIFDTag.getTiffIFDTag(0x111, new int[]
                                {
                                0 // OffsetToDataStripe
                                });
    tags.addElement(stripOffset);
    // Rotation in degrees maps to orientation 1 to 4; any other angle falls back to 1, as for 0
    // degrees.
    switch (fde.getRotationPage())
    {
      case 0 :
        tags.addElement(orientation = TiffIFDTag.getTiffIFDTag(0x112, new int[]
                                      {
                                      1 // Byte 0 is Top, Col 0 is Left
                                      }));
        break;
      case 90 :
        tags.addElement(orientation = TiffIFDTag.getTiffIFDTag(0x112, new int[]
                                      {
                                      2 // Byte 0 is Top, Col 0 is Right
                                      }));
        break;
      case 180 :
        tags.addElement(orientation = TiffIFDTag.getTiffIFDTag(0x112, new int[]
                                      {
                                      3 // Byte 0 is Bottom, Col 0 is Right
                                      }));
        break;
      case 270 :
        tags.addElement(orientation = TiffIFDTag.getTiffIFDTag(0x112, new int[]
                                      {
                                      4 // Byte 0 is Bottom, Col 0 is Left
                                      }));
        break;
      default :
        tags.addElement(orientation = TiffIFDTag.getTiffIFDTag(0x112, new int[]
                                      {
                                      1 // Byte 0 is Top, Col 0 is Left
                                      }));
    }
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x115, new int[]
                                  {
                                  1 // one sample per pixel
                                  }));
    // RowsPerStrip takes the same value as ImageLength, so the whole image is one strip, matching
    // the single StripOffsets value and the single byte count.
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x116, new int[]
                                  {
                                  fde.getYResolution()
                                  }));
    // This StripByteCounts entry is not stored in stripByteCount, so getStripByteCount returns {0}
    // here and createReferences sets the single strip offset to offSet plus the IFD length.
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x117, new int[]
                                  {
                                  rawDataLen
                                  }));
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x118, new int[]
                                  {
                                  0
                                  }));
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x119, new int[]
                                  {
                                  1
                                  }));
    // Page resolution over 1 as a fraction/denominator pair; it is listed in extTags so that
    // createReferences gives it an offset in the external area.
    tag = TiffIFDTag.getTiffIFDTag(0x11a,
                        new int[]
                        {
                        fde.getResolutionPage(),
                        1
                        });
    tags.addElement(tag);
    extTags.addElement(tag);
    tag = TiffIFDTag.getTiffIFDTag(0x11b,
                        new int[]
                        {
                        fde.getResolutionPage(),
                        1
                        });
    tags.addElement(tag);
    extTags.addElement(tag);
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x11c, new int[]
                                  {
                                  1 // chunky planar configuration
                                  }));
    // Only fax compression code 2 adds T4Options 1 (2D coding) next to the G3 Compression value.
    if (fde.getCompression() == 2)
      tags.addElement(t4Options = TiffIFDTag.getTiffIFDTag(0x124, new int[]
                                    {
                                    1 // T4Options: 2D coding
                                    }));
    tags.addElement(TiffIFDTag.getTiffIFDTag(0x128, new int[]
                                  {
                                  2 // inch
                                  }));
    // PageNumber starts as page 0 of 0; setPageNumber fills in the real values.
    pageNumber = (TiffIFDPageNumberTag)TiffIFDTag.getTiffIFDTag(0x129, new int[]
                                    {
                                    0, // actual page
                                    0 // count pages
                                    });
    tags.addElement(pageNumber);
    // Computes extLen and all offsets now, so this instance never takes the lazy path in
    // getLength.
    createReferences();
  }

  /**
   * Lays out the output as entry count, entries, next-IFD pointer, external values in extTags
   * order, then the strip data. Example: offSet 8, 10 entries and 16 external bytes give a length
   * of 2+120+16+4 = 142; strip counts {100, 200} give strip offsets {150, 250}, and the external
   * area starts at 8 + 126 = 134. It must run again whenever offSet, the entries or the external
   * sizes change.
   */
  public void createReferences()
  {
    int offs, len;
    // Setting 0 instead of -1 before the getLength calls below keeps getLength from calling back
    // into this method.
    extLen = 0;
    int extLenOffset = 0;
    for (int i = 0; i < extTags.size(); i++)
    {
      extLen += extTags.elementAt(i).getCountBytesExternValues();
    }
    if (stripOffset != null)
    {
      int[] stripCnts = getStripByteCount();
      // Strips follow the IFD back to back, each starting where the previous byte count ends.
      offs = this.offSet + getLength();
      int[] vals = new int[stripCnts.length];
      for (int i = 0; i < vals.length; i++)
      {
        vals[i] = offs;
        offs += stripCnts[i];
      }
      stripOffset.setValues(vals);
    }
    // len is the distance from offSet to the first external byte, just after the next-IFD pointer.
    len = getLength() - extLen;
    for (int i = 0; i < extTags.size(); i++)
    {
      TiffIFDTag tag = extTags.elementAt(i);
      tag.setOffset(offSet + len + extLenOffset);
      extLenOffset += tag.getCountBytesExternValues();
    }
  }

  public int[] getStripOffset()
  {
    // Without StripOffsets a one-element {0} array is returned, so index 0 stays valid.
    return stripOffset != null ? stripOffset.getValues() : new int[]
        { 0
        };
  }

  public int[] getStripByteCount()
  {
    return stripByteCount != null ? stripByteCount.getValues() : new int[]
        { 0
        };
  }

  public int getFillOrder()
  {
    // FillOrder and Orientation default to 1 when their tag is absent; the other value getters
    // below default to 0.
    return fillOrder != null ? fillOrder.getValues()[0] : 1;
  }

  public int getResolution()
  {
    // Returns whichever resolution tag, X or Y, comes first in extTags, or 0 if there is none.
    for (int i = 0; i < extTags.size(); i++)
    {
      if (extTags.elementAt(i) instanceof TiffIFDResolution)
        return ( (TiffIFDResolution)extTags.elementAt(i)).getResolution();
    }
    return 0;
  }

  public int getXResolution()
  {
    for (int i = 0; i < extTags.size(); i++)
    {
      if (extTags.elementAt(i) instanceof TiffIFDResolution && extTags.elementAt(i).getTagType() == 0x11a)
        return ( (TiffIFDResolution)extTags.elementAt(i)).getResolution();
    }
    return 0;
  }

  public int getYResolution()
  {
    for (int i = 0; i < extTags.size(); i++)
    {
      if (extTags.elementAt(i) instanceof TiffIFDResolution && extTags.elementAt(i).getTagType() == 0x11b)
        return ( (TiffIFDResolution)extTags.elementAt(i)).getResolution();
    }
    return 0;
  }

  public int getCompression()
  {
    return compression == null ? 0 : compression.getValues()[0];
  }

  public int getT4Options()
  {
    return t4Options == null ? 0 : t4Options.getValues()[0];
  }

  public int getInkSet()
  {
    return inkset == null ? 0 : inkset.getValues()[0];
  }

  /**
   * Moves the IFD and recomputes every strip and external offset for the new position.
   */
  public void setOffset(int offset)
  {
    this.offSet = offset;
    createReferences();
  }

  public void appendOffset2StripOffset(int offset)
  {
    // Shifts every strip offset by offset, so stripOffset must be set. A later createReferences or
    // setOffset recomputes the offsets and discards this shift.
    int[] oval = stripOffset.getValues();
    int[] nval = new int[oval.length];
    for (int i = 0; i < oval.length; i++)
    {
      nval[i] = oval[i] + offset;
    }
    stripOffset.setValues(nval);
  }

  public int getImageWidth()
  {
    return imageWidth != null ? imageWidth.getValues()[0] : 0;
  }

  public int getImageLength()
  {
    return imageLength != null ? imageLength.getValues()[0] : 0;
  }

  public int getPhotometric()
  {
    return photometric != null ? photometric.getValues()[0] : 0;
  }

  public int getOrientation()
  {
    return orientation != null ? orientation.getValues()[0] : 1;
  }

  public int getLength()
  {
    // extLen is still -1 only for an IFD read from a file whose references were never computed.
    if (extLen < 0)
      createReferences();
    // Each entry takes 12 bytes: tag, type, count, and value or offset.
    return TAG_COUNTER_LEN + tags.size() * 12 + extLen + 4;
  }

  /**
   * Writes in the layout that createReferences assumed: entries in tags order and external values
   * in extTags order, so neither list may change between createReferences and write.
   */
  public void write(OutputStream out) throws IOException
  {
    out.write(TiffIFDTag.getTiffShort4Int(tags.size()));
    for (int i = 0; i < tags.size(); i++)
    {
      tags.elementAt(i).writeTag(out);
    }
    // Only the low 32 bits of nextIFD are written, least significant byte first.
    out.write(get4Bytes4Long(nextIFD));
    for (int i = 0; i < extTags.size(); i++)
    {
      extTags.elementAt(i).writeExternValues(out);
    }
  }

  public void setPageNumber(int actPage, int countPages)
  {
    // No-op when the IFD has no PageNumber tag.
    if ( pageNumber != null)
    {
      pageNumber.setValues(new int[]
            {
            actPage, countPages
            });
    }
  }

  /**
   * Sets the pointer that write emits after the entries; the IFD length is unaffected.
   */
  public void setNextPage(long pos)
  {
    nextIFD = pos;
  }

  /**
   * Two bytes, low byte first: 0x0102 gives {0x02, 0x01}; higher bits are dropped.
   */
  protected static byte[] get2Bytes4Int(int i)
  {
    byte[] out = new byte[2];
    out[1] = new Integer( (i >> 8) & 0xff).byteValue();
    out[0] = new Integer(i & 0xff).byteValue();
    return out;
  }

  /**
   * Four bytes, least significant first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
   */
  protected static byte[] get4Bytes4Int(int i)
  {
    byte[] out = new byte[4];
    out[3] = new Integer( (i >> 24) & 0xff).byteValue();
    out[2] = new Integer( (i >> 16) & 0xff).byteValue();
    out[1] = new Integer( (i >> 8) & 0xff).byteValue();
    out[0] = new Integer(i & 0xff).byteValue();
    return out;
  }

  /**
   * Same layout as get4Bytes4Int; bits above the low 32 of the long are dropped.
   */
  protected static byte[] get4Bytes4Long(long i)
  {
    byte[] out = new byte[4];
    out[3] = new Long( (i >> 24) & 0xff).byteValue();
    out[2] = new Long( (i >> 16) & 0xff).byteValue();
    out[1] = new Long( (i >> 8) & 0xff).byteValue();
    out[0] = new Long(i & 0xff).byteValue();
    return out;
  }

}
