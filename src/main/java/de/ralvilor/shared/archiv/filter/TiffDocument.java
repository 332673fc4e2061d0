/*
 * Builds a multi-page TIFF from parsed TIFF input, fax page data and rendered ASCII pages, and
 * serializes it on demand as a document filter. Every page goes through appendTiffPage, which
 * keeps a running byte offset so each page knows where its data will sit in the output. It also
 * links the previous page to the new one and, past a configured page limit, spills page data into
 * a temporary random-access file. getDocumentInputStream writes the header plus all pages either
 * into a cached byte array or into a temporary file, depending on the same limit. close releases
 * both buffers and the source documents kept alive for their pages.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IAsciiFDE;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IFileFDE;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.ISession;
import com.ser.blueline.NotImplementedException;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.FilterConfig;
import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;

public class TiffDocument implements IDocumentFilter {

  private static final String NOT_AVAILABLE_FOR_TIFF_DOCUMENT = "Not available for TiffDocument";
  private TiffHeader header;
  private ArrayList<TiffPage> pages;
  /**
   * Byte position where the next appended page's data starts; it begins at the header length and
   * grows by each page's length.
   */
  private int offset;
  /**
   * Cached serialized output for the in-memory case; it stays null while the temporary output file
   * is used.
   */
  private byte[] result = null;
  /**
   * Temporary file holding the serialized output, used instead of result when the page count is
   * not below the memory limit.
   */
  protected File fileRef = null;
  /**
   * Spill file for page data, opened once the page count exceeds the memory limit; rawDataFile
   * keeps its path so close can delete it.
   */
  protected RandomAccessFile rawDataBuffer = null;
  protected File rawDataFile = null;
  protected String serverKey;
  private static final Log LOGGER = BluelineUtils.getLog("blueline.filter.exportfilter.tiff");
  /**
   * Last TIFF document parsed from a file part; each one links to the one parsed before it,
   * forming a chain that close walks.
   */
  private TiffDocument srcDoc = null;

  public TiffDocument() {
    this((String) null);
  }

  public TiffDocument(String serverKey) {
    this.serverKey = serverKey;
    this.header = new TiffHeader();
    this.pages = new ArrayList<TiffPage>();
    this.offset = this.header.getLength();
  }

  public TiffDocument(File inFile) {
    this(inFile, false);
  }

  public TiffDocument(File inFile, boolean readOnlyKnownTags) {
    this(inFile, readOnlyKnownTags, true);
  }

  public TiffDocument(File inFile, boolean readOnlyKnownTags, boolean readBitmap) {
    try (FilterRandomAccessFile in = new FilterRandomAccessFile(inFile, "r")) {
      parse(in, readOnlyKnownTags, readBitmap);
    } catch (IOException e) {
      throw new BlueLineException(e);
    }
  }

  public TiffDocument(FilterRandomAccess in) {
    parse(in, false, true);
  }

  public TiffDocument(FilterRandomAccess in, boolean readOnlyKnownTags) {
    parse(in, readOnlyKnownTags, true);
  }

  public TiffDocument(FilterRandomAccess in, boolean readOnlyKnownTags, boolean readBitmap) {
    parse(in, readOnlyKnownTags, readBitmap);
  }

  /**
   * Reads the header, then follows the IFD chain from the first IFD until a next-IFD value of 0,
   * turning each IFD into a page.
   */
  public void parse(FilterRandomAccess in, boolean readOnlyKnownTags, boolean readBitmap) {
    try {
      this.pages = new ArrayList<TiffPage>();
      this.header = new TiffHeader(in);
      if (!this.header.isValid()) {
        throw new BlueLineException("TIFF-File isn't valid");
      }
      // Page data is laid out directly after the header, so the first page starts at the header
      // length.
      this.offset = this.header.getLength();
      long nextIFD = this.header.getFirstIFDStart();
      TiffPage page;
      // Remembering each IFD position already read stops a chain that loops back on itself, which
      // would otherwise never end.
      Set<Long> visitedIFDs = new HashSet<Long>();
      while (nextIFD != 0) {
        if (!visitedIFDs.add(nextIFD)) {
          throw new BlueLineException("TIFF-File isn't valid: IFD chain refers to an already read IFD");
        }
        // The page gets the current offset, and appendTiffPage then advances it by the page length
        // so the next page lands after this one.
        page = new TiffPage(serverKey, in, nextIFD, this.header.isIntel(), readOnlyKnownTags, this.offset);
        appendTiffPage(page);
        nextIFD = page.getNextIFD();
      }
      // Once all pages are read, the header is replaced by the default one, so output never reuses
      // the source header; the source byte order only mattered while reading pages.
      in.close();
      this.header = new TiffHeader();
    } catch (IOException e) {
      LOGGER.error("Exception occured", e);
      throw new BlueLineException(e);
    }
  }

  @Override
  public InputStream getDocumentInputStream() {
    try {
      FilterConfig filterConfig = BLConfig.getFilter(serverKey);
      LOGGER.debug("CreateDocumentInputStream (" + filterConfig.getExportFilter().getTiffFilter().getMaxPages4MemoryBuffer() + "/"
          + this.pages.size() + ")");
      // Memory is used only when the limit is strictly greater than the page count; with a limit
      // of 10, nine pages give a byte array and ten give a temp file.
      if (filterConfig.getExportFilter().getTiffFilter().getMaxPages4MemoryBuffer() > this.pages.size()) {
        // A temp file from an earlier call with more pages is deleted when output switches back to
        // memory.
        if (this.fileRef != null) {
          LOGGER.debug("Delete File:>" + this.fileRef.getAbsolutePath() + "<");
          if (!this.fileRef.delete()) {
            LOGGER.warn("Failed to delete File:>" + this.fileRef.getAbsolutePath() + "<");
          }
          this.fileRef = null;
        }

        // The bytes are built once and reused by later calls until close clears them.
        if (this.result == null) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          writeResult2Stream(out);
          this.result = out.toByteArray();
        }

        return new ByteArrayInputStream(this.result);
      } else {
        this.result = null;

        // The temp file is written only on the first call in this branch; later calls reopen the
        // same file.
        if (this.fileRef == null) {
          this.fileRef = File.createTempFile("Tiff", ".tmp", new File(BLConfig.getGlobal(serverKey).getTmpDir()));
          LOGGER.debug("Buffer documents in file:" + this.fileRef.getAbsolutePath());
          fileRef.deleteOnExit();
    
          // writeResult2Stream closes out, which flushes the buffered bytes into fos before fos is
          // closed again here.
          try (FileOutputStream fos = new FileOutputStream(fileRef)){
            BufferedOutputStream out = new BufferedOutputStream(fos);
            writeResult2Stream(out);
          }
        }
        
        return new BufferedInputStream(new FileInputStream(fileRef));
      }
    } catch (IOException e) {
      throw new BlueLineException(e);
    }
  }

  /**
   * Writes the header, then the pages in list order, telling each page its index and the total
   * count before it is written; out is closed at the end, so callers must not write to it
   * afterwards.
   */
  private void writeResult2Stream(OutputStream out) throws IOException {
    int i;
    TiffPage page;

    this.header.write(out);
    for (i = 0; i < this.pages.size(); i++) {
      page = this.pages.get(i);
      page.setPageNumber(i, this.pages.size());
      page.write(out);
    }
    out.close();
  }

  @Override
  public long getDocumentSize() {
    // If neither buffer exists yet, the output is generated and the returned stream is closed just
    // to fill result or fileRef.
    if ((this.result == null) && (this.fileRef == null)) {
      try {
        getDocumentInputStream().close();
      } catch (IOException e) {
        throw new BlueLineException(e);
      }
    }

    if (this.result == null) {
      return this.fileRef == null ? -1 : this.fileRef.length();
    } else {
      return this.result.length;
    }
  }

  @Override
  public void appendDocPart(IDocumentPart part) {
    appendDocPart(part, null, true);
  }

  /**
   * Fax data becomes one page, a TIFF file part contributes all its pages, and an ASCII part is
   * rendered page by page with its form ID; any other format or FDE type throws. session and
   * renderAnnotation are not read here.
   */
  @Override
  public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation) {
    TiffPage page;
    IFDE fde = part.getFDE();
    if (fde instanceof IFaksimFDE) {
      page = null;
      try {
        page = new TiffPage((IFaksimFDE) part.getFDE(), part.getRawData(), this.offset);
      } catch (IOException e) {
        LOGGER.error("Can't create Tiffpage from Faksim:", e);
        throw new BlueLineException(e.toString());
      }

      appendTiffPage(page);
      LOGGER.debug("FaksimPage added. Sum is:" + this.pages.size());
    } else if (fde instanceof IFileFDE) {
      IFileFDE ffde = (IFileFDE) fde;
      // The format check ignores case and accepts only "tif" or "tiff".
      if ("tif".equalsIgnoreCase(ffde.getShortFormatDescription())
          || "tiff".equalsIgnoreCase(ffde.getShortFormatDescription())) {
        // The parsed source document is kept so close() can also close it. Its pages may still read
        // from its buffer file, so each earlier source is kept by the next one and closed with it.
        TiffDocument earlierSrcDoc = this.srcDoc;
        this.srcDoc = new TiffDocument(new FilterRandomAccessArray(part.getRawData()), true);
        this.srcDoc.srcDoc = earlierSrcDoc;
        for (int i = 0; i < srcDoc.getPageCount(); i++) {
          page = srcDoc.getPage(i);
          // The source pages were placed for their own file, so each is moved to this document's
          // current offset before being appended.
          page.setOffset(this.offset);
          appendTiffPage(page);
          LOGGER.debug("TifPage added. Sum is:" + this.pages.size());
        }
      } else {
        LOGGER.error("Unsupportet FDE-Type:" + fde.getFDEType());
        throw new BlueLineException("Unsupportet FDE-Type:" + fde.getFDEType());
      }
    } else if (fde instanceof IAsciiFDE) {
      IAsciiFDE afde = (IAsciiFDE) fde;
      String formID = afde.getFormularID();

      ASCIIDokument aDoc = new ASCIIDokument(part.getRawData());
      TiffRenderer renderer = new TiffRenderer(this.serverKey);
      int cntAPages = aDoc.getCountPages();
      for (int i = 0; i < cntAPages; i++) {
        // Each rendered page is given the current offset in the same way as pages taken from a
        // TIFF source.
        page = renderer.renderAsciiPage(formID, aDoc.getAsciiPage(i));
        page.setOffset(this.offset);
        appendTiffPage(page);
        LOGGER.debug("AsciiPage added. Sum is:" + this.pages.size());
      }
    } else {
      throw new BlueLineException("Unsupportet FDE-Type");
    }
  }

  @Override
  public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation, IWatermarkContainer watermarks,
      boolean restartNumbering) {
    // Only a null watermark container is accepted; restartNumbering is not used.
    if (watermarks != null) {
      throw new BlueLineException("Watermarks not supported by filter");
    }
    appendDocPart(part, session, renderAnnotation);
  }

  @Override
  public void appendDocPart(IFaksimFDE fde, byte[] rawData) {
    TiffPage page;
    try {
      page = new TiffPage(fde, rawData, this.offset);
    } catch (IOException e) {
      LOGGER.error("Can't create Tiffpage from Faksim:", e);
      throw new BlueLineException(e.toString());
    }
    appendTiffPage(page);
  }

  @Override
  public void appendHitListInfo(IHitListInfo hli, ISession session) {
    throw new NotImplementedException("appendHitListInfo for this filter");
  }

  @Override
  public void appendHitListInfo(IHitListInfo hli, ISession session, IWatermarkContainer watermarks, boolean restartNumbering) {
    throw new NotImplementedException("appendHitListInfo for this filter");
  }

  public int getOffset() {
    return this.offset;
  }

  /**
   * The page's data starts at the old offset; with an 8-byte header and a first page of 1000
   * bytes, the second page starts at 1008.
   */
  public void appendTiffPage(TiffPage page) {
    this.offset += page.getLength();
    // The previous last page is told to link to the new one, so only the final page ends the IFD
    // chain.
    if (!this.pages.isEmpty()) {
      this.pages.get(this.pages.size() - 1).enableNextPage();
    }
    this.pages.add(page);
    // Spilling starts once the count exceeds the limit, one page later than getDocumentInputStream
    // switches to file output: with a limit of 10, the 11th page triggers it.
    if (BLConfig.getFilter(serverKey).getExportFilter().getTiffFilter().getMaxPages4MemoryBuffer() < this.pages.size()) {
      try {
        // On the first spill, every page held so far, including the new one, is written to the
        // file; afterwards only each new page is.
        if (this.rawDataBuffer == null) {
          this.rawDataFile = File.createTempFile("Tiff", ".tmp", new File(BLConfig.getGlobal(serverKey).getTmpDir()));
          LOGGER.debug("Buffer tiffPages in file:" + this.rawDataFile.getAbsolutePath());
          this.rawDataFile.deleteOnExit();
          this.rawDataBuffer = new RandomAccessFile(this.rawDataFile, "rw");

          for (int i = 0; i < this.pages.size(); i++) {
            TiffPage tiffPage = this.pages.get(i);
            tiffPage.bufferData2File(this.rawDataBuffer);
          }
        } else {
          page.bufferData2File(this.rawDataBuffer);
        }
      } catch (IOException e) {
        throw new BlueLineException(e);
      }
    }
  }

  public int getPageCount() {
    return this.pages.size();
  }

  public TiffPage getPage(int pageNo) {
    // Indexes past the end return null; a negative index is not checked here, so ArrayList throws.
    if (pageNo < this.pages.size()) {
      return this.pages.get(pageNo);
    } else {
      return null;
    }
  }

  /**
   * Frees the output temp file, the spill file and the chain of source documents; returns false if
   * deleting or closing this document's own files fails.
   */
  public boolean close() {
    boolean ok = true;
    if (this.fileRef != null) {
      LOGGER.debug("Delete bufferfile:" + this.fileRef.getAbsolutePath());
      ok = this.fileRef.delete();
    }
    if (this.rawDataBuffer != null) {
      try {
        this.rawDataBuffer.close();
        this.rawDataBuffer = null;
      } catch (IOException e) {
        LOGGER.error("Error by close rawDataBuffer:", e);
        ok = false;
      }
      if (this.rawDataFile != null) {
        LOGGER.debug("Delete bufferfile:" + this.rawDataFile.getAbsolutePath());
        ok = this.rawDataFile.delete() && ok;
      }
      this.rawDataFile = null;
    }
    // Closing the source also closes each earlier source it links to, because close recurses down
    // the chain.
    if (this.srcDoc != null) {
      this.srcDoc.close();
      this.srcDoc = null;
    }
    // Dropping result makes a later in-memory request rebuild the bytes.
    this.result = null;
    return ok;
  }

  /**
   * Section and parameter calls are accepted and have no effect.
   */
  @Override
  public void openSection(String name) {
  }

  @Override
  public void closeSection() {
  }

  @Override
  public void setParameter(String paramName, String paramValue) {
  }

  @Override
  public int getType() {
    return 1;
  }

  @Override
  public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment) {
    // Header, footer, page offset and bookmark requests always throw for this document type.
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  @Override
  public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment) {
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  @Override
  public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  @Override
  public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  @Override
  public void setPageOffset(int offset) {
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  @Override
  public void addBookmark(String label, int page, String path) {
    throw new BlueLineException(NOT_AVAILABLE_FOR_TIFF_DOCUMENT);
  }

  /**
   * The metadata setters below have no effect on the written TIFF.
   */
  @Override
  public void setTitle(String title) {
  }

  @Override
  public void setCreator(String creator) {
  }

  @Override
  public void setProducer(String producer) {
  }

  @Override
  public void setAuthor(String author) {
  }

  @Override
  public void setCreationDate(Calendar creationDate) {
  }

  @Override
  public void setModificationDate(Calendar modificationDate) {
  }
}
