package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation;

import com.ser.blueline.IArrowOverlay;
import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IFreehandOverlay;
import com.ser.blueline.ILinkOverlay;
import com.ser.blueline.IMarkerOverlay;
import com.ser.blueline.INoteOverlay;
import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;
import com.ser.blueline.IShapeOverlay;
import com.ser.blueline.IStampOverlay;

import de.ralvilor.bluelineimpl.interfaces.IInternalOverlay;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxAnnotationType;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationShapeElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element.PDFBoxAnnotationTextElement;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationFont;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationImage;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

/**
 * Base clase to create annotation for pdf documents using Apache pdfBox
 */
public abstract class PDFBoxAnnotation {

	/**
	 * The line separator of current operation system
	 */
	public final static String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Logger of this class
	 */
	protected final static Log logger = BluelineUtils.getLog(PDFBoxAnnotation.class);
	protected static final float ROTATION_ANCHOR_OFFSET = 1.0F;

	// Annotation flags
	protected final static boolean PRINTED = true;
	protected final static boolean READ_ONLY = true;

	/**
	 *  The PDPage that includes this annotation
	 */
	protected final PDPage page;
	
	/**
	 *  The overlayLayer the overlay this annotation is based on lies on
	 */
	protected final IOverlayLayer overlayLayer;
	
	/**
	 *  The overlay this annotation is based on
	 */
	protected final IOverlay overlay;
	
	/**
	 *  The PDFDevice by whose process this annotation was created
	 */
	protected final PDFDevice pdfDevice;
	
	/**
	 *  The PDFBoxInterface for which this annotation is created
	 */
	protected final PDFBoxInterface pdfBoxInterface;
	
	/**
	 *  The name of the SER user that created this annotation
	 */
	protected final String authorName;
	
	/**
	 *  The date this annotation was created
	 */
	protected final Date creationDate;
	
	/**
	 *  The date this annotation was modified
	 */
	protected final Date modificationDate;
	
	/**
	 *  The PDAnnotation resp. a PDAnnotation instance representing the overlay
	 */
	protected PDAnnotation pdAnnotation;
	
	/**
	 *  The bounding box that defines the extensions of the annotation. The 4 float numbers represent lower left x/y, upper right x/y.<br>
	 *
	 *  The bounding box of an annotation contains the union of all annotation elements.
	 *  The values are based on the coordinate origin in lower left corner of the page.
	 *  While PDAnnotations define their bounding box without including any margin and line width,
	 *  the bounding box of a PDFBoxAnnotation includes margin and line width.
	 */
	private BoundingBox boundingBox;
	
	/**
	 *  A name which is used as title (of popups) for creating PDAnnotations
	 */
	protected String annotationName;
	
	/**
	 *  This annotation's type
	 */
	protected PDFBoxAnnotationType type;
	
	/**
	 *  The rotation angle of this annotation in degree
	 */
	protected final int angle;
	
	/**
	 *  The rotation angle as given when creating this annotation
	 */
	protected final int angleAlignment;
	
	/**
	 *  The position of the upper left corner of the overlay based on the coordinates of the graphics device.
	 */
	protected Point2D.Float transformedStartPosition;
	
	/**
	 *  The center point of rotation
	 */
	protected Point2D.Float rotationAnchor;
	
	/**
	 *  The font representing the font in overlay
	 */
	protected PDFBoxAnnotationFont font;
	
	/**
	 * The elements of the annotation
	 */
	protected PDFBoxAnnotationElement[] content;

	protected PDColor strokeColor;
	protected PDColor nonStrokeColor;
	
	/**
	 *  The image that needs to be drawn, e.g. for a stamp
	 */
	protected PDFBoxAnnotationImage image;

	/**
	 * The width of the line.
	 */
	protected final float lineWidth;

	/**
	 * Free space in every direction around the figure or text.
	 */
	protected float margin;

