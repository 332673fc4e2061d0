/*
 * Turns a stream of device commands into a temporary PDF file through an IPdf driver created from
 * configuration, with branches for PDFBoxInterface, ITextInterface and other drivers. open creates
 * the temp file and the driver. processCommand then dispatches commands that open pages on
 * background images, set font, colour, position and moves, write text, and append TIFF, JPEG, GIF,
 * PNG, BMP, fax-page and PDF content. Pages are opened by appendPage, which advances pageNumber,
 * and ended by closePage or the PDF import loops, which add headers, footers, bookmarks,
 * annotations and watermarks first. Scale, rotation and page-size fields set while a page is
 * prepared are read by annotation code through the getters. getDocumentInputStream finishes the
 * PDF and returns its file, and close deletes the temp files.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IDocument;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFaksimFDE;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.ISerClassFactory;
import com.ser.blueline.ISession;
import com.ser.blueline.PDFHeaderFooterPlaceholder;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.security.BLSecurityException;
import com.ser.blueline.watermark.ITextWatermark;
import com.ser.blueline.watermark.IWatermark;
import com.ser.blueline.watermark.IWatermarkContainer;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.bluelineimpl.config.formdef.MoveDefinition;
import de.ralvilor.bluelineimpl.config.formdef.PositionDefinition;
import de.ralvilor.shared.archiv.filter.FileType4PDF;
import de.ralvilor.shared.archiv.filter.TiffDocument;
import de.ralvilor.shared.archiv.filter.TiffPage;
import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvilor.shared.archiv.xfilter.export.ExportFilter;
import de.ralvilor.shared.archiv.xfilter.export.IAnnotationSource;
import de.ralvilor.shared.archiv.xfilter.export.PDFDocInformation;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendFAKSIMPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendImagePages;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendPdfPages;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendTextCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.MoveCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBlankBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontColorCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetPositionCmd;
import de.ralvilor.shared.archiv.xfilter.util.JPEG;
import de.ralvilor.shared.util.Tools;
import de.ralvalix.messages.BluelineMessage;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.IPdfBookmark;
import de.ralvalix.pdf.ITextInterface;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PDFFactory;
import de.ralvalix.pdf.PdfDriverFeature;
import de.ralvalix.tools.BluelineUtils;
import de.ralvalix.tools.TmpFileCleanupTask;
import de.ralvalix.tools.TmpFileInputStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.FormatCompliance;
import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.tiff.TiffContents;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffReader;
import org.apache.commons.logging.Log;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;

public class PDFDevice implements IDevice
{
  protected static final String COULD_NOT_OPEN_PDF_DOC_MSG = "Couldn't open PDF document: ";
  protected static final String TITLE = "Title";

  public static final String COLOR_SPACE_RGB = "rgb";

  public static final String STROKE = "stroke";
  public static final String FILL = "fill";
  public static final String FILLSTROKE = "both";
  /**
   * PDF user-space units per inch; each scale constant below divides it by a source resolution to
   * turn source units into PDF points.
   */
  public static final float PDF_RESOLUTION = 72;
  public static final float ITA_RESOLUTION = 1200;
  public static final float ANNO_RESOLUTION = 1200;

  /**
   * Converts positions and moves given at 1200 units per inch into PDF points: 72 / 1200 = 0.06,
   * so a start X of 1200 lands 72 points, one inch, from the left edge.
   */
  public static final float ITA_SCALE = PDF_RESOLUTION / ITA_RESOLUTION;
  public static final float ANNO_SCALE = PDF_RESOLUTION / ANNO_RESOLUTION;
  public static final float DEFAULT_SCALE = 1;
  /**
   * Upper bound in points for either side of an image page in calculateScale4Image; 3240 / 72
   * gives 45 inches.
   */
  public static final float MAX_PDF_PAGE_SIZE = 3240;
  public static final float MIN_PDF_PAGE_SIZE = 72;
  public static final float MARKER_RASTER = 40;
  public static final float LINE_WIDTH = 2.0f;
  public static final float LINE_WIDTH_RASTER = 1.0f;

  public static final int OPENACTION_RETAIN      = 0;
  public static final int OPENACTION_FITPAGE     = 1;
  public static final int OPENACTION_FITWIDTH    = 2;
  public static final int OPENACTION_FITHEIGHT   = 3;
  public static final int OPENACTION_FITBBOX     = 4;

  /**
   * Values held in state: open sets STATE_PDF_IS_OPEN, appendPage sets STATE_PAGE_IS_OPEN and
   * closePage sets STATE_PAGE_IS_CLOSED; font, move and colour commands reach the driver only
   * while state is STATE_PAGE_IS_OPEN.
   */
  public static final int STATE_START = 0;
  public static final int STATE_PDF_IS_OPEN = 1;
  public static final int STATE_PAGE_IS_OPEN = 2;
  public static final int STATE_PAGE_IS_CLOSED = 3;
  public static final int STATE_PDF_IS_CLOSED = 4;

  public static final float STAMP_OUTLINE_BORDER_WIDTH = 2.0f;

  private static final String ENCODING_UNICODE = "unicode";

  public static final String FONT_COURIER = "Courier";
  public static final String FONT_HELVETICA = "Helvetica";
  public static final String FONT_ARIAL = "Arial";
  public static final String FONT_TIMES = "Times";

  private static final String PARAMETER_OPENACTION = "openaction";
  public static final String PARAMETER_LEADING = "leading";
  
  private static final String IMAGE_TYPE = "ccitt";
  private static final String IMAGE_SOURCE_MEMORY = "memory";
  
  private static final String DATE_PATTERN = "dd.MM.yyyy, HH:mm:ss";
  
  private static final Log logger = BluelineUtils.getLog("blueline.xfilter.pdf");
  
  /**
   * Directory for every temp file this device writes, taken from configuration in the constructor.
   */
  private File tmpDir;
  private File pdfFile = null;
  /**
   * Driver handle set by open and set to null by closePDF; every drawing method dereferences it,
   * so they require open to have run and closePDF not yet.
   */
  protected IPdf pdf;

  private int pageNumber = 0;
  /**
   * Driver handle of the current background image, or -1 when there is none; setBackGndImage
   * closes the previous handle before storing a new one, so only one image is held open at a time.
   */
  private int currBGImage = -1;
  /**
   * Driver handle of the PDI page last stored by setPdiPage; appendTiffPage reads it to decide
   * whether PDFBoxInterface places the image.
   */
  private int currPdiPage = -1;
  /**
   * currFont and currPos hold the definitions already applied to the open page; the notSet fields
   * hold pending ones that setFontDefinition, setPositionDefinition and setMoveDefinition apply
   * and then set back to null.
   */
  private FontDefinition currFont = null;
  private FontDefinition notSetFont = null;
  /**
   * Driver font handle of currFont, used by setText and setPositionDefinition to measure the width
   * of "X" for character-cell positions.
   */
  protected int currPDFFont = -1;
  private PositionDefinition currPos = null;
  /**
   * Starts as a zero position whose unit is not 1, so text written before any POSITION command
   * goes to the left edge, one leading below the top of the page.
   */
  private PositionDefinition notSetPos = new PositionDefinition("dummy",0,0,0,"000");
  private MoveDefinition notSetMove = null;

  private List<File> tempFiles = new ArrayList<File>();
  /**
   * Current image-to-page factors passed to placeImage; the annotation factors and annoScale are
   * what annotation code reads through the getters, and which setScaleX/setScaleY overload is
   * called decides how they follow the page factors.
   */
  private float scaleX   = DEFAULT_SCALE;
  private float scaleY   = DEFAULT_SCALE;
  private float annotationScaleX = DEFAULT_SCALE;
  private float annotationScaleY = DEFAULT_SCALE;
  private float annoScale = DEFAULT_SCALE;
  private int state;

  /**
   * Size in points of the page being built; -1 means not known yet, in which case
   * placeBackGndImage falls back to 595 x 842.
   */
  private float scaledPageHeight = -1;
  private float scaledPageWidth = -1;
  /**
   * Rotation in degrees (0, 90, 180 or 270) that placeBackGndImage applies to the background and
   * that setPositionDefinition uses to choose width or height as the vertical extent.
   */
  private int imageRotation = 0;
  private int pdflibRotation = 0;
  /**
   * TIFF orientation of the page being closed; appendTiffPage sets it only around its closePage
   * call, so annotation code sees the page's orientation and 1 at all other times.
   */
  private int tiffOrientation = 1;

  private IAnnotationSource annoSource;
  private IWatermarkContainer watermarks;
  private ISerClassFactory factory;

  private String pdfaMode = null;

  @Override
  public int getType()
  {
    return 0;
  }


  private boolean closed = false;
  private InputStream inputStream = null;
  private ConfigurationBundle config = null;

  /**
   * Header and footer settings read by createPageHeaderOrFooter for every page; null means the
   * page gets no header or footer.
   */
  private Map<String, Object> headerProperties = null;
  private Map<String, Object> footerProperties = null;
  /**
   * Total page count handed to the header/footer placeholder replacement.
   */
  private int maxPageCount = 0;

  private IDocumentFilter documentFilter = null;
    private static final float INCH_MODIFICATOR = 2.54f;

  /**
   * Reads the temp directory from the export filter's form definitions; no driver exists until
   * open is called.
   */
  public PDFDevice(ConfigurationBundle config, ISerClassFactory factory)
  {
    this.config = config;
    this.tmpDir = config.getFilter().getExportFilter().getXFormularDefinitions().getTmpDir();
    this.factory = factory;

  }

  /**
   * Resolves the configuration bundle for the given server key and delegates to the main
   * constructor.
   */
  public PDFDevice(String serverKey, ISerClassFactory factory){
    this(BLConfig.getConfigurationBundle(serverKey), factory);

  }

  /**
   * Builds a transform that maps the unit square onto an image box of imageWidth x imageHeight at
   * (x, y) and applies the EXIF orientation (1 to 8) to it; values outside 1 to 8 are logged and
   * the plain scaled-and-translated transform is returned.
   */
  public static AffineTransform getAffineTransformForEXIFOrientation(final int exifOrientation, final float x, final float y, final float imageWidth, final float imageHeight){
    AffineTransform at = new AffineTransform(imageWidth, 0, 0, imageHeight, x, y);
    switch(exifOrientation){
    case 1:
      at.scale(1, 1);
        break;

    // Mirrors horizontally inside the box: a unit point (u, v) is first translated to (u - 1, v)
    // and then scaled to (1 - u, v), so u = 0 ends at the right edge.
    case 2:
      at.scale(-1, 1);
      at.translate(-1, 0);
      break;
    // Translating by (1, 1) before rotating by pi maps (u, v) to (1 - u, 1 - v), turning the image
    // 180 degrees inside the same box.
    case 3:
      // Rotate 180
        at.translate(1.0, 1.0);
        at.rotate(Math.PI);

      break;
    // Mirrors vertically: (u, v) becomes (u, v - 1) and then (u, 1 - v).
    case 4:
      at.scale(1, -1);
      at.translate(0, -1);
      break;
    // Cases 5 to 8 start from a pure translation and apply the box size only after the rotation,
    // so the image width runs along the page's vertical axis and width and height swap roles.
    case 5:
      //Rotate 270; xform 0,0
        at = new AffineTransform(1,0,0,1,x,y);
        at.translate(imageHeight, imageWidth);
        at.rotate( Math.toRadians(-90));
        at.scale(imageWidth, -imageHeight);
        break;
    case 6:
      // Rotate 90; xform W,0
        at = new AffineTransform(1,0,0,1,x,y);
        at.translate(0, imageWidth);
        at.rotate( Math.toRadians(-90));
        at.scale(imageWidth, imageHeight);
        break;
    case 7:

      // Rotate 90; xform W,0
        at = new AffineTransform(1,0,0,1,x,y);
        at.rotate( Math.toRadians(-90));
        at.scale(-imageWidth, imageHeight);
        break;
    case 8:
        at = new AffineTransform(1,0,0,1,x,y);
        at.translate(imageHeight, 0);
        at.rotate( Math.toRadians(90));
        at.scale(imageWidth, imageHeight);
        break;
    default:
        logger.error("Orientation value " + exifOrientation + " is invalid.");
    }
    return at;
  }

  /**
   * Liefert den bisher erfassten Scanbereich als InputStream zurück
   * 
   * @return InputStream
   */
  @Override
  public InputStream getDocumentInputStream()
  {
    // Finishes the PDF before handing out the file so the stream reads a complete document;
    // afterwards the device holds no driver, so no more content can be drawn.
    closePDF();
    try {
     return new TmpFileInputStream(pdfFile);
    } catch (FileNotFoundException e) {
     throw new FilterDocumentException(e);
    }
  }

  /**
   * Setzt ein Kommando an das Ausgabemedium ab Auf dieser Basis wird dann auf
   * dem AusgabeMedium eine entsprechende Aktion ausgesteuert
   * 
   * @param cmd IDeviceCmd
   */
  @Override
