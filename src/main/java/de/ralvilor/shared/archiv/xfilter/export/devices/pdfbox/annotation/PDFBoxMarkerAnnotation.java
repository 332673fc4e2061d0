package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.IMarkerOverlay;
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
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Represents a marker annotation in a PDF document. The annotation is modeled after real
 * bluelineTM-annotations. Note, that all coordinates/positions that are used for this class
 * should be transformed before, because of different coordinate systems in bluelineTM and
 * PDF (see {@link de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils PdfBoxUtils}).
 */
public class PDFBoxMarkerAnnotation extends PDFBoxAnnotation {
	
	private static final int NUMBER_OF_ELEMENTS = 1;
	
	public static final float OPACITY = 0.5f;
	public static final Color DEFAULT_COLOR = Color.GREEN;
	
	public static final String ANNOTATION_SUBJECT = "Textmarker";
	
	private String[] memo;
	
	// Transformed end position according to Pdf bounds; the transformed start position of the overlay
	// is in the fields of the superclass (PDFBoxAnnotation)
	private Point2D.Float transformedEndPosition;
	
	public PDFBoxMarkerAnnotation(PDFDevice pdfDevice, IOverlayLayer ovLayer, IMarkerOverlay ovMarker){
		// The start position is handed to the superclass; the end position is only read later in
		// initTypeSpecificFields.
		super(pdfDevice, ovLayer, ovMarker, 0, ovMarker.getStartPosition());
		logger.debug("Bounding box for marker anno is:" + getBoundingBox().toString());
	}

	
	/*override*/ protected BoundingBox calculateBoundingBox(){
		// Use the bounding box of the rectangle that represents the actual marking
		// and enlarge it horizontally and vertically by the margin.
		BoundingBox shapeBB = findFirstShapeElementInContent().getBoundingBox();
		// Grows the marked rectangle by margin on all four sides. For example, a shape box of (10,
		// 20)-(110, 60) with margin 2 gives (8, 18)-(112, 62).
		return new BoundingBox(
				shapeBB.getLowerLeftX() - margin, shapeBB.getLowerLeftY() - margin, 
				shapeBB.getUpperRightX() + margin, shapeBB.getUpperRightY() + margin);		
	}
	
	/*override*/ String[] getMemo(){
		return this.memo;
	}
	
	
	/**
	 * Relies on initTypeSpecificFields having set transformedEndPosition and nonStrokeColor
	 * already; both feed the rectangle built here.
	 */
	protected PDFBoxAnnotationElement[] initAnnotationElements(IOverlay ovAnnotation){
		// create annotation elements onto stack
		PDFBoxAnnotationElement[] elements = new PDFBoxAnnotationElement[getNumberOfElements()];

		// set rectangle for marker annotation
		PDFBoxAnnotationShapeElement markerRectangleShape = PDFBoxAnnotationShapeElement.createRectangleNoOutline(
				this, transformedStartPosition, transformedEndPosition, ovAnnotation, 
				PdfBoxUtils.getColor(this.nonStrokeColor));
		// Slot 0 is the only slot, since getNumberOfElements returns NUMBER_OF_ELEMENTS (1).
		// calculateBoundingBox reads this rectangle back as the first shape element.
		elements[0] = markerRectangleShape;
				
		return elements;
	}


	@Override
	public void draw(boolean drawToAppearanceStream) {
		boolean onlyAddToAnnotationsWithoutDrawing = false;

		// Without the appearance stream, the superclass settings are applied first, and
		// drawToStream is then told only to register the annotation, not to redraw it.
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
			// The writer is already closed when this runs. Any IOException, including one from
			// closing, leaves as an unchecked PDFAnnotationException.
			throw new PDFAnnotationException(ioException);
		}
	}

	
	@Override
	/**
	 * {@inheritDoc}
	 */
	protected void initTypeSpecificFields(){
		IMarkerOverlay markerOverlay = (IMarkerOverlay) getOverlay();
		
		this.memo = markerOverlay.getMemo();
		
		Point origEndPosition = markerOverlay.getEndPosition();
		// A missing end position becomes (0, 0) before the transform, so the marked rectangle then
		// spans from the start position to the transformed origin.
		if(origEndPosition == null){
			origEndPosition = new Point(0, 0);
			logger.warn("The original end position was not set. Use new Point " + origEndPosition + " instead.");
		}
		this.transformedEndPosition = PdfBoxUtils.transformOverlayPosition(origEndPosition, this.pdfDevice);
		
		// in contrast to shape annotation, the marker annotation uses the non-stroke color
		this.nonStrokeColor = markerOverlay.getColor() == null
				? PdfBoxUtils.getPDColor(DEFAULT_COLOR)  // transform ColorSpace of provided color
				: PdfBoxUtils.getPDColor(markerOverlay.getColor());
		
	}
	
	private String getLineSeparatedText(){
        StringBuilder buffer = new StringBuilder();

        // Joins the memo lines with LINE_SEPARATOR between them but not after the last one. For
        // example, {"a", "b"} gives "a" + LINE_SEPARATOR + "b", and an empty memo gives "".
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
		// The built annotation is cached in pdAnnotation; it is only rebuilt when forceCreation is
		// true.
		if (this.pdAnnotation == null || forceCreation){
			// for marker create a 'fake-square' (with fill color) and set opacity to 50%
			PDAnnotationSquareCircle annoRect = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
			annoRect.setRectangle(PdfBoxUtils.convertBoundingBoxToRectangle(this.getBoundingBox()));
			annoRect.setAnnotationName(getAnnotationName());
			annoRect.setSubject(ANNOTATION_SUBJECT);
			
			annoRect.setPage(this.getPage());
			annoRect.setTitlePopup(this.getTitle());
			annoRect.setPrinted(true);
			annoRect.setReadOnly(true);
			// Opacity 0.5 lets the page content under the filled square stay visible.
			annoRect.setConstantOpacity(OPACITY);
			annoRect.setContents(getLineSeparatedText());
			
			// since we don't have a visible stroke we use non-stroke color
			annoRect.setColor(nonStrokeColor);
			annoRect.setInteriorColor(this.nonStrokeColor);
			
			// create a border style dictionary with width 0 and the marker color
			PDBorderStyleDictionary borderStyleDictionary = new PDBorderStyleDictionary();
			borderStyleDictionary.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
			// A zero-width solid border draws no outline. /C is still set to the marker color so
			// border and fill share one color.
			borderStyleDictionary.setWidth(0.0f);
			COSArray strokeCOSColor = this.nonStrokeColor.toCOSArray();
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
		// this annotation utilizes fixed vertical rectangles as annotation elements 
		// and is therefore not rotatable
		return false;
	}
	
	@Override
	public String getTitle() {
		return getAuthorInfo();
	}
}
