/*
 * Implements a PDF output driver on top of iText's Document and PdfWriter. Callers open an output
 * file, begin pages, draw text, paths, images and pages imported from other PDFs, add annotations
 * and bookmarks, and then close. Images, fonts, imported documents, imported pages and outlines
 * are handed out as integer handles numbered from 1 and kept in maps that later calls look up.
 * Drawing goes to the direct content of the current page, and a text-started flag keeps begin-text
 * and end-text operators balanced. The writer is created in openFile, and beginPage reads its
 * direct content, so openFile must come first.
 */
package de.ralvalix.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfBorderArray;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTransparencyGroup;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.codec.TIFFConstants;
import com.lowagie.text.pdf.codec.TIFFDirectory;
import com.lowagie.text.pdf.codec.TiffImage;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;
import com.ser.blueline.metaDataComponents.StampBorderStyle;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvalix.messages.BluelineMessage;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * PDF generation based on iText.
 *
 */
@Deprecated
public class ITextInterface implements IPdf {

  private static final Log log = BluelineUtils.getLog(ITextInterface.class);

  /**
   * Shared by every instance and set only at the end of initFonts, so the font directories are
   * scanned once per loaded class. If initFonts throws before that point, the flag stays false and
   * the next call scans again.
   */
  private static boolean fontsInitialized = false;
  /**
   * Reset to null at the start of each openImageFile call and filled with the exception message
   * when that call returns -1.
   */
  private String lastOpenImageFileErrorMessage = null;

  /**
   * Both flags start true and no shown method changes them, so every public call logs itself at
   * debug level and every unsupported key or parameter is logged as an error.
   */
  private boolean callDebugging = true;
  private boolean notImplementedDebugging = true;

  /**
   * Replaced by a fresh Document in close(), so one instance can write several files in turn, each
   * of which needs its own openFile call.
   */
  private Document document;	 
  private PdfWriter writer;
  /**
   * Kept so that delete() can close the raw stream when the document was never opened and so owns
   * no stream.
   */
  private FileOutputStream fileOutputStream;
  /**
   * Direct content of the current page, assigned in beginPage. Every drawing, text and state
   * method writes here, so none of them may run before the first beginPage.
   */
  private PdfContentByte cb;

  /**
   * Open images by handle; closeImage removes entries, but the counter is never reused, so handles
   * stay unique.
   */
  private Map<Integer, Image> images;
  private int imageCount;
  /**
   * The image opened most recently by openImage or openImageFile. beginPage clears it, closeImage
   * does not. getValue uses it when the handle passed in has no entry.
   */
  private Image currentImage;

  private Map<Integer, BaseFont> fonts;
  /**
   * Maps the key from getFontKey to a font handle, so repeated findFont calls with the same name,
   * encoding and embed flag return the same handle.
   */
  private Map<String, Integer> fontIndexes;
  private int fontCount;

  private int pdfCount;
  /**
   * Imported documents by handle, filled by openPdiWithoutPermissions and emptied per entry by
   * closePdi.
   */
  private Map<Integer, PdfReader> pdfReaders;

  private int pdfPageCount;
  /**
   * Imported pages by handle, each stored as "doc###page", for example "2###5"; placePdiPage
   * splits this string back into numbers.
   */
  private Map<Integer, String> pdfPages;

  /**
   * True while a text object is open on cb. beginText and endText are the only places that switch
   * it, and beginPage and close reset it because a new page or document starts outside a text
   * object.
   */
  private boolean textStarted;

  /**
   * Outlines keyed by the number addBookmark returns; a parent of 0 means the root outline, not a
   * key in this map.
   */
  private Map<Integer, PdfOutline> pdfOutlines;

  /**
   * Counts beginPage calls; close() writes the open action only when at least one page was begun.
   */
  private int currentPage = 0;
  /**
   * Height passed to the first beginPage, used as the top coordinate of the "fitwidth" open
   * action.
   */
  private float firstPageHeight = 0;

  /**
   * The reader created by the most recent openPdiWithoutPermissions call. It is also stored in
   * pdfReaders and is exposed through getPdfReader and getNumberOfPages.
   */
  private PdfReader reader = null;

  /**
   * Compatibility requested through setParameter before a writer existed; openFile applies it once
   * and then clears it.
   */
  private String storedCompatibility;
  
  /**
   * Set only when a password error occurs in the non-throwing open mode; no shown method resets
   * it.
   */
  private boolean documentProtected;
  
  private static final String ERROR_IN_PREFIX = "Error in ";

  private static final String TIFF_TAG_PHOTOMETRIC_MISSING_MSG = "Mandatory TIFF TAG \"PHOTOMETRIC\" is missing";

  /**
   * Defines the location of last text position or the location of the last written output.
   */
  private float lastTextX;
  /**
   * Position set by the last setTextPos. getValue returns it when the text matrix is near 0, and
   * right-to-left output uses it as its baseline.
   */
  private float lastTextY;
  /**
   * Right-to-left continueText moves this down one font size per line; setTextPos resets it to the
   * y of the text position.
   */
  private float lastContinueY;
 
  /**
   * Font and size from the last setFont; right-to-left output builds its iText Font from them, and
   * getValue("descender") reads the font.
   */
  private BaseFont currentFont;
  private float currentFontSize;
  
  /**
   * Width from the last beginPage; right-to-left columns run from lastTextX to this right edge.
   */
  private float currentPageWidth;
  
  /**
   * Value of the "openaction" parameter; close() turns it into a page-1 destination and then
   * clears it.
   */
  private String openAction = null;
  
  /**
   * Shared font directories; setStaticFontPaths keeps the first non-null array, and initFonts
   * falls back to platform directories when it is null or empty.
   */
  private static String[] fontPath = null;
  
  /**
   * Once set by setRightToLeft, no shown method clears it; it switches show and continueText from
   * plain text operators to ColumnText layout.
   */
  private boolean rightToLeft = false;
  
  
  /**
   * Creates only the document and the empty handle registries and resets the counters; the writer
   * is created later in openFile.
   */
  public ITextInterface() {
   
    document = new Document();
   
    images = new HashMap<>();
    imageCount = 0;
    
    fonts = new HashMap<>();
    fontIndexes = new HashMap<>();
    fontCount = 0;
    
    pdfReaders = new HashMap<>();
    pdfCount = 0;
 
    pdfPages = new HashMap<>();
    pdfPageCount = 0;

    textStarted = false;

    pdfOutlines = new HashMap<>();
    
  }
 
  @Override
  public int addBookmark(String text, int parent, int open) {
    if (callDebugging) {
      logDebug("addBookmark(" + text + ", " + parent + ", " + open + ')');
    }
    PdfOutline parentOutline;
    if (parent == 0) {
      parentOutline = cb.getRootOutline();
    } else {
      parentOutline = pdfOutlines.get(parent);
    }
    
    // FITH destination without a top coordinate.
    PdfDestination destination = new PdfDestination(PdfDestination.FITH);

    PdfOutline outline = new PdfOutline(parentOutline, destination, text);
    int number = pdfOutlines.size() + 1;
    pdfOutlines.put(number, outline);

    return number;
  }
  
  
  @Override
  public int addBookmark(final String text, final int parent, final int open, final int page) {
    return addBookmark(text, parent, open);
  }
  

  @Override
  public void addNote(float llx, float lly, float urx, float ury, String contents, String title, 
      String icon, int open) {
    if (callDebugging) {
      logDebug("addNote(...)");
    }
    Rectangle rect = new Rectangle(llx, lly, urx, ury);
    
    PdfAnnotation anno = PdfAnnotation.createText(writer, rect, title, contents, (open != 0), icon);
    anno.setFlags(4 + 64); // print, read only
    
    anno.setColor(Color.YELLOW);

    addAppearance(rect, 1f, anno);
    
    if (title != null) {
      anno.setTitle(title);
    } else {
      anno.setTitle("Text");
    }
    
    writer.addAnnotation(anno);
  }

  /**
   * Draws a 5-unit outline of the rectangle in the appearance's own coordinates (0,0 to
   * width,height). An opacity below 0 skips the graphics state entirely, and an opacity below 1
   * also adds the darken blend mode.
   */
  private void addShapeAppearance(Rectangle rect, float opacity, Color color, PdfAnnotation anno) {
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity<1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }

    highlightAP.rectangle(0.0f, 0.0f, rect.getWidth(), rect.getHeight());
    highlightAP.setColorStroke(color);
    highlightAP.setLineWidth(5);
    highlightAP.stroke();
    
    try {
      // Writes the appearance stream to the output now; an IOException is rethrown as the
      // unchecked PDFException, as in the other appearance builders.
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    // Installed as the normal (N) appearance of the annotation.
    anno.setAppearance(PdfName.N, highlightAP);
  }
  
  /**
   * Same as addShapeAppearance, except that the rectangle path is stroked only when the border
   * style is not NO_BORDER; with NO_BORDER the path is built but never painted.
   */
  private void addStampAppearance(Rectangle rect, float opacity, Color color, PdfAnnotation anno, StampBorderStyle stampBorderStyle) {
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }

