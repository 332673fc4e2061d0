package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.ILinkOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationTextElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationFont;
import de.ralvalix.pdf.PDFAnnotationException;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Link annotation (hyperlink). Draw a link which points to URL to another document.
 */
public class PDFBoxLinkAnnotation extends PDFBoxAnnotation {

  public static final String SUBJECT = "Hyperlink";

  public static final PDType1Font PD_FONT = PDType1Font.HELVETICA;
  public static final float FONT_SIZE = 10.0f;

  /**
   * Must equal the number of slots filled in initAnnotationElements.
   */
  private static final int NUMBER_OF_ELEMENTS = 2;
  private static final Color FONT_COLOR = Color.BLACK;
  private static final Color ICON_COLOR = new Color(0.211761f, 0.454895f, 0.698044f); // selected predefined color in itext

  /** Line width of the icon. */
  private static final float ICON_LINE_WIDTH = 2f;
  /** Icon scale factor - in x direction */
  public static final float ICON_SCALE_MAX_X = 21f;
  /** Icon scale factor - in y direction */
  public static final float ICON_SCALE_MAX_Y = 21f;

  /** Maximum icon width */
  public static final float ICON_SPAN = 35f;
  /** Factor with which polygon coordinates were originally calculated. */
  public static final float ICON_SCALING_FACTOR = 0.6f;

  /** The target url of the link. */
  private String url;
  /** The description of the link is shown as text of the annotation. */
  private String description;
  /** The additional text of the link. */
  private String additionalText;
  /** The PD description of the paper clip link.*/
  private PDAnnotationSquareCircle pdLinkIcon;

