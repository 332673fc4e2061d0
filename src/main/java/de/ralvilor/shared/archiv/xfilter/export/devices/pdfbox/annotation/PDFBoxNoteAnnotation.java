package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.INoteOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvalix.pdf.PDFAnnotationException;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Represents a note annotation in a PDF document. The annotation is modeled after real
 * bluelineTM-annotations. Note, that all coordinates/positions that are used for this class
 * should be transformed before, because of different coordinate systems in bluelineTM and
 * PDF (see {@link de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils PdfBoxUtils}).
 */
public class PDFBoxNoteAnnotation extends PDFBoxAnnotation {
	
	private static final int NUMBER_OF_ELEMENTS = 1;
	
	public static final Color ICON_COLOR = new Color(0.917648f, 0.717651f, 0.399994f);
	private static final float ICON_LINE_WIDTH = 1.0f;
	
	public static final float ICON_WIDTH = 13.0f;
	public static final float ICON_HEIGHT = 10.0f;
	
	public static final String ANNOTATION_SUBJECT = "Notiz";
	
	// offset added to the transformed start position of the note icon
	public static final float START_POS_OFFSET_X = 0.5f;
	/**
	 * Applied in calculateStartPosition after the overlay transform, so these are PDF units: x
	 * moves by +0.5 and y by -3.5.
	 */
	public static final float START_POS_OFFSET_Y = -3.5f;
	
	private String[] text;	
	
	public PDFBoxNoteAnnotation(PDFDevice pdfDevice, IOverlayLayer ovLayer, INoteOverlay ovNote){
		super(pdfDevice, ovLayer, ovNote, 0, ovNote.getStartPosition());
		logger.debug("Bounding box for note anno is:" + this.getBoundingBox().toString());
	}

	
	/*override*/ protected BoundingBox calculateBoundingBox(){
		// For a note annotation read the internal shape element and add the
		// horizontally and vertically margin
		BoundingBox shapeBB = findFirstShapeElementInContent().getBoundingBox();
		// Adds margin on each side of the icon box. For example, icon (100, 190)-(113, 200) with
		// margin 2 gives (98, 188)-(115, 202).
		return new BoundingBox(
				shapeBB.getLowerLeftX() - margin, shapeBB.getLowerLeftY() - margin, 
				shapeBB.getUpperRightX() + margin, shapeBB.getUpperRightY() + margin);
	}
	
	/*override*/ String[] getMemo(){
		return this.text;
	}
	