	/**
	 * Creates a PDFBoxAnnotation depending on the overlay
	 * @param pdfDevice with the document processed
	 * @param overlayLayer that contains the overlay
	 * @param overlay the overlay to be converted in the annotation
	 * @return the newly created PDFBoxAnnotation, or null for an unknown overlay type
	 */
	public static PDFBoxAnnotation createInstance(PDFDevice pdfDevice, final IOverlayLayer overlayLayer, final IOverlay overlay) {
		// Returns null, after a warning, for any object type not listed, including 7. The overlay
		// must implement the interface matching its object type, otherwise the cast throws
		// ClassCastException.
		PDFBoxAnnotation annoInstance = null;

		if(overlay == null){
			throw new PDFAnnotationException("Could not create instance of PDFBoxAnnotation because overlay is null.");
		}

		switch (overlay.getObjectType()) {
		case 1: // marker
			annoInstance = new PDFBoxMarkerAnnotation(pdfDevice, overlayLayer, (IMarkerOverlay) overlay);
			break;
		case 2: // comment
			annoInstance = new PDFBoxCommentAnnotation(pdfDevice, overlayLayer, (ICommentOverlay) overlay);
			break;
		case 3: // note
			annoInstance = new PDFBoxNoteAnnotation(pdfDevice, overlayLayer, (INoteOverlay) overlay);
			break;
		case 4: // arrow
			annoInstance = new PDFBoxArrowAnnotation(pdfDevice, overlayLayer, (IArrowOverlay) overlay);
			break;
		case 5: // freehand
			annoInstance = new PDFBoxFreehandAnnotation(pdfDevice, overlayLayer, (IFreehandOverlay) overlay);
			break;
		case 6: // stamp
			annoInstance = new PDFBoxStampAnnotation(pdfDevice, overlayLayer, (IStampOverlay) overlay);
			break;
		case 8: // link
			annoInstance = new PDFBoxLinkAnnotation(pdfDevice, overlayLayer, (ILinkOverlay) overlay);
			break;
		case 9: // shape
			annoInstance = new PDFBoxShapeAnnotation(pdfDevice, overlayLayer, (IShapeOverlay) overlay);
			break;
		default:
			logger.warn("Cannot create unknown annotation with object type " + overlay.getObjectType());
			break;
		}
		return annoInstance;
	}

	/**
	 * Initialization order matters here. initTypeSpecificFields, initAnnotationElements and
	 * calculateBoundingBox are abstract and run inside this constructor, so fields assigned in
	 * subclass constructors are not yet set when they run.
	 */
	protected PDFBoxAnnotation(final PDFDevice pdfDevice, final IOverlayLayer overlayLayer, final IOverlay overlay, final int rotationAngle,
							   final Point startPosition) {
		this.overlay = overlay;
		this.overlayLayer = overlayLayer;
		this.pdfDevice = pdfDevice;

		// pdfDevice must already be assigned, since defineLineWidth reads its annotation scale.
		this.lineWidth = defineLineWidth(overlay);

		this.pdfBoxInterface = (PDFBoxInterface) pdfDevice.getPDFInterface();

		type = PDFBoxAnnotationType.getByOverlayType(overlay.getObjectType());
		if(type == null){
			throw new PDFAnnotationException("Could not create PDFBoxAnnotation for overlay type value " + overlay.getObjectType() + '.');
		}
		// Requires type to be set first and the overlay to be an IInternalOverlay, otherwise the
		// cast in getAnnotationName throws.
		annotationName =  getAnnotationName();

		this.angleAlignment = rotationAngle;
		// angle is the derived value used for drawing and rotation; angleAlignment keeps the raw
		// argument.
		this.angle = PDFAnnotationCreator.calculateAngle(rotationAngle);

		// page is still null during this call; it is only assigned on the next line.
		initTypeSpecificFields();
		page =  pdfBoxInterface.getCurrentPDPage();

		transformedStartPosition = calculateStartPosition(startPosition);

		// content must be built after transformedStartPosition, and the bounding box after
		// content, because findBoundingBoxContainingAllElements reads both content and page.
		this.content = initAnnotationElements(overlay);

		boundingBox = calculateBoundingBox();

		String author = PDFAnnotationCreator.getUserName(this.overlay);
		// Null or empty user names become "Unknown", so the instance getAuthorInfo() always has a
		// non-null name.
		this.authorName = author != null && !author.isEmpty() ? author : "Unknown";

		this.creationDate = this.overlay.getCreationDate();
		this.modificationDate = this.overlay.getModificationDate();

		// Any margin assigned by initTypeSpecificFields is reset to 0 here, after the bounding box
		// has already been calculated.
		this.margin = 0;
	}

