package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.IFreehandOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.LineCapStyle;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvalix.pdf.PDFAnnotationException;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Class responsible for creating and adding BLUELINE freehand annotations onto a PDF page.
 *
 */
public class PDFBoxFreehandAnnotation extends PDFBoxAnnotation {

    /**
     * Default color for a freehand annotation
     */
    public static final Color DEFAULT_COLOR = Color.BLACK;

    /**
     * Default drawing line width.
     */
    public static final float DEFAULT_DRAWING_LINE_WIDTH = 2f;

    /**
     * Number of elements of the annotation.
     */
    private static final int NUMBER_OF_ELEMENTS = 1;

    /**
     * Subject of the annotation.
     */
    public static final String ANNOTATION_SUBJECT = "Freihandlinie";

    /**
     * Line ending / line cap style of the annotation.
     */
    public static final LineCapStyle LINE_CAP_STYLE = LineCapStyle.PROJECTING;

    /**
     * The memo.
     */
    private String[] memo;

    /**
     * Instantiates a new freehand annotation.
     *
     * @param pdfDevice         the PDF device.
     * @param overlayLayer      the overlay layer this annotation exists on.
     * @param freehandOverlay   the freehand overlay we are reading the data from.
     */
    public PDFBoxFreehandAnnotation(PDFDevice pdfDevice, IOverlayLayer overlayLayer, IFreehandOverlay freehandOverlay) {
        super(pdfDevice, overlayLayer, freehandOverlay, 0, null);
        logger.debug("Bounding box for freehand anno is:" + getBoundingBox().toString());
    }

    @Override
    protected BoundingBox calculateBoundingBox() {
        // This relies on initAnnotationElements having stored the poly line. The box is widened by
        // margin on every side, e.g. a shape box of (10,20)-(50,60) with margin 2 gives
        // (8,18)-(52,62).
        BoundingBox shapeBB = findFirstShapeElementInContent().getBoundingBox();
        return new BoundingBox(
                shapeBB.getLowerLeftX() - margin,
                shapeBB.getLowerLeftY() - margin,
                shapeBB.getUpperRightX() + margin,
                shapeBB.getUpperRightY() + margin);
    }

    @Override
    String[] getMemo() {
        // The copy keeps callers from changing the stored memo array.
        return memo.clone();
    }