	@Override
	protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay ovAnnotation){
		
		// create annotation elements onto stack
		PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];
		
		// outlines of the note icon, starting from its upper left corner
		Point2D.Float[][] iconCoordinates = createNoteIconCoordinates();

		// set polyLine for text annotation (icon)
		PDFBoxAnnotationShapeElement noteIconElement = PDFBoxAnnotationShapeElement.createPolyLine(
				this, ovAnnotation, ICON_COLOR, true, true, ICON_LINE_WIDTH, iconCoordinates);
		elements[0] = noteIconElement;
		
		return elements;
	}


	@Override
	public void draw(boolean drawToAppearanceStream) {
		if(!drawToAppearanceStream){
			// first set annotation settings
			super.draw(false);
		}
				
		try ( PDFBoxStreamWriter currentStream 
				= PDFBoxStreamWriter.createAppearanceStreamWriter(getBoundingBox(), pdfBoxInterface) ) {
			// pass all elements of the annotation to one writer
			drawToStream(currentStream, this.getPDAnnotationInstance(), false, getContent());
		} catch(IOException ioException){
			throw new PDFAnnotationException(ioException);
		}
	}

	
	/**
	 * Builds a new DeviceRGB color from the three RGB components of ICON_COLOR on each call. The
	 * note ignores any color on the overlay.
	 */
	public static PDColor getNotePDColor(){
		float[] compArray = new float[3];
		ICON_COLOR.getRGBColorComponents(compArray);
		return new PDColor(compArray, PDDeviceRGB.INSTANCE);
	}
	
	
	/**
	 * Return the path coordinates that define the note icon: a left rectangle, a right
	 * rectangle and a triangle closing the folded corner. The start position is used as
	 * the upper left corner of the icon.
	 */
	private Point2D.Float[][] createNoteIconCoordinates(){
		// The start position is the icon's upper left corner and the icon extends 13 wide and 10
		// down. For example, start (100, 200) gives llx 100, lly 190, urx 113, ury 200.
		float llx = getStartPosition().x;
		float lly = getStartPosition().y - ICON_HEIGHT;
		float urx = getStartPosition().x + ICON_WIDTH;
		float ury = getStartPosition().y;
				
		PDRectangle rect = new PDRectangle(llx, lly, urx-llx, ury-lly);

		// 13 / 3 - 0.5 = 3.8333. The right strip is a third of the width minus half a line width.
		float offset = rect.getWidth() / 3.0f - ICON_LINE_WIDTH/2; // we should subtract the half line the width to achieve a right angle

		float marginTriangleToRest = 2.0f; // to prevent overlapping of the triangle with the two rectangles
		// With the example this is 113 - 3.8333 = 109.1667, where the left rectangle ends and the
		// right one begins.
		float upperRightXOfLeftRect = rect.getUpperRightX() - offset; 
		Point2D.Float[] leftRect = PdfBoxUtils.createVerticesArrayForRectangle(
				rect.getLowerLeftX(), rect.getLowerLeftY(), 
				upperRightXOfLeftRect, rect.getUpperRightY());

		// The right rectangle stops 3.8333 below the top (196.1667 in the example), leaving the
		// notch for the folded corner.
		float upperRightYOfRightRect = rect.getUpperRightY() - offset; 
		Point2D.Float[] rightRect = PdfBoxUtils.createVerticesArrayForRectangle(
				upperRightXOfLeftRect, rect.getLowerLeftY(), 
				rect.getUpperRightX(), upperRightYOfRightRect);

		// create a triangle that closes the open corner: 
		Point2D.Float[] triangle = new Point2D.Float[6];
		// offset - marginTriangleToRest = 1.8333. The example triangle runs (111.1667, 200),
		// (111.6667, 200), (113, 198.6667), (113, 198.1667), (111.1667, 198.1667), then back to
		// the first point.
		triangle[0] = new Point2D.Float(urx-(offset-marginTriangleToRest), ury);
		triangle[1] = new Point2D.Float(urx-(offset-marginTriangleToRest)+ICON_LINE_WIDTH/2, ury); // since the line starts from its middle, we add the half of the line width
		triangle[2] = new Point2D.Float(urx, ury-(offset-marginTriangleToRest)+ICON_LINE_WIDTH/2); // same considerations as before
		triangle[3] = new Point2D.Float(urx, ury-(offset-marginTriangleToRest));
		triangle[4] = new Point2D.Float(urx-(offset-marginTriangleToRest), ury-(offset-marginTriangleToRest));
		triangle[5] = triangle[0]; // close path

		// The order is left rectangle, right rectangle, triangle; all three go into one polyline
		// element.
		Point2D.Float[][] allElements = new Point2D.Float[3][];
		allElements[0] = leftRect;
		allElements[1] = rightRect;
		allElements[2] = triangle;
		
		return allElements;
	}
	

	@Override
	/**
	 * {@inheritDoc}
	 */
	protected void initTypeSpecificFields(){
		INoteOverlay noteOverlay = (INoteOverlay) getOverlay();
		
		// to speed up following calls getting the text - store it in local variable
		this.text = noteOverlay.getText();
	}
	
	private String getLineSeparatedText(){
        StringBuilder buffer = new StringBuilder();

        // Joins the lines with LINE_SEPARATOR only between entries, so an empty text array gives
        // "".
        for (int k = 0; k < getMemo().length; k++) {
            buffer.append(getMemo()[k]);
            if (k != getMemo().length - 1) {
                buffer.append(LINE_SEPARATOR);
            }
        }
        return buffer.toString();
    }
	
	@Override
	protected Point2D.Float calculateStartPosition(Point startPosition){
		// Overrides the superclass start position so the offset is added after the transform, in
		// PDF coordinates.
		Point2D.Float tempPos = PdfBoxUtils.transformOverlayPosition(startPosition, this.getPdfDevice());
		// add small offset owing to the fact that the PDF icon looks a bit specific
		return new Point2D.Float(tempPos.x + START_POS_OFFSET_X, tempPos.y + START_POS_OFFSET_Y);
	}
	
	@Override
	void createPDAnnotation(boolean forceCreation) {
		// Rebuilt only when no annotation is cached or forceCreation is true.
		if (this.pdAnnotation == null || forceCreation){
			// for notes create a 'fake-square' (with fill color); the fake-square  
			// in contrast to the note icon will allow to edit the text via Adobe Reader and pdf.js
			PDAnnotationSquareCircle annoRect = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
			annoRect.setRectangle(PdfBoxUtils.convertBoundingBoxToRectangle(this.getBoundingBox()));
			annoRect.setAnnotationName(this.getAnnotationName());
			annoRect.setSubject(ANNOTATION_SUBJECT);
			
			annoRect.setPage(this.getPage());
			annoRect.setTitlePopup(this.getTitle());
			annoRect.setPrinted(true);
			annoRect.setReadOnly(true);
			annoRect.setContents(getLineSeparatedText());
			
			// use the icon color as color and interior color
			annoRect.setColor(getNotePDColor());
			annoRect.setInteriorColor(getNotePDColor());
						
			// create a border style dictionary with width 0 and the icon color
			PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
			borderStyleDictionary.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
			// Width 0 keeps the square borderless; /C carries the same icon color.
			borderStyleDictionary.setWidth(0.0f);
			COSArray strokeCOSColor = getNotePDColor().toCOSArray();
			borderStyleDictionary.getCOSObject().setItem(COSName.C, strokeCOSColor); // COSArray containing either a single number representing a gray value, 3 numbers representing a color in the DeviceRGB color space, or 4 numbers representing a color in the DeviceCMYK color space
			annoRect.setBorderStyle(borderStyleDictionary);
			// store in local variable to speed up future calls
			this.pdAnnotation = annoRect;
		}
	}
	
	@Override
	int getNumberOfElements() {
		return NUMBER_OF_ELEMENTS;
	}
	
	
	@Override
	/*override*/ boolean isRotatable(){
		// this annotation utilizes a fixed icon as annotation element 
		// and is therefore not rotatable
		return false;
	}
	
	@Override
	public String getTitle() {
		return this.getAuthorInfo();
	}
}