    highlightAP.rectangle(0.0f, 0.0f, rect.getWidth(), rect.getHeight());
    highlightAP.setColorStroke(color);
    highlightAP.setLineWidth(5);
    if (stampBorderStyle != StampBorderStyle.NO_BORDER) {
      highlightAP.stroke();
    }
    
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    anno.setAppearance(PdfName.N, highlightAP);
  }
  
  
  /**
   * Degrees to radians, for example 90 gives PI/2.
   */
  public double toRadians(double v) {
    return v/180.0*Math.PI;
  }
  
  
  /**
   * Returns the direction of the vector from the end point to the start point, in radians.
   * Vertical and horizontal cases are handled separately because atan cannot take a zero deltaX.
   * Otherwise atan gives -PI/2..PI/2, and PI is added when deltaX < 0; for example start (0,0) and
   * end (10,10) give delta (-10,-10), so PI/4 + PI = 5PI/4. When both deltas are 0, 0/0 is NaN,
   * the comparison fails, and the result is 270 degrees.
   */
  public double getAngle(float sx, float sy, float ex, float ey) {
    double deltaX = sx-ex;
    double deltaY = sy-ey;
    if (BluelineUtils.isDoubleEqual(deltaX, 0)) {
      if ((deltaY)/Math.abs(deltaY) > 0) {
        return toRadians(90);
      }
      return toRadians(270);
    }
    if (BluelineUtils.isDoubleEqual(deltaY, 0)) {
      if ((deltaX)/Math.abs(deltaX) > 0) {
        return toRadians(0);
      }
      return toRadians(180);
    }
    
    double angle = Math.atan(deltaY/deltaX);
    if (deltaX<0) {
      angle = angle + Math.PI;
    }
    return angle;
  }
  
  
  /**
   * Draws the arrow in page coordinates, because the bounding box is set to the absolute rectangle
   * instead of starting at 0,0. The shaft runs from (sx,sy) to (dx,dy). Two 15-unit barbs leave
   * the end point at +20 and -20 degrees from the angle given by PDFDevice.getAngle.
   */
  private void addArrowAppearanceStyle(float sx, float sy, float dx, float dy, Color color, float opacity, PdfAnnotation anno) {
    PdfContentByte contentByte = writer.getDirectContent();
    
    float lowerLeftX = Math.min(sx, dx);
    float lowerLeftY = Math.min(sy, dy);
    
    float upperRightX = Math.max(sx, dx);
    float upperRightY = Math.max(sy, dy);

    double angle = PDFDevice.getAngle(sx, sy, dx, dy);

    // For an angle of 0, cos(20°)*15 is about 14.1 and sin(20°)*15 about 5.13, so the barbs end at
    // (dx+14.1, dy+5.13) and (dx+14.1, dy-5.13).
    float x = (float) (15 * Math.cos(angle+toRadians(20)));
    float y = (float) (15 * Math.sin(angle+toRadians(20)));
    
    float x1 = (float) (15 * Math.cos(angle+toRadians(-20)));
    float y1 = (float) (15 * Math.sin(angle+toRadians(-20))); 
    
    float x0line = dx + x;
    float y0line = dy + y;
    
    float x1line = dx + x1;
    float y1line = dy + y1;
    
    Rectangle rectLine = new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY);
    
    // The box has to include the barb ends as well as the line, or the arrow head would fall
    // outside the appearance.
    Rectangle rect = createBoundingBoxForArrow(rectLine, x0line, y0line, x1line, y1line);
    
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());
    highlightAP.setBoundingBox(rect);
    
    
    highlightAP.setLineCap(PdfContentByte.LINE_CAP_ROUND);
    highlightAP.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
    
    highlightAP.setColorStroke(color);
    highlightAP.setLineWidth(2);
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      // Stroke opacity is set too, because this appearance is only stroked, never filled.
      transparent.setStrokeOpacity(opacity);
      highlightAP.setGState(transparent);
    }
    
    // One path holds shaft, first barb and, after moving back to the tip, the second barb, so a
    // single stroke paints all three with the same width and caps.
    highlightAP.moveTo(sx, sy);
    highlightAP.lineTo(dx, dy);
    highlightAP.lineTo(x0line, y0line);
    
    highlightAP.moveTo(dx, dy);    
    highlightAP.lineTo(x1line, y1line);

    highlightAP.stroke();
    
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    anno.setAppearance(PdfName.N, highlightAP);
  }



  /**
   * Takes the minimum and maximum of the line box edges and the barb end points, then adds 2 units
   * of margin for the 2-unit stroke. For example, line x 10..50 and barb x 55 and 58 give x from 8
   * to 60.
   */
  private Rectangle createBoundingBoxForArrow(Rectangle rectLine, float x0line, float y0line, float x1line, float y1line) {
    float[] sortedXValues = getSortedValues(rectLine.getLeft(), x0line, x1line, rectLine.getRight());
    float[] sortedYValues = getSortedValues(rectLine.getBottom(), y0line, y1line, rectLine.getTop());
    
    float lowerLeftX = sortedXValues[0] - 2;
    float upperRightX = sortedXValues[sortedXValues.length - 1] + 2;

    float lowerLeftY = sortedYValues[0] - 2;
    float upperRightY = sortedYValues[sortedYValues.length - 1] + 2;

    Rectangle rect = new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY);
    return rect;
  }

  /**
   * Sorts the varargs array in place and returns it; each call gets its own array, so callers'
   * values are not reordered.
   */
  private float[] getSortedValues(float ... values) {
    Arrays.sort(values);
    return values;
  }
  
  /**
   * Float coordinate pair used only while building freehand appearance paths.
   */
  private class Point {
    private float x = 0;
    private float y = 0;
    
    public Point(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }
    
  }
  
  /**
   * Width and height are taken as absolute values because callers build the rectangle with top and
   * bottom swapped, which makes getHeight negative. All segments go into one path that is stroked
   * once at the end, so they share colour, width and opacity.
   */
  private void addFreehandAppearanceStyle(Rectangle rect, Color color, float opacity, PdfAnnotation anno, List<java.awt.Point[]> segments) {
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(Math.abs(rect.getWidth()), Math.abs(rect.getHeight()));
    
    highlightAP.setColorStroke(color);
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }

    highlightAP.setLineWidth(2);

    for (java.awt.Point[] segment : segments) {
      List<Point> segmentPointList = fillPointList(segment);
      drawSegment(rect, highlightAP, segmentPointList);
    }

    highlightAP.stroke();

    
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    anno.setAppearance(PdfName.N, highlightAP);
  }

  /**
   * The first point starts a subpath and each later point extends it. Points are moved from page
   * to appearance coordinates: x - |left| and y - |bottom| + |height|. With the swapped rectangle,
   * bottom is maxY and height is maxY - minY, so for non-negative coordinates this is y - minY;
   * for example minY 100, maxY 150 and y 120 give 20.
   */
  private void drawSegment(Rectangle rect, PdfAppearance highlightAP, List<Point> pointList) {
    for (int i = 0; i < pointList.size(); i++) {
      Point point = pointList.get(i);
      
      if (i > 0) {
        highlightAP.lineTo(point.getX() - Math.abs(rect.getLeft()), point.getY() - Math.abs(rect.getBottom()) + Math.abs(rect.getHeight()));
      } else {
        highlightAP.moveTo(point.getX() - Math.abs(rect.getLeft()), point.getY() - Math.abs(rect.getBottom()) + Math.abs(rect.getHeight()));
      }
    }
  }

  /**
   * Skips any point whose x or y equals -1 and keeps all others in order.
   */
  private List<Point> fillPointList(java.awt.Point[] segment) {
    List<Point> pointList = new ArrayList<>();
    
    for (java.awt.Point point : segment) {
      int x = point.x;
      int y = point.y;
      
      if (!BluelineUtils.isEqual(x, -1f) && !BluelineUtils.isEqual(y, -1f)) {
        pointList.add(new Point(x, y));
      }
    }
    return pointList;
  }

  /**
   * Builds a filled icon from two rectangles and a corner path, using offset 7 and an inset of
   * offset minus spacing, which is 5. For a 20 by 20 note the body rectangle is 13 wide and the
   * corner path runs through (15,20), (20,15) and (15,15). Everything is filled with one fixed
   * colour.
   */
  private void addAppearance(Rectangle rect, float opacity, PdfAnnotation anno) {
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }

    int offset = 7;
    int offsetOfSpace = 2;
    
    highlightAP.rectangle(0.0f, 0.0f, rect.getWidth() - offset, rect.getHeight());
    highlightAP.rectangle(rect.getWidth() - offset, 0.0f, rect.getWidth(), rect.getHeight() - offset);
    highlightAP.moveTo(rect.getWidth() - (offset - offsetOfSpace), rect.getHeight());
    highlightAP.lineTo(rect.getWidth(), rect.getHeight() - (offset - offsetOfSpace));
    highlightAP.lineTo(rect.getWidth() - (offset - offsetOfSpace), rect.getHeight() - (offset - offsetOfSpace));
    
    highlightAP.setColorFill(new Color(0.917648f, 0.717651f, 0.399994f));
    highlightAP.fill();
    
    
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    anno.setAppearance(PdfName.N, highlightAP);
  }
  
  /**
   * Creates a highlight markup annotation whose QuadPoints are the two corners at lly followed by
   * the two at ury.
   */
  public void addMarkerAnnotation1(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity) {
    log.debug("addMarkerAnnotation1(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
    
    // Create the bounding box for the highlight annotation object.
    Rectangle rect = new Rectangle(llx, ury, urx, lly);
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());
    
    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }

    // OK, let's initialise our QuadPoint array
    float[] quad = new float[8];
    quad[0] = llx; quad[1] = lly; 
    quad[2] = urx; quad[3] = lly; 
    quad[4] = llx; quad[5] = ury;
    quad[6] = urx; quad[7] = ury; 

    PdfAnnotation anno = PdfAnnotation.createMarkup(writer, rect, getContentFromMemo(memo), PdfAnnotation.MARKUP_HIGHLIGHT, quad);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(color);
    writer.addAnnotation(anno);
  }

  
  @Override
  public void addFreehandAnnotation(List<java.awt.Point[]> transformedSegments, String[] memo, Color color, String title) {
    float[][] quads = new float[transformedSegments.size()][];
    int s = 0;
    for (java.awt.Point[] segmentPoints : transformedSegments) {
      int v = 0;
      quads[s] = new float[segmentPoints.length * 2];
      for (java.awt.Point point : segmentPoints) {
        quads[s][v] = point.x;
        quads[s][v + 1] = point.y;
        v = v + 2;
      }
      s++;
    }

    if (quads.length > 0) {
      // Bounds come from PDFAnnotationCreator's shape rectangle. The Rectangle gets maxY in the
      // lower-left slot and minY in the upper-right slot, which is the swapped layout
      // addFreehandAppearanceStyle expects.
      PDFAnnotationCreator.ShapeBoundingRectangle shapeBoundingRectangle = new PDFAnnotationCreator.ShapeBoundingRectangle(transformedSegments, true);
      
      float minY = shapeBoundingRectangle.getMinY();
      float minX = shapeBoundingRectangle.getMinX();
      float maxX = shapeBoundingRectangle.getMaxX();
      float maxY = shapeBoundingRectangle.getMaxY();
      
      Rectangle rect = new Rectangle(minX, maxY, maxX, minY);
      
      PdfAnnotation anno = PdfAnnotation.createInk(writer, rect, getContentFromMemo(memo), quads);
      anno.setFlags(4 + 64); // print, read only
      anno.setColor(color);
      
      if (title != null) {
        anno.setTitle(title);
      }
      
      // The drawn appearance is added only when PDFAnnotationCreator.doDrawToAppearanceStream()
      // returns true; otherwise the annotation carries only the ink list.
      if(PDFAnnotationCreator.doDrawToAppearanceStream()) {
        addFreehandAppearanceStyle(rect, color, 1f, anno, transformedSegments);
      }  

      writer.addAnnotation(anno);
    }
  }
  
  /**
   * Values at even indices are x and values at odd indices are y; the scan keeps their minimum and
   * maximum. For example [10,20,30,5] gives x 10..30 and y 5..20, and the rectangle becomes (9,
   * 21, 31, 4) after the 1-unit margin.
   */
  public void addFreehandAnnotation(float[] points, String[] memo, Color color, String title) {
    if (points.length >= 2) {
      float llx = points[0];
      float urx = points[0];
      float lly = points[1];
      float ury = points[1];
  
      for (int i = 2; i < points.length; i++) {
        if (i % 2 == 0) {
          if (points[i] < llx) {
            llx = points[i];
          } 
          if (points[i] > urx) {
            urx = points[i];
          }
        } else {
          if (points[i] < lly) {
            lly = points[i];
          } 
          if (points[i] > ury) {
            ury = points[i];
          }
        }
      }
      
      // The whole array becomes a single ink list. An odd-length array is still used here, but
      // convertFloatArrayToPoints then returns no points, so the appearance has no path.
      float[][] quads = new float[1][];
      quads[0] = points;
      
      Rectangle rect = new Rectangle(llx - 1, ury + 1, urx + 1, lly - 1);
      PdfAnnotation anno = PdfAnnotation.createInk(writer, rect, getContentFromMemo(memo), quads);
      anno.setFlags(4 + 64); // print, read only
      anno.setColor(color);
      
      if (title != null) {
        anno.setTitle(title);
      }

      List<java.awt.Point[]> segment = new ArrayList<>(1);
      segment.add(convertFloatArrayToPoints(points));
      addFreehandAppearanceStyle(rect, color, 1f, anno, segment);
      
      
      writer.addAnnotation(anno);
    }
  }

  /**
   * Pairs the values into points and truncates each float to int, so 10.7 becomes 10. A null or
   * odd-length array is logged and yields an empty array.
   */
  private java.awt.Point[] convertFloatArrayToPoints(float[] vertices) {
    java.awt.Point[] points = new java.awt.Point[0];
    if (vertices == null) {
      log.error("Cannot convert float array of points because it is null.");
    } else {
      if (vertices.length % 2 != 0) {
        log.error("Cannot convert float array of points because its length (" + vertices.length + ") is not even.");
      } else {
        points = new java.awt.Point[vertices.length / 2];

        int p = 0;
        for (int i = 0; i < vertices.length; i = i + 2) {
          int x = (int) vertices[i];
          int y = (int) vertices[i + 1];
          points[p] = new java.awt.Point(x, y);
          p++;
        }
      }
    }
    return points;
  }

  @Override
  public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int pdFont, int imageNumber) {
    String[] memo = stamp.getMemo();
    Color color = stamp.getBackgroundColor();
    String title = stamp.getCreatingUser();
    
    log.debug("addStampAnnotation(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
   
    Rectangle rect = new Rectangle(llx, ury, urx, lly);
    
    PdfAnnotation anno = PdfAnnotation.createSquareCircle(writer, rect, getContentFromMemo(memo), true);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(color);
    if (title != null) {
      anno.setTitle(title);
    }
    
    int opacity = stamp.getOpacity();
    float floatOpacity = opacity/100f;
    addStampAppearance(rect, floatOpacity, color, anno, stamp.getBorderStyle());
    
    writer.addAnnotation(anno);
    
  }

  @Override
  public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity, String title) {
    if (callDebugging) {
      logDebug("addMarkerAnnotation(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
    }
    
    // Create the bounding box for the highlight annotation object.
    Rectangle rect = new Rectangle(llx, ury, urx, lly);
    PdfAnnotation anno = PdfAnnotation.createSquareCircle(writer, rect, getContentFromMemo(memo), true);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(color);
    
    // appearance
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), 
        rect.getHeight());  

    if (opacity >= 0) {
      PdfGState transparent = new PdfGState();
      transparent.setFillOpacity(opacity);
      if (opacity < 1.0f) {
        transparent.setBlendMode(PdfGState.BM_DARKEN);
      }
      highlightAP.setGState(transparent);
    }
    
    highlightAP.rectangle(0.0f, 0.0f, highlightAP.getWidth(), highlightAP.getHeight());  
    // Paint it our color  
    highlightAP.setColorFill(color);
    highlightAP.fill();
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }

    // Set the form
    PdfName highlightName = new PdfName("N");
    // new PdfName("N") names the same normal appearance as PdfName.N used elsewhere.
    anno.setAppearance(highlightName, highlightAP);
    
    if (title != null) {
      anno.setTitle(title);
    }
    writer.addAnnotation(anno);
  }

  /**
   * Joins memo lines with "\n" and turns null lines into empty ones; for example {"a", null, "b"}
   * gives "a\n\nb". A null memo gives "".
   */
  private String getContentFromMemo(final String[] memo) {
    StringBuilder titleBuilder = new StringBuilder();
    if (memo != null) {
      for (int i = 0; i < memo.length; i++) {
        String line = memo[i];
        if (line == null) {
          line = "";
        }
        if (i == 0) {
          titleBuilder.append(line);
        } else {
          titleBuilder.append("\n");
          titleBuilder.append(line);
        }
      }
    }
    return titleBuilder.toString();
  }
  
  @Override
  public void addArrowAnnotation(float llx, float lly, float urx, float ury, 
      String[] memo, Color color, String title) {
    if (callDebugging) {
      logDebug("addArrowAnnotation(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
    }

    float info = 7;

    Rectangle rect = new Rectangle(llx, ury + info, urx, lly - info);
    PdfAnnotation anno = PdfAnnotation.createLine(writer, rect, getContentFromMemo(memo), llx, lly, urx, ury);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(color);
    

    PdfArray lineEndingStyles = new PdfArray();
    lineEndingStyles.add(new PdfName("None"));               // Start
    lineEndingStyles.add(new PdfName("OpenArrow"));          // End

    anno.put(new PdfName("LE"), lineEndingStyles);           // line endings
    anno.put(new PdfName("IT"), new PdfName("LineArrow")); // intent

    if (title != null) {
      anno.setTitle(title);
    }

    // Solid 2-unit border, matching the 2-unit stroke of the drawn appearance.
    PdfBorderDictionary borderDic = new PdfBorderDictionary(2f, PdfBorderDictionary.STYLE_SOLID);
    anno.setBorderStyle(borderDic);

    addArrowAppearanceStyle(llx, lly, urx, ury, color, 1f, anno);
    writer.addAnnotation(anno);
  }

  @Override
  public void addSquareAnnotation(float llx, float lly, float urx, float ury, 
      String[] memo, Color color, String title) {
    if (callDebugging) {
      logDebug("addSquareAnnotation(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
    }
    Rectangle rect = new Rectangle(llx, ury, urx, lly);
    PdfAnnotation anno = PdfAnnotation.createSquareCircle(writer, rect, getContentFromMemo(memo), true);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(color);
    if (title != null) {
      anno.setTitle(title);
    }
    
    addShapeAppearance(rect, 1f, color, anno);
    writer.addAnnotation(anno);
  }

  @Override
  public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String pUrl, String title) {
    if (callDebugging) {
      logDebug("addLinkAnnotation(" + llx + ", " + lly + ", " + urx + ", " + ury + ')');
    }
    // UNC paths are turned into file: URLs
    String url = pUrl;

    Rectangle rect = new Rectangle(llx, lly, urx, ury);

    if (url != null && url.startsWith("\\\\")) {
      url = "file:" + url.replace('\\', '/');
    }

    PdfAction action = new PdfAction(url);
    PdfAnnotation anno = PdfAnnotation.createLink(writer, rect, new PdfName("N"), action);
    anno.setFlags(4 + 64); // print, read only
    anno.setColor(Color.BLUE);
    if (title != null){
      anno.setTitle(title);
    }

    PdfBorderArray borderArray = new PdfBorderArray(0,0,0);
    anno.setBorder(borderArray);

    PdfBorderDictionary borderDic = new PdfBorderDictionary(0, PdfBorderDictionary.STYLE_SOLID);
    anno.setBorderStyle(borderDic);

    anno.setHighlighting(PdfAnnotation.HIGHLIGHT_INVERT);

    addLinkAppearance(rect, Color.BLUE, anno);
    writer.addAnnotation(anno);
  }

  /**
   * Draws a 1-unit line along the bottom edge of the rectangle. The same template is placed into
   * the page content at the rectangle's corner and also used as the normal appearance, so the
   * underline is part of the page itself too.
   */
  private void addLinkAppearance(Rectangle rect, Color color, PdfAnnotation anno) {
    PdfContentByte contentByte = writer.getDirectContent();
    PdfAppearance highlightAP = contentByte.createAppearance(rect.getWidth(), rect.getHeight());

    highlightAP.moveTo(0, 0);
    highlightAP.lineTo(rect.getWidth(), 0);
    
    highlightAP.setColorStroke(color);
    highlightAP.setLineWidth(1);
    highlightAP.stroke();
    
    try {
      writer.releaseTemplate(highlightAP);    
    } catch (IOException e) {
      throw new PDFException(e);
    }
    contentByte.addTemplate(highlightAP, rect.getLeft(), rect.getBottom());

    anno.setAppearance(PdfName.N, highlightAP);
  }

  @Override
  public void beginPage(float width, float height, String optlist) {
    if (callDebugging) {
      logDebug("beginPage(" + width + ", " + height + ", " + optlist + ')');
    }
    textStarted = false;
    currentImage = null;
    
    currentPage++;
    
    currentPageWidth = width;
    
    if (document.isOpen()) {
      Rectangle pageSize = new Rectangle(width, height);
      document.setPageSize(pageSize);  
      document.newPage();
      cb = writer.getDirectContent(); 
    } else {
      Rectangle pageSize = new Rectangle(width, height);
      document.setPageSize(pageSize);  
      document.open();
  
      cb = writer.getDirectContent(); 
      
      PdfTransparencyGroup group = new PdfTransparencyGroup();

      group.put(PdfName.CS, PdfName.DEVICERGB);
      writer.setGroup(group);

      firstPageHeight = height;
    }  
  }
  
  @Override
  public void closeImage(int image) {
    if (callDebugging) {
      logDebug("closeImage(" + image + ')');
    }
    images.remove(image);
  }

  @Override
  public void closePdiPage(int page) {
    if (callDebugging) {
      logDebug("closePdiPage(" + page + ')');
    }
    pdfPages.remove(page);
  }

  @Override
  public void closePdi(int doc) {
    if (callDebugging) {
      logDebug("closePdi(" + doc + ')');
    }
    if (pdfReaders.get(doc) != null) {
      PdfReader readerToClose = pdfReaders.get(doc);
      readerToClose.close();
      pdfReaders.remove(doc);
    }
  }

  @Override
  public void close() {

    if (openAction != null && currentPage > 0) {
      PdfAction pageAct = null;
      
      if ("fitbbox".equals(openAction)) {
        pageAct = PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FITB), writer);
        
      } else if ("fitheight".equals(openAction)) {
        pageAct = PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FITV, 1), writer);
        
      } else if ("fitpage".equals(openAction)) {
        pageAct = PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FIT), writer);
        
      } else if ("fitwidth".equals(openAction)) {
        float height = firstPageHeight;
        if (height < 1) {
          height = 1000;
        }
        pageAct = PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FITH, height), writer);
        
      } else if ("fitretain".equals(openAction)) {
        pageAct = PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FITR), writer);
        
      }
      openAction = null;
      if (pageAct != null) {
        writer.setOpenAction(pageAct);
      }
    }
    if (callDebugging) {
      logDebug("close()");
    }
    
    if (document.isOpen()) {
      document.close();
    }
    
    document = new Document();
    textStarted = false;
  }

  @Override
  public void continueText(String text) {
    if (callDebugging) {
      logDebug("continueText(" + text + ')');
    }
    if (!rightToLeft) {
      beginText();
      cb.newlineShowText(text);
    } else {
      lastContinueY -= currentFontSize;
      endText();
      Paragraph phrase = new Paragraph(text, new Font(currentFont, currentFontSize));
      ColumnText columnText = new ColumnText(cb);
      columnText.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
      
      columnText.setSimpleColumn(phrase, lastTextX, lastContinueY + currentFontSize, currentPageWidth, lastContinueY, currentFontSize, Element.ALIGN_RIGHT);
      try {
        columnText.go();
      } catch (DocumentException e) {
        throw new PDFException(e);
      }      
    }
  }

  @Override
  public void delete() {
    if (callDebugging) {
      logDebug("delete()");
    }

    images = null;
    fonts = null;
    fontIndexes = null;
    pdfReaders = null;
    pdfPages = null;
    pdfOutlines = null;

    if (document != null) {
      try {
        if (document.isOpen()) {
          document.close();            
        } else if (fileOutputStream != null) {
          fileOutputStream.close();
        }
      } catch (Exception t) {
        log.error("Error deleting iText document", t);
      }
    }
  }

  @Override
  public void endPage(String optlist) {
    if (callDebugging) {
      logDebug("endPage(" + optlist + ')');
    }
    endText();
  }

  /**
   * For example ("Arial", "Cp1252", 1) gives "Arial###Cp1252###1".
   */
  private String getFontKey(String fontname, String encoding, int embed) {
    return fontname + "###" + encoding + "###" + embed;
  }

  /**
   * Follows nested ExceptionConverter wrappers to the first wrapped exception that is not one.
   * When the chain ends in null, the original converter is returned.
   */
  private Exception findCause(ExceptionConverter e) {
    Exception rc = e;
    while (rc instanceof ExceptionConverter) {
      rc = ((ExceptionConverter) rc).getException();
    }
    if (rc != null && !(rc instanceof ExceptionConverter)) {
      return rc;
    }
    return e;
  }
  
  /**
   * True only when the system property de.ralvalix.pdf.listfonts is exactly "true".
   */
  private static boolean isListFonts() {
    return "true".equals(System.getProperty("de.ralvalix.pdf.listfonts"));
  }
  
  /**
   * Registers every file in the directory with FontFactory and recurses into subdirectories. count
   * holds only this directory's successful registrations, so each subdirectory logs its own total.
   * For each file a BaseFont is also tried with the listed encodings in order until one works, and
   * that font is used only for the optional listing output.
   */
  private static void initFontDirectory(final File fontDirectory) {
    int count = 0;
    if (fontDirectory != null && fontDirectory.isDirectory()) {
      for (File f : fontDirectory.listFiles()) {
        if (f.isFile()) {
          try {
            FontFactory.register(f.getAbsolutePath());
            count++;
          } catch (Exception e) {
            log.debug("Failed to register \"" + f.getAbsolutePath() + "\": " + e);
          }
          
          BaseFont font = null;

          for (String myEncoding : new String[] {BaseFont.CP1252, BaseFont.IDENTITY_H,
              BaseFont.WINANSI, BaseFont.CP1250, "PDF", "UnicodeBig"}) {
            if (font == null) {
              try {
                font = BaseFont.createFont(f.getAbsolutePath(), myEncoding, false);
              } catch (Exception e) {
                if (isListFonts()) {
                  log.debug("Failed " + f.getAbsolutePath() + ": " + e);
                }
              }
            }
          }
          
          if (isListFonts() && log.isDebugEnabled() && font != null) {

            String[] encodings = font.getCodePagesSupported();
            for (String enco : encodings) {
              log.debug("    " + f.getAbsolutePath() + ": " + font.getPostscriptFontName()  + ": " + enco);
            }
            if (encodings == null || encodings.length == 0) {
              log.debug("    " + f.getAbsolutePath() + ": " + font.getPostscriptFontName()  + ": " + font.getEncoding());
            }
          
            String[][] entries = font.getFamilyFontName();
            for (String[] entry : entries) {
              StringBuilder lineBuilder = new StringBuilder(font.getPostscriptFontName() + ": ");
              for (String val : entry) {
                lineBuilder.append(val);
                lineBuilder.append(";");
              }
              log.debug(lineBuilder.toString());
            }
          }
          
        } else if (f.isDirectory()) {
          initFontDirectory(f);
        }  
      }
      log.info("Checking font directory \"" + fontDirectory.getAbsolutePath() + "\" done. Registered " 
            + count + " files.");
    }
  }

  /**
   * Directories come from the configured fontPath; otherwise from SystemRoot\Fonts when that
   * directory exists; otherwise from /usr/share/fonts. The local variable shadows the static
   * field, so the fallback choice is not stored. Synchronized, so concurrent first calls scan only
   * once.
   */
  private static synchronized void initFonts() {
    if (fontsInitialized) {
      return;
    }
    String[] fontPath = ITextInterface.fontPath;
    if (fontPath == null || fontPath.length == 0) {
      Map<String, String> map = System.getenv();
      if (map != null) {
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot != null) {
          String dirName = systemRoot + File.separator + "Fonts";
          File fontDirectory = new File(dirName);
          if (fontDirectory != null && fontDirectory.isDirectory()) {
            fontPath = new String[] {dirName};
          }
        }
      }
      if (fontPath == null || fontPath.length == 0) {
        fontPath = new String[] {"/usr/share/fonts"};
      }
    }

    for (String dir : fontPath) {
      File directory = new File(dir);
      initFontDirectory(directory);
    }
    // With listing on, each distinct BaseFont behind the registered names is logged once with
    // every code page it reports.
    if ("true".equals(System.getProperty("de.ralvalix.pdf.listfonts"))) {
      try {
        Set<String> registeredFonts = FontFactory.getRegisteredFonts();
        TreeSet<String> fnts = new TreeSet<>(registeredFonts);
        Set<BaseFont> baseFonts = new HashSet<BaseFont>();
        for (String fnt1 : fnts) {
          Font fnt = FontFactory.getFont(fnt1);
          
          BaseFont font = fnt.getBaseFont();
          if (font != null && !baseFonts.contains(font)) {
            baseFonts.add(font);
            String[] encodings = font.getCodePagesSupported();
            for (String enco : encodings) {
              log.debug("    Registered font: " + font.getPostscriptFontName()  + ": " + enco);
            }
          }
        }
      } catch (Exception e) {
        log.debug("Problem to list registered fonts", e);
      }
    }
    fontsInitialized = true;
    
  }
  
  /**
   * Turns any exception from findFont into -1; the default-font fallback chain relies on this.
   */
  public int findFontSilently(String fontname, String encoding, int embed) {
    try {
      return findFont(fontname, encoding, embed);
    } catch (Exception e) {
      return -1;
    }
  }
  
  @Override
  public int findFont(String fontname, String encoding, int embed) {
    if (callDebugging) {
      logDebug("findFont(" + fontname + ", "+ encoding + ", " + embed + ')');
    }
    
    if ("#DEFAULT_FONT#".equals(fontname)) {
      int val = findFontSilently("ArialUnicodeMS", BaseFont.IDENTITY_H, embed);
      if (val == -1) {
        val = findFontSilently("CourierNewPSMT", BaseFont.IDENTITY_H, embed);
      }
      if (val == -1) {
        val = findFontSilently("DejaVuSans", BaseFont.IDENTITY_H, embed);
      }
      if (val == -1) {
        val = findFontSilently("Courier", BaseFont.IDENTITY_H, embed);
      }
      return val;
    }

    String fontKey = getFontKey(fontname, encoding, embed);
    Integer index = fontIndexes.get(fontKey);

    if (index == null) {
      try {
        final String myEncoding;
        if ("Unicode".equalsIgnoreCase(encoding) || "host".equalsIgnoreCase(encoding)) {
          myEncoding = BaseFont.IDENTITY_H;
        } else {
          myEncoding = encoding;
        }
        BaseFont font = createFont(fontname, encoding, embed, myEncoding);
        fontCount++;
        
        fontIndexes.put(fontKey, fontCount);
        fonts.put(fontCount, font);
        return fontCount;
      } catch (IOException e) {
        // new Throwable().getStackTrace()[0].getMethodName() is the name of the method that runs
        // this line; the other log calls use it the same way.
        log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), "", fontname, encoding, embed), e);
        return -1;
      } catch (DocumentException e) {
        if (log.isDebugEnabled()) {
          log.debug(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), "", fontname, encoding, embed), e);
        } else {
          log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), "", fontname, encoding, embed));
        }
        return -1;
      } catch (Exception t) {
        log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), "", fontname, encoding, embed), t);
        return -1;
      }
    }

    return index;
  }

  /**
   * First asks BaseFont for the name directly. On DocumentException it scans the font directories
   * once, if not yet done, and asks FontFactory for a registered font of that name; if none is
   * found, the original exception is rethrown. An unsupported encoding, thrown directly or wrapped
   * in ExceptionConverter, leads to a second attempt with WINANSI. The encoding parameter is used
   * only in log messages.
   */
  private BaseFont createFont(String fontname, String encoding, int embed, final String myEncoding)
      throws IOException, DocumentException {
    BaseFont font;
    try {
      font = BaseFont.createFont(fontname, myEncoding, (embed != 0));
    } catch (DocumentException e) {
      if (!fontsInitialized) {
        try {
          initFonts();
        } catch (Exception t) {
          log.error("Problems with initializing fonts", t);
        }
      }
      Font ft = FontFactory.getFont(fontname, myEncoding, (embed != 0));
      if (ft != null && ft.getBaseFont() != null) {
        font = ft.getBaseFont();
      } else {
        throw e;
      }
    } catch (UnsupportedEncodingException e) {
      String suffix = ". Use encoding " + BaseFont.WINANSI + ". ("
          + e.getClass().getName() + ": " + e.getMessage() + ')';
      log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), suffix, fontname, encoding, embed));
      font = BaseFont.createFont(fontname, BaseFont.WINANSI, (embed != 0));
    } catch (ExceptionConverter e) {
      Exception cause = findCause(e);
      if (cause instanceof UnsupportedEncodingException) {
        String suffix = ". Use encoding " + BaseFont.WINANSI + ". ("
            + e.getClass().getName() + ": " + e.getMessage() + ')';
        log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), suffix, fontname, encoding, embed));
        font = BaseFont.createFont(fontname, BaseFont.WINANSI, (embed != 0));
      } else {
        throw e;
      }
    }
    return font;
  }

  @Override
  public float getPdiValue(String key, int doc, int page, int reserved) {
    if (callDebugging) {
      logDebug("getPdiValue(" + key + ", "+ doc + ", " + page + ", " + reserved + ')');
    }
    
    if ("width".equals(key)) {
      PdfReader pdfReader = pdfReaders.get(doc);
      
      try {
        Rectangle pageSize = pdfReader.getPageSizeWithRotation(page);
        return pageSize.getWidth();
      } catch (Exception t) {
        return 595;
      }
    } else if ("height".equals(key)) {
      try {
        PdfReader pdfReader = pdfReaders.get(doc);
        
        Rectangle pageSize = pdfReader.getPageSizeWithRotation(page);
        return pageSize.getHeight();
      } catch (Exception t) {
        return 842;
      }
    }
    if (notImplementedDebugging) {
      log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
            key, doc, page, reserved));
    }
    return 0;
  }

  /**
   * For example ("getValue", "foo", 1.0) gives "getValue(foo, 1.0)  NOT IMPLEMENTED.".
   */
  private static String createNotImplementedErrorMessage(final String methodName,
      final Object... params) {
    StringBuilder sb = new StringBuilder(methodName);
    sb.append('(');
    if (params != null && params.length > 0) {
      int i = 0;
      for (Object param : params) {
        sb.append(String.valueOf(param));
        i++;
        if (i < params.length) {
          sb.append(", ");
        }
      }
    }
    sb.append(")  NOT IMPLEMENTED.");
    return sb.toString();
  }

  /**
   * Null prefix or suffix count as empty. A non-empty suffix follows after one space, and a period
   * ends the message; for example ("Error in ", "findFont", "", "Arial", "Cp1252", 1) gives "Error
   * in findFont(Arial, Cp1252, 1).".
   */
  private static String createCustomLogMessage(final String prefix, final String methodName, final String suffix,
      final Object... params) {
    String prefixValue = prefix == null ? "" : prefix;
    String suffixValue = suffix == null ? "" : suffix;
    StringBuilder sb = new StringBuilder(prefixValue);
    sb.append(methodName);
    sb.append('(');
    if (params != null && params.length > 0) {
      int i = 0;
      for (Object param : params) {
        sb.append(String.valueOf(param));
        i++;
        if (i < params.length) {
          sb.append(", ");
        }
      }
    }
    sb.append(')');
    if (!suffixValue.isEmpty()) {
      sb.append(' ').append(suffixValue);
    }
    sb.append('.');
    return sb.toString();
  }

  /**
   * Divides the absolute initial rotation by PI and keeps the fraction; a fraction between 0.45
   * and 0.55 means about an odd multiple of 90 degrees. PI/2 gives 0.5, so it counts as rotated;
   * PI gives 1.0 with fraction 0, so it does not.
   */
  private boolean isRotatedImage(Image image) {
    double factor = Math.abs(image.getInitialRotation() / Math.PI);
    factor = factor - Math.floor(factor);
    return (factor >= 0.45 && factor <= 0.55);
  }

  @Override
  public float getValue(String key, float modifier) {
    if (callDebugging) {
      logDebug(createCustomLogMessage("", new Throwable().getStackTrace()[0].getMethodName(), "", key, modifier));
    }
    if ("imageheight".equals(key)) {
      float rc;
      // An open image for the handle in modifier wins. Otherwise the current image is used, which
      // is set by every openImage/openImageFile and cleared only by beginPage.
      if (currentImage != null && images.get((int) modifier) == null) {
        if (isRotatedImage(currentImage)) {
          rc = currentImage.getWidth();
        } else {
          rc = currentImage.getHeight();
        }
      } else {
        int imgnr = (int) modifier;
        Image image = images.get(imgnr);
        if (image != null) {
          if (isRotatedImage(image)) {
            rc = image.getWidth();
          } else {
            rc = image.getHeight();
          }
        } else {
          log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
              key, modifier));
          rc = 842;
        }
      }
      
      if (callDebugging) {
        logDebug(createCustomLogMessage("", new Throwable().getStackTrace()[0].getMethodName(), " -> " + rc, key, modifier));
      }
      return rc;
    } else if ("imagewidth".equals(key)) {
      float rc;
      if (currentImage != null && images.get((int) modifier) == null) {
        if (isRotatedImage(currentImage)) {
          rc = currentImage.getHeight(); 
        } else {
          rc = currentImage.getWidth();
        }
      } else {
        int imgnr = (int) modifier;
        Image image = images.get(imgnr);
        if (image != null) {
          if (isRotatedImage(image)) {
            rc = image.getHeight();
          } else {
            rc = image.getWidth();
          }
        } else {
          log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
              key, modifier));
          rc = 595;
        }
      }
      if (callDebugging) {
        logDebug(createCustomLogMessage("", new Throwable().getStackTrace()[0].getMethodName(), " -> " + rc, key, modifier));
      }
      return rc; 
    } else if ("resx".equals(key)) {
      int imgnr = (int) modifier;
      Image image = images.get(imgnr);
      if (image != null) {
        if (callDebugging) {
          logDebug(createCustomLogMessage("", new Throwable().getStackTrace()[0].getMethodName(), " -> " + image.getDpiX(), key, modifier));
        }
        return image.getDpiX();
      }
    } else if ("resy".equals(key)) {
      int imgnr = (int) modifier;
      Image image = images.get(imgnr);
      if (image != null) {
        if (callDebugging) {
          logDebug(createCustomLogMessage("", new Throwable().getStackTrace()[0].getMethodName(), " -> " + image.getDpiY(), key, modifier));
        }
        return image.getDpiY();
      }
    } else if ("textx".equals(key)) {
      float x = cb.getXTLM();
      if ( x < 0.1) {
        x = lastTextX;
      }
      return x;
    } else if ("texty".equals(key)) {
      float y = cb.getYTLM();
      if (y < 0.1) {
        y = lastTextY;
      }
      return y;
    } else if ("descender".equals(key)) {
      // Descent divided by the height from the descent of "gj" to the ascent of "MT". The descent
      // is negative, so the result is a negative fraction; for example ascent 700 and descent -200
      // give -200/900, about -0.22. Without a current font it is 0.
      float descender = 0;
      if (currentFont != null) {
        float height = (float) currentFont.getAscent("MT") 
            - currentFont.getDescent("gj");
        descender = currentFont.getDescent("gk") / height;
      }
      return descender;
    } else {
      if (notImplementedDebugging) {
        log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
            key, modifier));
      }
    }
    return 0;
  }

  @Override
  public void lineTo(float x, float y) {
    if (callDebugging) {
      logDebug("lineTo(" + x + ", " + y + ')');
    }
    // Path operators may not appear inside a text object, so any open text object is closed first;
    // moveTo, placeImage and the other non-text operations do the same.
    endText();
    cb.lineTo(x, y);
  }

  @Override
  public void moveTo(float x, float y) {
    if (callDebugging) {
      logDebug("moveTo(" + x + ", " + y + ')');
    }
    endText();
    cb.moveTo(x, y);
  }

  @Override
  public int openFile(String filename) {
    if (callDebugging) {
      logDebug("openFile(" + filename + ')');    
    }
    try {
      fileOutputStream = new FileOutputStream(filename);         
      writer = PdfWriter.getInstance(document, fileOutputStream);
      
      if (storedCompatibility != null) {
        setCompatibility(storedCompatibility);
        storedCompatibility = null;
      }
      
    } catch (IOException | DocumentException e) {
      log.error("Error in openFile", e);
      throw new PDFException(e);
    }
    return 0;
  }

  @Override
  public int openImage(String imagetype, String source, byte[] data, long length, int width,
      int height, int components, int bpc, String params) {
    if (callDebugging) {
      logDebug("openImage(" + imagetype + ", "+ source + ", ...)");
    }
    
    try {
      Image image = getImageInstance(imagetype, data, width, height, params);
      imageCount ++;
      images.put(imageCount, image);
      currentImage = image;
      return imageCount;
    } catch (BadElementException e) {
      log.error("Error in openImage " + imagetype, e);
      return -1;
    } catch (Exception t) {
      log.error("Error in openImage " + imagetype, t);
      return -1;
    }
  }

  /**
   * "auto" lets iText detect the format from the bytes. Otherwise the data is read as raw CCITT of
   * the given size: G4 by default, G3 1D when params contain "/K 0", G3 2D when they contain "/K
   * 1", with "/K 1" checked last. "/BlackIs1 true" adds the black-is-1 flag. For example "/K -1
   * /BlackIs1 true" gives G4 with that flag. Any failure falls back to detection from the bytes.
   */
  private Image getImageInstance(final String imageType, final byte[] data, final int width, 
      final int height, final String params) throws BadElementException, IOException {
    if ("auto".equals(imageType)) {
      return Image.getInstance(data);
    }
    Image image;
    try {
      int typeCCITT = Image.CCITTG4;
      
      int parameters = 0;
      if (params != null && params.indexOf("/BlackIs1 true") > -1) {
        parameters = Image.CCITT_BLACKIS1;
      }
      if (params != null && params.indexOf("/K 0") > -1) {
        typeCCITT = Image.CCITTG3_1D;
      }
      if (params != null && params.indexOf("/K 1") > -1) {
        typeCCITT = Image.CCITTG3_2D;
      }
      image = Image.getInstance(width, height, 
               false, typeCCITT, parameters, data);
    } catch (Exception t) {
      image = Image.getInstance(data);
    }
    return image;
  }

  public String getLastOpenImageFileErrorMessage() {
    return lastOpenImageFileErrorMessage;
  }

  @Override
  public int openImageFile(String imagetype, String filename, String stringparam, int intparam) {
    if (callDebugging) {
      logDebug("openImageFile(" + imagetype + ", "+ filename + ", " + stringparam + ", " + intparam + ')');
    }
    lastOpenImageFileErrorMessage = null;
    try {
      
      if ("tiff".equals(imagetype) && "page".equals(stringparam)) {
        RandomAccessFileOrArray ra = new RandomAccessFileOrArray(filename);
        
        try {
          Image ti = TiffImage.getTiffImage(ra, intparam);
          imageCount ++;
          images.put(imageCount, ti);
          currentImage = ti;
          return imageCount;
        } catch (NullPointerException e) {
          try {
            TIFFDirectory directory = new TIFFDirectory(ra, intparam - 1);
            directory.getFieldAsLong(TIFFConstants.TIFFTAG_PHOTOMETRIC);
          } catch (NullPointerException e1) {
            throw new PDFException(TIFF_TAG_PHOTOMETRIC_MISSING_MSG);
          }
          throw new PDFException(e);
        } catch (ExceptionConverter e) {
          Exception cause = findCause(e);
          if (cause instanceof NullPointerException) {
            try {
              TIFFDirectory directory = new TIFFDirectory(ra, intparam - 1);
              directory.getFieldAsLong(TIFFConstants.TIFFTAG_PHOTOMETRIC);
            } catch (NullPointerException e1) {
              throw new PDFException(TIFF_TAG_PHOTOMETRIC_MISSING_MSG);
            } catch (ExceptionConverter e2) {
              Exception cause2 = findCause(e2);
              if (cause2 instanceof NullPointerException) {
                throw new PDFException(TIFF_TAG_PHOTOMETRIC_MISSING_MSG);
              }
            }
            throw e;
          } else {
            throw e;
          }
        } finally {
          // Closes the file whichever path is taken, including the successful return.
          try {
            ra.close();
          } catch (Exception t) {
            log.error("Error closing file \"" + filename + "\"", t);
          }          
        }    
      } else {
        Image image = Image.getInstance(filename);
        imageCount ++;
        images.put(imageCount, image);
        currentImage = image;
        return imageCount;
      }
    } catch (PDFException e) {
      log.error("Error in openImageFile " + filename + " (" + e + ')');
      lastOpenImageFileErrorMessage = e.getMessage();
      return -1;
    } catch (Exception e) {
      log.error("Error in openImageFile " + filename, e);
      lastOpenImageFileErrorMessage = e.getMessage();
      return -1;
    }
  }

  @Override
  public int openPdiPage(int doc, int pagenumber, String optlist) {
    if (callDebugging) {
      logDebug("openPdiPage(" + doc + ", "+ pagenumber + ", " + optlist + ')');
    }
    PdfReader pdfReader = pdfReaders.get(doc);
    if (pdfReader != null && pagenumber <= pdfReader.getNumberOfPages()) {
      pdfPageCount ++;
      String desc = doc + "###" + pagenumber;
      pdfPages.put(pdfPageCount, desc);
      return pdfPageCount;
    }   
    return -1;
  }

  /**
   * Opens without a session and without throwing on restrictions; a password-protected file is
   * reported through isDocumentProtected instead of an exception.
   */
  public int openPdiWithoutPermissionsForPDFAnalyzer(String fileName, String optlist, int reserved) {
    return openPdiWithoutPermissions(null, fileName, optlist, reserved, false);
  }

  /**
   * Reads the whole file into memory and parses the bytes, so the file is closed by
   * try-with-resources before the reader is used. In throwing mode, a document opened without full
   * permissions or a bad password raises a localized PDFException. Otherwise a bad password sets
   * documentProtected and returns pdfPageCount without registering a reader.
   */
  private int openPdiWithoutPermissions(ISession session, String fileName, String optlist, int reserved, boolean throwException) {
    if (callDebugging) {
      logDebug("openPdi(" + fileName + ", " + optlist + ", " + reserved + ')');
    }
    boolean isEmptyFile = false;
    
    try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
      byte[] fileInBytes = new byte[(int) f.length()];
      isEmptyFile = (f.length() == 0);
      f.readFully(fileInBytes);
      reader = new PdfReader(fileInBytes);  
      if (!reader.isOpenedWithFullPermissions() && throwException) {
        throw new PDFException( 
            BluelineMessage.getInstance().getMessage(session, "ERR_PDF_PROTECTED", new String[0]), false);
      }
    } catch (BadPasswordException e) {
      log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), null), e);
      if (throwException) {
        throw new PDFException(
            BluelineMessage.getInstance().getMessage(session, "ERR_PDF_PROTECTED", new String[0]), false);
      }
      documentProtected = true;
      return pdfPageCount;
    } catch (IOException e) {
      // An empty file fails while parsing, and the suffix notes the empty file in the log.
      String suffix = (isEmptyFile ? " -> PDF file is empty" : "");
      log.error(createCustomLogMessage(ERROR_IN_PREFIX, new Throwable().getStackTrace()[0].getMethodName(), suffix), e);
      throw new PDFException(e);
    } catch (PDFException e) {
      // Rethrown as is, so the PDFException raised above for restricted files is not wrapped by
      // the generic handler below.
      throw e;
    } catch (Exception t) {
      log.error("Error in openPdi", t);
      throw new PDFException("Error opening PDF document: " + t.toString() 
                     + " / " + t.getMessage());
    }
    pdfCount ++;
    pdfReaders.put(pdfCount, reader);
    return pdfCount;
  }
  
  public boolean isDocumentProtected() {
    return documentProtected;
  }

  @Override
  public int openPdi(ISession session, String fileName, String optlist, int reserved) {
    return openPdiWithoutPermissions(session, fileName, optlist, reserved, true);
  }
  

  @Override
  public void placeImage(int image, float x, float y, float scaleX, float scaleY) {
    placeImage(image, x, y, scaleX, scaleY, 1);
  }
    
  /**
   * Scale factors are fractions, so 0.5 becomes 50 percent. Scale, position and rotation are set
   * on the registered Image object itself before it is added at (x, y). An unknown handle throws.
   */
  public void placeImage(int image, float x, float y, float scaleX, float scaleY, int tiffOrientation) {
    if (callDebugging) {
      logDebug("placeImage(" + image + ", "+ x + ", " + y + ", " + scaleX + ", " + scaleY + ", " + tiffOrientation + ')');
    }
    endText();
    Image img = images.get(image);
    if (img != null) {
      try {
        img.scalePercent(scaleX * 100, scaleY * 100);
        img.setAbsolutePosition(x, y);
        
        // Values follow the TIFF orientation tag: 3 rotates by 180, 5 and 8 by 90, 6 and 7 by 270;
        // 1, 2, 4 and any other value add no rotation.
        switch (tiffOrientation) {
       // 0th row is at the top, and 0th column is on the left  
        case 1:
          // nothing to do here
          break;
          
        // 0th row is at the bottom, and 0th column is on the right  
        case 3:
          img.setRotationDegrees(180);
          break;
        case 5:
          img.setRotationDegrees(90);
          break;
        case 7:
          img.setRotationDegrees(270);
          break;
          
        // 0th row is on the right, and 0th column is on the bottom  
        case 6:
          img.setRotationDegrees(270);
          break;
          
        // 0th row is on the left, and 0th column is on the top  
        case 8:
          img.setRotationDegrees(90);
          break;

          
        // 0th row is at the top, and 0th column is on the right
        case 2:
          // nothing to do here (mirrored)
          break;          
        // 0th row is at the bottom, and 0th column is on the left
        case 4:
          
          break;
        }
                
        cb.addImage(img);
      } catch (DocumentException e) {
        log.error("Error in placeImage", e);
        throw new PDFException(e);
      }
    } else {
      throw new PDFException("Image handle " + image + " not valid");
    }    
  }
  @Override
  public void placePdiPage(int page, float x, float y, float sx, float sy) {
    if (callDebugging) {
      logDebug("placePdiPage(" + page + ", "+ x + ", " + y + ", " + sx + ", " + sy + ')');
    }
    endText();
    
    String desc = pdfPages.get(page);
    if (desc != null) {
      int doc;
      int number;
      try {
        String[] descs = desc.split("###");
        doc = Integer.valueOf(descs[0]).intValue();
        number = Integer.valueOf(descs[1]).intValue();
      } catch (Exception t) {
        throw new PDFException("Wrong information for PDFPage " + page + ": " + desc);
      }

      PdfReader pdfReader = pdfReaders.get(doc);
      PdfImportedPage pg = writer.getImportedPage(pdfReader, number);
      
      Rectangle pageSize = pdfReader.getPageSizeWithRotation(number);
      
      int angle = -pageSize.getRotation() % 360;
      if (angle < 0) {
        angle = angle + 360;
      }
      float cos;
      float sin;
      float movex;
      float movey;
      // After normalisation only 0..5 can reach this branch, and those angles are drawn without
      // rotation.
      if (angle >= -5 && angle <= 5) {
        cos = 1f;
        sin = 0;
        movex = 0;
        movey = 0;    
      } else {
        double radians = Math.toRadians(angle);
        cos = (float) Math.cos(radians);
        sin = (float) Math.sin(radians);
        movex = 0;
        movey = 0;
  
        // The translations move the rotated page back into the positive quadrant: near 90 by the
        // width, near 270 by the height, near 180 by both.
        if (angle > 30 && angle < 150) {
          movex = pageSize.getWidth();
        }
        if (angle > 210 && angle < 330) {
          movey = pageSize.getHeight();
        }
        if (angle > 170 && angle < 190) {
          movex = pageSize.getWidth();
          movey = pageSize.getHeight();
        }  
      }
      // Matrix (a,b,c,d,e,f) maps template point (u,v) to (a*u + c*v + e, b*u + d*v + f). For
      // rotation 90 (angle 270) it is (0, -sy, sx, 0, x, y + h*sy), so x' = x + sx*v and y' = y +
      // h*sy - sy*u.
      cb.addTemplate(pg, cos * sx, sin * sy, -sin * sx, cos * sy, x + movex * sx, y + movey * sy);
    } else {
      throw new PDFException("PdfPage " + page + " does not exist.");
    }
  }

  @Override
  public void restore() {
    if (callDebugging) {
      logDebug("restore()");
    }
    endText();
    cb.restoreState();
  }

  @Override
  public void rotate(float phi) {
    if (callDebugging) {
      logDebug("rotate(" + phi + ')');
    }
    
    AffineTransform af = AffineTransform.getRotateInstance(phi / 180 * Math.PI);
    cb.transform(af);
  }
  
  @Override
  public void save() {
    if (callDebugging) {
      logDebug("save()");
    }
    endText();
    cb.saveState();
  }

  @Override
  public void setInfo(String key, String value) {
    if (callDebugging) {
      logDebug("setInfo(" + key + ", "+ value + ')');
    }
    switch (key) {
    case "Title":
      document.addTitle(value);  
      break;
    case "Creator":
      document.addCreator(value);  
      break;
    case "Author":
      document.addAuthor(value);
      break;
    case "Producer":
    case "CreationDate":
    case "ModificationDate":
      log.warn("Cannot set pdf document information '" + key + "' for iText implementation");
      break;
    default:
      log.error("setInfo(" + key + ", "+ value + ") not implemented!");
      break;  
    }
  }
  
  /**
   * Values other than 1.2 to 1.7 leave the writer's version unchanged.
   */
  private void setCompatibility(String value) {
    if ("1.3".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_3);
    } else if ("1.4".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_4);
    } else if ("1.5".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_5);
    } else if ("1.2".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_2);
    } else if ("1.6".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_6);
    } else if ("1.7".equals(value)) {
      writer.setPdfVersion(PdfWriter.VERSION_1_7);
    }
  }

  @Override
  public void setParameter(String key, String value) {
    if (callDebugging) {
      logDebug("setParameter(" + key + ", "+ value + ')');
    }
    
    if ("serial".equals(key) 
      || ("underline".equals(key) && "false".equals(value))
      || ("strikeout".equals(key) && "false".equals(value))) {
      // ignored
    } else if ("openaction".equals(key)) {
      openAction = value;
    } else if ("compatibility".equals(key)) {
      if (writer != null) {
        setCompatibility(value);
      } else {
        // postpone the setting of the compatibility until a writer is in place
        storedCompatibility = value;
      }
      
    } else {
      if (notImplementedDebugging && !"openaction".equalsIgnoreCase(key)) {
        log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
              key, value));
      }
    }
  }

  @Override
  public void setTextPos(float x, float y) {
    if (callDebugging) {
      logDebug("setTextPos(" + x + ", "+ y + ')');
    }
    beginText();
    cb.setTextMatrix(x, y);
    lastTextX = x;
    lastTextY = y;
    lastContinueY = y;
  }

  @Override
  public void setValue(String key, float value)  {
    if (callDebugging) {
      logDebug("setValue(" + key + ", "+ value + ')');
    }
    
    if ("leading".equals(key)) {
      cb.setLeading(value);
    } else if ("charspacing".equals(key)) {
      cb.setCharacterSpacing(value);
    } else if ("textrendering".equals(key)) {
      cb.setTextRenderingMode((int) value);
    } else {
      if (notImplementedDebugging) {
        log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(), 
              key, value));
      }
    }
  }

  @Override
  public void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4) {
    if (callDebugging) {
      logDebug("setColor(" + fstype + ", "+ colorspace + ", " + c1 + ", " + c2 + ", " + c3 + ", " + c4 + ')');
    }
    
    Color color;
    if (!"rgb".equals(colorspace)) {
      log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(),
            colorspace, c1, c2, c3, c4));
      color = new Color(0, 0, 0);
    } else { 
      color = new Color(c1, c2, c3);
    }
    if ("stroke".equals(fstype)) {
      cb.setColorStroke(color);
    } else if ("fill".equals(fstype)) {
      cb.setColorFill(color);
    } else if ("both".equals(fstype)) {
      cb.setColorStroke(color);
      cb.setColorFill(color);
    } else {
      if (notImplementedDebugging) {
        log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(),
            colorspace, c1, c2, c3, c4));
      }
    }
  }

  @Override
  public void setFont(int font, float fontsize) {
    if (callDebugging) {
      logDebug("setFont(" + font + ", "+ fontsize + ')');
    }
    BaseFont fnt = fonts.get(font);
    if (fnt != null) {
      beginText();
      cb.setFontAndSize(fnt, fontsize);
      currentFont = fnt;
      currentFontSize = fontsize;
      
      
    } else {
      throw new PDFException("Font " + font + " does not exist");
    }
  }

  @Override
  public void setLineCap(int linecap) {
    if (callDebugging) {
      logDebug("setLineCap(" + linecap + ')');
    }
    cb.setLineCap(linecap);
  }

  @Override
  public void setLineJoin(int linejoin) {
    if (callDebugging) {
      logDebug("setLineJoin(" + linejoin + ')');
    }
    cb.setLineJoin(linejoin);
  }

  @Override
  public void setLineWidth(float width) {
    if (callDebugging) {
      logDebug("setLineWidth(" + width + ')');
    }
    cb.setLineWidth(width);
  }

  @Override
  public void setRGBColor(float r, float g, float b) {
    if (callDebugging) {
      logDebug("setRGBColor(" + r + ", "+ g + ", " + b + ')');
    }
    setColor("both", "rgb", r, g, b, 0);
  }

  @Override
  public void setRGBColorStroke(float r, float g, float b) {
    if (callDebugging) {
      logDebug("setRGBColorStroke(" + r + ", "+ g + ", " + b + ')');
    }
    setColor("stroke", "rgb", r, g, b, 0);
  }

  @Override
  public void show(String text) {
    if (callDebugging) {
      logDebug("show(" + text + ')');
    }
    if (!rightToLeft) {
      beginText();
      cb.showText(text);
    } else {
      endText();
      Paragraph phrase = new Paragraph(text, new Font(currentFont, currentFontSize));
      ColumnText columnText = new ColumnText(cb);
      columnText.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
      columnText.setSimpleColumn(phrase, lastTextX, lastTextY + currentFontSize, currentPageWidth, lastTextY, currentFontSize, Element.ALIGN_RIGHT);
      try {
        columnText.go();
      } catch (DocumentException e) {
        throw new PDFException(e);
      }      
    }
  }

  @Override
  public float stringWidth(String text, int font, float fontsize) {
    if (callDebugging) {
      logDebug("stringWidth(text," + font + ", " + fontsize + ')');
    }
    BaseFont fnt = fonts.get(font);
    if (fnt != null) {
      String fontName = fnt.getPostscriptFontName();
      if (fontName != null 
          && BluelineUtils.toUpper(fontName).contains("COURIER") 
          && !BluelineUtils.toUpper(fontName).contains("COURIERNEW")
        ) {
        // Courier (but not Courier New) widths are widened by a factor of 1.2
        return fnt.getWidthPoint(text, fontsize) * 1.2f;
      } else {
        return (float) fnt.getWidthPoint(text, fontsize);
      }
    } else {
      if (notImplementedDebugging) {
        log.error(createNotImplementedErrorMessage(new Throwable().getStackTrace()[0].getMethodName(),
            text, font, fontsize));
      }
    }
    return 1;
  }

  @Override
  public void stroke() {
    if (callDebugging) {
      logDebug("stroke()");
    }
    cb.stroke();
  }
  
  @Override
  public void fillStroke() {
    if (callDebugging) {
      logDebug("fillStroke()");
    }
    cb.fillStroke();
  }
  
  @Override
  public void fill() {
    if (callDebugging) {
      logDebug("fill()");
    }
    cb.fill();
  }

  private void logDebug(String str) {
    log.debug(str);
  }

  /**
   * Emits the begin-text operator only if no text object is open; together with endText this keeps
   * the operators paired however often they are called.
   */
  private void beginText() {
    if (callDebugging) {
      logDebug("beginText()");
    }
    if (!textStarted) {
      cb.beginText();
      textStarted = true;
    }
  }

  private void endText() {
    if (callDebugging) {
      logDebug("endText()");
    }
    if (textStarted) {
      cb.endText();
      textStarted = false;
    }
  }

  @Override
  public void assureCompatibility(String compatibility) {
    // Always throws; no compatibility level can be assured by this driver.
    throw new PDFException("Compatibility to " + compatibility + " cannot be assured");
  }

  @Override
  public void setFontMap(HashMap<String, String> fontMap) {
    // Always throws; font maps are not used by this driver.
    throw new PDFException("FontMaps are not handled by iText driver.");
  }

  public String getVersion() {
    return "iText " + Document.getVersion();
  }
  
  public static String getITextVersion() {
    return Document.getVersion();
  }

  @Override
  public void startTransparency(int opacity) {
    if (callDebugging) {
      logDebug("startTransparency(" + opacity + ')');
    }
    float floatOpacity = 1;
    if (opacity >= 0 && opacity <= 100) {
      floatOpacity = opacity / 100f;
    }    
    PdfGState graphicsState = new PdfGState();
    graphicsState.setFillOpacity(floatOpacity);
    graphicsState.setStrokeOpacity(floatOpacity);
    if (opacity < 100) {
      graphicsState.setBlendMode(PdfGState.BM_DARKEN);
    }
    graphicsState.setOverPrintStroking(true);
    cb.setGState(graphicsState);
  }

  @Override
  public void startTransparency() {
    if (callDebugging) {
      logDebug("startTransparency()");
    }
    float floatOpacity = 1;
  
    PdfGState graphicsState = new PdfGState();
    graphicsState.setFillOpacity(floatOpacity);
    graphicsState.setStrokeOpacity(floatOpacity);

    graphicsState.setBlendMode(PdfGState.BM_DARKEN);

    graphicsState.setOverPrintStroking(true);
    cb.setGState(graphicsState);
  }

  @Override
  public boolean isSupported(PdfDriverFeature feature) {
    switch (feature) {
      case TRANSPARENCY:
      case OLD_STYLE_JPEG_COMPRESSION:
      case PDF_ANNOTATIONS:  
        return true;
  
      default:
        return false;
    }
  }

  public PdfReader getPdfReader() {
    return reader;
  }
  
  /**
   * Page count of the last opened reader, or -1 when none was opened.
   */
  public int getNumberOfPages() {
    return (reader == null) ? (-1) : reader.getNumberOfPages();
  }
  
  public Document getPDFDocument() {
    return document;
  }
  
  public Image getImage(final int image){
    return images.get(image);
  }

  /**
   * Only the first non-null array is kept for the whole class, and it matters only if set before
   * fonts are first initialized.
   */
  public synchronized void setFontPath(String[] fontPath) {
    setStaticFontPaths(fontPath);
    
  }
  
  private static void setStaticFontPaths(String[] fontPath) {
    if (ITextInterface.fontPath == null) {
      ITextInterface.fontPath = fontPath;
    }
  }

  @Override
  public void setRightToLeft() {
    this.rightToLeft = true;
    
  }
  
  @Override
  public String getImplementationName() {
    return "de.ralvalix.pdf.ITextInterface";
  }

  @Override
  public List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, final int startPageInTarget) {
    log.warn("Reading bookmarks of external document not supported for " + getImplementationName());
    final List<IPdfBookmark> emptyList = new ArrayList<>(0);
    return emptyList;
  }
  
  @Override
  public boolean hasBookmarks(final String filePath) {
    boolean hasBookmarks = false;

    if (filePath != null && (filePath.endsWith(".pdf") || filePath.endsWith(".PDF"))) {
      try {
        final PdfReader pdfDocReader = new PdfReader(filePath);
        final List<?> list = SimpleBookmark.getBookmark(pdfDocReader);
        hasBookmarks = list != null && !list.isEmpty();
    } catch (final IOException e) {
        log.info("Could not read document's bookmarks. Assume none. Error message: " + e.getMessage());
    }
    }
    return hasBookmarks;
  }  
  
}
