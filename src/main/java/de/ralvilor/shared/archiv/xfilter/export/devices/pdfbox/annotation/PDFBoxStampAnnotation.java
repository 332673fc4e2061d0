/*
 * Builds a PDF rubber-stamp annotation from a stamp overlay: a framed text block, optionally with
 * an image, that can be rotated. initTypeSpecificFields reads the opacity, border flag, font and
 * image from the overlay. initAnnotationElements wraps the text element in a rectangle frame.
 * calculateBoundingBox pads the union of these elements and rotates it, and createPDAnnotation
 * turns that box, the colours and the metadata into a PDAnnotationRubberStamp. hasBorder sets both
 * the frame line width and the box padding, so both depend on initTypeSpecificFields having run
 * first.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.IStampOverlay;
import com.ser.blueline.metaDataComponents.StampBorderStyle;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationTextElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationFont;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationImage;

import java.awt.geom.Point2D;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class PDFBoxStampAnnotation extends PDFBoxAnnotation {

	/**
	 * Fixed element count: the frame rectangle and the text element built in
	 * initAnnotationElements.
	 */
	private static final int NUMBER_OF_ELEMENTS = 2;
	public static final String TITLE = "Stempel";
	/**
	 * True unless the overlay's border style is NO_BORDER. Only initTypeSpecificFields sets it, so
	 * it stays false until then, and the margin is used as padding instead of 2.
	 */
	protected boolean hasBorder;
	/**
	 * Constant opacity read from the overlay and written to the rubber stamp in
	 * createPDAnnotation.
	 */
	private float opacity;
	/**
	 * Chooses the PDF border dictionary in createPDAnnotation; it is captured in the constructor,
	 * while hasBorder is derived from the same overlay property in initTypeSpecificFields.
	 */
	private final StampBorderStyle stampBorderStyle;

	public PDFBoxStampAnnotation(final PDFDevice pdfDevice, final IOverlayLayer overlayLayer,
			final IStampOverlay stampOverlay) {
		// The rotation angle comes from the overlay alignment. Below, the overlay colour becomes
		// the border colour and the background colour becomes the annotation colour.
		super(pdfDevice, overlayLayer, stampOverlay,
				PDFAnnotationCreator.getRotationAngle(stampOverlay.getAlignment()), stampOverlay.getStartPosition());
		logger.debug("Bounding box for stamp anno is:" + getBoundingBox().toString());
		stampBorderStyle = stampOverlay.getBorderStyle();
		nonStrokeColor = PdfBoxUtils.getPDColor(stampOverlay.getBackgroundColor());
		strokeColor = PdfBoxUtils.getPDColor(stampOverlay.getColor());
	}

	@Override
	protected BoundingBox calculateBoundingBox() {
		final BoundingBox largestDimensions = findBoundingBoxContainingAllElements();
		// Padding is 2 with a border, otherwise the inherited margin, and the top edge gets only
		// half of it. For example, elements spanning (10,20)-(110,60) with a border give
		// (8,18)-(112,61) before rotation.
		final float borderWidth = hasBorder ? 2f : margin;
		final float lowerLeftX = largestDimensions.getLowerLeftX() - borderWidth;
		final float lowerLeftY = largestDimensions.getLowerLeftY() - borderWidth;
		final float upperRightX = largestDimensions.getUpperRightX() + borderWidth;
		final float upperRightY = largestDimensions.getUpperRightY() + borderWidth / 2;
		// The rotation pivot sits one unit inside the top-left corner of the unpadded element box,
		// which is (11,59) in the example above.
		rotationAnchor = new Point2D.Float(largestDimensions.getLowerLeftX() + 1,
				largestDimensions.getUpperRightY() - 1);
		final BoundingBox rotatedBB = rotateBoundingBox(lowerLeftX, lowerLeftY, upperRightX, upperRightY);
		logger.debug("BoundingBox for stamp annotation is: " + rotatedBB.toString());
		return rotatedBB;
	}

	@Override
	protected void initTypeSpecificFields() {
		final ICommentOverlay commentOverlay = (ICommentOverlay) overlay;
		opacity = PdfBoxUtils.getOpacityValueOfOverlay(commentOverlay);
		hasBorder = ((IStampOverlay) overlay).getBorderStyle() != StampBorderStyle.NO_BORDER;
		// Resolves the overlay's font to a PDFont for the text element.
		font = new PDFBoxAnnotationFont(commentOverlay,
				pdfBoxInterface.getPDFont(PDFAnnotationCreator.getFont(commentOverlay)));
		final byte[] imgData = ((IStampOverlay) overlay).getImageData();
		final boolean ignoreImage = pdfDevice.getConfig().getFilter().getExportFilter().isIgnoreImagesInStamps();
		// An image is opened only when the overlay carries image data and the export filter does
		// not ask to ignore stamp images; otherwise image stays null and the stamp shows text
		// only.
		if (imgData != null && !ignoreImage) {
			final int pos = ((IStampOverlay) overlay).getImagePos();
			final int fallback = ((IStampOverlay) overlay).getImageFallbackDPI();
			final String format = "auto";
			final String biValue = "";
			final String textISO8859_2 = "";
			// The image is registered with the PDF interface first, and the number this returns is
			// handed to the image resource.
			final int number = pdfDevice.getPDFInterface().openImage(format, biValue, imgData, imgData.length, -1, -1,
					-1, -1, textISO8859_2);
			image = new PDFBoxAnnotationImage(imgData, fallback, pos, pdfDevice, number, ignoreImage);
		} else {
			image = null;
		}
	}

	@Override
	protected PDFBoxAnnotationElement[] initAnnotationElements(final IOverlay overlay) {
		final PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];
		final PDFBoxAnnotationTextElement textElement = new PDFBoxAnnotationTextElement(this,
				(ICommentOverlay) overlay);
		// Frame padding comes from the font: the leading on the left and right, the leading plus
		// an eighth of the font size below, and the top pulled in by the leading. For example,
		// leading 12 and size 10 give 12 at the sides, 13.25 below and -12 at the top.
		float offset = getFont().getFontLeading();
		float offsetBottom = offset + getFont().getFontSize() / 8;
		float offsetTop = -offset;
		// With an image, the sides get 2 more, the bottom 1 more, and the top edge sits flush with
		// the text box.
		if (textElement.hasImage()) {
			offset += 2;
			offsetBottom += 1;
			offsetTop = 0;
		}
		final PDRectangle rectangleForStampFrame = new PDRectangle();
		rectangleForStampFrame.setLowerLeftX(textElement.getBoundingBox().getLowerLeftX() - offset);
		rectangleForStampFrame.setLowerLeftY(textElement.getBoundingBox().getLowerLeftY() - offsetBottom);
		rectangleForStampFrame.setUpperRightX(textElement.getBoundingBox().getUpperRightX() + offset);
		rectangleForStampFrame.setUpperRightY(textElement.getBoundingBox().getUpperRightY() + offsetTop);
		// The frame line is 2 wide with a border and 0 without; its line and fill colours are the
		// overlay's colour and background colour.
		final PDFBoxAnnotationElement rectangle = PDFBoxAnnotationShapeElement.createRectangle(this,
				rectangleForStampFrame, overlay, ((ICommentOverlay) overlay).getColor(),
				((ICommentOverlay) overlay).getBackgroundColor(), hasBorder ? 2f : 0);
		// The frame is stored before the text, so index 0 is always the frame and index 1 the
		// text.
		elements[0] = rectangle;
		elements[1] = textElement;
		return elements;
	}

	@Override
	protected int getNumberOfElements() {
		return NUMBER_OF_ELEMENTS;
	}

	@Override
	public void createPDAnnotation(final boolean force) {
		// Builds the annotation once; later calls keep it unless force is true, which rebuilds it
		// from the current bounding box and fields.
		if (pdAnnotation == null || force) {
			final PDAnnotationRubberStamp rubberStampAnno = new PDAnnotationRubberStamp();
			rubberStampAnno.setName(getTitle());
			rubberStampAnno.setSubject(getTitle());
			rubberStampAnno.setAnnotationName(getAnnotationName());
			// The T entry holds the author info.
			rubberStampAnno.getCOSObject().setString(COSName.T, getAuthorInfo());
			rubberStampAnno.setCreationDate(getCreationDateAsCalendar());
			rubberStampAnno.setModifiedDate(getModificationDateAsCalendar());
			// The dates are also written straight into the annotation dictionary under the
			// creation and modification date keys.
			rubberStampAnno.getCOSObject().setDate(COSName.CREATION_DATE, getCreationDateAsCalendar());
			rubberStampAnno.getCOSObject().setDate(COSName.MOD_DATE, getModificationDateAsCalendar());
			// PDRectangle takes the lower-left corner plus a width and height, so the bounding box
			// is converted from its corner form.
			rubberStampAnno
					.setRectangle(new PDRectangle(getBoundingBox().getLowerLeftX(), getBoundingBox().getLowerLeftY(),
							getBoundingBox().getWidth(), getBoundingBox().getHeight()));
			rubberStampAnno.setColor(nonStrokeColor);
			rubberStampAnno.setPage(getPage());
			rubberStampAnno.setConstantOpacity(opacity);
			rubberStampAnno.setPrinted(true);
			rubberStampAnno.setReadOnly(true);

			// Any style other than NO_BORDER or SOLID_BORDER is logged and drawn as solid.
			switch (stampBorderStyle) {
			case NO_BORDER:
				break;
			case SOLID_BORDER:
				addSolidPDBorderStyleToStamp(rubberStampAnno);
				break;
			default:
				logger.warn("Could not create border for stamp because style '" + stampBorderStyle
						+ "' is not yet implemented. Use solid style instead.");
				addSolidPDBorderStyleToStamp(rubberStampAnno);
				break;
			}
			pdAnnotation = rubberStampAnno;
		}
	}

	private void addSolidPDBorderStyleToStamp(final PDAnnotationRubberStamp rubberStampAnno) {
		// Set PDF border style for stamp
		final PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
		// style "S": solid
		borderStyleDictionary.setStyle("S");
		// A border width of 4, separate from the 2 used for the frame rectangle.
		borderStyleDictionary.setWidth(4f);
		// The border color is written directly into the border style dictionary
		final COSArray fgColorArray = new COSArray();
		// Only the first three components of the stroke colour are copied, so it needs at least
		// three components, as an RGB colour has; with fewer, the array access throws.
		fgColorArray.add(new COSFloat(strokeColor.getComponents()[0]));
		fgColorArray.add(new COSFloat(strokeColor.getComponents()[1]));
		fgColorArray.add(new COSFloat(strokeColor.getComponents()[2]));
		borderStyleDictionary.getCOSObject().setItem(COSName.C, fgColorArray);
		rubberStampAnno.setBorderStyle(borderStyleDictionary);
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
		// The memo text is taken from the first text element found in the content.
		return findFirstTextElementInContent().getTextContent();
	}
}