public void processCommand(IDeviceCmd cmd, IWatermarkContainer watermarks)
  {
    // Stores the watermark container given with each command; createWaterMark reads it when a page
    // is closed. Any exception while handling a command is logged and rethrown wrapped in
    // FilterDocumentException.
    try
    {
      logger.debug("Process command: " + cmd.getDeviceCommandType().toString());
      
      this.watermarks = watermarks;
      
      switch (cmd.getDeviceCommandType())
      {
      case SETBACKGND:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
        SetBackGnd bcmd = (SetBackGnd) cmd;
        setAsciiBGImage(bcmd);
        break;
      case APPEND_ASCII_PAGE:
        appendAsciiPage(cmd);
        break;
      // The font is kept as pending and applied at once only when a page is open; otherwise
      // appendAsciiPage applies it after opening the next page.
      case SETFONT:
          notSetFont = ((SetFontCmd)cmd).getFontDefinition();
          if (state == STATE_PAGE_IS_OPEN) {
            setFontDefinition();
        }
        break;
      case SET_FONT_COLOR:
          logger.debug("Execute cmd:>" + cmd.toString() + "<");
          setFontColor(((SetFontColorCmd) cmd));
        break;
      // The position is only stored; APPEND_TEXT applies it right before its text, once a font is
      // set.
      case POSITION:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
        notSetPos = ((SetPositionCmd) cmd).getPositionDefinition();
        break;
      case MOVE:

        logger.debug("Execute cmd:>" + cmd.toString() + "<");
          notSetMove = ((MoveCmd) cmd).getMoveDefinition();
          if (state == STATE_PAGE_IS_OPEN) {
          setMoveDefinition();
          }
        break;
      // Applies any pending position first, which requires a font to be set already, and then
      // writes the text at the driver's current text position.
      case APPEND_TEXT:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
          AppendTextCmd tcmd = (AppendTextCmd) cmd;
          setPositionDefinition();
        setText(tcmd.getText(), tcmd.isNewLine());
        break;
      case APPEND_IMAGE:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
        appendImagePages((AppendImagePages) cmd);
        break;
      // Bookmarks are imported before the pages are appended, so their page numbers start at
      // pageNumber + 1 while the counter still points at the last page written.
      case APPEND_PDF:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
          AppendPdfPages pcmd = (AppendPdfPages) cmd;
          bookmarks.addAll(initExternalBookmarks(pcmd));
          appendPdf(pcmd);
        break;
      case APPEND_FAKSIM_PAGE:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
        AppendFAKSIMPage fcmd = (AppendFAKSIMPage) cmd;
        appendFaksim(fcmd);
        break;
      // Ends the page and clears faksimPage, which isFaksimPage reports to callers.
      case CLOSE_PAGE:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
        closePage();
          faksimPage = false;
        break;
      case SETBLANKBACKGND:
        logger.debug("Execute cmd:>" + cmd.toString() + "<");
          setBlankBackground((SetBlankBackGnd)cmd);
        break;

        default:
          logger.debug("DeviceCmd ignored:>" + cmd.toString() + "<");
          break;
      }
    }
    catch (Exception e)
    {
        logger.error("Can't execute scannercmd:", e);
        throw new FilterDocumentException(e);

    }


  }

  /**
   * Document whose ID links imported bookmarks to their parent and which is passed to the
   * header/footer placeholder replacement.
   */
  public void setCurrentDocument(IDocument currDoc) {
    this.currDocument = currDoc;

  }

  /**
   * Sets the size of the next page and drops the background image, so the next placeBackGndImage
   * opens a blank page of exactly that size, unrotated.
   */
  private void setBlankBackground(SetBlankBackGnd cmd)
  {
    SetBlankBackGnd sb = cmd;
      scaledPageHeight = sb.getPageHeight();
      scaledPageWidth = sb.getPageWidth();
      imageRotation = 0;
    if (currBGImage >= 0)
    {
      pdf.closeImage(currBGImage);
      currBGImage = -1;
    }

  }



  /**
   * Converts 0-255 components to the 0-1 range the driver expects and uses setColor or setRGBColor
   * depending on the pdflib3 flag in configuration; when no page is open the colour is dropped,
   * not kept for later.
   */
  private void setFontColor(SetFontColorCmd cmd)
  {
      Color color = cmd.getColor();
    if (state == STATE_PAGE_IS_OPEN)
    {
        if (!config.getFilter().getExportFilter().getPdfFilter().isUsePdflib3()) {
            pdf.setColor(FILLSTROKE, COLOR_SPACE_RGB, getPDFColor(color.getRed()), getPDFColor(color.getGreen()), getPDFColor(color.getBlue()), 0);
      }
        else {
            pdf.setRGBColor(getPDFColor(color.getRed()), getPDFColor(color.getGreen()), getPDFColor(color.getBlue()));
        }
      
      
    }

  }


  /**
   * Starts a new text page: an open page is ended, the applied font and position move back into
   * the pending slots unless newer pending ones exist, and the applied ones are cleared, so both
   * are set again on the new page after the background is placed.
   */
  private void appendAsciiPage(IDeviceCmd cmd)
  {

    logger.debug("Execute cmd:>" + cmd.toString() + "<");
    if (state == STATE_PAGE_IS_OPEN)
    {
      closePage();
    if (notSetFont == null)
    {
      notSetFont = currFont;
    }
    if (notSetPos == null)
    {
      notSetPos = currPos;
    }

    currFont = null;
    currPos = null;
    }
    else
    {
      if (notSetFont == null)
      {
        notSetFont = currFont;
      }
      if (notSetPos == null)
      {
        notSetPos = currPos;
      }
      currFont = null;
      currPos = null;
    }

    // Order matters: placeBackGndImage opens the page, and the font must be applied before the
    // position because setPositionDefinition throws without currFont and uses its leading.
    placeBackGndImage();
    setFontDefinition();
    setPositionDefinition();
    setMoveDefinition();
  }

    /**
     * Opens the PDF to be appended just to import its outline, hanging the imported bookmarks
     * under the parent chosen for the current page; an unreadable file only logs a warning and
     * yields an empty list, while running out of memory is logged and rethrown.
     */
    private List<IPdfBookmark> initExternalBookmarks(AppendPdfPages pcmd) {
        List<IPdfBookmark> extBookmarkList = new ArrayList<>(0);
        if (pcmd == null || pcmd.getPdfFile() == null) {
            logger.error("Cannot initialize bookmarks, because AppendPdfPages does not contain valid pdf file.");
        } else {
            String fileName = pcmd.getPdfFile().getAbsolutePath();
            int pdi = -1;
            try {
                pdi = pdf.openPdi(getSession(), fileName, null, 0);
                IPdfBookmark currentParent = retrieveParentForCurrentExternalBookmarkStructure();
                logger.debug(String.format("Start importing bookmarks for pdi %d (%s) ...", pdi, fileName));
                // Imported entries are numbered from pageNumber + 1, the first page that appendPdf
                // will write for this file.
                extBookmarkList = pdf.importBookmarks(pdi, currentParent, pageNumber + 1);
            } catch (PDFException e) {
                logger.warn("Cannot initialize bookmarks for pdf file '" + fileName + "' because it is not readable.");
            } catch (OutOfMemoryError ex) {
                logger.error("Initializing bookmarks failed with exception, not enough memory for importing bookmarks", ex);
                throw ex;
            } finally {
                // PDFBoxInterface keeps the document for modifyPDF and appendPdf, which find it by its file.
                if (pdi >= 0 && !(pdf instanceof PDFBoxInterface)) {
                    pdf.closePdi(pdi);
                }
                logger.debug("... end importing bookmarks");
            }
        }
        return extBookmarkList;
    }

    /**
     * Chooses the bookmark under which an imported outline is placed: when a nested bookmark
     * already lies on or before the next page, or the export has more than one part carrying
     * bookmarks, a new parent labelled after the current part's file name is created at the next
     * page, linked to the current document's bookmark if one has its ID.
     */
    private IPdfBookmark retrieveParentForCurrentExternalBookmarkStructure() {
        IPdfBookmark currentParent = findBookmarkForCurrentPage();
        boolean thereAreOtherBookmarkStructures = currentParent != null || (documentFilter instanceof ExportFilter && ((ExportFilter) documentFilter).getDocPartsContainingBookmarksCount() > 1);
        if (thereAreOtherBookmarkStructures) {
            IDocumentPart currDocPart = ((ExportFilter) documentFilter).getCurrentPart();
            String fileName = currDocPart.getFilename();
            if (fileName == null) {
                fileName = "";
            }
            // Splitting drops the extension: "report.pdf" gives ["report"] and the label "report";
            // "a.pdf.b.pdf" gives two pieces, so the whole file name is kept as label.
            String[] splittedFileName = fileName.split("\\.pdf|\\.PDF");
            String labelOfNewParent = splittedFileName.length == 1 ? splittedFileName[0] : fileName;
            IPdfBookmark parentDocBookmarkInRecStructure = (currDocument == null) ? null : bookmarks.stream().filter(e -> ((PDFBookmark) e).getDocID() != null && ((PDFBookmark) e).getDocID().equals(currDocument.getID())).findFirst().orElse(null);
            currentParent = new PDFBookmark(labelOfNewParent, (pageNumber + 1), parentDocBookmarkInRecStructure);
        }

        return currentParent;
    }

    /**
     * Among the bookmarks that qualify as parents for the next page, returns the one with the
     * highest page, or null when none qualifies.
     */
    private IPdfBookmark findBookmarkForCurrentPage() {
        int currentPageInNewPdf = pageNumber + 1;
        IPdfBookmark lastAddedBookmark = null;
        List<IPdfBookmark> bookmarksBeforeCurrentPage = bookmarks.stream().filter(e -> isBookmarkParentForCurrentStructure(currentPageInNewPdf, e)).collect(Collectors.toList());
        if (!bookmarksBeforeCurrentPage.isEmpty()) {
            // Sorts by page descending; the sort is stable, so among bookmarks on the same page
            // the one added first wins.
            bookmarksBeforeCurrentPage.sort(Comparator.comparingInt(IPdfBookmark::getPage).reversed());
            lastAddedBookmark = bookmarksBeforeCurrentPage.get(0);
        }
        return lastAddedBookmark;
    }

    /**
     * A bookmark qualifies when it starts on or before the given page, was not imported from
     * another PDF, and its path holds the separator, that is, it is nested.
     */
    private static boolean isBookmarkParentForCurrentStructure(int currentPageInNewPdf, IPdfBookmark pdfBookmark) {
        return pdfBookmark.getPage() <= currentPageInNewPdf && !pdfBookmark.wasImported() && pdfBookmark.getPath().contains(pdfBookmark.getPathSeparator());
    }

    /**
     * Shows the text at the current position; for a new line it moves down by the font's leading
     * and back to the start column of the last applied position, so currFont and currPos must be
     * set.
     */
    protected void setText(final String text, final boolean newLine)
  {
      pdf.show(text);
      if (newLine) {
          float currY = pdf.getValue("texty", 0f);
          float y = currY - currFont.getLeading();
          float x;
          // Unit 1 counts in character cells: x is startX times the width of "X" in the current
          // font, e.g. 10 cells at 6 points give x = 60.
          if (currPos.getUnit() == 1) {
              float w = pdf.stringWidth("X", currPDFFont, currFont.getFontSize());
              x = currPos.getStartX() * w;
          }
          else {
              x = currPos.getStartX() * ITA_SCALE;
          }
          pdf.setTextPos(x, y);
      }

  }




  /**
   * Applies a pending move relative to the current text position, in 1200ths of an inch; y is
   * subtracted because PDF y grows upward. A moveY of 1200 moves the text 72 points down. The move
   * is then cleared.
   */
  protected void setMoveDefinition()
  {
    if (notSetMove == null)
    {
      return;
    }

    float currX = pdf.getValue("textx", 0f);
    float currY = pdf.getValue("texty", 0f);

    float x = currX + notSetMove.getMoveX() * ITA_SCALE;
    float y = currY - notSetMove.getMoveY() * ITA_SCALE;

    pdf.setTextPos(x, y);
    notSetMove = null;
  }

  /**
   * Applies a pending position measured from the top-left corner, converting to PDF coordinates
   * that start bottom-left and subtracting one leading so the first line's baseline sits below the
   * given point; throws when no font is applied yet.
   */
  protected void setPositionDefinition()
  {
    if (notSetPos == null)
    {
      return;
    }
    if (currFont == null)
    {
      throw new FilterDocumentException("Font not set.");
    }

      float x;
      float y;

      // Character-cell example: startX 10, "X" width 6, startY 3, leading 12, page height 842
      // gives x = 60 and y = 842 - 36 - 12 = 794.
      if (notSetPos.getUnit() == 1) {
      float w = pdf.stringWidth("X", currPDFFont, currFont.getFontSize());
      float h = currFont.getLeading();
      x = notSetPos.getStartX() * w;
      y = scaledPageHeight - (notSetPos.getStartY() * h) - currFont.getLeading();
    }
    else
    {
      x  = notSetPos.getStartX() * ITA_SCALE;
        // With the background turned 90 or 270 degrees the page was opened with width and height
        // swapped, so the width is the vertical extent here.
        if (imageRotation == 90 || imageRotation == 270) {
        y = scaledPageWidth - (notSetPos.getStartY() * ITA_SCALE) - currFont.getLeading();
      }
      else
      {
        y = scaledPageHeight - (notSetPos.getStartY() * ITA_SCALE) - currFont.getLeading();
      }
    }
    pdf.setTextPos(x, y);

      currPos = notSetPos;

    logger.debug("Excecute TextPos:" + x + "/" + y+ "/" + imageRotation);
      notSetPos = null;

  }

    /**
     * Looks up a font with unicode encoding; when that yields -1, ITextInterface falls back to
     * Courier and other drivers retry the same name with host encoding. If the lookup throws,
     * findAlternativeFont is tried, and the original exception is rethrown (wrapped when not a
     * PDFException) only if that also gives -1. A plain -1 without an exception is returned as is.
     */
    public static int findFont(IPdf pdf, String fontname) {
        int rc = -1;
        Exception exception = null;
        try {
            rc = pdf.findFont(fontname, ENCODING_UNICODE, 0);
            if (rc == -1) {
                if (pdf instanceof ITextInterface) {
                    rc = pdf.findFont(PDFDevice.FONT_COURIER, ENCODING_UNICODE, 0);
                }
                else {
                    rc = pdf.findFont(fontname, "host", 0);
                }
            }

        } catch (Exception e) {
            exception = e;
            logger.debug(String.format(FONT_NOT_FOUND_MSG, fontname) + " Search for alternative font", e);
        }
        if (exception != null) {
            rc = findAlternativeFont(pdf, fontname);
            if (rc == -1) {
                if (exception instanceof PDFException) {
                    throw (PDFException) exception;
                }
                else {
                    throw new PDFException(exception);
                }
            }
        }
        return rc;
    }

    /**
     * Tries the name with host encoding and, if that throws, Courier with host encoding; a second
     * failure is logged and -1 returned.
     */
    private static int findAlternativeFont(IPdf pdf, String fontname) {
        int rc = -1;
        try {
            rc = pdf.findFont(fontname, "host", 0);
        } catch (PDFException e1) {
            try {
                rc = pdf.findFont(FONT_COURIER, "host", 0);
            } catch (PDFException e2) {
                logger.error(String.format(FONT_NOT_FOUND_MSG, fontname) + " No alternative font found either.", e2);
            }
        }
        return rc;
    }

    /**
     * Applies the pending font: when neither a pending nor an applied font exists a 10-point
     * default is created; when only an applied font exists nothing changes. The font handle, size,
     * leading and character spacing are sent to the driver, and the definition becomes currFont.
     */
    protected void setFontDefinition()
  {
    if ((notSetFont == null) && (currFont == null))
    {
      notSetFont = new FontDefinition("#DEFAULT_FONT#", 10f, false, false, 0f,
                                      10f, false, false, "host");
    }
    if (notSetFont == null)
    {
      return;
    }
      int font = -1;

      // With an explicit encoding the translated name is tried first; embedding is requested only
      // when the definition asks for it and its raw name is not one of the standard PDF fonts. A
      // lookup failure is logged and the generic lookup below takes over.
      if (notSetFont.getEncoding() != null) {
      try
      {
          int embedding = 0;
          if (notSetFont.isEmbedded()) {
              String fontname = notSetFont.getFontName();
              if (!isFontNamePdfStandardFont(fontname)) {
                embedding = 1;
              }
          }
          font = pdf.findFont(translateFont(notSetFont.getFontName(), notSetFont.isBold(),
                                        notSetFont.isItalic()), notSetFont.getEncoding(), embedding);
      }
      catch (PDFException e)
      {
        logger.error("Used standard font, because font was not found. ", e);
     }
      }
    // Falls back to findFont on the translated name and then on Courier when the first lookups
    // gave -1.
    if (font == -1) {
      font = findFont(pdf, translateFont(notSetFont.getFontName(), notSetFont.isBold(), notSetFont.isItalic()));
      if (font == -1) {
          font = findFont(pdf, translateFont(FONT_COURIER, false, false));
      }

    }
      currPDFFont = font;
    pdf.setFont(font, notSetFont.getFontSize());
    pdf.setValue(PARAMETER_LEADING, notSetFont.getLeading());
    pdf.setValue("charspacing", notSetFont.getCharSpacing());

      logger.debug("Excecute:" + notSetFont.toString());
      currFont = notSetFont;
      notSetFont = null;
  }

    /**
     * True only for the fourteen standard PDF font names listed, matched exactly and
     * case-sensitively; null gives false.
     */
    private boolean isFontNamePdfStandardFont(String fontname) {
        boolean isStandardFontName = false;
        if (fontname != null) {
            switch (fontname) {
                case "Courier":
                case "Courier-Bold":
                case "Courier-Oblique":
                case "Courier-BoldOblique":
                case "Helvetica":
                case "Helvetica-Bold":
                case "Helvetica-Oblique":
                case "Helvetica-BoldOblique":
                case "Times-Roman":
                case "Times-Bold":
                case "Times-Italic":
                case "Times-BoldItalic":
                case "Symbol":
                case "ZapfDingbats":
                    isStandardFontName = true;
                    break;

            default:
                    isStandardFontName = false;
                    break;
            }
        }
        return isStandardFontName;
    }

    /**
     * Sets separate page and annotation factors and makes annoScale follow the page factor;
     * because setScaleY does the same, the call made last decides annoScale.
     */
    private void setScaleX(final float scaleX, final float annotationScaleX)
  {
    this.scaleX   = scaleX;
    this.annotationScaleX = annotationScaleX;
      annoScale = scaleX;
  }

    /**
     * Uses one factor for page and annotations and resets annoScale to 1.
     */
    private void setScaleX(final float x) {
    scaleX   = x;
      annotationScaleX = x;
      annoScale = DEFAULT_SCALE;
  }


    private void setScaleY(final float y) {
    scaleY = y;
      annotationScaleY = y;
      annoScale = DEFAULT_SCALE;
  }

    private void setScaleY(final float scaleY, final float annotationScaleY)
  {
    this.scaleY = scaleY;
    this.annotationScaleY = annotationScaleY;
      annoScale = scaleY;
  }


  /**
   * Liefert den X-Faktor für Skalierungsparameter
   *
   * @return float
   */
  protected float getScaleX()
  {
    return this.scaleX;
  }

  /**
   * Liefert den Y-Faktor für Skalierungsparameter
   *
   * @return float
   */
  protected float getScaleY()
  {
    return this.scaleY;
  }

  /**
   * Opens the background image for a text page by the file type mapped from the extension (tiff,
   * gif, jpeg, png, or fax page), then derives scale and page size from the image resolution.
   * Failures are logged and not rethrown.
   */
  protected void setAsciiBGImage(SetBackGnd cmd)
  {
      faksimPage = false;
    FileType4PDF ft = config.getFilter().getExportFilter().
        getXFormularDefinitions().getTypeMap();
    try
    {
      logger.debug("Extension is:" + cmd.getExtension());
      switch (ft.getType(cmd.getExtension()))
      {
      case 1:
        setBackGndImage(pdf.openImageFile("tiff", cmd.getBackGnd().getAbsolutePath(),
                                          "", 0));
        break;
      case 2:
        setBackGndImage(pdf.openImageFile("gif", cmd.getBackGnd().getAbsolutePath(),
                                          "", 0));
        break;
      case 3:
        setBackGndImage(pdf.openImageFile("jpeg", cmd.getBackGnd().getAbsolutePath(),
                                          "", 0));
        break;
      case 4:
        setBackGndImage(pdf.openImageFile("png", cmd.getBackGnd().getAbsolutePath(),
                                          "", 0));
        break;
        // Fax pages are appended without placing the image here; placeBackGndImage in
        // appendAsciiPage places it, and faksimPage skips the image sizing below because
        // appendFaksim already set it.
        case 8:
            appendFaksim(new AppendFAKSIMPage(cmd.getBackGnd(), factory), false);
            faksimPage = true;
          break;
      default:
              throw new FilterDocumentException("Unknown format for BackGndImage");
      }
      // Example: a 2480 x 3508 pixel image at 300 dpi gives scale 0.24 and a page of 595.2 x
      // 841.92 points.
      if (!faksimPage) {
        float imgH = pdf.getValue("imageheight", currBGImage);
        float imgW = pdf.getValue("imagewidth", currBGImage);
        float scale = calculateScale4Image(currBGImage, imgH, imgW);
        setScaleX(scale);
        setScaleY(scale);
          scaledPageHeight = getScaleY() * imgH;
          scaledPageWidth = getScaleX() * imgW;
        imageRotation = 0;
      }
    }
    catch (Exception e)
    {
      logger.error("Can't read backGnd-image " + cmd.getBackGnd().getAbsolutePath(), e);
    }

  }

  /**
   * Dispatches an image file by its mapped type; unknown types are logged and skipped. Read
   * failures are logged and rethrown only when the export filter is configured to fail on invalid
   * images, otherwise the file adds no page.
   */
  protected void appendImagePages(AppendImagePages cmd)
  {
    FileType4PDF ft = config.getFilter().getExportFilter().
        getXFormularDefinitions().getTypeMap();
    try
    {
      switch (ft.getType(cmd.getExtension()))
      {
      case 1:
        appendTiffPages(cmd.getImageFile());
        break;
      case 2:
        appendGifFile(cmd.getImageFile());
        break;
      case 3:
        appendJPGFile(cmd.getImageFile());
        break;
      case 4:
        appendPNGFile(cmd.getImageFile());
        break;
        case 8:
            logger.debug("Append img");
            appendFaksim(new AppendFAKSIMPage(cmd.getImageFile(), factory));
            break;
        case 9:
            logger.debug("Append bmp");
            appendBMPFile(cmd.getImageFile());
            break;

      default:
            logger.error("Unknown format for Image:" +cmd.getExtension());
        break;
      }

    }
    catch (BlueLineException e)
    {
      logger.error("Can't read image " + cmd.getImageFile().getAbsolutePath(), e);
      if (config.getFilter().getExportFilter().isThrowErrorForInvalidImage()) {
        throw e;
    }
    }
      catch (IOException | RuntimeException e) {
      logger.error("Can't read image " + cmd.getImageFile().getAbsolutePath(), e);
        if (config.getFilter().getExportFilter().isThrowErrorForInvalidImage()) {
        throw new BlueLineException(e);
    }
    }

  }

  protected void appendGifFile(File gifFile)
  {
    appendNormalImageFile(gifFile, "gif");
  }

    private float getDefinedWidthCM() {
        return config.getFilter().getExportFilter().getDefinedPageSizeWidthMM() / 10f;
    }

    private float getDefinedHeightCM() {
        return config.getFilter().getExportFilter().getDefinedPageSizeHeightMM() / 10f;
    }

    private boolean isUseDefinedPageSize() {
        return config.getFilter().getExportFilter().isUseDefinedPageSize();
    }

  /**
   * Appends one page for a JPEG: empty files are skipped when configured, scale comes from the
   * JPEG's own resolution, and the page is sized from that scale or from the defined page size.
   */
  protected void appendJPGFile(File jpgFile) throws IOException {
      if (config.getFilter().getExportFilter().getPdfFilter().isIgnoreEmptyFilesInPDF() && jpgFile.length() == 0)
      {
        logger.debug("Ignore empty JPG file");
        return;
    }
      int image = pdf.openImageFile("jpeg", jpgFile.getAbsolutePath(), "", 0);
      setBackGndImage(image);
      if (currBGImage > -1) {
      float imgH = pdf.getValue("imageheight", currBGImage);
      float imgW = pdf.getValue("imagewidth", currBGImage);
      JPEG jpeg = new JPEG(jpgFile);
          calculateImageScale(imgH, imgW, jpeg);

          if (isUseDefinedPageSize()) {
              setDefinedPageSize(imgW, imgH);
          }
          else {
              setPageSize(imgW, imgH);
          }

          // For EXIF orientations 5 to 8 the image is turned a quarter, so the page is opened with
          // width and height swapped.
          int rotation = calculateRotation(jpeg);

          if (rotation > 4 && rotation < 9) {
              appendPage(scaledPageHeight, scaledPageWidth);
          }
          else {
              appendPage(scaledPageWidth, scaledPageHeight);
          }

          // ITextInterface and PDFBoxInterface receive the EXIF orientation and rotate while
          // placing; other drivers get 0 from calculateRotation and place the image unrotated.
          if ((pdf instanceof ITextInterface)) {
              ((ITextInterface) pdf).placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY(), rotation);
          }
          else {
              if (pdf instanceof PDFBoxInterface) {
                  ((PDFBoxInterface) pdf).placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY(), rotation);
              } else {
                  pdf.placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY());
          }
      }
      } else {
          // A handle of -1 means the driver could not open the image; the page fails with the
          // localised cannot-create message plus the file name.
          String msg = BluelineMessage.getInstance().getMessage(getSession(), ERR_MSG_CANNOT_CREATE_DOCPART, new String[0]);

          throw new PDFException(msg + " " + jpgFile.getName(), false);
    }
  }

    /**
     * Derives scale from the JPEG's resolution (72 / dpi per axis), or 0.75 when unknown. With a
     * defined page size the image is fitted into it: a 1000 x 1000 pixel image at 0.75 measures
     * 26.46 cm, so a 210 mm width gives 21 / 26.46 = 0.794 and a page factor of 0.794 x 0.75 =
     * 0.595, if the height fits too.
     */
    private void calculateImageScale(float imgH, float imgW, JPEG jpeg) {
        float imageScaleX;
        float imageScaleY;
        if (jpeg.isKnownJPEG() && jpeg.isKnownResolution()) {
            imageScaleX = PDF_RESOLUTION / jpeg.getxResolution();
            imageScaleY = PDF_RESOLUTION / jpeg.getyResolution();
        }
        else {
          imageScaleX = 3 / 4f;
          imageScaleY = 3 / 4f;
      }
      if (isUseDefinedPageSize() )
      {
          float widthInCentimetres = ((imgW * INCH_MODIFICATOR) / PDF_RESOLUTION) * imageScaleX;
          float heightInCentimetres = ((imgH * INCH_MODIFICATOR) / PDF_RESOLUTION) * imageScaleY;

          float xScale = getDefinedWidthCM() / widthInCentimetres;
          float yScale = getDefinedHeightCM() / heightInCentimetres;

          // The smaller factor keeps both sides inside the defined page; annoScale is set last
          // because the setScale calls above overwrite it.
          float thisScale = Math.min(xScale, yScale);
          setScaleX(thisScale * imageScaleX, imageScaleX);
          setScaleY(thisScale * imageScaleY, imageScaleY);
          annoScale = thisScale;
      }
      else {
          setScaleX(imageScaleX);
          setScaleY(imageScaleY);
      }

    }

    /**
     * Maps the EXIF orientation to a rotation in degrees: 1 and 2 give 0, 3 and 4 give 180, 5 and
     * 6 give 270, 7 and 8 give 90. ITextInterface and PDFBoxInterface store it in imageRotation
     * and get the orientation back; other drivers store it in pdflibRotation and get 0. Unknown
     * values leave the field unchanged.
     */
    private int calculateRotation(JPEG jpeg) {
        if ((pdf instanceof ITextInterface) || (pdf instanceof PDFBoxInterface)) {
            int rotation = jpeg.getOrientation();
            switch (rotation) {
        case 8:
          { // 90
                  imageRotation = 90;
            break;
        }
        case 7:
          { // 90
                  imageRotation = 90;
            break;
        }
        case 5:
          { // 270
                  imageRotation = 270;
            break;
        }
        case 6:
          { // 270
                  imageRotation = 270;
            break;
        }

        case 3:
          { // 180
                  imageRotation = 180;
            break;
        }
        case 4:
          { // 180
                  imageRotation = 180;
            break;
        }
        case 2:
          { // 0
                  imageRotation = 0;
            break;
        }
        case 1:
          { // 0
                  imageRotation = 0;
            break;
        }
        default:
          {
            break;
        }
            }
            return rotation;
        }
        else {
            int rotation = jpeg.getOrientation();
            switch (rotation) {
        case 8:
          { // 90
                  pdflibRotation = 90;
            break;
        }
        case 7:
          { // 90
                  pdflibRotation = 90;
            break;
        }
        case 5:
          { // 270
                  pdflibRotation = 270;
            break;
        }
        case 6:
          { // 270
                  pdflibRotation = 270;
            break;
        }

        case 3:
          { // 180
                  pdflibRotation = 180;
            break;
        }
        case 4:
          { // 180
                  pdflibRotation = 180;
            break;
        }
        case 2:
          { // 0
                  pdflibRotation = 0;
            break;
        }
        case 1:
          { // 0
                  pdflibRotation = 0;
            break;
        }
        default:
          {
            break;
        }
            }
            return 0;
        }

    }

  protected void appendPNGFile(File pngFile)
  {
    appendNormalImageFile(pngFile, "png");
  }

  protected void appendBMPFile(File bmpFile)
  {
    appendNormalImageFile(bmpFile, "bmp");
  }

    /**
     * Appends one page for a GIF, PNG or BMP: empty files are skipped when configured, a null file
     * throws, and the image is placed unrotated at the origin with scale from calculateScale4Image
     * or the defined page size.
     */
    protected void appendNormalImageFile(File imgFile, String type) {
        if (config.getFilter().getExportFilter().getPdfFilter().isIgnoreEmptyFilesInPDF() && imgFile != null && imgFile.length() == 0L) {
            logger.debug("Ignore empty image file");
            return;
        } else if (imgFile == null) {
            throw new BlueLineException("Cannot append a normal image file because passed file is null");
        }
        else {
            int image = pdf.openImageFile(type, imgFile.getAbsolutePath(), "", 0);
            setBackGndImage(image);
            if (currBGImage > -1) {
                float imgH = pdf.getValue("imageheight", currBGImage);
                float imgW = pdf.getValue("imagewidth", currBGImage);
                float imageScale = calculateScale4Image(currBGImage, imgH, imgW);
                // With a defined page size the longer side is fitted: a 1000 x 2000 image measures
                // 35.3 x 70.6 cm, so the height factor 29.7 / 70.6 = 0.42 is used for both axes
                // when the defined height is 297 mm.
                if (isUseDefinedPageSize()) {
                    float widthInCentimetres = ((imgW * INCH_MODIFICATOR) / PDF_RESOLUTION);

                    float heightInCentimetres = ((imgH * INCH_MODIFICATOR) / PDF_RESOLUTION);


                    //calculate new scaleX, scaleY
                    if (heightInCentimetres > widthInCentimetres) {
                        float currScale;

                        currScale = getDefinedHeightCM() / heightInCentimetres;
                        setScaleY(currScale, imageScale);
                        setScaleX(currScale, imageScale);
                    }
                    else {
                        float currScale;

                        currScale = getDefinedWidthCM() / widthInCentimetres;
                        setScaleX(currScale, imageScale);
                        setScaleY(currScale, imageScale);
                    }
                }
                else {
                    setScaleX(imageScale);
                    setScaleY(imageScale);
                }

                if (isUseDefinedPageSize()) {
                    setDefinedPageSize(imgW, imgH);
                }
                else {
                    setPageSize(imgW, imgH);
                }
                imageRotation = 0;

                appendPage(scaledPageWidth, scaledPageHeight);
                pdf.placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY());
            } else {
                String msg = BluelineMessage.getInstance().getMessage(getSession(), ERR_MSG_CANNOT_CREATE_DOCPART, new String[0]);

                throw new PDFException(msg + " " + imgFile.getName(), false);
            }
        }
    }

    private void appendFaksim(AppendFAKSIMPage fcmd){
        appendFaksim(fcmd, true);
    }

    /**
     * Appends a fax page: unsupported compressions are logged and skipped. Otherwise the
     * bit-mirrored page data becomes the background, scale is set from the page resolution, the
     * open page is ended, and the page size and rotation are derived before placeBackGndImage
     * opens the new page.
     */
    private void appendFaksim(AppendFAKSIMPage fcmd, boolean placeImage)
  {

    IFaksimFDE fde = fcmd.getFaksimFDE();
      String params = intParameterStringForFaksim(fde);
      String compressionName = getFAKSIMCompressionName(fde.getCompression());
      if (compressionName == null) {
          logger.info("The compression " + fde.getCompression() + " of faksim page to append is not supported. Page is not appended.");
      } else {
          setFaksimPageAsBackground(fcmd, params, compressionName);
          setScaleDimensionsForFaksim(fde);

          closePage();
          setScaledPageDimensionsForFaksim();
          placeFaksimBackGndImage(placeImage, fde.getRotationFrame());

          // With a defined page size the page dimensions are recomputed from the image after
          // placing, so later annotation and text code sees the defined size.
          if (isUseDefinedPageSize()) {
              setDefinedPageSize(pdf.getValue("imagewidth", currBGImage), pdf.getValue("imageheight", currBGImage));
          }
      }


  }

    /**
     * Uses 72 / page resolution, or 1 when the resolution is 0 or less. With a defined page size
     * both axes use the factor that fits the page's X range into the defined width.
     */
    private void setScaleDimensionsForFaksim(IFaksimFDE fde) {
        float imageScale = fde.getResolutionPage() > 0 ? (PDF_RESOLUTION / fde.getResolutionPage()) : DEFAULT_SCALE;
        if (isUseDefinedPageSize()) {
            float widthInCentimetres = ((fde.getXEndPage() - fde.getXStartPage()) * INCH_MODIFICATOR) / PDF_RESOLUTION;
            setScaleX(getDefinedWidthCM() / widthInCentimetres, imageScale);
            setScaleY(getDefinedWidthCM() / widthInCentimetres, imageScale);

        }
        else {
            setScaleX(imageScale);
            setScaleY(imageScale);
        }
    }

    /**
     * Without an image handle ITextInterface gets a fixed 595 x 840 page; otherwise the size is
     * the image size times the current scale.
     */
    private void setScaledPageDimensionsForFaksim() {
        if (currBGImage == -1 && pdf instanceof ITextInterface) {
            scaledPageHeight = 840;
            scaledPageWidth = 595;
        }
        else {
          scaledPageHeight = getScaleY() * pdf.getValue("imageheight", currBGImage);
          scaledPageWidth = getScaleX() * pdf.getValue("imagewidth", currBGImage);
      }
    }

    /**
     * Turns the fax page rotation into the background rotation, swapping 90 and 270 and mapping
     * unknown values to 0.
     */
    private void placeFaksimBackGndImage(boolean placeImage, int fdeRotation) {
        switch(fdeRotation) {
            case 0 :
              imageRotation = 0;
              break;
            case 90 :imageRotation = 270;
              break;
            case 180 :imageRotation = 180;
              break;
            case 270 :imageRotation = 90;
              break;

          default: imageRotation = 0;
        }
        if (placeImage) {
          placeBackGndImage();
        }
    }

    /**
     * Hands the mirrored data to the driver: PDFBoxInterface opens it with the current document
     * part and session, other drivers read it from memory as a CCITT image of the page's X and Y
     * resolution. Any failure becomes a PDFException with a format-not-supported message.
     */
    private void setFaksimPageAsBackground(AppendFAKSIMPage fcmd, String params, String compressionName) {
        try {
            byte[] imageData = mirrorImage(fcmd.getRawData());
            logger.debug("Set image from memory with compression " + compressionName + " as background image.");
            int imageHandle;
            if (pdf instanceof PDFBoxInterface) {
                imageHandle = ((PDFBoxInterface) pdf).openFaksimPageForPDFBoxInterface(
                        fcmd, imageData, getSession(), ((ExportFilter) documentFilter).getCurrentPart(), params);
            } else {
                int width = fcmd.getFaksimFDE().getXResolution();
                int height = fcmd.getFaksimFDE().getYResolution();
                imageHandle = pdf.openImage(IMAGE_TYPE, IMAGE_SOURCE_MEMORY, imageData, imageData.length, width, height, 1, 1, params);
            }
            this.setBackGndImage(imageHandle);
        }
        catch (Exception t){
            String msg = BluelineMessage.getInstance().getMessage(getSession(), "ERR_FORMAT_NOT_SUPPORTED", new String[]{"tiff with compression: " + compressionName});
            throw new PDFException(msg);
        }
    }

    /**
     * Builds CCITT decode parameters: K 0 for one-dimensional Group 3, K 1 for mixed Group 3, K -1
     * for Group 4, nothing for uncompressed; BlackIs1 is added when the dot marker is not 1.
     */
    private String intParameterStringForFaksim(IFaksimFDE fde) {
        StringBuilder params=new StringBuilder("");
        switch (fde.getCompression()) {
      case 1: {
          params.append("/K 0 ");
        break;
      }
      case 2: {
          params.append("/K 1 ");
        break;
      }
      case 3: {
          params.append("/K -1 ");
        break;
      }
        }
        if (fde.getDotMarker() != 1) {
          params.append(" /BlackIs1 true");
        }
        return params.toString();
    }

    /**
     * Returns null for compression values other than 0 to 3, which makes appendFaksim skip the
     * page.
     */
    private String getFAKSIMCompressionName(int fdeCompression) {
        String compressionName = null;
        switch (fdeCompression) {
            case 0:
                compressionName = "no compression";
      break;
            case 1:
                compressionName = "CCITTG31D";
      break;
            case 2:
                compressionName = "CCITTG32D";
      break;
            case 3:
                compressionName = "CCITTG42D";
      break;
        }
        return compressionName;
    }

    /**
     * Names the value of the TIFF compression tag for log and error messages; values above 10 or
     * below 1 are reported with their number.
     */
    private static String getTiffCompressionName(int tagCompressionValue) {
        String compressionName;
        switch (tagCompressionValue) {
            case 1:
                compressionName = "uncompressed";
                break;
            case 2:
                compressionName = "CCITT 1D";
                break;
            case 3:
                compressionName = "CCITT Group 3 2D";
                break;
            case 4:
                compressionName = "CCITT Group 4 2D";
                break;
            case 5:
                compressionName = "LZW";
                break;
            case 6:
                compressionName = "old-style JPEG";
                break;
            case 7:
                compressionName = "JPEG";
                break;
            case 8:
                compressionName = "Adobe Deflate";
                break;
            case 9:
                compressionName = "JBIG BW";
                break;
            case 10:
                compressionName = "JBIG Color";
                break;
            default:
                compressionName = "unknown (tag value = " + tagCompressionValue + ')';
      break;
        }
        return compressionName;
    }

    // convert tiff to jpg to append it to pdf
    private File convertOldStyleJpgCompressedTiffToJpg(File tiffFile, int pageNr) throws IOException
    {
        return convertOldStyleJpgCompressedTiffToTargetFormat(tiffFile, pageNr, "jpg");
    }

        /**
         * Decodes one TIFF page to a temp file in the target format: an ImageIO TIFF reader is
         * used when one is registered; otherwise PDFBoxInterface's reader is tried first for that
         * driver, then the JAI decoder, and when that throws, the Commons Imaging fallback. Null
         * is returned when ImageIO has no writer for the format.
         */
        private File convertOldStyleJpgCompressedTiffToTargetFormat(File tiffFile, int pageNr, String targetFormat) throws IOException {
            File rc = null;
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try (ImageInputStream iis = ImageIO.createImageInputStream(tiffFile)) {
                    reader.setInput(iis, true);
                    RenderedImage ri = reader.readAsRenderedImage(pageNr, null);
                    rc = writeTempFile(targetFormat, ri, "01");
                }
            } else {
                boolean useImageDecoder = true;
                if (pdf instanceof PDFBoxInterface) {
                    try (SeekableStream seekableStream = new FileSeekableStream(tiffFile)) {
                        try {
                            RenderedImage ri = PDFBoxInterface.readJpegOrTiffPage(seekableStream, tiffFile.getAbsolutePath(), pageNr);
                            rc = writeTempFile(targetFormat, ri, "02a");
                            useImageDecoder = false;
                        } catch (Throwable e1) {
                            logger.error("Writing of image generated by pdfbox failed", e1);
                        }
                    }
                }

                if (useImageDecoder) {
                    try (SeekableStream seekableStream = new FileSeekableStream(tiffFile)) {
                        ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", seekableStream, null);
                        RenderedImage ri = decoder.decodeAsRenderedImage(pageNr);
                        rc = writeTempFile(targetFormat, ri, "02");
                    } catch (Throwable e) {
                        logger.error(e);
                        rc = writeTempFileForTiffPage(tiffFile, pageNr, targetFormat);
                    }
                }
            }
            return rc;
        }

        /**
         * Reads the TIFF directories with Commons Imaging and writes page pageNr with the parsed
         * format; the file suffix is png whenever that format is PNG. A missing page or any
         * failure is logged and rethrown as a PDFException.
         */
        private File writeTempFileForTiffPage(File tiffFile, int pageNr, String pTargetFormat) {
            try {
                ImageFormat format = parseTargetFormat(pTargetFormat);
                String targetFormat = ImageFormats.PNG.equals(format) ? "png" : pTargetFormat;
                File rc = Tools.createTempFile(this.tmpDir, "." + targetFormat, "02b");
                FormatCompliance formatCompliance = FormatCompliance.getDefault();
                TiffReader tiffReader = new TiffReader(true);
                TiffContents contents = tiffReader.readDirectories(new ByteSourceFile(tiffFile), true, formatCompliance);
                BufferedImage result = null;
                if (pageNr < contents.directories.size()) {
                    TiffDirectory directory = contents.directories.get(pageNr);
                    result = directory.getTiffImage(tiffReader.getByteOrder(), null);
                }
                if (result != null) {
                    Imaging.writeImage(result, rc, format, new HashMap<>());
                } else {
                    throw new PDFException("Reading page " + pageNr + " failed");
                }
                return rc;
            } catch (Exception ex) {
                logger.error("Reading tiff file failed", ex);
                throw new PDFException(ex.toString(), false);
            }
        }

        /**
         * Creates the temp file first and returns it only when ImageIO has a writer for the
         * format; otherwise null is returned and the empty file is left in tmpDir.
         */
        private File writeTempFile(String targetFormat, RenderedImage renderedImage, String identifier) throws IOException {
            File createdTempFile = null;
            File f = Tools.createTempFile(this.tmpDir, "." + targetFormat, identifier);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(f)) {
                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(targetFormat);
                if (writers.hasNext()) {
                    ImageWriter writer = writers.next();
                    writer.setOutput(ios);
                    writer.write(renderedImage);
                    createdTempFile = f;
                }
            }
            return createdTempFile;
        }

        /**
         * Parse target format.
         */
        public static ImageFormat parseTargetFormat(final String targetFormat) {
            if ("png".equalsIgnoreCase(targetFormat)) {
                return ImageFormats.PNG;
            }
            if ("jpg".equalsIgnoreCase(targetFormat) || "jpeg".equalsIgnoreCase(targetFormat)) {
                return ImageFormats.PNG;
            }
            if ("bmp".equalsIgnoreCase(targetFormat)) {
                return ImageFormats.BMP;
            }
            if ("gif".equalsIgnoreCase(targetFormat)) {
                return ImageFormats.GIF;
            }
            return null;
        }

    /**
     * Keeps each page side at most 14400 points while preserving the aspect ratio: a
     * 20000-pixel-high image at scale 1 gets scaleY 0.72, scaleX is multiplied by 0.72 too, and
     * the height becomes 14400. The width is then checked the same way.
     */
    private void setPageSize(float width, float height)
  {
    int maxSize = 14400;
      scaledPageHeight = getScaleY() * height;
      if (scaledPageHeight > maxSize) {
      float newScaleY = maxSize / height;
      float oldScaleY = getScaleY();
      scaleY = newScaleY;
      scaleX = (newScaleY / oldScaleY) * getScaleX();
        scaledPageHeight = getScaleY() * height;
    }
      scaledPageWidth = getScaleX() * width;
      if (scaledPageWidth > maxSize) {
      float newScaleX = maxSize / width;
      float oldScaleX = getScaleX();
      scaleX = newScaleX;
      scaleY = (newScaleX / oldScaleX) * getScaleY();
        scaledPageWidth = getScaleX() * width;
        scaledPageHeight = getScaleY() * height;
    }
  }

    /**
     * Sizes the page from the image and the current scale without any upper bound.
     */
    private void setDefinedPageSize(float width, float height) {

        scaledPageHeight = height * getScaleY();

        scaledPageWidth = width * getScaleX();
    }

  /**
   * Appends every page of a TIFF file and closes the document in all cases. An error after the
   * page count is known appends a blank 595 x 842 page before the FilterDocumentException naming
   * the current page number is thrown.
   */
  private void appendTiffPages(File tiffFile)
  {
      if (config.getFilter().getExportFilter().getPdfFilter().isIgnoreEmptyFilesInPDF() && tiffFile.length() == 0)
      {
        logger.debug("Ignore empty TIFF file");
        return;
    }
      TiffDocument tiffDoc = null;
      boolean pageCountDetermined = false;
      try {
        logger.debug("Append TIFF");
          tiffDoc = new TiffDocument(tiffFile, false, true);
        int pcnt = tiffDoc.getPageCount();
          pageCountDetermined = true;
          appendTiffPagesOfTiffDocument(tiffFile, tiffDoc, pcnt);
      }
      catch (Exception e) {
        logger.error("Exception occured", e);
          if (pageCountDetermined) {
            scaledPageHeight = 842;
            scaledPageWidth = 595;
            appendPage(scaledPageWidth, scaledPageHeight);
            pdf.setTextPos(0, 0);
          }
        throw new FilterDocumentException(String.format(TIFF_PAGE_ERROR_MSG, pageNumber, e.getMessage()));
    }
      finally {
          if (tiffDoc != null) {
              tiffDoc.close();
          }
      }
  }

    /**
     * Sets each page's background and appends it; a PDFException for a page leads to an error page
     * (PDFBoxInterface with error pages enabled), an exception (error pages disabled), or dropping
     * the background for other drivers.
     */
    private void appendTiffPagesOfTiffDocument(File tiffFile, TiffDocument tiffDoc, int pcnt) throws IOException {
      for (int i = 0; i < pcnt; ++i)
      {
          TiffPage page = tiffDoc.getPage(i);
          try {
              setBackgroundForTiffPage(tiffFile, tiffDoc, i, page);
              if (currBGImage >= 0) {
                  appendTiffPage(page);
              }
          }
          catch (PDFException creatingPageFailed) {
              logger.warn("Setting tiff page at index " + i + " failed. " + creatingPageFailed.getMessage());

              // if createErrorPages is set to false, throw exception
              boolean createErrPages = config.getFilter().getExportFilter().getPdfFilter().isCreateErrorPages();

              // only PDFBoxInterface supports the creation of error pages
              if (pdf instanceof PDFBoxInterface && createErrPages) {
                  logger.debug("Create error page instead");
                  createErrorPageForTiff(i, creatingPageFailed);
              } else if (!createErrPages) {
                  throw new PDFException(BluelineMessage.getInstance().getMessage(getSession(), ERR_MSG_CANNOT_CREATE_DOCPART, new String[0]) + creatingPageFailed.getMessage());
          }
              else {
                  // page will be created, but not with tiff content as background image
                  setBackGndImage(-1);
              }
          }
      }
    }

    /**
     * Asks PDFBoxInterface for an error page; the message is rendered on the page when the failure
     * came from an annotation. A failure to build it is rethrown with a bilingual message.
     */
    private void createErrorPageForTiff(int pageIndex, PDFException creatingPageFailed) {
        if (pdf instanceof PDFBoxInterface) {
            boolean renderOnPage = creatingPageFailed instanceof PDFAnnotationException;
            try{
                ((PDFBoxInterface) pdf).createErrorPage(creatingPageFailed, pageIndex, BluelineMessage.getInstance().getMessage(getSession(), ERR_MSG_CANNOT_CREATE_DOCPART, new String[0]),
                                                        renderOnPage);
            } catch (PDFException | IOException e) {
                throw new PDFException("Fehlerseite f\u00fcr Tiff-Export kann nicht erstellt werden. | " +
                        "Cannot create error page for tiff." +
                        e.getMessage(), e);
            }
        } else {
            logger.warn("Cannot create error page for failing tiff page creation because it is not allowed for " + pdf.getClass());
        }
    }

    /**
     * Opens a page of the scaled image size and places the image at the origin; orientations 5 and
     * 7 on ITextInterface go through the rotation-aware placement. PDFBoxInterface skips placing
     * when currPdiPage is 1.
     */
    private void appendTiffPage(TiffPage page) {
      if (currBGImage >= 0) {
        float imgH = pdf.getValue("imageheight", currBGImage);
        float imgW = pdf.getValue("imagewidth", currBGImage);

          if (isUseDefinedPageSize()) {
              setDefinedPageSize(imgW, imgH);
          }
          else {
              setPageSize(imgW, imgH);
          }

          imageRotation = 0;
          appendPage(scaledPageWidth, scaledPageHeight);
          if (((page.getOrientation() == 5) || (page.getOrientation() == 7)) && pdf instanceof ITextInterface) {
              ((ITextInterface) pdf).placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY(), page.getOrientation());
          }
          else {
              if (!(pdf instanceof PDFBoxInterface) || currPdiPage != 1) {
                  pdf.placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY());
              }
          }
          // closePage creates the annotations, which read this value through getTiffOrientation,
          // so it is set just around that call and reset to 1 after.
          tiffOrientation = page.getOrientation();
          closePage();
          tiffOrientation = 1;
      }
      else {
          logger.error("Cannot append tiff page because no background image was set.");
      }
    }

    /**
     * Sets the page scale from the TIFF resolution first and then opens the background by
     * compression: JPEG and old-style JPEG get dedicated converters, others go to the generic
     * path. When none succeeds, a PDFException with the format-not-supported message is thrown, or
     * a BlueLineException when error pages are disabled.
     */
    private void setBackgroundForTiffPage(File tiffFile, TiffDocument tiffDoc, int pageIndex, TiffPage page) throws IOException {
        ImportedTiffPage importedTiffPage = new ImportedTiffPage(tiffDoc, pageIndex).invoke();

        importedTiffPage.setPdfPageScale();

        int tagCompressionValue = page.getIFD().getCompression();
        String compressionName = getTiffCompressionName(tagCompressionValue);
        boolean success;
        switch(tagCompressionValue) {
            case 7:
                success = setBackGndForJpegCompressedTiffPage(tiffFile, pageIndex, page);
            break;
            case 6:
                success = setBackGndForOldStyleJpegCompressedTiffPage(tiffFile, pageIndex);
            break;
            default: success = setBackGndForUnknownCompressedTiffPage(tiffFile, pageIndex, compressionName);
        }

        if (!success) {
            String errorMsg = handleNotSupportedImgPage("tiff page with " + compressionName + " compression");
            throw new PDFException(errorMsg);
        }

    }

    /**
     * Lets the driver read the page straight from the TIFF (page numbers start at 1 there); when
     * that gives no handle, the page is converted to JPEG, or PNG when ITextInterface reported
     * that extra samples are not supported, and the converted file is opened and kept for deletion
     * in close.
     */
    private boolean setBackGndForUnknownCompressedTiffPage(File tiffFile, int pageIndex, String compressionName) throws IOException {
        boolean success = false;
        logger.debug("Append other Compression (" + compressionName + ") from TIFF to DocPart:" + pageIndex);
        try {
            this.setBackGndImage(pdf.openImageFile("tiff", tiffFile.getAbsolutePath(), "page", pageIndex + 1));
            if (currBGImage >= 0) {
                success = true;
            } else {
                String targetFormat = "jpg";
                String targetFormat2 = "jpeg";
                if (pdf instanceof ITextInterface) {
                    String message = ((ITextInterface) pdf).getLastOpenImageFileErrorMessage();
                    if (message != null && message.toLowerCase().contains("extra samples are not supported")) {
                        targetFormat = "png";
                        targetFormat2 = "png";
                    }
                }
                File jpg2 = convertOldStyleJpgCompressedTiffToTargetFormat(tiffFile, pageIndex, targetFormat);
                if (jpg2 != null) {
                    // writeTempFileForTiffPage writes PNG for a jpg target, so the suffix of the
                    // file actually written decides the type passed to the driver.
                    if (jpg2.getAbsolutePath().toLowerCase().endsWith(".png")) {
                        targetFormat2 = "png";
                    }
                    this.setBackGndImage(pdf.openImageFile(targetFormat2, jpg2.getAbsolutePath(), "", 0));
                    tempFiles.add(jpg2);
                    success = true;
                }
            }
        } catch (PDFException e) {
            logger.error("Error occured while setting tiff pdf page with compressionName " + compressionName + " as background.");
        }
        return success;
    }

    /**
     * With a defined page size the page is fitted using the TIFF's physical size (pixels x 2.54 /
     * dpi) and annoScale is set to the fit factor; otherwise the resolution factors are used
     * directly.
     */
    private void setPageScaleForTiffPage(TiffPage page, int resx, int resy, float imageScaleX, float imageScaleY) {
        if (isUseDefinedPageSize()) {
            float widthInCentimetres = (page.getImageWidth() * INCH_MODIFICATOR) / resx;
            float heightInCentimetres = (page.getImageLength() * INCH_MODIFICATOR) / resy;
            float scale = Math.min((getDefinedWidthCM() / widthInCentimetres), (getDefinedHeightCM() / heightInCentimetres));
            setScaleX(scale * imageScaleX, imageScaleX);
            setScaleY(scale * imageScaleY, imageScaleY);
            annoScale = scale;
        }
        else {

            setScaleX(imageScaleX);
            setScaleY(imageScaleY);
        }
    }

    /**
     * Only drivers that support old-style JPEG compression get the page converted to a JPEG temp
     * file; for the others false is returned and the page is reported unsupported.
     */
    private boolean setBackGndForOldStyleJpegCompressedTiffPage(File tiffFile, int pageIndex) throws IOException {
        File jpg = null;
        boolean success = false;
        if (pdf.isSupported(PdfDriverFeature.OLD_STYLE_JPEG_COMPRESSION)) {
            jpg = tiffFile;

            if (jpg != null) {
                File jpg2 = convertOldStyleJpgCompressedTiffToJpg(tiffFile, pageIndex);
                if (jpg2 != null) {
                    setBackGndImage(pdf.openImageFile("jpeg", jpg2.getAbsolutePath(), "", 0));
                    tempFiles.add(jpg2);
                    success = true;
                }
            } else {
                setBackGndImage(-1);
            }
        }
        return success;
    }

    /**
     * ITextInterface, PDFBoxInterface or pages with image data at index 1 are decoded to JPEG when
     * the driver supports old-style JPEG; other pages have their raw image data written to a .jpg
     * temp file and opened directly.
     */
    private boolean setBackGndForJpegCompressedTiffPage(File tiffFile, int pageIndex, TiffPage page) throws IOException {
        boolean success = false;
        logger.debug("Append JPEG from TIFF to DocPart:" + pageIndex);
        File jpg;

        if (pdf instanceof ITextInterface || pdf instanceof PDFBoxInterface || page.getImageData(1) != null) {
            File jpg2 = null;
            if (pdf.isSupported(PdfDriverFeature.OLD_STYLE_JPEG_COMPRESSION) ) {
                jpg2 = convertOldStyleJpgCompressedTiffToJpg(tiffFile, pageIndex);
            }
            if (jpg2 != null) {
                this.setBackGndImage(pdf.openImageFile("jpeg", jpg2.getAbsolutePath(), "", 0));
                tempFiles.add(jpg2);
                success = true;
            }
        } else {
            jpg = Tools.createTempFile(tmpDir, ".jpg", page.getImageData(), "05");
            this.setBackGndImage(pdf.openImageFile("jpeg", jpg.getAbsolutePath(), "", 0));
            tempFiles.add(jpg);
            success = true;
    }
        return success;
    }

    private void setPdiPage(int pdiPage) {
        if (currPdiPage >= 0) {
            pdf.closePdiPage(currPdiPage);
        }
        currPdiPage = pdiPage;
    }

    /**
     * Returns the localised format-not-supported message when error pages are enabled, so the
     * caller can throw a PDFException an error page is built for; otherwise throws a
     * BlueLineException right away.
     */
    private String handleNotSupportedImgPage(String notSupportedFormat) {
        if (config.getFilter().getExportFilter().getPdfFilter().isCreateErrorPages()) {
            return BluelineMessage.getInstance().getMessage(getSession(), "ERR_FORMAT_NOT_SUPPORTED", new String[]{notSupportedFormat});
        }
        throw new BlueLineException("Format " + notSupportedFormat + " is not supported. Cannot create pdf.");
    }

    /**
     * Imports each page of the PDF into the PDFBox document (run-length streams decoded first when
     * allowed), sets the page size at scale 1, adds annotations, bookmarks, header, footer and
     * watermark, and ends the page. Page indexes start at 1, and the loop stops when the driver
     * cannot open the next page; a page that fails with an IOException is logged and skipped.
     */
    private void appendPdfForPDFBoxInterface(AppendPdfPages pcmd) {
        logger.info("Append PDF " + pcmd.getPdfFile().getName() + " for PDFBoxInterface.");
        File tempFile = null;
        String fileName = null;
        int pdi = -1;
        try {
            logger.debug("Open PDF with PDI");
            if (config.getFilter().getExportFilter().getPdfFilter().isIgnoreEmptyFilesInPDF()
                    && pcmd.getPdfFile().length() == 0L) {
                logger.debug("Ignore empty PDF");
                return;
            }
            tempFile = modifyPDF(pcmd.getPdfFile().getAbsolutePath());
            fileName = tempFile != null ? tempFile.getAbsolutePath() : pcmd.getPdfFile().getAbsolutePath();
            pdi = pdf.openPdi(getSession(), fileName, null, 0);
        } catch (NoSuchMethodError e) {
            logger.error("Conversion of PDF documents requires the PDI\nlibrary.", e);
        }
        if (-1 == pdi) {
            logger.error(COULD_NOT_OPEN_PDF_DOC_MSG + fileName);
            throw new FilterDocumentException(COULD_NOT_OPEN_PDF_DOC_MSG + fileName);
        }
        logger.info("Append all pages of document " + pdi);
        int pageIndex = 1;
        while (pdf.openPdiPage(pdi, pageIndex, null) >= 0) {
            try {
                float pdfScaleX = 1f;
                float pdfScaleY = 1f;
                PDPage page = ((PDFBoxInterface) pdf).findLoadedExtPage(pdi, pageIndex);
                if (page == null) {
                    throw new IOException("Page " + pageIndex + " is null.");
                }
                logger.debug("Append page: " + pageIndex);
                PDPage importedPage = ((PDFBoxInterface) pdf).getPDDocument().importPage(page);
                // When the page has no resources of its own but resolves some, they are set
                // explicitly on the imported copy so it keeps the fonts and images it draws.
                if (page.getResources() != null && !page.getCOSObject().containsKey(COSName.RESOURCES)) {
                    importedPage.setResources(page.getResources());
                }
                float width = pdf.getPdiValue("width", pdi, pageIndex, 0);
                float height = pdf.getPdiValue("height", pdi, pageIndex, 0);
                setScaleX(pdfScaleX);
                setScaleY(pdfScaleY);
                scaledPageHeight = height * getScaleY();
                scaledPageWidth = width * getScaleX();
                pageNumber++;
                ((PDFBoxInterface) pdf).setImportedPage(importedPage);
                // state is set to open only so addPageElementsForOpenPage runs, and set to closed
                // before endPage.
                state = STATE_PAGE_IS_OPEN;
                addPageElementsForOpenPage();
                state = STATE_PAGE_IS_CLOSED;
                pdf.endPage("");
                pdf.closePdiPage(pageIndex);
            } catch (IOException ex) {
                logger.error("Could not append page " + pageIndex, ex);
            } finally {
                pageIndex++;
            }
        }
        ((PDFBoxInterface) pdf).mergeDocumentOutline();
    }

    /**
     * Appends every page of an external PDF through the PDI calls for drivers other than
     * PDFBoxInterface; empty files are skipped when configured, and a file that cannot be opened
     * throws FilterDocumentException.
     */
    private void appendPdf(AppendPdfPages pcmd) {
        if (pdf instanceof PDFBoxInterface) {
            appendPdfForPDFBoxInterface(pcmd);
            return;
        }
        logger.info("Append PDF " + pcmd.getPdfFile().getName() + '.');
        File tempFile = null;
        try {
            logger.debug("Open PDF with PDI");
            if (config.getFilter().getExportFilter().getPdfFilter().isIgnoreEmptyFilesInPDF()
                    && pcmd.getPdfFile().length() == 0L) {
                logger.debug("Ignore empty PDF");
                return;
            }
            tempFile = modifyPDF(pcmd.getPdfFile().getAbsolutePath());
            String fileName = tempFile != null ? tempFile.getAbsolutePath() : pcmd.getPdfFile().getAbsolutePath();
            int pdi = pdf.openPdi(getSession(), fileName, null, 0);
            if (-1 == pdi) {
                logger.error(COULD_NOT_OPEN_PDF_DOC_MSG + fileName);
                throw new FilterDocumentException(COULD_NOT_OPEN_PDF_DOC_MSG + fileName);
            }
            int page;
            for (int i = 1; -1 != (page = pdf.openPdiPage(pdi, i, null)); i++) {
                appendOpenedPdiPage(pdi, page, i);
            }
            logger.debug("Close PDI");
            pdf.closePdi(pdi);
        } catch (NoSuchMethodError e) {
            logger.error("Conversion of PDF documents requires the PDI\nlibrary.", e);
        }
    }

    /**
     * Opens a page of the source page size at scale 1, places the source page on it, adds page
     * elements and ends it. The page number for size queries depends on the driver: i - 1 for the
     * pdflib7 implementation name, i for ITextInterface, otherwise the page handle.
     */
    private void appendOpenedPdiPage(int pdi, int page, int i) {
        float pdfScaleX = 1f;
        float pdfScaleY = 1f;
        if (pdf == null) {
            throw new BlueLineException("No value for PDF implementation was set");
        }
        int pagenr;
        if ("de.ralvalix.pdf.pdflib7".equals(pdf.getImplementationName())) {
            pagenr = i - 1;
        } else if (pdf instanceof ITextInterface) {
            pagenr = i;
        } else {
            pagenr = page;
        }
        float width = pdf.getPdiValue("width", pdi, pagenr, 0);
        float height = pdf.getPdiValue("height", pdi, pagenr, 0);
        setScaleX(pdfScaleX);
        setScaleY(pdfScaleY);
        scaledPageHeight = height * getScaleY();
        scaledPageWidth = width * getScaleX();
        pageNumber++;
        pdf.beginPage(Math.round(width * getScaleX()), Math.round(height * getScaleY()), "");
        state = STATE_PAGE_IS_OPEN;
        pdf.placePdiPage(page, 0f, 0f, getScaleX(), getScaleY());
        addPageElementsForOpenPage();
        state = STATE_PAGE_IS_CLOSED;
        pdf.endPage("");
    }

    /**
     * Adds annotations of all layers, bookmarks, header, footer and watermark to the open page; an
     * annotation failure is rethrown as BlueLineException with the page still open.
     */
    private void addPageElementsForOpenPage() {
        if (state == STATE_PAGE_IS_OPEN) {
            if (annoSource != null) {
                try {
                    IOverlayLayer[] ovlls = annoSource.getOverlayLayer();
                    for (int j = 0; j < ovlls.length; j++) {
                        IOverlayLayer ovll = ovlls[j];
                        createOverlaysForLayer(ovll);
                    }
                } catch (Exception e) {
                    logger.error("Can't create Annotations:", e);
                    throw new BlueLineException(e);
                }
            }
            createBookmarkStructure();
            createPageHeaderOrFooter(headerProperties, true);
            createPageHeaderOrFooter(footerProperties, false);
            createWaterMark();
        }
    }

    /**
     * canViewAnnotations throws BLSecurityException when viewing is not permitted, and the layer's
     * overlays are then left out.
     */
    private void createOverlaysForLayer(IOverlayLayer ovll) {
        boolean permissionDenied = false;
        try {
            ovll.canViewAnnotations(null);
        } catch (BLSecurityException e) {
            permissionDenied = true;
        }
        if (!permissionDenied) {
            createOverlays(ovll);
        }
    }

    /**
     * Resets scale to 1 and takes the page size from the given dimensions.
     */
    private void setScaledDimensions(float width, float height) {
        float pdfScaleX = 1f;
        float pdfScaleY = 1f;
        setScaleX(pdfScaleX);
        setScaleY(pdfScaleY);
        scaledPageHeight = height * getScaleY();
        scaledPageWidth = width * getScaleX();
    }

    /**
     * Picks the page number passed to PDI size queries by driver, following the same rules as
     * appendOpenedPdiPage.
     */
    private int getPageNr(int page, int i) {
        int pagenr;
        if (pdf != null && "de.ralvalix.pdf.pdflib7".equals(pdf.getImplementationName())) {
            pagenr = i - 1;
        } else if (pdf instanceof ITextInterface) {
            pagenr = i;
        } else {
            pagenr = page;
        }
        return pagenr;
    }

    /**
     * When PDF inspection is allowed, rewrites run-length encoded streams and returns the temp
     * file holding the result, or null when nothing changed or an error was logged, in which case
     * the original file is used. An already loaded document of PDFBoxInterface is reused; a
     * document loaded here is closed again.
     */
    private File modifyPDF(String absolutePath) {
        File f = null;
        if (config.getGlobal().isPDFInspectionAllowed()) {
            PDDocument doc = null;
            if (pdf instanceof PDFBoxInterface) {
                doc = ((PDFBoxInterface) pdf).findLoadedExtDocByFileName(absolutePath);
            }
            PDDocument loadedDoc = null;
            try {
                if (doc == null) {
                    loadedDoc = PDFBoxInterface.loadPdfDocumentFromFile(getSession(), absolutePath);
                    f = findRunLengthDecodedStreams(absolutePath, loadedDoc);
                } else {
                    f = findRunLengthDecodedStreams(absolutePath, doc);
                }
            } catch (IOException | RuntimeException e) {
                logger.warn(IGNORE_EXCEPTION_UNCOMPRESS_MSG, e);
            } finally {
                if (loadedDoc != null) {
                    try {
                        loadedDoc.close();
                    } catch (IOException e) {
                        logger.warn(IGNORE_EXCEPTION_UNCOMPRESS_MSG, e);
                    }
                }
            }
        }
        return f;
    }

    /**
     * Saves the document to a temp file only when a stream was rewritten; the file is kept in
     * tempFiles so close deletes it.
     */
    private File findRunLengthDecodedStreams(String absolutePath, PDDocument doc) throws IOException {
        boolean modified = modifyStreamsOfDocument(doc);
        File f = null;
        if (modified) {
            doc.getDocumentCatalog();
            f = Tools.createTempFile(tmpDir, ".pdf", "12");
            doc.save(f.getAbsolutePath());
            tempFiles.add(f);
            logger.info("Found RunLength-decoded streams, file " + absolutePath + " modified and saved as " + f.getAbsolutePath());
        } else {
            logger.debug("File '" + absolutePath + "' was not modified because no RunLength-decoded streams were found.");
        }
        return f;
    }

    /**
     * Checks every object of the document and reports whether any stream was rewritten; a null
     * document gives false.
     */
    private boolean modifyStreamsOfDocument(PDDocument doc) throws IOException {
        boolean anyWasModified = false;
        if (doc != null) {
            for (COSObject cosObject : doc.getDocument().getObjects()) {
                COSBase base = cosObject.getObject();
                if (base instanceof COSStream) {
                    boolean modified = modifyRunLengthDecodedStream((COSStream) base);
                    if (!anyWasModified && modified) {
                        anyWasModified = true;
                    }
                }
            }
        }
        return anyWasModified;
    }

    // replaces the content of RunLength-encoded streams by their decoded bytes
    private static boolean modifyRunLengthDecodedStream(COSStream base) throws IOException {
        boolean modified = false;
        COSStream stream = base;
        COSBase filter = stream.getItem(COSName.FILTER);
        // Matches a single RunLengthDecode name, or an array whose first filter is
        // RunLengthDecode; other filter values are not rewritten. The decoded bytes replace the
        // content and the filter entry is removed, so the stream is stored unencoded.
        if (filter != null
                && (!(filter instanceof COSArray) || "RunLengthDecode".equals(((COSArray) filter).getName(0)))
                && (!(filter instanceof COSName) || "RunLengthDecode".equals(((COSName) filter).getName()))) {
            byte[] bytes = new PDStream(stream).toByteArray();
            stream.removeItem(COSName.FILTER);
            modified = true;
            try (OutputStream streamOut = stream.createOutputStream()) {
                streamOut.write(bytes);
            }
        }
        return modified;
    }

    /**
     * Takes ownership of a driver image handle and closes the one held before; -1 drops the
     * background.
     */
    public void setBackGndImage(int image) {
        if (currBGImage >= 0) {
            pdf.closeImage(currBGImage);
        }
        currBGImage = image;
    }

    /**
     * Opens a page for the background image and places it with the current rotation; for 90 and
     * 270 the page is opened with width and height swapped. Without an image a blank page is
     * opened, 595 x 842 when no size is known.
     */
    protected void placeBackGndImage() {
        if (currBGImage >= 0) {
            // Example for 270 on a 595 x 842 image: the page is 842 x 595, and after rotating 270
            // degrees the image placed at (-595, 0) covers it exactly.
            if (imageRotation == 270) {
                appendPage(scaledPageHeight, scaledPageWidth);
                pdf.save();
                pdf.rotate(imageRotation);
                pdf.placeImage(currBGImage, -1f * scaledPageWidth, 0f, getScaleX(), getScaleY());
                pdf.restore();
            } else if (imageRotation == 180) {
                appendPage(scaledPageWidth, scaledPageHeight);
                pdf.save();
                pdf.rotate(imageRotation);
                pdf.placeImage(currBGImage, -1f * scaledPageWidth, -1f * scaledPageHeight, getScaleX(), getScaleY());
                pdf.restore();
            } else if (imageRotation == 90) {
                appendPage(scaledPageHeight, scaledPageWidth);
                pdf.save();
                pdf.rotate(imageRotation);
                pdf.placeImage(currBGImage, 0f, -1f * scaledPageHeight, getScaleX(), getScaleY());
                pdf.restore();
            } else {
                appendPage(scaledPageWidth, scaledPageHeight);
                pdf.save();
                pdf.placeImage(currBGImage, 0f, 0f, getScaleX(), getScaleY());
                pdf.restore();
            }
        } else {
            if (scaledPageHeight < 0) {
                scaledPageHeight = 842;
            }
            if (scaledPageWidth < 0) {
                scaledPageWidth = 595;
            }
            appendPage(scaledPageWidth, scaledPageHeight);
        }
    }

    /**
     * Ends any open page first, so callers need not close it themselves; pageNumber is the 1-based
     * number of the page just opened.
     */
    private void appendPage(float pageW, float pageH) {
        closePage();
        pdf.beginPage(pageW, pageH, "");
        state = STATE_PAGE_IS_OPEN;
        pageNumber++;
    }

    /**
     * Writes a header or footer line: alignment, font name, a non-zero font size and text are
     * required, offsets default to 20. Placeholders are replaced using currentPageOffset +
     * pageNumber. The font is looked up with host encoding first and unicode second.
     */
    private void createPageHeaderOrFooter(Map<String, Object> properties, boolean isHeader) {
        if (properties != null) {
            TextAlignment textAlignment = (TextAlignment) properties.get("alignment");
            String fontName = (String) properties.get("fontName");
            int fontSize = (Integer) properties.get("fontSize");
            String text = (String) properties.get("text");
            Integer customOffsetX = (Integer) properties.get("offsetX");
            Integer customOffsetY = (Integer) properties.get("offsetY");
            int offSetX = customOffsetX != null ? customOffsetX : HEADER_FOOTER_DEFAULT_OFFSET_X;
            int offSetY = customOffsetY != null ? customOffsetY : HEADER_FOOTER_DEFAULT_OFFSET_Y;
            if (textAlignment == null || fontName == null || fontSize == 0 || text == null) {
                throw new PDFException(new BlueLineException("Footer or Header settings are incorrect"));
            }
            text = PDFHeaderFooterPlaceholder.replaceAllPlaceholders(getSession(), text, currDocument,
                    currentPageOffset + pageNumber, maxPageCount);
            int font = pdf.findFont(fontName, "host", 0);
            if (font == -1) {
                font = pdf.findFont(fontName, ENCODING_UNICODE, 0);
            }
            pdf.setFont(font, fontSize);
            int textY;
            if (isHeader) {
                // A header's baseline lies offsetY plus one font size below the top: 842 - 20 - 10
                // = 812 on a 842-point page with size 10; a footer's lies offsetY above the
                // bottom.
                textY = (int) (scaledPageHeight - offSetY - fontSize);
            } else {
                textY = offSetY;
            }
            int textX = getTextXAlignment(textAlignment, fontSize, text, offSetX, font);
            pdf.setTextPos(textX, textY);
            pdf.show(text);
            logger.debug("Create Header/Footer with Text: " + text);
        }
    }

    /**
     * Left uses the offset, center centres the text width (595 / 2 - 100 / 2 = 247 for a 100-point
     * text), right leaves offsetX between text end and the right edge; an unknown alignment gives
     * 0.
     */
    private int getTextXAlignment(TextAlignment textAlignment, float size, String text, int offSetX, int font) {
        int textX = 0;
        if (TextAlignment.LEFT == textAlignment) {
            textX = offSetX;
        } else if (TextAlignment.CENTER == textAlignment) {
            textX = (int) (scaledPageWidth / 2f - pdf.stringWidth(text, font, size) / 2f);
        } else if (TextAlignment.RIGHT == textAlignment) {
            float width = pdf.stringWidth(text, font, size) + offSetX;
            textX = (int) (scaledPageWidth - width);
        }
        return textX;
    }

    /**
     * Maps each bookmark path to the driver handle it was added with, so a parent shared by
     * several bookmarks is added to the PDF only once.
     */
    private HashMap<String, Integer> pathMapping = new HashMap<>();

    /**
     * Adds the bookmarks whose page is the current page number, together with any parents not
     * added yet.
     */
    private void createBookmarkStructure() {
        List<IPdfBookmark> currentPageBookmarks = bookmarks.stream().filter(node -> node.getPage() == pageNumber).collect(Collectors.toList());
        for (IPdfBookmark bookmark : currentPageBookmarks) {
            addBookmarkAndParents(bookmark);
        }
    }

    /**
     * Collects the chain from the bookmark up to its root and adds it top-down, so every bookmark
     * is added under its parent's handle; the top level uses parent handle 0.
     */
    private void addBookmarkAndParents(IPdfBookmark bookmark) {
        int lastParentBookmarkNumber = 0;
        IPdfBookmark currBookmark = bookmark;
        List<IPdfBookmark> hierarchy = new LinkedList<>();
        for (; currBookmark != null; currBookmark = currBookmark.getParent()) {
            hierarchy.add(currBookmark);
        }
        // add from the topmost parent down to the bookmark itself
        for (int i = hierarchy.size() - 1; i >= 0; i--) {
            currBookmark = hierarchy.get(i);
            String pathWithPageNr = currBookmark.getPath();
            Integer bookmarkNumber = pathMapping.get(pathWithPageNr);
            if (bookmarkNumber == null) {
                int number = pdf.addBookmark(currBookmark.getLabel(), lastParentBookmarkNumber, 0, currBookmark.getPage());
                pathMapping.put(pathWithPageNr, number);
                lastParentBookmarkNumber = number;
            } else {
                lastParentBookmarkNumber = bookmarkNumber;
            }
        }
    }

    /**
     * Adds header, footer, bookmarks, annotations and watermark and ends the page; when no page is
     * open only the state is set. If annotations fail, the page is still ended and the state set
     * before a PDFAnnotationException is thrown.
     */
    private void closePage() {
        if (state == STATE_PAGE_IS_OPEN) {
            createPageHeaderOrFooter(headerProperties, true);
            createPageHeaderOrFooter(footerProperties, false);
            createBookmarkStructure();
            if (annoSource != null) {
                try {
                    IOverlayLayer[] ovlls = annoSource.getOverlayLayer();
                    for (int i = 0; i < ovlls.length; i++) {
                        IOverlayLayer ovll = ovlls[i];
                        createOverlaysForLayer(ovll);
                    }
                } catch (Exception e) {
                    logger.error("Can't create Annotations:", e);
                    pdf.endPage("");
                    state = STATE_PAGE_IS_CLOSED;
                    throw new PDFAnnotationException("Annotation could not be created.", e);
                }
            }
            createWaterMark();
            pdf.endPage("");
        }
        state = STATE_PAGE_IS_CLOSED;
    }

    /**
     * Releases the background image, ends an open page, closes and deletes the driver and sets it
     * to null; image close errors are only logged, driver errors are rethrown as
     * FilterDocumentException.
     */
    public void closePDF() {
        if (currBGImage >= 0) {
            try {
                pdf.closeImage(currBGImage);
            } catch (Exception e) {
                logger.error("Can't close pdfimage:", e);
            }
        }
        try {
            if (state == STATE_PAGE_IS_OPEN) {
                pdf.endPage("");
            }
            pdf.close();
            pdf.delete();
            pdf = null;
        } catch (Exception e) {
            logger.error("Can't close PDF", e);
            throw new FilterDocumentException(e);
        }
    }

    /**
     * Marks the device closed, closes the input stream, drops the overlay list and deletes the
     * temp files and the PDF file; files that cannot be deleted are logged and handed to
     * TmpFileCleanupTask. Returns true in every case.
     */
    @Override
    public boolean close()
  {
    closed = true;

    try {
      if (inputStream != null)
      {
        inputStream.close();
      }
        overlayInfos = null;
    }
    catch (Exception e) {
      logger.error(e);
    }
    for (File file : tempFiles)
    {
        logger.debug("Delete File:>" + file.getAbsolutePath() + "<");
        try {
            Files.delete(Paths.get(file.toURI()));
      }
        catch (IOException e) {
          logger.error("Could not delete temp file \""+file.getAbsolutePath()+"\"", e);
            TmpFileCleanupTask.getInstance().addFile(file.getAbsolutePath());
      }
    }
    if ((this.pdfFile != null) && (this.pdfFile.exists()))
    {
        try {
            Files.delete(Paths.get(pdfFile.toURI()));
      }
        catch (IOException e) {
          logger.error("Can't delete TMP-PDF " + this.pdfFile.getAbsolutePath(), e);
          TmpFileCleanupTask.getInstance().addFile(this.pdfFile.getAbsolutePath());
      }
    }
    return true;

  }

  /**
   * Runs close when the device is finalised without it, swallowing any exception.
   */
  @Override
