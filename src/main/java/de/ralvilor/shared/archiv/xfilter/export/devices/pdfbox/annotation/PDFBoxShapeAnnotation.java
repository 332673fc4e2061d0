package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.IShapeOverlay;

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
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Represents a shape annotation in a PDF document. The annotation is modeled after real
 * bluelineTM-annotations. Note, that all coordinates/positions that are used for this class
 * should be transformed before, because of different coordinate systems in bluelineTM and
 * PDF (see {@link de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils PdfBoxUtils}).
 */
public class PDFBoxShapeAnnotation extends PDFBoxAnnotation {
	
	private static final int NUMBER_OF_ELEMENTS = 1;
	private static final boolean FILL_SHAPE = false;
	private static final boolean STROKE_SHAPE = true;
	
	public static final Color DEFAULT_COLOR = Color.BLACK;
	
	public static final String ANNOTATION_SUBJECT = "Rechteck";
	
	private String[] memo;
	
	// Transformed end position according to Pdf bounds; the transformed start position of the overlay
	// is in the fields of the superclass (PDFBoxAnnotation)
	private Point2D.Float transformedEndPosition;
	
	public PDFBoxShapeAnnotation(PDFDevice pdfDevice, IOverlayLayer ovLayer, IShapeOverlay ovShape){
		super(pdfDevice, ovLayer, ovShape, 0, ovShape.getStartPosition());
		logger.debug("Bounding box for shape anno is:" + getBoundingBox().toString());
	}
	
	
	/*override*/ protected BoundingBox calculateBoundingBox(){
		// For a shape annotation the bounding box (BBox) of the element (in our case a rectangle)
		// is enlarged horizontally and vertically by the configured margin 
		// (see the superclass and the definitions in its JavaDoc).
		BoundingBox shapeBB = findFirstShapeElementInContent().getBoundingBox();
		// Adds margin on each side of the outlined rectangle. For example, (10, 20)-(110, 60) with
		// margin 2 gives (8, 18)-(112, 62).
		return new BoundingBox(
				shapeBB.getLowerLeftX() - margin, shapeBB.getLowerLeftY() - margin, 
				shapeBB.getUpperRightX() + margin, shapeBB.getUpperRightY() + margin);		
	}

