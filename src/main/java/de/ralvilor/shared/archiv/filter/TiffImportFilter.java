/*
 * Turns a TIFF into FAKSIM document parts for the import interface, one page per call. init opens
 * the source, parses it into a TiffDocument and resets the page cursor. getNextDocumentPart then
 * walks the pages in order, checking each one and converting it through documentPart4TiffPage.
 * That method fills an FDE from the page's size, resolution, photometric and compression tags and
 * pairs it with the page's image bytes. The source must be a File, RandomAccessFile or byte array;
 * the other init variants throw.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocumentImportFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.ISerClassFactory;

import de.ralvilor.bluelineimpl.interfaces.IInternalFaksimFDE;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;

/**
 * Import-Filter for Tiff-documents for blueline-server.
 * <br>- G3/G4 compression<br>
 * - Valid FDE in IFD<br>
 *
 */
public class TiffImportFilter
implements IDocumentImportFilter {


  /**
   * Parsed document, null until an init succeeds.
   */
  protected TiffDocument tiffDoc;
  /**
   * Index of the next page to hand out; reset to 0 by each init.
   */
  protected int nextCall;

  private static final Log LOGGER = BluelineUtils.getLog("blueline.filter.importfilter.tiff");

  private ISerClassFactory factory;

  public TiffImportFilter(final ISerClassFactory factory) {
    this.factory = factory;
  }

  /**
   * Interface implementation
   */
  @Override
  public void init(File in) {
    try {
      // The file is opened read-only; an IOException is rethrown as BlueLineException.
      init(new RandomAccessFile(in, "r"));
    }
    catch (IOException e) {
      throw new BlueLineException(e);
    }
  }


  @Override
  public void init(File in, String name) {
    throw new BlueLineException("init (File,String) is no supported for this filter. Use init(File)");
  }


  @Override
  public void init(InputStream in, String name) {
    throw new BlueLineException("init (InputStream,String) is no supported for this filter. Use init(File)");
  }


  @Override
  public void init(InputStream in, String name, long length) {
    throw new BlueLineException("init (InputStream,String,long) is no supported for this filter. Use init(File)");
  }


  @Override
  public void init(byte[] data, String name) {
    throw new BlueLineException("init (byte[],String) is not supported for this filter. Use init(byte[])");
  }

  /**
   * Public methods
   */
  public void init(RandomAccessFile in) {
    nextCall = 0;
    try {
      tiffDoc = new TiffDocument(new FilterRandomAccessFile(in));
    }
    catch (IOException e) {
      throw new BlueLineException(e);
    }
  }


  public void init(byte[] data) {
    nextCall = 0;
    tiffDoc = new TiffDocument(new FilterRandomAccessArray(data));
  }


  @Override
  public IDocumentPart getNextDocumentPart() {
    if (tiffDoc == null) {
      return null;
    }
    // Returning null once the cursor passes the last page signals the end of the document.
    if (nextCall >= tiffDoc.getPageCount()) {
      return null;
    }
    TiffPage page = tiffDoc.getPage(nextCall);
    if (!page.isValid4FAKSIM()) {
      throw new BlueLineException("TIFF-Page " + nextCall + " is not valid for FAKSIM");
    }
    // The cursor advances only after the check, so a rejected page throws again on the next call.
    nextCall++;
    return documentPart4TiffPage(page);
  }


  /**
   * Builds a FAKSIM document part from a G3/G4 compressed TIFF page.
   *
   * @param page the TIFF page
   * @return the document part
   */
  public IDocumentPart documentPart4TiffPage(TiffPage page) {
    byte[] rawData;
    try {
      // Only the first strip's data is taken, as getImageData() reads strip 0.
      rawData = page.getImageData();
    }
    catch (IOException e) {
      LOGGER.error("Error by read imageData from TiffPage:", e);
      throw new BlueLineException(e);
    }
    // Pages with fill order 1 are passed through Tools.mirrorImage before use.
    if (page.getFillOrder() == 1) {
      rawData = Tools.mirrorImage(rawData);
    }
    IInternalFaksimFDE fde = (IInternalFaksimFDE) factory.getFDEInstance(1);
    fde.setXStartFrame(0);
    fde.setXEndFrame(page.getImageWidth());
    fde.setYStartFrame(0);
    fde.setYEndFrame(page.getImageLength());
    fde.setRotationFrame(0);
    fde.setPageType(1);
    fde.setRotationPage(0);
    fde.setResolutionPage(page.getResolution());
    fde.setBitsPerDot(1);
    // Photometric 0 (white is zero) maps to dot marker 1, any other value to 0.
    if (page.getPhotometric() == 0) {
      fde.setDotMarker(1);
    }
    else {
      fde.setDotMarker(0);
    }
    // Compression 4 (G4) becomes FDE code 3. Compression 3 (G3) becomes 2 when T4Options has 2D
    // coding set, else 1; e.g. T4Options 5 has bit 0 set and yields 2.
    if (page.getCompression() == TiffIFDTag.COMPRESSION_G4) {
      fde.setCompression(3);
    }
    else if (page.getCompression() == 3) {
      // T4Options bit 0: 2D coding
      fde.setCompression((page.getIFD().getT4Options() & 1) == 1 ? 2 : 1);
    }
    else {
      LOGGER.error("Only G4- or G3-Compression allowed");
      throw new BlueLineException("TIFF-Page " + nextCall + " is not valid for FAKSIM");
    }
    // Image size is the length after any mirroring.
    fde.setImageSize(rawData.length);
    fde.setXStartPage(0);
    fde.setXEndPage(page.getImageWidth());
    fde.setYStartPage(0);
    fde.setYEndPage(page.getImageLength());
    return this.factory.getDocumentPartInstance(fde, rawData);
  }


  /**
   * Interface methods
   */
  @Override
  public void setParameter(String paramName, String paramValue) {
    // NOTHING
  }


  @Override
  public boolean close() {
    return true;
  }


  @Override
  public int getType() {
    return 0;
  }

}