    @Override
    protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay overlay) {
        final PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

        // A null or empty segment list throws, so the array returned always holds exactly one poly
        // line element.
        if (((IFreehandOverlay) overlay).getSegments() != null && !((IFreehandOverlay) overlay).getSegments().isEmpty()) {
            // Build the segments as a single poly line shape element.
            List<Point[]> originalSegments = ((IFreehandOverlay) overlay).getSegments();
            Point2D.Float[][] transformedSegments = PDFBoxAnnotationShapeElement.convertVerticesToTransformedPointFloatArray(
                    originalSegments, getPdfDevice());
            PDFBoxAnnotationShapeElement shapeAsSegments = PDFBoxAnnotationShapeElement.createPolyLine(this, overlay,
                    getColor(),
                    false, true, DEFAULT_DRAWING_LINE_WIDTH, transformedSegments);
            shapeAsSegments.setLineCapStyle(LINE_CAP_STYLE);
            elements[0] = shapeAsSegments;
        } else {
            throw new PDFAnnotationException("Could not create freehand annotation because no segments were defined.");
        }

        return elements;
    }

    @Override
    public void draw(boolean drawToAppearanceStream) {
        // When drawing to the appearance stream the base drawing is skipped, but the appearance
        // stream is built in both cases.
        if (!drawToAppearanceStream) {
            super.draw(false);
        }

        // ask PDFBoxStreamWriter to create an appearance stream that we can use to build elements.
        try (PDFBoxStreamWriter currentStream = PDFBoxStreamWriter.createAppearanceStreamWriter(getBoundingBox(),
                this.pdfBoxInterface)) {
            // Build the content elements into the appearance stream.
            drawToStream(currentStream, getPDAnnotationInstance(), false, getContent());
        } catch (IOException e) {
            // Any IOException, including one raised while closing the writer, is rethrown
            // unchecked.
            throw new PDFAnnotationException(e);
        }
    }

    @Override
    protected void initTypeSpecificFields() {
        IFreehandOverlay freehand = (IFreehandOverlay) getOverlay();
        this.memo = freehand.getMemo();
        Color color = freehand.getColor();
        // A missing color falls back to black instead of failing.
        if (color == null) {
            color = DEFAULT_COLOR;
            logger.warn("Color for freehand annotation was null. It is set to default color.");
        }
        // strokeColor is the single source for getColor and for the annotation and border colors.
        strokeColor = PdfBoxUtils.getPDColor(color);

        // Segments are required.
        if(freehand.getSegments() == null) {
            throw new PDFAnnotationException("Could not create freehand annotation because no segments were defined.");
        }

        if(freehand.getSegments().isEmpty() || freehand.getSegments().get(0) == null) {
            this.transformedStartPosition = calculateStartPosition(new Point(0, 0));
        } else {
            // If there are any segments we use the first point as start point.
            this.transformedStartPosition = calculateStartPosition(freehand.getSegment(0)[0]);
        }
    }

    private String getLineSeparatedText() {
        StringBuilder buffer = new StringBuilder();
        // The separator goes only between entries, e.g. {"a", "b"} gives "a", separator, "b". An
        // empty memo gives an empty string.
        for(int k = 0; k < getMemo().length; k++) {
            buffer.append(getMemo()[k]);
            if (k != getMemo().length - 1) {
                buffer.append(LINE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    public Color getColor() {
        float[] compArray = strokeColor.getComponents();
        // The first three components are read as RGB values in the range 0 to 1.
        return new Color(compArray[0], compArray[1], compArray[2]);
    }

    /**
     * Initializes the ink annotation.
     *
     * @param forceRecalculation overrides normal calculation and forces a recalculation of the annotation.
     */
    @Override
    void createPDAnnotation(final boolean forceRecalculation) {
        // The annotation is built once and reused unless a recalculation is forced.
        if (pdAnnotation == null || forceRecalculation) {
            final PDAnnotationMarkup annoFreehandLine = new PDAnnotationMarkup();

            // The name of the subset of markup annotations defined by ISO 32000: (Highlight, StrikeOut, Underline, Squiggly,
            // Ink)
            annoFreehandLine.getCOSObject().setName(COSName.SUBTYPE, "Ink");
            // Set the annotation corners according to the bounding box.
            annoFreehandLine.setRectangle(PdfBoxUtils.convertBoundingBoxToRectangle(getBoundingBox()));
            annoFreehandLine.setAnnotationName(getAnnotationName());
            annoFreehandLine.setSubject(ANNOTATION_SUBJECT);
            annoFreehandLine.setPage(getPage());

            // Grab all coordinates of linear elements and assign this array as the ink list for this annotation.
            COSArray segmentsAsCosArray = findFirstShapeElementInContent().getCoordinatesAsCosArray();
            // The InkList takes the same coordinates as the drawn poly line, so the ink data and
            // the appearance stream describe the same strokes.
            annoFreehandLine.getCOSObject().setItem(COSName.INKLIST, segmentsAsCosArray);

            annoFreehandLine.setTitlePopup(getTitle());
            annoFreehandLine.setPrinted(true);
            // The annotation is marked printable and read-only.
            annoFreehandLine.setReadOnly(true);
            annoFreehandLine.setContents(getLineSeparatedText());
            annoFreehandLine.setColor(this.strokeColor);
            final PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
            borderStyleDictionary.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
            borderStyleDictionary.setWidth(DEFAULT_DRAWING_LINE_WIDTH);
            // The border dictionary's C entry carries the same stroke color as the annotation.
            borderStyleDictionary.getCOSObject().setItem(COSName.C, this.strokeColor.toCOSArray());
            annoFreehandLine.setBorderStyle(borderStyleDictionary);
            pdAnnotation = annoFreehandLine;
        }
    }

    @Override
    protected Point2D.Float calculateStartPosition(Point startPosition) {
        // The point passed in is never used: the start is always the first point of the first
        // segment, and a null or empty list, a null first segment or a first segment with no
        // points ends in a PDFAnnotationException.
        if(areOverlaySegmentsInvalid(((IFreehandOverlay) overlay).getSegments())) {
            throw new PDFAnnotationException(
                    "Cannot initialize start position for FreehandOverlay because no segments were initialized.");
        }
        return super.calculateStartPosition(((IFreehandOverlay) overlay).getSegment(0)[0]);
    }

    /**
     * Check if the given segments of an overlay reference valid segments that can be processed to calculate the start position
     * of the overlay.
     *
     * A freehand overlay will fail if there are no segments backing the overlay.
     *
     * @param segments segments of an {@link IFreehandOverlay} instance
     * @return {@code true} if the segments cannot be used as backing data for a FreehandOverlay.
     */
    public static boolean areOverlaySegmentsInvalid(List<Point[]> segments) {
        boolean segmentsIsInvalid = segments == null || segments.isEmpty();
        // The short-circuit order matters: get(0) is only reached once the list is known to be
        // non-null and non-empty.
        return segmentsIsInvalid || segments.get(0) == null || segments.get(0).length == 0;
    }


    @Override
    int getNumberOfElements() {
        return NUMBER_OF_ELEMENTS;
    }

    @Override
    public String getTitle() {
        // The popup title is the author information.
        return getAuthorInfo();
    }

    @Override
    boolean isRotatable() {
        // Freehand annotations are never rotated.
        return false;
    }
}