	/*override*/ String[] getMemo(){
		return this.memo;
	}
	
	
	@Override
	protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay ovAnnotation){
		// Create annotation elements onto stack
		PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

		// Create the shape element. For now it is created from the start and the end position.
		PDFBoxAnnotationShapeElement shapeElement = initShapeElement((IShapeOverlay) ovAnnotation);
		elements[0] = shapeElement;

		return elements;
	}


	@Override
	/**
	 * {@inheritDoc}
	 */
	protected void initTypeSpecificFields(){
		IShapeOverlay shapeOverlay = (IShapeOverlay) getOverlay();
		
		this.memo = shapeOverlay.getMemo();
		
		Point origEndPosition = shapeOverlay.getEndPosition();
		// A missing end position is replaced by (0, 0) before the transform, so the outline then
		// reaches the transformed origin.
		if(origEndPosition == null){
			origEndPosition = new Point(0, 0);
			logger.warn("The original end position was not set. Use new Point " + origEndPosition + " instead.");
		}
		this.transformedEndPosition = PdfBoxUtils.transformOverlayPosition(origEndPosition, this.pdfDevice);
		
		// Only the stroke color is set; a null line color falls back to black.
		this.strokeColor = shapeOverlay.getLineColor() == null
				? PdfBoxUtils.getPDColor(DEFAULT_COLOR)  // transform ColorSpace of provided color
				: PdfBoxUtils.getPDColor(shapeOverlay.getLineColor());
		
		// the nonStrokeColor is not set since we do not have a filled shape.
		
	}
	

	/**
	 * Creates the annotation element from the start and the end point. Rectangle and
	 * unknown shape types are both drawn as an outlined rectangle.
	 * 
	 * @param overlay the shape overlay
	 * @return the created shape element
	 */
	private PDFBoxAnnotationShapeElement initShapeElement(IShapeOverlay overlay){
		PDFBoxAnnotationShapeElement shapeElement = null;
		// RECTANGLE and UNKNOWN both give an outline rectangle from start to end. Any other type
		// throws PDFAnnotationException, and a null type throws NullPointerException from the
		// switch.
		switch(overlay.getShapeType()){
		case RECTANGLE:
			logger.debug("Create shape element for rectangle type.");
			// Uses transformedEndPosition and strokeColor, so initTypeSpecificFields must have run
			// before this.
			shapeElement = PDFBoxAnnotationShapeElement.createRectangleOnlyOutline(
					this, this.transformedStartPosition, this.transformedEndPosition, 
					overlay, PdfBoxUtils.getColor(this.strokeColor), lineWidth);
			break;
		case UNKNOWN:
			logger.warn("Shape type '" + overlay.getShapeType() + "' is unknown. For now, create rectangle with start- and endposition instead.");
			shapeElement = PDFBoxAnnotationShapeElement.createRectangleOnlyOutline(
					this, this.transformedStartPosition, this.transformedEndPosition, 
					overlay, PdfBoxUtils.getColor(this.strokeColor), lineWidth);
			break;
		default: 
			throw new PDFAnnotationException("Cannot create PDFBoxShapeAnnotation because type '" + overlay.getShapeType() + "' is not supported." );		
		}
		return shapeElement;
	}
	
	@Override
	public void draw(boolean drawToAppearanceStream) {
		boolean onlyAddToAnnotationsWithoutDrawing = false;

		// Without the appearance stream, the superclass settings go first and the element is only
		// registered, not redrawn.
		if(!drawToAppearanceStream){
			// first set annotation settings
			super.draw(false);
			
			// only add annotation to the list without redrawing it
			onlyAddToAnnotationsWithoutDrawing = true;
		}
				
		try ( PDFBoxStreamWriter currentStream 
				= PDFBoxStreamWriter.createAppearanceStreamWriter(getBoundingBox(), pdfBoxInterface) ) {
			// pass all elements of the annotation to one writer
			drawToStream(currentStream, this.getPDAnnotationInstance(), onlyAddToAnnotationsWithoutDrawing, getContent());
		} catch(IOException ioException){
			// The writer is closed before this runs; I/O failures leave as the unchecked
			// PDFAnnotationException.
			throw new PDFAnnotationException(ioException);
		}
	}
	
	private String getLineSeparatedText(){
        StringBuilder buffer = new StringBuilder();

        // Lines are separated by LINE_SEPARATOR with none after the last; an empty memo gives "".
        for (int k = 0; k < getMemo().length; k++) {
            buffer.append(getMemo()[k]);
            if (k != getMemo().length - 1) {
                buffer.append(LINE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

	@Override
	void createPDAnnotation(boolean forceCreation) {
		// The cached annotation is reused unless forceCreation is true.
		if (this.pdAnnotation == null || forceCreation){
			PDAnnotationSquareCircle annoRect = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
			annoRect.setRectangle(PdfBoxUtils.convertBoundingBoxToRectangle(this.getBoundingBox()));
			annoRect.setAnnotationName(this.getAnnotationName());
			annoRect.setSubject(ANNOTATION_SUBJECT);

			annoRect.setPage(this.getPage());
			annoRect.setTitlePopup(this.getTitle());
			annoRect.setPrinted(true);
			annoRect.setReadOnly(true);
			annoRect.setContents(getLineSeparatedText());

			// in contrast to Marker annotation here we set only the stroke color
			annoRect.setColor(this.strokeColor);

			// Create a solid border style dictionary with the configured line width.
			PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
			borderStyleDictionary.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
			// The border width follows lineWidth, the same width passed to the drawn outline
			// element.
			borderStyleDictionary.setWidth(this.lineWidth);
			annoRect.setBorderStyle(borderStyleDictionary);

			this.pdAnnotation = annoRect;
		}
	}
	
	@Override
	int getNumberOfElements() {
		return NUMBER_OF_ELEMENTS;
	}
	
	
	@Override
	/*override*/ boolean isRotatable(){
		// the implemented elements of this class are not rotatable
		return false;
	}
	
	@Override
	public String getTitle() {
		return getAuthorInfo();
	}
}
