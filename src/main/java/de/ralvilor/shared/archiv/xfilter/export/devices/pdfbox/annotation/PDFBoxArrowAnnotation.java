/*
 * Builds a PDF arrow annotation from an arrow overlay: a straight main line from the start to the
 * end position, plus two 15-unit head strokes at ±20 degrees from the end point. The stroke color
 * and end point come from initTypeSpecificFields, and these must be set before
 * initAnnotationElements turns the three paths into a single polyline shape element.
 * calculateBoundingBox then pads that element's box by the margin. The same main line also feeds a
 * PDAnnotationLine with an open-arrow ending. draw additionally renders the polyline into an
 * appearance stream the size of the bounding box.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.IArrowOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.LineCapStyle;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.LineJoinStyle;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvalix.pdf.PDFAnnotationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class PDFBoxArrowAnnotation extends PDFBoxAnnotation {

	/** Default color */
	public static final Color DEFAULT_COLOR = Color.BLACK;

	/** if no arrow dimension is set this is default for head of arrow */
	public static final Dimension DEFAULT_HEAD_DIMENSION = new Dimension(5, 5);

	/** default line width for arrows */
	public static final float DEFAULT_DRAWING_LINE_WIDTH = 1.5f;

	public static final LineCapStyle LINE_CAP_STYLE = LineCapStyle.ROUND;

	public static final LineJoinStyle LINE_JOIN_STYLE = LineJoinStyle.ROUND;

	/** Degrees of rotation of each arrow path */
	private static final double HEAD_PATHS_DEGREES = 20.0;

	/** number of elements that arrow overlay consists of */
	private static final int NUMBER_OF_ELEMENTS = 1;

	/** annotation subject */
	public static final String ANNOTATION_SUBJECT = "Pfeil";// ==SubType Line

	/** endpoint of arrow */
	private Point2D.Float transformedEndPosition;

	/** contained memos in arrow overlay */
	private String[] memo;

	/**
	 * create annotation for {@link IArrowOverlay} object
	 * 
	 * @param pdfDevice    the device which creates annotation
	 * @param overlayLayer the layer object of annotation
	 * @param arrowOverlay the overlay object from which the annotation is generated
	 */
	public PDFBoxArrowAnnotation(PDFDevice pdfDevice, IOverlayLayer overlayLayer, IArrowOverlay arrowOverlay) {
		// Rotation is always 0 here, which matches isRotatable returning false.
		super(pdfDevice, overlayLayer, arrowOverlay, 0, arrowOverlay.getStartPosition());

		logger.debug("Bounding box for arrow anno is:" + getBoundingBox().toString());

		// Warns when the overlay's head dimension is null or is anything other than 5x5, because
		// the head shape is fixed by HEAD_PATHS_DEGREES and the 15-unit length, not by that
		// dimension.
		if (arrowheadDimensionWasNotSetOrIsDifferentToDefault()) {
			logger.warn(("The arrow head dimension property of " + "arrow annotation has no influence on shape. "
					+ "Instead default dimension " + DEFAULT_HEAD_DIMENSION + " is taken for arrow head."));
		}
	}

	@Override
	protected BoundingBox calculateBoundingBox() {
		// Needs the elements to exist already; the first shape element is the arrow polyline, and
		// the margin is added on all four sides.
		BoundingBox shapeBB = findFirstShapeElementInContent().getBoundingBox();
		return new BoundingBox(shapeBB.getLowerLeftX() - margin, shapeBB.getLowerLeftY() - margin,
				shapeBB.getUpperRightX() + margin, shapeBB.getUpperRightY() + margin);
	}

	@Override
	String[] getMemo() {
		// Returns a shallow copy, so callers cannot replace entries of the stored array.
		return memo.clone();
	}

	@Override
	protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay overlay) {
		// Has one slot, because all three arrow paths share a single polyline element.
		PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

		Point2D.Float[][] arrowCoordinates = createArrowPathsCoordinates();

		// Relies on transformedEndPosition and strokeColor, both of which are set in
		// initTypeSpecificFields.
		PDFBoxAnnotationShapeElement arrowPathsShapeElement = PDFBoxAnnotationShapeElement.createPolyLine(this, overlay,
				getColor(), false, true, DEFAULT_DRAWING_LINE_WIDTH, arrowCoordinates);
		arrowPathsShapeElement.setLineCapStyle(LINE_CAP_STYLE);
		arrowPathsShapeElement.setLineJoinStyle(LINE_JOIN_STYLE);

		elements[0] = arrowPathsShapeElement;

		return elements;
	}

	@Override
	public void draw(boolean drawToAppearanceStream) {
		// When the caller does not request appearance-stream drawing, the base drawing runs first;
		// the appearance stream is written in both cases.
		if (!drawToAppearanceStream) {
			super.draw(false);
		}

		// try-with-resources closes the writer even when drawing fails. The IOException is
		// rethrown as PDFAnnotationException, which must be unchecked because draw declares no
		// throws clause.
		try (final PDFBoxStreamWriter currentStream = PDFBoxStreamWriter.createAppearanceStreamWriter(getBoundingBox(),
				pdfBoxInterface)) {
			drawToStream(currentStream, getPDAnnotationInstance(), false, getContent());

		} catch (IOException e) {
			throw new PDFAnnotationException(e);
		}
	}

	/**
	 * @return the endPosition
	 */
	public Point2D.Float getEndPosition() {
		return transformedEndPosition;
	}

	private Point2D.Float[][] createArrowPathsCoordinates() {
		Point2D.Float[] mainLine;
		Point2D.Float mainLineStart = getStartPosition();
		Point2D.Float mainLineEnd = getEndPosition();
		mainLine = new Point2D.Float[] { mainLineStart, mainLineEnd };

		// Both head strokes start at the main line's end point, so the three paths meet at the
		// tip.
		Point2D.Float[] leftHeadPart = {
				//
				mainLineEnd,
				//
				calculateArrowHeadEndPoint(mainLineStart, mainLineEnd, true)//
		};

		Point2D.Float[] rightHeadPart = {
				//
				mainLineEnd,
				//
				calculateArrowHeadEndPoint(mainLineStart, mainLineEnd, false) };
		return new Point2D.Float[][] //
		{ mainLine, leftHeadPart, rightHeadPart };
	}

	@Override
	protected void initTypeSpecificFields() {
		final IArrowOverlay arrow = (IArrowOverlay) getOverlay();

		if (arrow.getEndPosition() == null) {
			logger.warn("Arrow annotation has no end position because no "
					+ "end position was defined. Use Point(0,0) instead.");

			// A missing end point falls back to overlay position (0,0), run through the same
			// transformation as a real position.
			this.transformedEndPosition = PdfBoxUtils.transformOverlayPosition(new Point(0, 0), getPdfDevice());
		} else {
			this.transformedEndPosition = PdfBoxUtils.transformOverlayPosition(arrow.getEndPosition(), getPdfDevice());
		}
		this.memo = arrow.getMemo();

		Color color = arrow.getColor();
		if (color == null) {
			color = DEFAULT_COLOR;
			logger.warn("Color for arrow annotation was null." + " It is set to default color.");
		}

		// strokeColor is the source that getColor later reads back.
		this.strokeColor = PdfBoxUtils.getPDColor(color);
	}

	private String getLineSeparatedText() {
		final StringBuilder buffer = new StringBuilder();

		// Puts LINE_SEPARATOR only between entries, so {"a","b"} gives "a", separator, "b", and an
		// empty memo gives "".
		for (int k = 0; k < getMemo().length; k++) {
			buffer.append(getMemo()[k]);
			if (k != getMemo().length - 1) {
				buffer.append(LINE_SEPARATOR);
			}
		}
		return buffer.toString();
	}

	/**
	 * @return color of this annotation or default if no color was set
	 */
	public Color getColor() {
		// Assumes the stroke color has at least three components, read as red, green and blue.
		final float[] compArray = strokeColor.getComponents();
		return new Color(compArray[0], compArray[1], compArray[2]);
	}

	@Override
	void createPDAnnotation(boolean force) {
		// Keeps an existing annotation unless force is true.
		if (pdAnnotation == null || force) {

			final PDAnnotationLine annoArrowLine = new PDAnnotationLine();
			annoArrowLine.setRectangle(PdfBoxUtils.convertBoundingBoxToRectangle(getBoundingBox()));

			annoArrowLine.setAnnotationName(getAnnotationName());

			// Index 0 is the main line; the head strokes are not copied, since viewers draw the
			// head from the open-arrow ending style instead.
			Point2D.Float[] mainPath = createArrowPathsCoordinates()[0];

			float[] mainLineCoordinates = new float[4];
			mainLineCoordinates[0] = mainPath[0].x;
			mainLineCoordinates[1] = mainPath[0].y;
			mainLineCoordinates[2] = mainPath[1].x;
			mainLineCoordinates[3] = mainPath[1].y;

			annoArrowLine.setLine(mainLineCoordinates);
			annoArrowLine.setSubject(ANNOTATION_SUBJECT);
			annoArrowLine.setPage(this.getPage());
			annoArrowLine.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
			annoArrowLine.setTitlePopup(getTitle());
			annoArrowLine.setPrinted(true);
			annoArrowLine.setReadOnly(true);
			annoArrowLine.setContents(getLineSeparatedText());

			annoArrowLine.setColor(strokeColor);
			annoArrowLine.setCreationDate(getCreationDateAsCalendar());

			PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
			borderStyleDictionary.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
			borderStyleDictionary.setWidth(DEFAULT_DRAWING_LINE_WIDTH);
			// Also writes the stroke color into the border dictionary under the C key.
			borderStyleDictionary.getCOSObject().setItem(COSName.C, strokeColor.toCOSArray());
			annoArrowLine.setBorderStyle(borderStyleDictionary);

			pdAnnotation = annoArrowLine;
		}
	}

	/**
	 * <p>
	 * Calculates one of two endpoints of an arrow-path over the values of the main
	 * line of arrow overlay.
	 * </p>
	 */
	public static Point2D.Float calculateArrowHeadEndPoint(Point2D.Float startPosOfMainLine,
			Point2D.Float endPosOfMainLine, boolean leftPart) {

		// Fixed head-stroke length in user-space units.
		final double length = 15;
		final double angle = PDFDevice.getAngle(startPosOfMainLine.x, startPosOfMainLine.y, endPosOfMainLine.x,
				endPosOfMainLine.y);

		final double angleDegreeHead = leftPart ? HEAD_PATHS_DEGREES : -HEAD_PATHS_DEGREES;

		// Worked example: if getAngle returns 0 and the end is (100,100), the left part is offset
		// by 20 degrees, giving (100+15·cos20°, 100+15·sin20°), about (114.1, 105.1). The right
		// part uses −20 degrees and gives about (114.1, 94.9).
		final float xEnd = endPosOfMainLine.x
				+ (float) (length * StrictMath.cos(angle + PDFDevice.toRadians(angleDegreeHead)));

		final float yEnd = endPosOfMainLine.y
				+ (float) (length * StrictMath.sin(angle + PDFDevice.toRadians(angleDegreeHead)));

		return new Point2D.Float(xEnd, yEnd);
	}

	@Override
	int getNumberOfElements() {
		return NUMBER_OF_ELEMENTS;
	}

	@Override
	public String getTitle() {
		// The popup title shows the author rather than a fixed label.
		return getAuthorInfo();
	}

	@Override
	boolean isRotatable() {
		return false;
	}

	private boolean arrowheadDimensionWasNotSetOrIsDifferentToDefault() {
		return ((IArrowOverlay) overlay).getArrowheadDimension() == null
				|| !((IArrowOverlay) overlay).getArrowheadDimension().equals(DEFAULT_HEAD_DIMENSION);
	}
}