protected void finalize()
  {
    try
    {
      if (!closed)
      {
        close();
      }
    }
    catch (Exception e)
    {}
  }

  @Override
public boolean open()
  {
    return open(null);
  }

  /**
   * Prepares a new PDF: creates the temp file and the driver from configuration, sets fonts, PDF/A
   * mode, serial number and output version, opens the file, writes the document info and sets the
   * open action. PDF/A mode must be set through setParameter before this. Opening failures close
   * the driver and throw FilterDocumentException.
   */
  @Override
public boolean open(String displayName)
  {


    try {
        overlayInfos = new ArrayList<>();
      pdfFile = Tools.createTempFile(this.tmpDir, ".pdf", "04");
        logger.debug("Create tmpPDF:" + pdfFile.getAbsolutePath());
        pdf = PDFFactory.getPDFByConfig(this.config.getFilter());

        setFontParameters();
        if (pdfaMode != null && pdfaMode.trim().length() > 0) {
          pdf.assureCompatibility(pdfaMode);
        }
        String serialNumber = config.getFilter().getExportFilter().getXFormularDefinitions().getPdfLibSerialNumber();
        if ((serialNumber != null) && (serialNumber.trim().length() != 0)){
            setPdfParameter("serialNumber", serialNumber, false);
        }
        if (this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOutputVersion() != null){
            logger.debug("SetPDFOutputVersion:>" + this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOutputVersion() + "<");
            setPdfParameter("compatibility", this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOutputVersion(), true);
        }
        // A result of -1 means the driver could not create the output file.
        if (pdf.openFile(pdfFile.getAbsolutePath()) == -1) {
        throw new FilterDocumentException(
            "Couldn't open PDF file \"" + this.pdfFile.getAbsolutePath() + "\"");
      }
        setPdfInfoText(displayName);

        setOpenActionDependendingOnConfig();

      state = STATE_PDF_IS_OPEN;
      return true;
    }
    catch (IOException e)
    {
      logger.error("IOException", e);
      if (pdf != null) {
        pdf.close();
      }
        throw new FilterDocumentException(e.getMessage() != null ? e.getMessage() : "Error opening PDF file", e);

    } catch (PDFException e) {
        pdf.close();
        throw new FilterDocumentException(e.getMessage() != null ? e.getMessage() : "Error opening PDF file", e);
    }
  }

    /**
     * Switches the driver to right-to-left for an Arabic locale and passes the configured font map
     * when it has entries.
     */
    private void setFontParameters() {
        HashMap<String, String> fontMap = this.config.getFontConfiguration().getFontMap();
        if (isRightToLeft()) {
            pdf.setRightToLeft();
        }
        if (fontMap != null && fontMap.size() > 0) {
        pdf.setFontMap(fontMap);
    }

    }

    /**
     * Writes the export filter's document information; a title still at its default is replaced by
     * the display name. Null values are skipped, and values the driver cannot take are logged
     * instead of set.
     */
    private void setPdfInfoText(String displayName) {
        if (documentFilter instanceof ExportFilter) {
             Map<PDFDocInformation, String> docInfo = ((ExportFilter) documentFilter).getPdfDocumentInformation();
             for (Map.Entry<PDFDocInformation, String> entry : docInfo.entrySet()) {
                 PDFDocInformation info = entry.getKey();
                 String value = entry.getValue();

                 if (info == PDFDocInformation.TITLE && displayName != null) {
                     //handle default value for title based on displayName
                     if (info.getDefaultValue().equals(value)) {
                         value = displayName;
                     }
                 }
                 boolean isSettable = (value != null);
                 if (isSettable && pdf instanceof ITextInterface) {
                     isSettable = info != PDFDocInformation.PRODUCER && info != PDFDocInformation.CREATION_DATE && info != PDFDocInformation.MODIFICATION_DATE;
                 }
                 // This prefix is the implementation name without its last character,
                 // "de.ralvalix.pdf.pdflib", so it matches every pdflib driver (pdflib3 as well as
                 // pdflib7). Those drivers reject empty values, the creation date and the
                 // producer.
                 if (isSettable && pdf.getImplementationName().startsWith("de.ralvalix.pdf.pdflib7".substring(0, "de.ralvalix.pdf.pdflib7".length() - 1))) {
                     isSettable = !(value.isEmpty()) && info != PDFDocInformation.CREATION_DATE && info != PDFDocInformation.PRODUCER;
                 }
                 if (isSettable) {
                     pdf.setInfo(info.getKey(), value);
                 }
                 else {
                     logger.info("Setting value '" + value + "' for PDF info '" + info.getKey() + "' is not possible for " + pdf.getImplementationName());
        }
        }
    }
    }

    /**
     * Maps the configured open action to the driver parameter; values without their own case use
     * fitpage.
     */
    private void setOpenActionDependendingOnConfig() {
        switch (this.config.getFilter().getExportFilter().getXFormularDefinitions().getPdfOpenAction())
  {
      case OPENACTION_RETAIN: {
        pdf.setParameter(PARAMETER_OPENACTION, "retain");
        break;
    }
      case OPENACTION_FITWIDTH: {
        pdf.setParameter(PARAMETER_OPENACTION, "fitwidth");
        break;
    }
      case OPENACTION_FITHEIGHT: {
        pdf.setParameter(PARAMETER_OPENACTION, "fitheight");
        break;
    }
      case OPENACTION_FITBBOX: {
        pdf.setParameter(PARAMETER_OPENACTION, "fitbbox");
        break;
    }
      case OPENACTION_FITPAGE:
      default: {
        pdf.setParameter(PARAMETER_OPENACTION, "fitpage");
        break;
      }
    }
    }

    /**
     * Sets a driver parameter and logs a failure at error or info level instead of throwing.
     */
    private void setPdfParameter(String key, String value, boolean logAsError) {
        try {
            logger.debug("Set " + key + " to:>" + value + "<");
            pdf.setParameter(key, value);
                }
                catch (Exception e) {
            String msg = "Setting " + key + " was not possible";
            if (logAsError) {
            logger.error(msg, e);
            }else {
                logger.info(msg, e);
      }
    }
  }

    @Override