	private float defineLineWidth(final IOverlay overlay) {
		// The default width scales with the device: an annotation scale of 1.5 gives 3.0. Arrow
		// and freehand overlays use their own width as given, without that scale.
		float lineW = 2 * pdfDevice.getAnnoScale();

		if(overlay instanceof IArrowOverlay) {
			lineW = ((IArrowOverlay)overlay).getLineWidth();
		}
		else if(overlay instanceof IFreehandOverlay) {
			lineW = ((IFreehandOverlay)overlay).getLineWidth();
		}
		return lineW;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public Point2D.Float getStartPosition() {
		return transformedStartPosition;
	}

	public void setStartPosition(Point2D.Float startPosition) {
		this.transformedStartPosition = startPosition;
	}

	public Point2D.Float getRotatedStartPosition() {
		// Rotates with the derived angle, not angleAlignment.
		return transformPointByAngle(transformedStartPosition, this.angle);
	}

	public float getMargin() {
		return this.margin;
	}

	public static Point2D.Float transformPointByAngle(final Point2D.Float originalPoint, final int rotationAngle)  {
		float sx = originalPoint.x;
		float sy = originalPoint.y;
		// Only a non-zero angle goes through transformStartPoint, which takes integer points. A
		// start of 10.7/20.3 is transformed as 10/20, dropping the fractions, while angle 0 keeps
		// them.
		if(rotationAngle != 0) {
		    Point pos = PDFAnnotationCreator.transformStartPoint(new Point((int) sx, (int) sy), rotationAngle);
			sx = (float) pos.getX();
			sy = (float) pos.getY();
			logger.debug("Create rotated annotation:" + sx + '/' + sy + '/' + rotationAngle);
		}

		return new Point2D.Float(sx, sy);
	}

	public PDFBoxAnnotationFont getFont() {
		return font;
	}

	public PDFBoxAnnotationImage getImage() {
		return image;
	}

	public PDFDevice getPdfDevice() {
		return pdfDevice;
	}

    public PDFBoxAnnotationType getType() {
		return type;
	}

	/**
	 * Calculates the bounding box of the annotation. While PDAnnotations just use the extensions of the shape-elements of the annotation,
	 * the bounding box of a PDFBoxAnnotation also respects width of lines, eventually width of underline and margins (left/right/top/bottom).
	 *  Therefore the boundary box is often wider than the PDAnnotation's one.
	 *
	 * @return the bounding box (lower left x/y and upper right x/y)
	 */
	protected abstract BoundingBox calculateBoundingBox();

    /**
     * Calculates the bounding box of the annotation if not done already. While PDAnnotations just use the extensions of the shape-elements of the annotation,
     * the bounding box of a PDFBoxAnnotation also respects width of lines, eventually width of underline and margins (left/right/top/bottom).
     * Therefore the boundary box is often wider than the PDAnnotation's one.
     *
     * @return the bounding box (lower left x/y and upper right x/y)
     */
	public BoundingBox getBoundingBox() {
		// The constructor already fills boundingBox, so this recalculates only if
		// calculateBoundingBox returned null.
		if (boundingBox == null) {
			boundingBox = calculateBoundingBox();
		}
		return boundingBox;
	}

	protected IOverlay getOverlay() {
		return overlay;
	}

	protected void setPDFBoxFont(PDFBoxAnnotationFont pdfBoxAnnotationFont){
		this.font = pdfBoxAnnotationFont;
	}

	/**
	 * @return the overlay memo correctly formated
	 */
	abstract String[] getMemo();

	/**
	 * Initializes this annotation's elements <b>content</b> for the given overlay
	 *
	 * @param overlay the overlay the elements are initialized for
	 * @return the array of elements this PDFBoxAnnotation instance uses
	 */
	protected abstract PDFBoxAnnotationElement[] initAnnotationElements(IOverlay overlay);

	/**
	 * Finds the bounding box that represents the maximum width of all elements and the maximum heights of all elements
	 * @return a bounding box that marks the overall extensions of the annotation without rotation
	 */
	protected BoundingBox findBoundingBoxContainingAllElements(){

		if(content == null){
			throw new PDFAnnotationException("Could not find largest extensions of elements because elements in content were not initialized yet.");
		}

		// Minima start at the page box's upper right corner and maxima at 0. An empty content
		// therefore yields the inverted box from that corner to 0/0, and the maxima never drop
		// below 0 even if every element lies at negative coordinates.
		final float highestPossibleX = page.getBBox().getUpperRightX();
		final float highestPossibleY = page.getBBox().getUpperRightY();

		float maxX=0;
		float maxY=0;
		float minX=highestPossibleX;
		float minY=highestPossibleY;

		for (int i=0; i < content.length; i++) {
			final PDFBoxAnnotationElement element = content[i];
			if(element.getBoundingBox().getLowerLeftX() < minX) {
				minX = element.getBoundingBox().getLowerLeftX();
			}

			if(element.getBoundingBox().getLowerLeftY() < minY) {
				minY = element.getBoundingBox().getLowerLeftY();
			}

			if(element.getBoundingBox().getUpperRightX() > maxX) {
				maxX = element.getBoundingBox().getUpperRightX();
			}

            if(element.getBoundingBox().getUpperRightY() > maxY) {
            	maxY = element.getBoundingBox().getUpperRightY();
            }
		}
		
		// The calculated extensions may exceed the page's rectangle; in this case only a warning is logged
		if(maxX > highestPossibleX || maxY > highestPossibleY){
			logger.warn("The bounding box of annotation is exceeding page. MaxX =" + maxX + " , MaxY=" + maxY + ".");
		}

		BoundingBox box = new BoundingBox(minX, minY, maxX, maxY);
		return box;
	}

	/**
	 * Initializes annotation type specific fields
	 */
	protected abstract void initTypeSpecificFields();

	/**
	 * @return The annotationName is a name which is used as title (of popups) for creating PDAnnotations
	 */
	protected final String getAnnotationName() {
		return String.format(getType().getNamePattern(), ((IInternalOverlay) overlay).getTemporaryID());
	}

	/**
	 * Calculates the final position for the annotation in the page being processed.
	 *
	 * @param startPosition where for a specific annotation an annotation should be created if given, e.g. for an IMarkerOverlay the start position can be overwritten for each annotation
	 * @return the calculated start position or a 0/0 point if start position was null
	 */
	protected Point2D.Float calculateStartPosition(final Point startPosition) {
		Point2D.Float transformedStart;
		// A missing start position is treated as overlay point 0/0 and still transformed. The
		// result is the device's mapping of 0/0, not necessarily 0/0 in PDF coordinates.
		if(startPosition == null){
			logger.warn("Start position was not set for overlay " + overlay.toString() + ". It is set to 0,0 instead.");
			transformedStart = PdfBoxUtils.transformOverlayPosition(new Point(0, 0), getPdfDevice());
		}
		else{
			transformedStart = PdfBoxUtils.transformOverlayPosition(startPosition,getPdfDevice() );
		}
		return transformedStart;
	}

	/**
	 * Passes the bounding box of this annotation as overlay info to the annotation creator
	 */
	public void addOverlayInfo(){
		final BoundingBox bBox = getBoundingBox();
		PDFAnnotationCreator.addOverlayInfo(overlayLayer, overlay, bBox.getLowerLeftX(), bBox.getLowerLeftY(), bBox.getUpperRightX(), bBox.getUpperRightY());
	}

	/**
	 * Returns the generally created PDAnnotation for this annotation
	 *
	 * @return the {@link PDAnnotation} of this class
	 */
	public PDAnnotation getPDAnnotationInstance() {
		// createPDAnnotation runs on every call, always with forPrint false. The result is
		// whatever it left in pdAnnotation.
		createPDAnnotation(!PRINTED);
		return pdAnnotation;
	}

	/**
	 * Creates a PDAnnotation for this PDFBoxAnnotation
	 * @param forPrint indicates whether this annotation should be created for printing
	 */
	abstract void createPDAnnotation(boolean forPrint);

	/**
	 * Adds the PDAnnotation of the given annotation to the given page
	 * @param annotation the PDAnnotation to add
	 * @param page the PDPage to add this PDAnnotation to
	 */
	private static void addPDAnnotationToPage(final PDAnnotation annotation, final PDPage page) {
		if(annotation == null){
			throw new PDFAnnotationException("Could not add PDAnnotation because it is null.");
		}
		if(page == null){
			throw new PDFAnnotationException("Could not add PDAnnotation " + annotation.toString() + " because page to add it to is null.");
		}
		try {
			page.getAnnotations().add(annotation);
		} catch (IOException e) {
			throw new PDFAnnotationException(e);
		}
	}

	/**
	 * Draws this annotation to the pdf document
	 * @param drawToAppearanceStream Boolean if drawing should use appearance stream to draw annotation
	 */
	public void draw(final boolean drawToAppearanceStream) {
		// Uses the field directly rather than getBoundingBox(), so no lazy recalculation happens
		// here.
		try (PDFBoxStreamWriter currentStream = PDFBoxStreamWriter.createStreamWriter(boundingBox, pdfBoxInterface, drawToAppearanceStream)) {
			drawToStream(currentStream);
		} catch (IOException e) {
			throw new PDFAnnotationException(e);
		}
	}

	/**
	 * This method returns content elements of PDFBoxAnnotation. Note that the list can be empty if the PDFAnnotation is empty
	 *
	 * @return PDFBoxAnnotationElement[] or empty array
	 */
	protected PDFBoxAnnotationElement[] getContent() {
		return this.content;
	}

	/**
	 * Finds the first text element in this annotation's content.
	 * @return the first PDFBoxAnnotationTextElement in content list, if one was found, otherwise <b>null</b>
	 */
	protected PDFBoxAnnotationTextElement findFirstTextElementInContent(){
		PDFBoxAnnotationTextElement text = null;
		if(content == null){
			throw new PDFAnnotationException("Could not find text because elements in content were not initialized yet.");
		}

		// The loop stops at the first match. It returns null when no text element exists and
		// throws when content is unset.
		for (int i=0; i < content.length && text == null; i++) {
			final PDFBoxAnnotationElement element = content[i];
			if(element instanceof PDFBoxAnnotationTextElement){
				text = (PDFBoxAnnotationTextElement) element;
			}
		}
		return text;
	}

	/**
	 * Finds the first shape element in this annotation's content
	 * @return the first PDFBoxAnnotationShapeElement in content list, if one was found, otherwise <b>null</b>
	 */
	protected PDFBoxAnnotationShapeElement findFirstShapeElementInContent(){
		PDFBoxAnnotationShapeElement shapeElement = null;
		if(content == null){
			throw new PDFAnnotationException("Could not find shapeElement because elements in content were not initialized yet.");
		}

		// The loop stops at the first match. It returns null when no shape element exists and
		// throws when content is unset.
		for (int i=0; i < content.length && shapeElement == null; i++) {
			final PDFBoxAnnotationElement element = content[i];
			if(element instanceof PDFBoxAnnotationShapeElement){
				shapeElement = (PDFBoxAnnotationShapeElement) element;
			}
		}
		return shapeElement;
	}
	
	/**
	 * Draws this annotation to the appearance stream
	 *
	 * @param currentStream The PDF stream writer
	 */
	private void drawToStream(final PDFBoxStreamWriter currentStream) throws IOException {
		logger.debug("Start drawing annotation to stream.");
		PDAnnotation anno = null;

		// A PDAnnotation is built only for appearance streams. Otherwise anno stays null, and
		// because onlyAdd is false nothing is added to the page either.
		if(currentStream.isOfTypeAppearanceStream()) {
			anno = getPDAnnotationInstance();
		}

		// draw elements to the appearance stream
		drawToStream(currentStream, anno, !PRINTED, content);
	}

	/**
	 * Draws the given annotation elements.
	 * @param currentStream the stream to write to
	 * @param annotation the pdannotation
	 * @param elements the elements to draw
	 * @throws IOException if elements could not be written to stream
	 */
	protected void drawToStream(final PDFBoxStreamWriter currentStream, PDAnnotation annotation, boolean onlyAdd, final PDFBoxAnnotationElement ... elements) throws IOException {
		logger.debug("Start drawing annotation to stream.");
		if (elements == null) {
			throw new PDFAnnotationException("Could not draw elements to stream because elements are null.");
		}

		// save and restore confine the rotation to this annotation's elements, so it does not
		// carry over into later drawing on the same stream.
		currentStream.save();

		// Rotate around the anchor if this annotation supports rotation
		if (isRotatable()) {
			// rotationAnchor must be set before a rotatable annotation is drawn, otherwise this
			// throws NullPointerException.
			currentStream.rotateAroundAnchor(angle, rotationAnchor.x, rotationAnchor.y);
		}

		for (int i=0; i < elements.length; i++) {
			final PDFBoxAnnotationElement element = elements[i];
			// With an appearance stream and onlyAdd set, no element is drawn; the annotation is
			// only added to the page afterwards.
			if(currentStream.isOfTypeAppearanceStream() && onlyAdd) {
				logger.debug("Elements for annotation " + this.toString() + " are not drawn to appearance stream, the annotation is only added to pdf page.");
			}
			else {
				element.drawToStream(currentStream, false);
			}
		}

		currentStream.restore();
		
		addPDAnnotationAndSetAppearance(annotation, currentStream, onlyAdd);
		
		// Overlay info is passed on after every draw, with or without an appearance stream.
		addOverlayInfo();
	}

	private void addPDAnnotationAndSetAppearance(PDAnnotation annotation, PDFBoxStreamWriter currentStream, boolean onlyAdd) throws IOException {
		// The annotation is added to the page for an appearance stream or when onlyAdd is set. The
		// appearance is set only for an appearance stream without onlyAdd, so onlyAdd on a plain
		// stream adds the annotation without an appearance.
		if(currentStream.isOfTypeAppearanceStream() || onlyAdd) { 
			logger.debug("Add PDAnnotation " + annotation + " to stream.");
			if(annotation == null){
				throw new PDFAnnotationException("Could not add PDAnnotation to page, because it is null.");
			}

			// Uses the interface's current page at drawing time, not the page captured in the
			// constructor.
			addPDAnnotationToPage(annotation, pdfBoxInterface.getCurrentPDPage());
		}
		
		if(currentStream.isOfTypeAppearanceStream() && !onlyAdd) { 
			currentStream.setAppearanceToAnnotation(annotation);
		}
	}

	/**
	 * Returns a number that indicates how many elements should be drawn
	 * @return the number of elements
	 */
	abstract int getNumberOfElements();

	public PDFBoxInterface getPdfBoxInterface() {
		return pdfBoxInterface;
	}

	/**
	 * Rotates the given bounding box, if this annotation's angle is not 0 according to the rotation anchor of this annotation.
	 * If the angle is 0, it will return the same as given
	 *
	 * @param lowerLeftX of rectangle
	 * @param lowerLeftY of rectangle
	 * @param upperRightX of rectangle
	 * @param upperRightY of rectangle
	 * @return if this this annotation's angle is not 0, the rotated rectangle according to this annotation's rotation anchor, otherwise the same as given
	 */
	protected BoundingBox rotateBoundingBox(final float lowerLeftX, final float lowerLeftY, final float upperRightX, final float upperRightY) {
		// Converted to width and height because PDRectangle takes an origin plus a size.
		final float height = upperRightY - lowerLeftY;
		final float width = upperRightX - lowerLeftX;
		final PDRectangle rectangle = new PDRectangle(lowerLeftX, lowerLeftY, width, height);
		if (angle != 0) {
			rotateRectangle(rectangle);
		}
		return new BoundingBox(rectangle.getLowerLeftX(), rectangle.getLowerLeftY(), rectangle.getUpperRightX(), rectangle.getUpperRightY());
	}

	/**
	 * Rotates the given PDRectangle according to this annotation's rotation anchor
	 * @param rectangle the rectangle to rotate
	 */
	protected void rotateRectangle(final PDRectangle rectangle) {
		final Matrix rotationMatrix = getRotationMatrix();
		logger.debug("Rotate rectangle with rotation matrix: " + rotationMatrix.toString());
		final GeneralPath generalPath = rectangle.transform(rotationMatrix);
		// getBounds() yields an integer rectangle enclosing the path, so the rotated box snaps
		// outward to whole units. Rotating 0/0–100/50 by 90 degrees around 0/0 maps the corners to
		// 0/0, 0/100, -50/100 and -50/0, giving the box -50/0–0/100.
		final Rectangle2D rotatedRecShape = generalPath.getBounds().getFrame();
		rectangle.setLowerLeftX((float) rotatedRecShape.getMinX());
		rectangle.setLowerLeftY((float) rotatedRecShape.getMinY());
		rectangle.setUpperRightX((float) rotatedRecShape.getMaxX());
		rectangle.setUpperRightY((float) rotatedRecShape.getMaxY());
	}

	/**
	 * Returns the rotation matrix for this annotation's rotation according to its rotation anchor.
	 * @return the rotation matrix
	 */
	protected Matrix getRotationMatrix(){
		if(rotationAnchor == null){
			throw new PDFAnnotationException("Could not get rotation matrix because rotation anchor for this annotation (" + toString() + ") was not yet defined.");
		}
		// angle is in degrees, and the rotation is about rotationAnchor, not the page origin.
		return new Matrix(AffineTransform.getRotateInstance(Math.toRadians(angle), rotationAnchor.x, rotationAnchor.y));
	}

	@Override
	public String toString() {
		return "PDFBoxAnnotation{" +
				"annotationName='" + annotationName + '\'' +
				"type='" + getType() + '\'' +
				'}';
	}

	public PDPage getPage() {
		return page;
	}

	/**
	 * @return Returns the title of this annotation
	 */
	public abstract String getTitle();

	/**
	 * @return returns a user name and the creation date to display in PDF viewer
	 */
	public String getAuthorInfo(){
		return getAuthorInfo(this.authorName, this.creationDate);
	}

	/**
	 * Returns a user name and the creation date, formatted for annotations title used in PDF viewer
	 * @param userName of the creator of the annotation
	 * @param dateOfCreation of the annotation
	 * @return a user name and the creation date to display in PDF viewer
	 */
	public static String getAuthorInfo(final String userName, final Date dateOfCreation) {
		// A null userName throws here. The result is the name followed by " - " and the formatted
		// date, or the name alone when there is no date.
		final StringBuilder authorInfoText  = new StringBuilder(userName);
		if(dateOfCreation != null){
			authorInfoText.append(" - ").append(PDFDevice.formatDate(dateOfCreation));
		}
		return authorInfoText.toString();
	}

	/**
	 * @return the overlays creation date as Calendar (can be null)
	 */
	public Calendar getCreationDateAsCalendar(){
		Calendar creationDateCalendar = null;
		if(creationDate != null) {
			// A fresh Calendar in the default time zone is built on each call, so callers may
			// modify it freely.
			creationDateCalendar = Calendar.getInstance();
			creationDateCalendar.setTime(creationDate);
		}
		return creationDateCalendar;
	}

	/**
	 * @return the overlays modification date as Calendar (can be null)
	 */
	public Calendar getModificationDateAsCalendar(){
		Calendar modDateCal = null;
		if(modificationDate != null) {
			// As with the creation date, a new Calendar is built per call, and null is returned
			// when there is no modification date.
			modDateCal = Calendar.getInstance();
			modDateCal.setTime(modificationDate);
		}
		return modDateCal;
	}

	/**
	 * @return whether the elements of this annotation are rotated around the rotation anchor when drawn
	 */
	abstract boolean isRotatable();
}