  /**
   * Creates a link annotation, which points to an URL.
   * @param pdfDevice The pdf device
   * @param overlayLayer The current layer
   * @param linkOverlay The overlay metainformation from the library
   */
  public PDFBoxLinkAnnotation(PDFDevice pdfDevice, IOverlayLayer overlayLayer, ILinkOverlay linkOverlay) {
    // Rotation 0 and the overlay's start position go to the base class, and the text and icon
    // positions are computed from that start position.
    super(pdfDevice, overlayLayer, linkOverlay, 0, linkOverlay.getStartPosition());
    logger.debug("Bounding box for link anno is:" + getBoundingBox().toString());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BoundingBox calculateBoundingBox() {
    BoundingBox largestDimensions = findBoundingBoxContainingAllElements();

    // The returned box is the box of all elements grown by margin on each side.
    float lowerLeftX = largestDimensions.getLowerLeftX() - margin;
    float lowerLeftY = largestDimensions.getLowerLeftY() - margin;
    float upperRightX = largestDimensions.getUpperRightX() + margin;
    float upperRightY = largestDimensions.getUpperRightY() + margin;
    // The rotation anchor sits one unit inside the top-left corner of the elements' box, not the
    // margin-enlarged box.
    rotationAnchor = new Point2D.Float(largestDimensions.getLowerLeftX() + 1f,
        largestDimensions.getUpperRightY() - 1f);

    //in this case we need no adaption for Windows Adobe - but calculation works only like this.
    logger.debug("BoundingBox for link annotation is: " + largestDimensions.toString());
    return new BoundingBox(lowerLeftX, lowerLeftY, upperRightX, upperRightY);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  String[] getMemo() {
    return new String[]{description};
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay overlay) {
    // Index 0 holds the icon and index 1 the text. Later lookups go through
    // findFirstShapeElementInContent and findFirstTextElementInContent rather than by index.
    PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

    PDFBoxAnnotationTextElement textElement = initTextElement(overlay);

    // The text element is built first because the icon position depends on its start point and
    // width.
    Point2D.Float[][] iconCoordinates = createLinkIconCoordinates(textElement);

    PDFBoxAnnotationElement linkIconElement = PDFBoxAnnotationShapeElement.createPolyLine(this, overlay, ICON_COLOR,
        false, true, ICON_LINE_WIDTH, iconCoordinates);
    elements[0] = linkIconElement;
    elements[1] = textElement;

    return elements;
  }

  /**
   * Create an annotation text element with the link's description.
   * @param overlay The overlay
   * @return The annotation text element
   */
  private PDFBoxAnnotationTextElement initTextElement(IOverlay overlay) {
    Point2D.Float startPointText = calculateStartPositionForText();

    String desc = ((ILinkOverlay) overlay).getDescription();
    // A null description falls back to SUBJECT, matching the description field set in
    // initTypeSpecificFields.
    String[] textContent = {desc == null ? SUBJECT : desc};

    PDFBoxAnnotationTextElement textElement = new PDFBoxAnnotationTextElement(this, Color.BLACK, overlay, textContent,
        startPointText);
    return textElement;
  }

  /**
   * Add the link to the area of the annotation text (with the describing text of the link).
   */
  private void addLinkToAreaOfText(boolean addToAppearanceStream) {
    PDFBoxAnnotationElement textLinkElement = findFirstTextElementInContent();

    try (PDFBoxStreamWriter currentStream = PDFBoxStreamWriter.createStreamWriter(getBoundingBox(), pdfBoxInterface, addToAppearanceStream)) {
      // We need this little trick to handle clipping after the lines are drawn correctly.
      PDAnnotation textLink = getPDAnnotationInstance();
      // as PDFBox does not support hidden transparent polyline annotations, we need to add the link
      // to the moved textbox (link to the area of text).
      drawToStream(currentStream, textLink, !addToAppearanceStream, textLinkElement);
    } catch (IOException e) {
      // IO failures while writing the stream are rethrown unchecked as PDFAnnotationException.
      // Try-with-resources closes the writer either way.
      throw new PDFAnnotationException(e);
    }
  }

  /**
   * Draw the annotation icon and text if this is a print for a multi pdf link print run.
   */
  private void drawIconAndTextForLinkPart() { //we need this e.g. for the paper clip icon of acrobat reader
    PDFBoxAnnotationElement shapeLinkIconElement = findFirstShapeElementInContent();

    try (PDFBoxStreamWriter currentStream = PDFBoxStreamWriter.createAppearanceStreamWriter(getBoundingBox(), pdfBoxInterface)) {
      // Building the icon annotation on first access here throws PDFAnnotationException when no
      // shape element exists.
      PDAnnotation icon = getPdLinkIconInstance();
      drawToStream(currentStream, icon, false, shapeLinkIconElement, findFirstTextElementInContent());
    } catch (IOException e) {
      throw new PDFAnnotationException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void draw(boolean drawToAppearanceStream) {
    // differentiate links with and without additional text of link
    if (drawToAppearanceStream) {
      //if this is a multi pdf link run: draw the icon and text
      //(as pdfbox isn't able to deliver this annotation as appearance stream we have to draw it this way)
      drawIconAndTextForLinkPart();
    } else {
      // otherwise (single PDF and fix PDF) we draw all link elements directly to the stream
      super.draw(false);
    }
    //in case of normal links we add the the area border (invisible rectangle) over the whole text- using a pdf
    // annotation this time.
    addLinkToAreaOfText(drawToAppearanceStream);
  }

  /**
   * Calculate the position of the text link part of the link annotation.
   */
  private Point2D.Float calculateStartPositionForText() {
    float descender = pdfBoxInterface.getValue("descender", font.getFontNumber());

    // calc updated x position
    // (positions textline centered regarding the paper clip icon if text is shorter than icon width)
    float width = getFont().getStringWidth(description);

    // Text of width 24 or more is shifted left by half its width less 10, plus the line width, so
    // it centers near the icon. Narrower text keeps the start x. Example: width 60 and line width
    // 1 give offsetX = 10 - 30 + 1 = -19.
    float offsetX = width < 24f ?
        0f :
        10f - width / 2f + lineWidth;
    // The text starts below the start position by two font sizes corrected by the descender, plus
    // leading and line width. Example: descender 0, leading 2 and line width 1 give 20 + 2 + 1 =
    // 23.
    float offsetY = 2f * FONT_SIZE * (1f + descender / 2f) + font.getFontLeading() + lineWidth;
    float startlinex = getStartPosition().x + offsetX;
    float startliney = getStartPosition().y - offsetY;

    return new Point2D.Float(startlinex, startliney);
  }

  /**
   * Generates polyline for Acrobat Reader icon
   * @param textElement The annotation text element
   * @return A list of polylines showing an icon in Acrobat Reader. The first array element represents the whole
   * icon rect. The second polyline is an obstacle inside the icon, which results from using fill operation.
   */
  private Point2D.Float[][] createLinkIconCoordinates(PDFBoxAnnotationTextElement textElement) {
    // calculate Point for link Anchor Symbol relative to new Text Width and startpointtext x,y for annotation
    Point2D.Float startPosText = textElement.getStartPosition();
    // The icon's left edge is set so its 35-unit span (the literal must stay equal to ICON_SPAN)
    // is centered on the middle of the text. Its bottom sits at the text start y. Example: text
    // start x 100 and width 60 give 100 - 17.5 + 30 = 112.5, so the icon spans 112.5 to 147.5
    // around the text center 130.
    float textWidth = textElement.getTextWidth();
    // position is middle of icon stuff should be under the text
    float alignedXStart = startPosText.x - 35f / 2f + textWidth / 2f;
    float alignedYStart = startPosText.y;
    logger.debug("addLinkAnnotation(" + alignedXStart + ", " + alignedYStart + ", " + (alignedXStart + ICON_SPAN) + ", " +
        (alignedYStart + ICON_SPAN) + ')');
    PDRectangle iconRect = new PDRectangle(alignedXStart, alignedYStart, ICON_SPAN, ICON_SPAN);
    return calculatePaperClipPolyLineVertices(new Point2D.Float(iconRect.getLowerLeftX(), iconRect.getLowerLeftY()));
  }

  /**
   * Generates PDF polyline for Acrobat Reader icon
   * @param startPosition The anchor point for the icon on the left bottom corner
   * @return A list of polylines showing an icon in Acrobat Reader. The first array element represents the whole
   * icon rect. The second polyline is an obstacle inside the icon, which results from using fill operation.
   */
  public static Point2D.Float[][] calculatePaperClipPolyLineVertices(Point2D.Float startPosition) {
    // create points for icon path (from top right arc to top left arc), etc., adjust for cursor position
    List<Point2D.Float> verticesLine1 = new ArrayList<>(8);
    List<Point2D.Float> verticesLine2 = new ArrayList<>(8);
    float maxX = ICON_SCALE_MAX_X;
    float maxY = ICON_SCALE_MAX_Y;

    // Vertices are laid out on a 21 by 21 grid. With both scale maxima at 21, one unit is exactly
    // 1, and changing either maximum stretches the whole shape.
    float oneUnitX = maxX / 21f; // length of 1 unit
    float oneUnitY = maxY / 21f; // height of 1 unit
    // calculate offset to leave some space a the bottom of the text:
    float xOffset = (maxX - 5 * oneUnitX) * (1 - ICON_SCALING_FACTOR);
    // The origin moves right by (21 - 5) * (1 - 0.6) = 6.4 units and up by 11 units from the
    // lower-left corner. The lowest vertices, at -11 units, therefore land exactly on
    // startPosition.y.
    float yOffset = 11 * oneUnitY;

    float originX = startPosition.x + xOffset;
    float originY = startPosition.y + yOffset;

    verticesLine1.add(new Point2D.Float(originX + (5 * oneUnitX), originY));
    verticesLine1.add(new Point2D.Float(originX, originY - (5 * oneUnitY)));
    verticesLine1.add(new Point2D.Float(originX, originY - (7 * oneUnitY)));
    verticesLine1.add(new Point2D.Float(originX + (4 * oneUnitX), originY - (11 * oneUnitY)));
    verticesLine1.add(new Point2D.Float(originX + (6 * oneUnitX), originY - (11 * oneUnitY)));
    verticesLine1.add(new Point2D.Float(originX + (13.5f * oneUnitX), originY - (4.5f * oneUnitY)));
    verticesLine1.add(new Point2D.Float(originX + (13 * oneUnitX), originY));
    verticesLine1.add(new Point2D.Float(originX + (11.5f * oneUnitX), originY + (2 * oneUnitY)));

    Point2D.Float[] segment1 = new Point2D.Float[verticesLine1.size()];
    segment1 = verticesLine1.toArray(segment1);

    // reset to paint inner obstacle separately for fill in acrobat reader
    originX += 10 * oneUnitX;

    // The second polyline starts 10 units right of the first origin and shares its originY, so
    // moving one origin without the other pulls the two parts of the clip apart.
    verticesLine2.add(new Point2D.Float(originX, originY - (3 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX - (2 * oneUnitX), originY - (0.5f * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX - (2 * oneUnitX), originY + (3 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX + (5 * oneUnitX), originY + (10 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX + (7 * oneUnitX), originY + (10 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX + (11 * oneUnitX), originY + (6 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX + (11 * oneUnitX), originY + (4 * oneUnitY)));
    verticesLine2.add(new Point2D.Float(originX + (6.5f * oneUnitX), originY - (0.5f * oneUnitY)));

    Point2D.Float[] segment2 = new Point2D.Float[verticesLine2.size()];
    segment2 = verticesLine2.toArray(segment2);
    Point2D.Float[][] segments = new Point2D.Float[2][];
    segments[0] = segment1;
    segments[1] = segment2;
    return segments;
  }

  /**
   * Converts the list of points to a one-dimensional array of coordinates of the type COSArray.
   * @param verticesList The vertices for which the coordinates should be created (if null an empty array is created).
   * @return Vertices in a one-dimensional COSArray in the order [x0, y0, x1, y1, ... xN, yN]
   */
  private static COSArray verticesListToCOSArray(List<Point2D.Float> verticesList) {
    // A null list gives an empty array and a null point is written as (0, 0), so the output always
    // holds exactly two numbers per input entry.
    if (verticesList == null) {
      verticesList = new ArrayList<>(0);
    }
    COSArray verticesArray = new COSArray();
    int i = 0;
    for (Point2D.Float point : verticesList) {
      if (point == null) {
        point = new Point2D.Float(0f, 0f);
      }
      logger.debug("Point " + i + " is: [" + point.x + '|' + point.y + ']');
      verticesArray.add(new COSFloat(point.x));
      verticesArray.add(new COSFloat(point.y));
      i++;
    }
    return verticesArray;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initTypeSpecificFields() {
    int fontNumber = PDFDevice.findFont(getPdfBoxInterface(), PD_FONT.getName());
    PDFont pdFont = getPdfBoxInterface().getPDFont(fontNumber);
    setPDFBoxFont(new PDFBoxAnnotationFont(FONT_SIZE, fontNumber, FONT_COLOR, pdFont));
    url = ((ILinkOverlay) getOverlay()).getURL();
    description = (((ILinkOverlay) getOverlay()).getDescription() == null ? SUBJECT : ((ILinkOverlay) getOverlay()).getDescription());
    additionalText = ((ILinkOverlay) getOverlay()).getAdditionalText();
    // 2 * scale / 2 equals the device's annotation scale. For example, a scale of 1.5 gives a
    // margin of 1.5 on every side of the bounding box.
    margin = 2f * pdfDevice.getAnnoScale() / 2f;
  }

  /**
   * Creates the icon annotation of the paper clip link part.
   */
  private void createIconPDAnnotation() { // the paper clip icon
    // replace own annotation by pdfbox annotation ----------------------------------------------------------------
    if (pdLinkIcon == null) {
      PDFBoxAnnotationShapeElement iconElement = getIconElement();
      if (iconElement == null) {
        throw new PDFAnnotationException("Could not add link because icon shape element not found for PDFBoxLinkAnnotation.");
      }

      // The subtype name "PolyLine" is given to this constructor, so the Vertices entry set below
      // belongs to a polyline annotation.
      PDAnnotationSquareCircle polyLineAnnotation = new PDAnnotationSquareCircle("PolyLine");

      polyLineAnnotation.setSubject(SUBJECT);
      polyLineAnnotation.setAnnotationName(getAnnotationName());
      polyLineAnnotation.setModifiedDate(getModificationDateAsCalendar());

      // set COS object optionally
      polyLineAnnotation.getCOSObject().setDate(COSName.CREATION_DATE, getCreationDateAsCalendar());
      polyLineAnnotation.getCOSObject().setDate(COSName.MOD_DATE, getModificationDateAsCalendar());

      // The icon annotation covers the whole margin-enlarged bounding box, not just the icon
      // shape.
      PDRectangle iconRect = PdfBoxUtils.convertBoundingBoxToRectangle(getBoundingBox());
      polyLineAnnotation.setRectangle(iconRect);

      //1 create the multi-dimensional array for storing the two subpolylines ("segments") in one annotation
      COSArray paperClipPolyLine = verticesListToCOSArray(iconElement.getAllVertices());

      // Every icon vertex is written as one flat x, y list.
      polyLineAnnotation.getCOSObject().setItem(COSName.VERTICES, paperClipPolyLine); //wants COSArray

      //2 set color
      float[] paperClipColor = new float[3];
      // getColorComponents writes red, green and blue, so the array needs three slots.
      ICON_COLOR.getColorComponents(paperClipColor);
      polyLineAnnotation.setColor(new PDColor(paperClipColor, PDDeviceRGB.INSTANCE));

      //3 set border style
      PDBorderStyleDictionary borderStyle = new PDBorderStyleDictionary();
      borderStyle.setStyle(PDBorderStyleDictionary.STYLE_BEVELED);
      borderStyle.setWidth(ICON_LINE_WIDTH);
      polyLineAnnotation.setBorderStyle(borderStyle);

      polyLineAnnotation.setPage(getPage());

      polyLineAnnotation.setReadOnly(true);
      polyLineAnnotation.setPrinted(true);

      String authorInfo = getAuthorInfo();
      polyLineAnnotation.getCOSObject().setString(COSName.T, authorInfo); // might be null...

      polyLineAnnotation.setContents(getAdditionalText());

      pdLinkIcon = polyLineAnnotation;
    }
  }

  /**
   * Find the polyline element, which represents all shapes of the icon.
   *
   * @return The polyline element, representing all shapes of the icon, or null if polyline element does not exist.
   */
  private PDFBoxAnnotationShapeElement getIconElement() {
    return findFirstShapeElementInContent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPDAnnotation(boolean force) {
    // An existing link annotation is reused unless force is true.
    if (pdAnnotation == null || force) { // if there is none or we want a new one...
      PDFBoxAnnotationTextElement textElement = findFirstTextElementInContent();
      if (textElement == null) {
        throw new PDFAnnotationException("Could not add link because text element not found for PDFBoxLinkAnnotation.");
      }
      logger.debug("addLink for " + toString());
      // --------------------------------------------------------------------------------
      // create an annotation link box over the area of the text element
      // IMPORTANT: Use only a rectangle area of the text in order to prevent a vertical
      // overlapping of the link area and the icon which would prevent opening the
      // Acrobat attachments list.


      PDRectangle textRect = PdfBoxUtils.convertBoundingBoxToRectangle(textElement.getBoundingBox());

      // A null URL yields an action with an empty URI.
      String linkUrl = getUrl() == null ?
          "" :
          getUrl();

      //convert the file path to a file URI if we have a network path
      if (linkUrl.startsWith("\\\\")) {
        linkUrl = "file:" + linkUrl.replace('\\', '/');
      }

      PDAnnotationLink txtLinkAnnotation = new PDAnnotationLink();

      // set URI action
      PDActionURI action = new PDActionURI();
      action.setURI(linkUrl);
      txtLinkAnnotation.setAction(action);

      txtLinkAnnotation.setContents(getDescription());
      txtLinkAnnotation.setPage(getPage());
      txtLinkAnnotation.setAnnotationName(getAnnotationName());
      txtLinkAnnotation.setPrinted(true);
      txtLinkAnnotation.setReadOnly(true);
      txtLinkAnnotation.setHighlightMode(PDAnnotationLink.HIGHLIGHT_MODE_INVERT);
      //set COS object optionally
      txtLinkAnnotation.getCOSObject().setString(COSName.NAME, getTitle());
      // set bound to created bounding box
      txtLinkAnnotation.setRectangle(textRect);
      // Name and Title both carry the annotation name, since getTitle returns it.
      txtLinkAnnotation.getCOSObject().setString(COSName.TITLE, getTitle());
      txtLinkAnnotation.getCOSObject().setString(COSName.T, getAuthorInfo()); //this call can return null

      txtLinkAnnotation.setModifiedDate(getModificationDateAsCalendar());
      // set COS object optionally
      txtLinkAnnotation.getCOSObject().setDate(COSName.CREATION_DATE, getCreationDateAsCalendar());
      txtLinkAnnotation.getCOSObject().setDate(COSName.MOD_DATE, getModificationDateAsCalendar());

      // set no border via border style to prevent color underlining of the text
      PDBorderStyleDictionary invisibleBorder = new PDBorderStyleDictionary();
      invisibleBorder.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
      invisibleBorder.setWidth(0f);
      invisibleBorder.getCOSObject().setString(COSName.TYPE, "Border");
      txtLinkAnnotation.setBorderStyle(invisibleBorder);
      // set border explicitly to prevent borders in Acrobat/Foxit, when text and icon of a link are wrapped and printed
      // over several pages
      COSArray emptyBorder = new COSArray();
      emptyBorder.add(COSInteger.ZERO);
      emptyBorder.add(COSInteger.ZERO);
      emptyBorder.add(COSInteger.ZERO);
      txtLinkAnnotation.setBorder(emptyBorder);
      // --------------------------------------------------------------------------------
      pdAnnotation = txtLinkAnnotation;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  int getNumberOfElements() {
    return NUMBER_OF_ELEMENTS;
  }

  @Override
  public String getTitle() {
    return getAnnotationName();
  }

  @Override
  boolean isRotatable() {
    return false;
  }

  public String getUrl() {
    return url;
  }

  public String getDescription() {
    return description;
  }

  public String getAdditionalText() {
    return additionalText;
  }

  public PDFBoxAnnotationTextElement getTextElement() {
    return findFirstTextElementInContent();
  }

  public PDFBoxAnnotationShapeElement getIconShapeElement() {
    return findFirstShapeElementInContent();
  }

  public PDAnnotationSquareCircle getPdLinkIconInstance() {
    // The icon annotation is created on first access, so this getter can throw
    // PDFAnnotationException.
    createIconPDAnnotation();
    return pdLinkIcon;
  }
}