public void openSection(String name)
  {

  }

  @Override
public void closeSection()
  {

  }

  /**
   * Only the "pdfa" parameter, compared ignoring case, is kept; open reads it, so it must be set
   * before opening.
   */
  @Override
public void setParameter(String paramName, String paramValue)
  {
    if ("pdfa".equalsIgnoreCase(paramName)) {
      pdfaMode = paramValue;
    }
  }

  @Override
public void registerAnnotationSource(IAnnotationSource src)
  {
    this.annoSource = src;
  }


  /**
   * True only when configuration asks for pdflib3 and the active driver's implementation name is
   * the pdflib3 one.
   */
  protected boolean isUsePdfLib3()
{
    return config.getFilter().getExportFilter().getPdfFilter().isUsePdflib3() && pdf != null && "de.ralvalix.pdf.pdflib3".equals(pdf.getImplementationName());
  }

    /**
     * Creates an annotation for each overlay of the layer, in the order from getSortedOverlays.
     */
    private void createOverlays(IOverlayLayer layer) {
        IOverlay[] overlays = getSortedOverlays(pdf, layer);
        int ovlCount = overlays.length;
        for (int i = 0; i < ovlCount; i++) {
      IOverlay ovl = overlays[i];
            PDFAnnotationCreator.createAnnotation(ovl, layer, this);
    }
    }

    /**
     * With transparency support, overlays whose object type is not 1 keep their order at the front
     * and type 1 fills from the back in reverse order: types [1, 2, 1, 3] give [2, 3, third,
     * first]. Without it the layer order is kept.
     */
    private IOverlay[] getSortedOverlays(IPdf pdf, IOverlayLayer layer) {
        int ovlCount = layer.getOverlayCount();
        IOverlay[] rc = new IOverlay[ovlCount];
        if (pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
            int start = 0;
            int end = ovlCount - 1;
            for (int i = 0; i < ovlCount; i++) {
                IOverlay ovl = layer.getOverlay(i);
                if (ovl.getObjectType() != 1) {
                    rc[start] = ovl;
                    start++;
                } else {
                    rc[end] = ovl;
                    end--;
                }
            }
        } else {
            for (int i = 0; i < ovlCount; i++) {
                rc[i] = layer.getOverlay(i);
            }
        }
        return rc;
    }

    /**
     * A weight of 401 or more counts as bold: 400 gives false, 700 gives true.
     */
    public static boolean isCommentFontBold(final ICommentOverlay comment) {
        return comment.getFontWeight() >= MIN_FONT_WEIGHT_FOR_BOLD;
    }

    public static boolean isFontBold(final float fontWeight) {
        return fontWeight >= MIN_FONT_WEIGHT_FOR_BOLD;
  }

    /**
     * Formats as day.month.year, hours:minutes:seconds in 24-hour time; null gives an empty
     * string.
     */
    public static String formatDate(final Date date) {
    String dateAsString = "";
    if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        dateAsString = dateFormat.format(date);
    }
    return dateAsString;

  }

    /**
   * creation and rendering of watermark
   */
  private void createWaterMark()
  {
      // Pages without a watermark container get none.
      if (watermarks == null) {
          return;
      }

    // pageNumber 0 is changed to 1 here, which also changes the counter the following pages use.
    if (pageNumber == 0)
    {
      pageNumber = 1;
    }
      IWatermark watermark = watermarks.getWatermark(pageNumber);
      if (watermark != null) {
          // Only watermarks of type 1 are drawn, as text; other types are ignored.
          if (watermark.getType() == 1) {
              ITextWatermark textwm = (ITextWatermark) watermark;
      boolean saved = false;
      try {
        // save and restore wrap the rotation and font changes so they do not leak onto the page
        // content. Once save succeeded, restore runs in finally, and every error is only logged.
        pdf.save();
        saved = true;
        pdf.rotate(textwm.getRotation());
        pdf.setValue("textrendering", 1f);
        int font = findFont(pdf, textwm.getFont());
        if (font == -1) {
          throw new PDFException("Font \"" + textwm.getFont() + "\" not found.");
        }
        pdf.setFont(font, textwm.getFontsize());
        pdf.setValue(PARAMETER_LEADING, textwm.getFontsize());
        int[] color = textwm.getColor();
          pdf.setColor(FILLSTROKE, COLOR_SPACE_RGB, PDFDevice.getPDFColor(color[0]),PDFDevice.getPDFColor(color[1]),
                     PDFDevice.getPDFColor(color[2]), 0f);
        int[] position = textwm.getPosition();
        Point org = new Point(position[0], position[1]);
        // The coordinate system was rotated by the watermark rotation, so the start point is
        // turned the opposite way to land at the intended page position.
        Point pos = transformStartPoint(org, textwm.getRotation());
              pdf.setTextPos((float) pos.getX(), (float) pos.getY());
          pdf.show(((ITextWatermark) watermark).getText());
      }
      catch (Exception e) {
        logger.error("Fehler beim Erstellen des Wasserzeichens", e);
      }
      finally {
        if (saved) {
          pdf.restore();
        }
      }
          return;
        }

    }
  }


  /**
   * Rotates a point about the origin by minus the given degrees, via its angle and length: (100,
   * 0) at 90 degrees has angle 0 and length 100, the new angle is -pi/2, and the result is (0,
   * -100). The origin is returned unchanged.
   */
  private Point transformStartPoint(final Point org, final int rotation)
  {
    Point result;
    double orgAngel;
    double length;
    double newAngel;
    double x;
    double y;
    double angel = (Math.PI / 180d) * rotation;

    if ((BluelineUtils.isDoubleEqual(org.getX(), 0)) && (BluelineUtils.isDoubleEqual(org.getY(), 0)))
    {
        return new Point(0, 0);
    }

    if ((BluelineUtils.isDoubleEqual(org.getX(), 0)))
    {
        if (org.getY() > 0)
        {
            orgAngel = Math.PI / 2;
        }
        else
        {
            orgAngel = - Math.PI / 2;
        }
    }
    else
    {
        orgAngel = Math.atan(org.getY() / org.getX());
    }

    // atan only covers -pi/2 to pi/2, so points left of the y axis get pi added and points below
    // the x axis on the right get 2 pi added, placing the angle in the right quadrant.
    if ((org.getX() < 0 && org.getY() >= 0) || (org.getX() < 0 && org.getY() < 0))
    {
      orgAngel = Math.PI + orgAngel;
    }
    else
        if ((org.getX() >= 0 && org.getY() < 0))
        {
            orgAngel = +(2 * Math.PI) + orgAngel;
    }

      length = Math.sqrt(org.getX() * org.getX() + org.getY() * org.getY());
      newAngel = orgAngel - angel;

      x = length * Math.cos(newAngel);
      y = length * Math.sin(newAngel);

    result = new Point((int) Math.round(x), (int) Math.round(y));
    return result;

  }

    /**
     * Spiegelt die Bitreihenfolge jedes Bytes eines Images
     * @param buffer byte[]
     * @return byte[]
     */
    private byte[] mirrorImage(byte[] buffer)
  {
    // Reverses the bit order of each byte in a new array: 0x01 becomes 0x80 and 0x03 becomes 0xC0.
    byte[] result = new byte[buffer.length];
    for (int i = 0; i < buffer.length; i++)
    {
      result[i] = (byte)(((buffer[i] << 7) & 0x80) |
                         ((buffer[i] << 5) & 0x40) |
                         ((buffer[i] << 3) & 0x20) |
                         ((buffer[i] << 1) & 0x10) |
                         ((buffer[i] >> 1) & 0x08) |
                         ((buffer[i] >> 3) & 0x04) |
                         ((buffer[i] >> 5) & 0x02) |
                         ((buffer[i] >> 7) & 0x01));
    }

    return result;
  }

    /**
     * Derives a scale from the image resolution: with both dpi values positive the larger is used,
     * 300 x 200 dpi gives 72 / 300 = 0.24. If neither or only a zero value is positive the scale
     * stays 1. A page side above 3240 points is reduced: a 20000-pixel-high image at 0.24 (4800
     * points) gets min(3240 / width, 3240 / 20000).
     */
    protected float calculateScale4Image(final int image, final float imgH,
                                         final float imgW)
  {
    float result = 1f;
    float dpix = this.pdf.getValue("resx", image);
    float dpiy = this.pdf.getValue("resy", image);

    // hat ein Image ein horizontales und vertikales DPI, nehme
    // das größere dpi als Basis für die Skalierung
    if ((dpix > 0) && (dpiy > 0))
    {
      result = (PDF_RESOLUTION / ( (dpix > dpiy) ? dpix : dpiy));
    }
    // nur dpiy > 0 ?
    else if ((dpix < 0) && (dpiy > 0))
    {
      result = (PDF_RESOLUTION / dpiy);
    }
    // nur dpix > 0 ?
    else if ((dpix > 0) && (dpiy < 0))
    {
      result = (PDF_RESOLUTION / dpix);
    }

    // ist die ermittelte Image-Größe größer als die erlaubte Seitengröße, muss
    // das Image entsprechend verkleinert werden!
    // die erlaubte MAX-Größe ist in 1/72" festgelegt

    if ( (result * imgH) > MAX_PDF_PAGE_SIZE || (result * imgW) >
        MAX_PDF_PAGE_SIZE)
    {
      result = Math.min(MAX_PDF_PAGE_SIZE / imgW, MAX_PDF_PAGE_SIZE / imgH);
    }

    return result;
  }

    /**
     * Returns a standard PDF font name when the name contains Courier (not Courier New), Helvetica
     * or Times; otherwise, for PDFBoxInterface and ITextInterface, the name of a system font found
     * with style taken from the flags or the name itself; else the name unchanged.
     */
    protected String translateFont(String fontName, boolean isBold, boolean isItalic) {
        String pdfFontName = fontName;
        String standardFontName = getStandardFontName(fontName, isBold, isItalic);

        if (standardFontName != null) {
            pdfFontName = standardFontName;
        } else if (pdf instanceof PDFBoxInterface || pdf instanceof ITextInterface) {
            isItalic = isItalic || isFontNameItalic(fontName);
            isBold = isBold || isFontNameBold(fontName);
            Font font = PDFBoxInterface.getFontFromSystem(fontName, isItalic, isBold);
            if (font != null) {
                pdfFontName = font.getFontName();
            }
        }
        return pdfFontName;
    }

    /**
     * Appends the style suffixes to the stem: Helvetica with bold gives "Helvetica-Bold", Times
     * with italic gives "Times-Italic", Times without styles gives "Times-Roman". Null is returned
     * when no stem is found.
     */
    private String getStandardFontName(String fontName, boolean isBold, boolean isItalic) {
        StringBuilder standardFontName = new StringBuilder("");
        String result = null;
        String fontNameStem = getStandardFontStemName(fontName);

        if (fontNameStem != null && ! fontNameStem.isEmpty()) {
            boolean isTimesFont = (fontNameStem.equals(FONT_TIMES));
            String boldSuffix = "Bold";
            String italicSuffix = (isTimesFont) ? "Italic" : "Oblique";
            standardFontName.append(fontNameStem);
            if (isBold) {
                standardFontName.append('-').append(boldSuffix);
            }
            if (isItalic) {
                standardFontName.append('-').append(italicSuffix);
            }
            //<Schriftschnitt>Roman, wenn man kein bold und kein oblique hat
            if (isTimesFont && !isBold && !isItalic) {
                standardFontName.append("-Roman");
            }
        }
        if (! standardFontName.toString().isEmpty()) {
            result = standardFontName.toString();
        }
        return result;
    }

    /**
     * Matches case-insensitively by containment, so "Times New Roman" gives Times while a name
     * containing both Courier and New gives no Courier stem.
     */
    private String getStandardFontStemName(String fontName) {
        String standardFontStem = null;
        if (BluelineUtils.toUpper(fontName).contains(PDFDevice.FONT_COURIER.toUpperCase(Locale.ENGLISH)) &&
            ! BluelineUtils.toUpper(fontName).contains("NEW")) {
            standardFontStem = PDFDevice.FONT_COURIER;
        }
        else if (BluelineUtils.toUpper(fontName).contains(PDFDevice.FONT_HELVETICA.toUpperCase(Locale.ENGLISH))) {
            standardFontStem = FONT_HELVETICA;
        }
        else if (BluelineUtils.toUpper(fontName).contains(FONT_TIMES.toUpperCase(Locale.ENGLISH))) {
            standardFontStem = FONT_TIMES;
        }
        return standardFontStem;
    }

    /**
     * Treats names containing ITALIC, KURSIV or OBLIQUE in any case as italic; null gives false.
     */
    public static boolean isFontNameItalic(String fontName)
    {
        boolean isItalic = false;
        if (fontName != null) {
            String fontNameUpperCase = fontName.toUpperCase(Locale.ENGLISH);
            isItalic =  fontNameUpperCase.contains("ITALIC") || fontNameUpperCase.contains("KURSIV") || fontNameUpperCase.contains("OBLIQUE");
        }
        return isItalic;
  }

    /**
     * Treats names containing BOLD or FETT in any case as bold; null gives false.
     */
    public static boolean isFontNameBold(String fontName){
        boolean isBold = false;
        if (fontName != null) {
            String fontNameUpperCase = fontName.toUpperCase(Locale.ENGLISH);
            isBold = fontNameUpperCase.contains("BOLD") || fontNameUpperCase.contains("FETT");
        }
        return isBold;
  }

    /**
     * Maps a 0-255 component to 0-1: 255 gives 1.0 and 128 about 0.502.
     */
    public static float getPDFColor(final int color) {
        return color / 255f;
  }

    /**
     * Returns in radians the direction of the vector from end to start point; vertical and
     * horizontal cases are handled apart to avoid dividing by zero, e.g. start (0, 0), end (10, 0)
     * gives pi.
     */
    public static double getAngle(float sx, float sy, float ex, float ey) {

        double gk = sx - ex;
        double ak = sy - ey;

        if (BluelineUtils.isDoubleEqual(gk, 0)) {
            if (ak / Math.abs(ak) > 0) {
                return toRadians(90);
            }
            return toRadians(270);

        }

        if (BluelineUtils.isDoubleEqual(ak, 0)) {
            if (gk / Math.abs(gk) > 0) {
                return toRadians(0);
            }
            return toRadians(180);
        }

        double angel = Math.atan(ak / gk);
        if (gk < 0) {
            angel = Math.PI + angel;
        }
        return angel;

    }

    /**
     * Converts radians to degrees: pi gives 180.
     */
    public static double toDegrees(double v) {
        return (v / Math.PI) * 180;
    }

    public static double toRadians(double v) {
        return (v / 180) * Math.PI;
  }


    // if comment text is greater than the page, wrap it so the annotation can be created
    protected List<String> lineBreakArray = new ArrayList<>();
    /**
     * Splits each text line of the comment so it fits the space between the start point and the
     * page border for its alignment, and returns the result; lineBreakArray is reused and cleared
     * on each call, so its content belongs to the latest call.
     */
    public String[] calculateLineWrap(ICommentOverlay comment, float sx, float sy) {
        List<String> textLines = new LinkedList<>(Arrays.asList(comment.getText()));

        lineBreakArray.clear();

        float maxWidth = getMaxWidthForText(sx, sy, comment.getAlignment());

        float fontsize = PDFAnnotationCreator.getFontSize(comment);
        int font = PDFAnnotationCreator.getFont(comment);
        String currLine;
        float lengthOfLineComment;
        int lineCount = textLines.size();
        for (int i = 0; i < lineCount; i++) {
            currLine = textLines.get(i);
            lengthOfLineComment = pdf.stringWidth(currLine, font, fontsize);
            if (lengthOfLineComment <= maxWidth) {
                lineBreakArray.add(textLines.get(i));
        }
        else {
                List<String> wrappedLines = wrapLine(currLine, maxWidth, fontsize, font);
                if (wrappedLines.isEmpty()) {
                    wrappedLines.add("");
                }
                lineBreakArray.addAll(wrappedLines);
        }
        }

        return lineBreakArray.toArray(new String[lineBreakArray.size()]);

    }

    /**
     * Greedily joins words while the line still fits; a word that overflows is split by characters
     * together with the line so far, all but the last piece are emitted, and the last piece
     * continues as the current line. An input with no overflow yields exactly one line.
     */
    private List<String> wrapLine(String currLine, float maxWidth, float fontsize, int font) {
        String[] words = COMPILED_WHITE_SPACE_PATTERN.split(currLine);
        Queue<String> wordsOfLineQueue = Arrays.stream(words).collect(Collectors.toCollection(LinkedList::new));
        int newLineCount = 0;
        List<String> newLines = new ArrayList<>(2);
        String currNewLine = "";
        while (!(wordsOfLineQueue.isEmpty())) {
            String currWord = wordsOfLineQueue.poll();   //1. Wort aus wordsQueue entfernen und bearbeiten
            String newLineWithCurrWord = currNewLine + ((currNewLine.isEmpty()) ? "" : " ") + currWord;
            if (pdf.stringWidth(newLineWithCurrWord, font, fontsize) <= maxWidth) {
                currNewLine = newLineWithCurrWord;
            }
            else {
                //ueberschreitet breite
                //satz wird nochmal ueber zeichen zerlegt das ermoeglicht, dass mitten im wort getrennt
                // werden kann
                List<String> currLineSplitted = calcLineWrapForNewLineExceedingMaxWidth(newLineWithCurrWord, maxWidth, font, fontsize);
                // The last piece is kept open so the next word can still be added to it.
                int indexOfLastSplittedLine = currLineSplitted.size() - 1;
                currNewLine = currLineSplitted.get(indexOfLastSplittedLine);
                newLines.addAll(currLineSplitted.subList(0, indexOfLastSplittedLine));
                newLineCount += currLineSplitted.size();
            }
        }
        if (newLineCount == 0) {
            newLines.add(currNewLine);
        }
        else if (currNewLine.length() > 0) {
            newLines.add(currNewLine);
        }
        return newLines;
    }

    /**
     * Breaks an overlong line by character widths, preferring the last blank seen: the part up to
     * and including that blank is emitted and the rest carries on. Without a blank the line breaks
     * right before the character that overflows.
     */
    private List<String> calcLineWrapForNewLineExceedingMaxWidth(String exceedingLine, float maxWidth, int font,
                                                                 float fontsize) {
        List<String> wrappedLines = new ArrayList<>(2);
        Queue<Character> charQueue = new LinkedList<>();
        for (int i = 0; i < exceedingLine.length(); i++) {
            charQueue.add(exceedingLine.charAt(i));
        }
        StringBuilder currNewLine = new StringBuilder();
        float currNewLineWidth = 0;
        int lastIndexOfBlankSpace = -1;
        while (!(charQueue.isEmpty())) {
            char c = charQueue.poll();
            float newLineWidth = currNewLineWidth + pdf.stringWidth(String.valueOf(c), font, fontsize);
            if (newLineWidth < maxWidth) {
                currNewLineWidth = newLineWidth;
                currNewLine.append(c);
                lastIndexOfBlankSpace = (COMPILED_WHITE_SPACE_PATTERN.matcher(String.valueOf(c)).matches()) ? currNewLine.length() - 1 : lastIndexOfBlankSpace;
            }
            else {
                String newLineBeforeSplit;
                String newLineAfterSplit;
                if (lastIndexOfBlankSpace >= 0) {
                    newLineBeforeSplit = currNewLine.substring(0, lastIndexOfBlankSpace + 1);
                    newLineAfterSplit = currNewLine.toString().substring(lastIndexOfBlankSpace+1) + c;
                } else {
                    newLineBeforeSplit = currNewLine.toString();
                    newLineAfterSplit = String.valueOf(c);
                }
                wrappedLines.add(newLineBeforeSplit);
                currNewLine = new StringBuilder(newLineAfterSplit);
                lastIndexOfBlankSpace = -1;
                currNewLineWidth = pdf.stringWidth(currNewLine.toString(), font, fontsize);
            }
        }
        // An input that never overflowed comes back as one line, and a non-empty remainder is
        // added as the last line.
        if (wrappedLines.isEmpty()) {
            wrappedLines.add(currNewLine.toString());
        }
        else if (currNewLine.length() > 0) {
            wrappedLines.add(currNewLine.toString());
        }
        return wrappedLines;
    }

    /**
     * Alignment 1 uses the distance to y 0, 2 the distance to x 0, 4 the distance to the page
     * height, and any other value the distance to the page width.
     */
    private float getMaxWidthForText(float startX, float startY, int alignment) {
        float pageWidth = getScaledPageWidth();
        float pageHeight = getScaledPageHeight();
        float maxWidth;

        // calculate space to page borders depending on alignment

        //depending on comment alignment ..
        switch (alignment)
        {   //.. subtract text length from corresponding page border
            case 1 :
                maxWidth = Math.abs(startY);
                break;
            case 2 :
                maxWidth = Math.abs(startX);
                break;
            case 4 :
                maxWidth =  Math.abs(pageHeight - startY);
                break;
            default:
                maxWidth =  Math.abs(pageWidth - startX);
                break;
        }
        return maxWidth;
    }

    /**
     * Resets the page counter for a new document part, so headers, bookmarks and watermarks count
     * pages from 1 again; setCurrentPageOffset supplies the offset for header numbering.
     */
    @Override
