/*
 * Builds a PDF FreeText annotation from a comment overlay: a filled rectangle is drawn behind a
 * text element, and the result is rotated according to the overlay's alignment.
 * initTypeSpecificFields must set the font and opacity before initAnnotationElements can size the
 * rectangle from the text's box and the font leading. calculateBoundingBox then encloses both
 * elements, sets the rotation anchor near the upper-left corner and rotates the box.
 * createPDAnnotation copies that box, the background color, the opacity and the memo text into the
 * PDF dictionary.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationTextElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationFont;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

public class PDFBoxCommentAnnotation extends PDFBoxAnnotation {

	/** number of elements a comment consists of */
	private static final int NUMBER_OF_ELEMENTS = 2;

	/** title of annotation which contains information of memos */
	public static final String TITLE = "Text";

	/** annotation opacity */
	private float opacity;

	/**
	 * create the annotation for {@link ICommentOverlay} object
	 * 
	 * @param pdfDevice      the device that generates the annotation
	 * @param overlayLayer   the layer object
	 * @param commentOverlay the overlay object
	 */
	public PDFBoxCommentAnnotation(PDFDevice pdfDevice, IOverlayLayer overlayLayer, ICommentOverlay commentOverlay) {
		// The rotation angle comes from the overlay's alignment, which matches isRotatable
		// returning true.
		super(pdfDevice, overlayLayer, commentOverlay,
				PDFAnnotationCreator.getRotationAngle(commentOverlay.getAlignment()), commentOverlay.getStartPosition());

		logger.debug("Bounding box for comment anno is:" + getBoundingBox().toString());

		float[] bgClr = new float[3];
		// getRGBColorComponents fills the given three-element array with the background color's
		// red, green and blue values, which become the fill color.
		bgClr = commentOverlay.getBackgroundColor().getRGBColorComponents(bgClr);
		nonStrokeColor = new PDColor(bgClr, PDDeviceRGB.INSTANCE);

		float[] fgClr = new float[3];
		fgClr = commentOverlay.getColor().getRGBColorComponents(fgClr);
		strokeColor = new PDColor(fgClr, PDDeviceRGB.INSTANCE);
	}

	@Override
	protected BoundingBox calculateBoundingBox() {
		BoundingBox largestDimensions = findBoundingBoxContainingAllElements();

		final float borderWidth = margin;

		float lowerLeftX = largestDimensions.getLowerLeftX() - borderWidth;
		float lowerLeftY = largestDimensions.getLowerLeftY() - borderWidth;
		float upperRightX = largestDimensions.getUpperRightX() + borderWidth;
		// The top edge gets only half the margin. Example: margin 4 and a box (10,20)-(110,60)
		// give (6,16)-(114,62).
		float upperRightY = largestDimensions.getUpperRightY() + borderWidth / 2f;

		// The anchor sits one unit inside the upper-left corner of the unpadded box; with the
		// example above it is (11,59).
		rotationAnchor = new Point2D.Float(largestDimensions.getLowerLeftX() + 1,
				largestDimensions.getUpperRightY() - 1);

		BoundingBox rotatedBB = rotateBoundingBox(lowerLeftX, lowerLeftY, upperRightX, upperRightY);

		logger.debug("BoundingBox for comment annotation is: " + rotatedBB.toString());

		return rotatedBB;
	}

	@Override
	protected void initTypeSpecificFields() {
		ICommentOverlay commentOverlay = (ICommentOverlay) overlay;

		this.opacity = PdfBoxUtils.getOpacityValueOfOverlay(commentOverlay);

		// The font is set here because initAnnotationElements reads getFont().
		this.font = new PDFBoxAnnotationFont(commentOverlay,
				pdfBoxInterface.getPDFont(PDFAnnotationCreator.getFont(commentOverlay)));
	}

	@Override
	protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay overlay) {
		final PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

		PDFBoxAnnotationTextElement textElement = new PDFBoxAnnotationTextElement(this,
				(ICommentOverlay) overlay);

		// Example: with leading 12 and font size 10, the rectangle grows 12 units left and right
		// and 13.25 units at the bottom, and its top moves 12 units down.
		float offset = getFont().getFontLeading();
		float offsetBottom = offset + (getFont().getFontSize() / 8f);
		float offsetTop = -offset;

		PDRectangle rectangleForComment = new PDRectangle();
		rectangleForComment.setLowerLeftX(textElement.getBoundingBox().getLowerLeftX() - offset);
		rectangleForComment.setLowerLeftY(textElement.getBoundingBox().getLowerLeftY() - offsetBottom);
		rectangleForComment.setUpperRightX(textElement.getBoundingBox().getUpperRightX() + offset);
		rectangleForComment.setUpperRightY(textElement.getBoundingBox().getUpperRightY() + offsetTop);

		PDFBoxAnnotationElement rectangle = PDFBoxAnnotationShapeElement.createRectangle(this, rectangleForComment,
				overlay, ((ICommentOverlay) overlay).getColor(), ((ICommentOverlay) overlay).getBackgroundColor(), 0);

		// The rectangle comes before the text in the element array.
		elements[0] = rectangle;
		elements[1] = textElement;

		return elements;
	}

	@Override
	protected int getNumberOfElements() {
		return NUMBER_OF_ELEMENTS;
	}

	@Override
	public void createPDAnnotation(boolean force) {
		if (pdAnnotation == null || force) {
			// The FreeText subtype is passed directly to the text-markup annotation class.
			final PDAnnotationTextMarkup textMarkup = new PDAnnotationTextMarkup("FreeText");

			textMarkup.setSubject(getTitle());
			textMarkup.setAnnotationName(getAnnotationName());
			// Stores the fixed title "Text" under the Name key, while the T entry carries the
			// author.
			textMarkup.getCOSObject().setString(COSName.NAME, getTitle());

			textMarkup.getCOSObject().setString(COSName.T, getAuthorInfo());
			textMarkup.setCreationDate(getCreationDateAsCalendar());
			textMarkup.setModifiedDate(getModificationDateAsCalendar());
			// The dates are written both through the setters and directly into the COS dictionary.
			textMarkup.getCOSObject().setDate(COSName.CREATION_DATE, getCreationDateAsCalendar());
			textMarkup.getCOSObject().setDate(COSName.MOD_DATE, getModificationDateAsCalendar());

			// Joins the memo lines with the system line separator.
			textMarkup.setContents(Arrays.stream(getMemo()).collect(Collectors.joining(System.lineSeparator())));
			textMarkup.setRectangle(new PDRectangle(getBoundingBox().getLowerLeftX(), getBoundingBox().getLowerLeftY(),
					getBoundingBox().getWidth(), getBoundingBox().getHeight()));

			// The annotation color is the background (fill) color, not the text color.
			textMarkup.setColor(nonStrokeColor);

			textMarkup.setPage(this.getPage());

			textMarkup.setConstantOpacity(opacity);

			textMarkup.setPrinted(true);
			textMarkup.setReadOnly(true);

			pdAnnotation = textMarkup;
		}

	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	boolean isRotatable() {
		return true;
	}

	@Override
	public String[] getMemo() {
		// The memo is read back from the first text element, so it reflects what that element
		// holds.
		return findFirstTextElementInContent().getTextContent();
	}
}
