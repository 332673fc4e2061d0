/*
 * Represents one TIFF page as its IFD plus its strip data, built either by parsing a file or from
 * an FDE and raw bytes when generating. Parsing reads the IFD at a given position and, if asked,
 * seeks to each strip offset and appends that many bytes to a raw data container. For output,
 * write emits the IFD followed by every strip in order, and enableNextPage points the IFD's
 * next-page field at this page's offset plus getLength. Most getters forward to the IFD.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.IFaksimFDE;

import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;

/**
 * Organizing of subIFDs and TiffPages.
 *
 */
public class TiffPage {


  private TiffIFD ifd;
  private TiffRawDataContainer rawData;
  /**
   * Position of this page's IFD in the serialized document; kept in step with the IFD by
   * setOffset.
   */
  private int offSet;

  protected String serverKey;

  private static final Log LOG = BluelineUtils.getLog(TiffPage.class);

  /**
   * Largest single read when loading a strip, capping the buffer allocated per read.
   */
  private static final int READ_CHUNK_SIZE = 65536;




  public TiffPage(String serverKey, FilterRandomAccess in, long start, boolean intel, boolean readOnlyKnownTags, int offset)
      throws IOException, TiffTagException {
    this(serverKey, in, start, intel, readOnlyKnownTags, true, offset);
  }


  /**
   * @param in the File handle to the TIFF
   * @param start offset in the TIFF document
   * @param intel Byte Order
   * @param readOnlyKnownTags passed on to the TiffIFD
   * @param readBitmap on true the pixel get read at this point als well
   * @param offset the offset int the serialised Document (for subPeges)
   * @throws IOException
   * @throws TiffTagException
   */
  public TiffPage(String serverKey, FilterRandomAccess in, long start, boolean intel, boolean readOnlyKnownTags, boolean readBitmap, int offset)
      throws IOException, TiffTagException {
    this.offSet = offset;
    this.serverKey = serverKey;
    ifd = new TiffIFD(serverKey, in, start, intel, readOnlyKnownTags, this.offSet);
    if (readBitmap) {
      rawData = new TiffRawDataContainer();
      int[] stripOffset = ifd.getStripOffset();
      int[] stripByteCount = ifd.getStripByteCount();
      // Strip offsets and byte counts are paired by index, so their lengths must match.
      if (stripByteCount.length != stripOffset.length) {
        throw new TiffTagException("Differenz between StripByteCountLen and StripOffsetLen");
      }
      for (int i = 0; i < stripByteCount.length; i++) {
        // Negative entries are rejected before seeking.
        if (stripByteCount[i] < 0 || stripOffset[i] < 0) {
          throw new IOException("Can't read ImageData");
        }
        in.seek(stripOffset[i]);
        byte[] buffer = readStripData(in, stripByteCount[i]);
        rawData.appendStripeData(buffer);
      }
    }

  }


  /**
   * Reads exactly length bytes in chunks of up to 64 KiB, shrinking the last chunk to what
   * remains; e.g. 150000 bytes are read as 65536, 65536 and 18928. A short read throws, and a
   * length of 0 returns an empty array.
   */
  private static byte[] readStripData(FilterRandomAccess in, int length) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
    byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
    int remaining = length;
    while (remaining > 0) {
      if (remaining < chunk.length) {
        chunk = new byte[remaining];
      }
      if (in.read(chunk) != chunk.length) {
        throw new IOException("Can't read ImageData");
      }
      data.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return data.toByteArray();
  }


  /**
   * Direct Constructor for Generator
   *
   * @param fde  The FDE to create the TiffIFD
   * @param rawData the RawData
   * @param offSet the offset for the IFD in the complete file
   * @throws IOException
   */
  public TiffPage(IFaksimFDE fde, byte[] rawData, int offSet) throws IOException {
    try {
      // The IFD is built with the data length as the image size.
      ifd = new TiffIFD(fde, offSet, rawData.length);
    }
    catch (TiffTagException e) {
      // TiffTagException is rethrown as IOException so this constructor declares only IOException.
      LOG.info("Error in TiffPage " + e);
      throw new IOException("Error in TiffPage", e);
    }
    this.rawData = new TiffRawDataContainer();
    // Generated pages hold all data as one strip.
    this.rawData.appendStripeData(rawData);
    this.offSet = offSet;
  }


  /**
   * Public methods
   */
  public boolean isValid4FAKSIM() {
    return ifd.isValid4FAKSIM();
  }


  public int getResolution() {
    return ifd.getResolution();
  }

  public int getXResolution() {
    return ifd.getXResolution();
  }

  public int getYResolution() {
    return ifd.getYResolution();
  }



  public int getImageWidth() {
    return ifd.getImageWidth();
  }


  public int getImageLength() {
    return ifd.getImageLength();
  }


  public int getFillOrder() {
    return ifd.getFillOrder();
  }


  public long getNextIFD() {
    return ifd.getNextIFD();
  }


  public byte[] getImageData() throws IOException {
    return getImageData(0);
  }


  public byte[] getImageData(int stripNo) throws IOException {
    // Returns null when the page was parsed without its bitmap.
    return (this.rawData != null)?this.rawData.getStripeData(stripNo):null;
  }


  public int getPhotometric() {
    return ifd.getPhotometric();
  }


  public int getOrientation() {
    return ifd.getOrientation();
  }


  public void bufferData2File(RandomAccessFile file) throws IOException {
    if (rawData != null) {
      rawData.bufferData2File(file);
    }
  }


  public int getLength() {
    // Assumes strip data is present: the IFD's length plus the raw data container's length.
    return this.ifd.getLength() + rawData.getLength();
  }


  public void write(OutputStream out) throws IOException {
    ifd.write(out);
    for (int i=0; i<rawData.getCntStripes(); i++) {
      out.write(rawData.getStripeData(i));
    }
  }


  public void enableNextPage() {
    // Both terms are widened to long before adding; e.g. offset 8 and length 5200 put the next IFD
    // at 5208.
    ifd.setNextPage((long)offSet + (long)this.getLength());
  }


  public void setPageNumber(int actPage, int countPages) {
    ifd.setPageNumber(actPage, countPages);
  }


  /**
   * Updates both the page and its IFD so later offset calculations agree.
   */
  public void setOffset(int offset) {
    offSet = offset;
    ifd.setOffset(offSet);
  }


  public TiffIFD getIFD() {
    return ifd;
  }

  public int getCompression() {
    return ifd.getCompression();
  }

  public int getInkSet() {
    return ifd.getInkSet();
  }

  public int getOffSet() {
    return offSet;
  }
}