public void startNewDocumentPart()
  {
    pageNumber = 0;
  }

  /**
   * Returns the length of the temp PDF, or -1 before open created it.
   */
  @Override
  public long getDocumentSize()
  {
    if (pdfFile != null)
    {
      return pdfFile.length();
    }
    else {
        return -1;
    }
  }

  public Map<String, Object> getHeaderProperties() {
    return headerProperties;
  }

  public void setHeaderProperties(Map<String, Object> headerProperties) {
    this.headerProperties = headerProperties;
  }

  public void setCurrentPageOffset(int offset) {
    currentPageOffset = offset;
  }

  public void setCurrentPDFont(int fontNumber) {
      currPDFFont = fontNumber;
  }

  public void setFooterProperties(Map<String, Object> footerProperties) {
    this.footerProperties = footerProperties;
  }

  public boolean hasFooterProperties() {
    return footerProperties != null;
  }

  public boolean hasHeaderProperties() {
    return headerProperties != null;
  }

  public void setMaxPageCount(int maxPageCount) {
    this.maxPageCount = maxPageCount;
  }

  public IPdf getPDFInterface(){
    return this.pdf;
  }

  @Override
  public void setDocumentFilter(IDocumentFilter filter) {
    this.documentFilter = filter;
  }

    /**
     * Returns the export filter's session, or null when the filter is another type or not set.
     */
    private ISession getSession() {
        ISession session = null;
        if (documentFilter instanceof ExportFilter) {
            session = ((ExportFilter) documentFilter).getSession();
        }
        return session;
    }

    /**
     * Uses the session locale, then the default locale, and reports right-to-left only for Arabic.
     */
    private boolean isRightToLeft() {
        Locale locale = null;
        ISession session = getSession();
        if (session != null) {
            locale = session.getLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        return (locale != null && "ar".equals(locale.getLanguage()));
    }

    private IDocument currDocument = null;

    private boolean faksimPage = false;

    private static final String ERR_MSG_CANNOT_CREATE_DOCPART = "ERR_CANNOT_CREATE_DOCUMENTPART";
    public static final String IGNORE_EXCEPTION_UNCOMPRESS_MSG = "Exception ignored in " + "uncompressPDF";

    /**
     * Font weight from which comment text counts as bold.
     */
    private static final float MIN_FONT_WEIGHT_FOR_BOLD = 401f;
    protected static final Pattern WHITESPACE_PATTERN = Pattern.compile(" ");

    private static final String FONT_NOT_FOUND_MSG = "Font \"%s\" not found.";

    public static final String TIFF_PAGE_ERROR_MSG = "Could not create tiff page (%d): \"%s\"";

    public static final String ERROR_MSG_TIFF_PAGE = "Could not create tiff page (%d): %s";

    private static final String EXEC_CMD_PREFIX = "Execute cmd:>";


    public static final String DEFAULT_PDF_TITLE = "Doxis4 Dokument";
    public static final String DEFAULT_PDF_TITLE_FOLDER = "Doxis4 Akte";

    protected static final String WHITE_SPACE_REGEX = "\\s";
    /**
     * Matches one whitespace character; wrapLine splits on it and
     * calcLineWrapForNewLineExceedingMaxWidth finds break points with it.
     */
    private static final Pattern COMPILED_WHITE_SPACE_PATTERN = Pattern.compile(WHITE_SPACE_REGEX);

    public static final int HEADER_FOOTER_DEFAULT_OFFSET_X = 20;
    public static final int HEADER_FOOTER_DEFAULT_OFFSET_Y = 20;

    public List<IOverlayInfo> getOverlayInfos() {
        return this.overlayInfos;
    }

    private List<IOverlayInfo> overlayInfos;


    private int currentPageOffset;

    public static float getStampOutlineBorderWidth() {
        return STAMP_OUTLINE_BORDER_WIDTH;
    }

    /**
     * Bookmarks collected for the whole output, both added through addBookmarkAndParents and
     * imported from appended PDFs; createBookmarkStructure picks those of each page as it is
     * closed.
     */
    protected List<IPdfBookmark> bookmarks = new ArrayList<IPdfBookmark>();



    /**
     * add bookmark to pdf
     * @param label label of the bookmark
     * @param page page of the bookmark
     * @param parentPath path of parent bookmarks
     */
    public void addBookmarkAndParents(String label, int page, String parentPath) {
        // Makes sure the parents named by parentPath exist and adds the bookmark under the last of
        // them; an empty or null path adds a top-level bookmark.
        IPdfBookmark lastParent = null;
        if (parentPath != null && ! parentPath.isEmpty()) {
            lastParent = PDFBookmark.assureParentsExist(bookmarks, parentPath, page);
        }
        String docID = PDFBookmark.extractDocIDFromRecIdentifier(parentPath);
        bookmarks.add(new PDFBookmark(label, page, lastParent, docID));
    }

    public float getScaledPageHeight() {
        return scaledPageHeight;
    }

    public float getScaledPageWidth() {
        return scaledPageWidth;
    }

    public int getImageRotation() {
        return imageRotation;
    }

    public ConfigurationBundle getConfig() {
        return config;
    }

    public float getAnnoScale() {
        return annoScale;
    }

    public int getPdflibRotation() {
        return pdflibRotation;
    }

    public int getTiffOrientation() {
        return tiffOrientation;
    }

    /**
     * @return annotationScale x
     */
    public float getAnnotationScaleX()
    {
        return annotationScaleX;
    }

    /**
     * @return annotationScale y
     */
    public float getAnnotationScaleY()
    {
        return annotationScaleY;
    }

    public static String getRGBColorSpace() {
        return COLOR_SPACE_RGB;
    }

    public ISerClassFactory getFactory()
    {
        return factory;
    }

    /**
     * Holds the resolution and the derived image scale of one TIFF page; invoke must run before
     * setPdfPageScale, which would otherwise use zero values.
     */
    private class ImportedTiffPage {
        private TiffDocument tiffDoc;
        private TiffPage tiffPage;
        private int pageIndex;
        private int resx;
        private int resy;
        private float imageScaleX;
        private float imageScaleY;

        public ImportedTiffPage(TiffDocument tiffDoc, int pageIndex) {
            this.tiffDoc = tiffDoc;
            this.tiffPage = tiffDoc.getPage(pageIndex);
            this.pageIndex = pageIndex;
        }

        public float getImageScaleX() {
            return imageScaleX;
        }

        public float getImageScaleY() {
            return imageScaleY;
        }

        public int getResx() {
            return resx;
        }

        public int getResy() {
            return resy;
        }

        /**
         * Uses 72 / dpi per axis when the page's resolution value is above 2, otherwise scale 1;
         * differing X and Y resolutions are logged as a warning.
         */
        public ImportedTiffPage invoke() {
            int res = tiffDoc.getPage(pageIndex).getResolution();
            resx = tiffDoc.getPage(pageIndex).getXResolution();
            resy = tiffDoc.getPage(pageIndex).getYResolution();

            if (resx > 0 && resy > 0 && resx != resy) {
                logger.warn("XDPI and YDPI differ: " + resx + " and " + resy);
            }

            if (res > 2) {
                imageScaleX = PDF_RESOLUTION / resx;
                imageScaleY = PDF_RESOLUTION / resy;
            }
            else {
                imageScaleX = 1;
                imageScaleY = 1;
            }
            return this;
        }

        /**
         * Sets the device page scale from this page's values through setPageScaleForTiffPage.
         */
        public void setPdfPageScale() {
            setPageScaleForTiffPage(tiffPage, getResx(), getResy(), getImageScaleX(), getImageScaleY());
        }
    }

    public boolean isFaksimPage()
    {
        return faksimPage;
    }
}
