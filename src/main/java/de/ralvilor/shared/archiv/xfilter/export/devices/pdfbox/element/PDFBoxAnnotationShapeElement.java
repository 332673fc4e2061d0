/*
 * Builds a vector shape for a PDF annotation from one or more polyline segments and writes it as
 * path operators to a stream writer. A segment is either an axis-aligned rectangle that returns to
 * its first corner or a set of point arrays supplied by the caller. The factory methods pick the
 * fill and stroke flags and colours. Both constructors that take geometry store the segments
 * before computing the bounding box, which throws while segments are unset. drawToStream sets the
 * graphics state, emits the path, marks the element drawn and paints unless only preparing; fill,
 * stroke and fillStroke go through assureIsDrawn so the path exists before the paint operator.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

import com.ser.blueline.IOverlay;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.LineCapStyle;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.LineJoinStyle;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.pdf.PdfDriverFeature;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PDFBoxAnnotationShapeElement extends PDFBoxAnnotationElement {

  private static final AnnotationElementType ELEMENT_TYPE = AnnotationElementType.SHAPE;

  private static final Log logger = BluelineUtils.getLog("blueline.xfilter.pdf.pdfbox.annotation");

  /**
   * Select the paint operator used by drawToStream; strokePath also widens the bounding box by
   * half the parent annotation's line width.
   */
  private boolean fillPath;
  private boolean strokePath;

  private LineCapStyle lineCapStyle = LineCapStyle.PROJECTING;
  private LineJoinStyle lineJoinStyle = LineJoinStyle.MITER;

  /**
   * Each array is one subpath, opened with moveTo at index 0 and continued with lineTo. The list
   * stays null until initSingleSegment or initSegments runs, and the extent methods throw on a
   * null or empty list.
   */
  private List<Point2D.Float[]> pathSegments;

  /**
   * Leaves pathSegments null, so the bounding-box, extent and drawing methods cannot work until
   * segments are set.
   */
  private PDFBoxAnnotationShapeElement() {
    super(null, null, null);
  }

  /**
   * Takes its opacity from the overlay. A positive border width requires a stroke colour and fill
   * requires a fill colour, otherwise PDFAnnotationException is thrown. Stroking is derived from
   * the width: 0 means no stroke, 1.5 means stroke.
   */
  private PDFBoxAnnotationShapeElement(PDFBoxAnnotation parentAnno, PDRectangle rectangle, IOverlay overlay, Color fgColor,
      Color bgColor, float outlineBorderWidth, boolean fill) {
    super(parentAnno, fgColor, bgColor, PdfBoxUtils.getOpacityValueOfOverlay(overlay), outlineBorderWidth);

    if (fgColor == null && outlineBorderWidth > 0) {
      throw new PDFAnnotationException(
          "Could not create an outlined shape element for " + parentAnno + " because stroke color was not defined");
    }
    if (bgColor == null && fill) {
      throw new PDFAnnotationException(
          "Could not create a filled shape element for " + parentAnno + " because nonstroke color was not defined");
    }

    this.fillPath = fill;
    this.strokePath = (outlineBorderWidth > 0);

    // Order matters: calculateBoundingBox reads pathSegments and throws if it is still null.
    initRectangleVertices(rectangle);
    calculateBoundingBox(overlay);
  }

  /**
   * Uses one colour for both stroke and fill and a fixed opacity of 1.0; the flags are taken as
   * given without colour checks.
   */
  private PDFBoxAnnotationShapeElement(PDFBoxAnnotation parentAnno, IOverlay overlay, Color color, boolean doFill, boolean doStroke,
      float lineWidth, Point2D.Float[]... customShapeSegments) {
    super(parentAnno, color, color, 1.0f, lineWidth);

    fillPath = doFill;
    strokePath = doStroke;

    initSegments(customShapeSegments);
    calculateBoundingBox(overlay);
  }

  public static PDFBoxAnnotationShapeElement createRectangle(PDFBoxAnnotation parentAnno, PDRectangle rectangle, IOverlay overlay,
      Color fgColor, Color bgColor, float outlineBorderWidth) {
    return new PDFBoxAnnotationShapeElement(parentAnno, rectangle, overlay, fgColor, bgColor, outlineBorderWidth, true);
  }

  public static PDFBoxAnnotationShapeElement createRectangleNoOutline(PDFBoxAnnotation parentAnno, Point2D.Float upperLeftCorner,
      Point2D.Float lowerRightCorner, IOverlay overlay, Color bgColor) {
    if (upperLeftCorner == null || lowerRightCorner == null) {
      throw new PDFAnnotationException(
          "Could not create marker annotation because one or both of the two defining corners are null.");
    }

    // Maps the corners into a PDF rectangle with y growing upward. For example, upper-left (10,50)
    // and lower-right (40,20) give x from 10 to 40 and y from 20 to 50.
    PDRectangle rectangle = new PDRectangle();
    rectangle.setLowerLeftX(upperLeftCorner.x);
    rectangle.setLowerLeftY(lowerRightCorner.y);
    rectangle.setUpperRightX(lowerRightCorner.x);
    rectangle.setUpperRightY(upperLeftCorner.y);

    // Zero width means no stroke, so a null stroke colour passes the check, but a null bgColor
    // throws because fill is on.
    return new PDFBoxAnnotationShapeElement(parentAnno, rectangle, overlay, null, bgColor, 0, true);
  }

  public static PDFBoxAnnotationShapeElement createRectangleOnlyOutline(PDFBoxAnnotation parentAnno,
      Point2D.Float upperLeftCorner, Point2D.Float lowerRightCorner, IOverlay overlay, Color fgColor, float outlineBorderWidth) {
    if (upperLeftCorner == null || lowerRightCorner == null) {
      throw new PDFAnnotationException(
          "Could not create marker annotation because one or both of the two defining corners are null.");
    }

    PDRectangle rectangle = new PDRectangle();
    rectangle.setLowerLeftX(upperLeftCorner.x);
    rectangle.setLowerLeftY(lowerRightCorner.y);
    rectangle.setUpperRightX(lowerRightCorner.x);
    rectangle.setUpperRightY(upperLeftCorner.y);

    // Fill is off, so a null fill colour is accepted. With a width of 0 the shape has neither
    // stroke nor fill and drawing only logs a warning.
    return new PDFBoxAnnotationShapeElement(parentAnno, rectangle, overlay, fgColor, null, outlineBorderWidth, false);
  }

  public static PDFBoxAnnotationShapeElement createPolyLine(PDFBoxAnnotation parentAnno, IOverlay overlay, Color color,
      boolean doFill, boolean doStroke, float lineWidth, Point2D.Float[]... customShapeSegments) {
    return new PDFBoxAnnotationShapeElement(parentAnno, overlay, color, doFill, doStroke, lineWidth, customShapeSegments);
  }

  /**
   * Keeps the segment structure and maps each point through PdfBoxUtils.transformOverlayPosition
   * for the given device. An empty list yields an empty outer array.
   */
  public static Point2D.Float[][] convertVerticesToTransformedPointFloatArray(List<Point[]> shapeSegments, PDFDevice pdfDevice) {
    int segmentCount = shapeSegments.size();
    Point2D.Float[][] segments = new Point2D.Float[segmentCount][];

    if (shapeSegments.isEmpty()) {
      segments = new Point2D.Float[0][0];
    }

    for (int i = 0; i < segmentCount; i++) {
      Point[] segment = shapeSegments.get(i);
      Point2D.Float[] segmentVertices = new Point2D.Float[segment.length];
      for (int j = 0; j < segment.length; j++) {
        segmentVertices[j] = PdfBoxUtils.transformOverlayPosition(segment[j], pdfDevice);
      }

      segments[i] = segmentVertices;
    }

    return segments;
  }

  /**
   * Produces one inner array per segment holding flattened x,y pairs. For example, the segments
   * [(1,2),(3,4)] and [(5,6)] become [[1 2 3 4] [5 6]].
   */
  public COSArray getCoordinatesAsCosArray() {
    COSArray allSegments = new COSArray();

    for (Point2D.Float[] segment : pathSegments) {
      COSArray segmentCosArray = new COSArray();

      for (Point2D.Float vertex : segment) {
        segmentCosArray.add(new COSFloat(vertex.x));
        segmentCosArray.add(new COSFloat(vertex.y));
      }

      allSegments.add(segmentCosArray);
    }

    return allSegments;
  }

  /**
   * Flattens all segments in order into a list presized to the total vertex count. The list holds
   * the stored point objects themselves, so changing one changes the shape.
   */
  public List<Point2D.Float> getAllVertices() {
    final int allVerticesCount = getAllVerticesCount();
    List<Point2D.Float> allVertices = new ArrayList<>(allVerticesCount);

    for (Point2D.Float[] segment : pathSegments) {
      allVertices.addAll(Arrays.asList(segment));
    }

    return allVertices;
  }

  private int getAllVerticesCount() {
    int count = 0;

    for (Point2D.Float[] segment : pathSegments) {
      count += segment.length;
    }

    return count;
  }

  /**
   * Replaces any earlier segments with a single one; the bounding box is not recomputed here.
   */
  public void initSingleSegment(Point2D.Float... iconCoordinates) {
    pathSegments = new ArrayList<>(1);
    pathSegments.add(iconCoordinates);
  }

  /**
   * Each vararg array becomes one subpath, and the arrays are stored as passed in.
   */
  public void initSegments(Point2D.Float[]... shapeCoordinates) {
    pathSegments = new ArrayList<>(shapeCoordinates.length);
    Collections.addAll(pathSegments, shapeCoordinates);
  }

  private void initRectangleVertices(PDRectangle rectangle) {

    // The start point is the upper-left corner and the path runs clockwise in y-up space. For a
    // rectangle from (10,20) to (40,50) the points are (10,50), (40,50), (40,20), (10,20),
    // (10,50), so a stroke outlines all four sides without a close-path operator.
    float sx = rectangle.getLowerLeftX();
    float sy = rectangle.getUpperRightY();
    float ex = rectangle.getUpperRightX();
    float ey = rectangle.getLowerLeftY();

    // create an array with all 5 points (one point twice to make complete rectangle)
    Point2D.Float[] recPathVertices = new Point2D.Float[5];

    Point2D.Float upperLeft = new Point2D.Float(sx, sy);
    recPathVertices[0] = upperLeft;

    Point2D.Float upperRight = new Point2D.Float(ex, sy);
    recPathVertices[1] = upperRight;

    Point2D.Float lowerRight = new Point2D.Float(ex, ey);
    recPathVertices[2] = lowerRight;

    Point2D.Float lowerLeft = new Point2D.Float(sx, ey);
    recPathVertices[3] = lowerLeft;

    recPathVertices[4] = recPathVertices[0];

    initSingleSegment(recPathVertices);
  }

  @Override
  public void drawToStream(PDFBoxStreamWriter stream, boolean onlyPrepare) throws IOException {
    // Precondition: the parent annotation must have opened the stream, since every operator below
    // is written to it.
    if (stream == null) {
      throw new PDFAnnotationException(
          "Stream for element is null. Please open stream for parent annotation first by calling the #draw(.) method on parent first");
    }

    // Saves the graphics state before changing line width, colours, opacity, cap and join for this
    // element.
    stream.save();
    // set path width
    stream.setLineWidth(pathWidth);

    // A missing stroke colour only matters when stroking is on; in that case the colour is left
    // unset and the problem is logged.
    if (strokePath && strokeColor == null) {
      logger.info("Could not set stroke color because it is null for annotation's shape element.");
    } else {
      stream.setStrokeColor(strokeColor);
    }
    // The fill colour is set whenever one exists, even with fill off; a fill requested without a
    // colour logs a warning instead.
    if (fillPath && nonStrokingColor == null) {
      logger.warn("Could not set non-stroke color because it is null for annotation's shape element.");
    } else if (nonStrokingColor != null) {
      stream.setNonStrokingColor(nonStrokingColor);
    }

    stream.startTransparency(getOpacity(), true, false);

    stream.setLineCap(lineCapStyle);
    stream.setLineJoin(lineJoinStyle);

    // The path is built and the element marked drawn before painting, so later fill, stroke or
    // fillStroke calls through assureIsDrawn do not emit the path again. With onlyPrepare true the
    // path is left unpainted for the caller to finish.
    drawShapeSegments(stream);
    setElementDrawn(true);

    if (!onlyPrepare) {
      // Picks the paint operator from the flags; with both off nothing is painted and only a
      // warning is logged.
      if (fillPath && strokePath) {
        fillStroke(stream);
      } else if (fillPath) {
        fill(stream);
      } else if (strokePath) {
        stroke(stream);
      } else {
        logger.warn("Could not draw shape, because neither stroke nor fill are enabled.");
      }
    }
  }

  /**
   * Each segment starts a new subpath at its first vertex, so a fill treats all segments as one
   * path. A single-point segment emits only moveTo, and an empty array fails at index 0.
   */
  private void drawShapeSegments(PDFBoxStreamWriter stream) throws IOException {
    List<Point2D.Float[]> segments = getSegments();

    logger.debug("Draw shape " + toString());

    for (Point2D.Float[] segment : segments) {
      float x = segment[0].x;
      float y = segment[0].y;
      stream.moveTo(x, y);

      for (int i = 1; i < segment.length; i++) {
        logger.debug(i + ". Point: Draw line to: " + segment[i].toString());
        x = segment[i].x;
        y = segment[i].y;
        stream.lineTo(x, y);
      }
    }
  }

  private List<Point2D.Float[]> getSegments() {
    return pathSegments;
  }

  private String segmentsAsString() {
    final StringBuilder stringBuilder = new StringBuilder("{");

    for (Point2D.Float[] pathSegment : pathSegments) {
      stringBuilder.append(Arrays.toString(pathSegment));
    }

    stringBuilder.append('}');
    return stringBuilder.toString();
  }

  @Override
  public String toString() {
    // Used by the debug log in drawShapeSegments to show the whole shape before it is drawn.
    return "PDFBoxAnnotationShapeElement{" + "segments=" + segmentsAsString() + ", doStroke=" + strokePath + ", doFill=" + fillPath
        + ", isPolyPathShape=" + isPolyPathShape() + ", outlineBorderWidth=" + pathWidth + ", fgColor=" + strokeColor + ", bgColor="
        + nonStrokingColor + ", startPosition=" + startPosition + ", segmentsCount=" + getSegmentCount() + '}';
  }

  private int getSegmentCount() {
    return pathSegments.size();
  }

  /**
   * When the element is not yet drawn, it draws with onlyPrepare false, so the path is also
   * painted according to the flags.
   */
  @Override
  public void assureIsDrawn(PDFBoxStreamWriter stream) throws IOException {
    if (!isElementDrawn()) {
      drawToStream(stream, false);
    }
  }

  /**
   * With fill off the path stays unpainted and only a warning is logged.
   */
  @Override
  public void fill(PDFBoxStreamWriter stream) throws IOException {
    assureIsDrawn(stream);

    if (fillPath) {
      stream.fill();
    } else {
      logger.warn("Could not fill shape , because fill is deactivated.");
    }
  }

  @Override
  public void stroke(PDFBoxStreamWriter stream) throws IOException {
    assureIsDrawn(stream);

    if (strokePath) {
      stream.stroke();
    } else {
      logger.warn("Could not stroke shape , because stroke is deactivated.");
    }
  }

  /**
   * Falls back to whichever of fill or stroke is enabled and logs that the combined operation was
   * reduced.
   */
  @Override
  public void fillStroke(PDFBoxStreamWriter stream) throws IOException {
    assureIsDrawn(stream);

    if (fillPath && strokePath) {
      stream.fillStroke();
    } else if (fillPath) {
      stream.fill();
      logger.warn("Could not fillStroke shape (only fill), because stroke is deactivated.");
    } else if (strokePath) {
      stream.stroke();
      logger.warn("Could not fillStroke shape (only stroke), because fill is deactivated.");
    } else {
      logger.warn("Could not fillStroke shape , because stroke and fill is deactivated.");
    }
  }

  @Override
  public PDFBoxAnnotation getParentAnnotation() {
    return parentAnnotation;
  }

  /**
   * Takes the extremes over every vertex and, when stroking, pads each side by half of the parent
   * annotation's line width rather than pathWidth. For example, x from 10 to 40, y from 20 to 50
   * and width 2 give the box (9,19)-(41,51).
   */
  @Override
  void calculateBoundingBox(IOverlay overlay) {

    if (pathSegments == null) {
      throw new PDFAnnotationException(
          "Cannot calculate bounding box for shape element because vertices were not intialized yet.");
    }

    final float halfLineWidth = (strokePath ? (parentAnnotation.getLineWidth() / 2f) : 0f);

    final float minX = findMinimumX() - halfLineWidth;
    final float minY = findMinimumY() - halfLineWidth;
    final float maxX = findMaximumX() + halfLineWidth;
    final float maxY = findMaximumY() + halfLineWidth;

    boundingBox = new BoundingBox(minX, minY, maxX, maxY);
  }

  @Override
  public AnnotationElementType getAnnotationElementType() {
    return ELEMENT_TYPE;
  }

  /**
   * Measures the vertex extent only, without line width; the example above gives 30.
   */
  public float getShapeWidth() {
    return findMaximumX() - findMinimumX();
  }

  public float getShapeHeight() {
    return findMaximumY() - findMinimumY();
  }

  private float findMaximumX() {
    if (pathSegments == null || pathSegments.isEmpty()) {
      throw new PDFAnnotationException(
          "Cannot calculate maximum x value for shape element because segments were not intialized yet or they are empty.");
    }

    // Starts from the first vertex of the first segment rather than 0, so shapes with only
    // negative coordinates are measured correctly. An empty first segment fails here with an index
    // error.
    float maxX = pathSegments.get(0)[0].x;

    for (Point2D.Float[] segment : pathSegments) {
      for (Point2D.Float point : segment) {
        if (maxX < point.x) {
          maxX = point.x;
        }
      }
    }

    return maxX;
  }

  private float findMaximumY() {
    if (pathSegments == null || pathSegments.isEmpty()) {
      throw new PDFAnnotationException(
          "Cannot calculate maximum y value for shape element because segments were not intialized yet or they are empty.");
    }

    float maxY = pathSegments.get(0)[0].y;

    for (Point2D.Float[] segment : pathSegments) {
      for (Point2D.Float point : segment) {
        if (maxY < point.y) {
          maxY = point.y;
        }
      }
    }

    return maxY;
  }

  private float findMinimumX() {
    if (pathSegments == null || pathSegments.isEmpty()) {
      throw new PDFAnnotationException(
          "Cannot calculate minimum x value for shape element because segments were not intialized yet or they are empty.");
    }

    float minX = pathSegments.get(0)[0].x;

    for (Point2D.Float[] segment : pathSegments) {
      for (Point2D.Float point : segment) {
        if (minX > point.x) {
          minX = point.x;
        }
      }
    }

    return minX;
  }

  private float findMinimumY() {
    if (pathSegments == null || pathSegments.isEmpty()) {
      throw new PDFAnnotationException(
          "Cannot calculate minimum y value for shape element because segments were not intialized yet or they are empty.");
    }

    float minY = pathSegments.get(0)[0].y;

    for (Point2D.Float[] segment : pathSegments) {
      for (Point2D.Float point : segment) {
        if (minY > point.y) {
          minY = point.y;
        }
      }
    }

    return minY;
  }

  /**
   * True for more than one segment, as with multi-segment polylines from createPolyLine;
   * rectangles always have exactly one.
   */
  public boolean isPolyPathShape() {
    return (pathSegments.size() > 1);
  }

  /**
   * Applies only to later drawToStream calls; the defaults are projecting caps and miter joins.
   */
  public void setLineCapStyle(LineCapStyle lineCapStyle) {
    this.lineCapStyle = lineCapStyle;
  }

  public void setLineJoinStyle(LineJoinStyle lineJoinStyle) {
    this.lineJoinStyle = lineJoinStyle;
  }
}
