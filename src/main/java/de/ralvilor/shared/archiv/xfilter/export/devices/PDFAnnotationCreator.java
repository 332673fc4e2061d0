/*
 * Turns overlays (notes, stamps, freehand strokes, comments, arrows, markers, links and shapes)
 * into PDF output, either as PDF annotations or as graphics drawn into the page content.
 * createAnnotation stores the device and its PDF driver in static fields. It then hands PDFBox
 * drivers to PDFBoxAnnotation, or switches on the overlay's object type to one of the create
 * methods. Those methods map overlay coordinates, whose origin is the upper left, into PDF points
 * with transAnno2PDFX and transAnno2PDFY. They draw through the driver's save, rotate, path and
 * text calls and record each placed rectangle through addOverlayInfo. All helpers read the static
 * pdf and pdfDevice, so createAnnotation has to run for the current device before any of them is
 * used.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices;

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
import com.ser.blueline.ShapeType;
import com.ser.blueline.metaDataComponents.StampBorderStyle;

import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.ITextInterface;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PdfDriverFeature;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public abstract class PDFAnnotationCreator {

	private static final Log logger = BluelineUtils.getLog(PDFAnnotationCreator.class);

	/**
	 * Driver of the device passed to the latest createAnnotation call; every drawing helper writes
	 * to it.
	 */
	private static IPdf pdf;

	/**
	 * Device of the latest createAnnotation call; supplies page size, scales, image rotation, TIFF
	 * orientation and export filter settings to the coordinate and drawing helpers.
	 */
	private static PDFDevice pdfDevice;

	/**
	 * Set by the freehand paths just before addFreehandAnnotation: true for the annotation path,
	 * false for the content-stream path; read through doDrawToAppearanceStream.
	 */
	private static boolean drawToAppearanceStream;

	/**
	 * Create an annotation for the given overlay
	 * 
	 * @param ovl        overlay to add
	 * @param layer      overlay layer
	 * @param pdfDevice1 PDF device
	 */
	public static void createAnnotation(IOverlay ovl, IOverlayLayer layer, PDFDevice pdfDevice1) {
		// Both static fields are overwritten on every call, so every helper called afterwards
		// works on this device until the next call.
		pdfDevice = pdfDevice1;
		pdf = pdfDevice.pdf;
		// PDFBox drivers go through the PDFBoxAnnotation classes; every other driver goes through
		// the switch below, where each numeric object type is cast to the matching overlay
		// interface.
		if (pdf instanceof PDFBoxInterface) {
			logger.info("Create annotation with PDFBox implementation.");
			createAndDrawPDFBoxAnnotation(pdfDevice, layer, ovl);
		} else {
			logger.info("Create annotation with " + pdf.getImplementationName() + " pdf implementation other than PDFBox.");
			switch (ovl.getObjectType()) {
			case 3:
				INoteOverlay note = (INoteOverlay) ovl;
				createNoteOverlay(layer, note);
				break;
			case 6:
				IStampOverlay stamp = (IStampOverlay) ovl;
				createStampOverlay(layer, stamp);
				break;
			case 5:
				IFreehandOverlay freeHand = (IFreehandOverlay) ovl;
				createFreehandOverlay(layer, freeHand);
				break;
			case 2:
				ICommentOverlay comment = (ICommentOverlay) ovl;
				createCommentOverlay(layer, comment);
				break;
            case 4:
                IArrowOverlay arrow = (IArrowOverlay) ovl;
                createArrowOverlay(layer, arrow);
                break;
			case 1:
				IMarkerOverlay marker = (IMarkerOverlay) ovl;
				createMarkerOverlay(layer, marker);
				break;
			case 8:
				ILinkOverlay link = (ILinkOverlay) ovl;
				createLinkOverlay(layer, link);
				break;
			case 9:
				IShapeOverlay shape = (IShapeOverlay) ovl;
				createShapeOverlay(layer, shape);
				break;
			// Unknown types are only logged; nothing is drawn and no overlay info is recorded.
			default:
				logger.warn("Cannot create unknown annotation with object type " + ovl.getObjectType());
			}
		}
	}

	private static void createAndDrawPDFBoxAnnotation(PDFDevice pdfDevice, IOverlayLayer layer, IOverlay overlay) {
		PDFBoxAnnotation pdfBoxAnnotationInstance = PDFBoxAnnotation.createInstance(pdfDevice, layer, overlay);
		// The flag passed to draw is the same check the other paths use: the driver supports
		// annotations and the PDF filter asks for them.
		pdfBoxAnnotationInstance.draw(isAnnotationsSupported());
	}

	/**
	 * Create a comment overlay and draw it on the PDF
	 * 
	 * @param overlayLayer overlay layer
	 * @param comment      comment to add
	 */
	private static void createCommentOverlay(IOverlayLayer overlayLayer, ICommentOverlay comment) {
		// Start corner mapped into PDF space; both helpers get the same page height, width and
		// image rotation, so x and y describe the same point.
		float sx = transAnno2PDFX(comment.getStartPosition().x, comment.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float sy = transAnno2PDFY(comment.getStartPosition().x, comment.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());

		// The alignment gives a base angle per driver, and calculateAngle adds the TIFF
		// orientation; ITextInterface drivers also subtract the image rotation. Example: alignment
		// 1 on an ITextInterface driver gives 270, orientation 6 adds 90 for 360, which wraps to
		// 0, and an image rotation of 90 ends at -90.
		int angle = getRotationAngle(comment.getAlignment());
		angle = calculateAngle(angle);
		if (pdf instanceof ITextInterface) {
			angle -= pdfDevice.getImageRotation();
		}
		logger.debug("CreateComment:" + sx + "/" + sy + "/" + pdfDevice.getImageRotation());
		// This save and rotate are closed by the restore at the end of drawCommentText.
		pdf.save();
		pdf.rotate(angle);
		Point orgPos = null;

		// This first pass draws the text and measures it; the returned width and height size the
		// background box, and the text is drawn once more after the box so it lies above the fill.
		PDFDataContainer pdfDataContainer = drawCommentText(comment, orgPos, angle, sx, sy);

		float ex = sx + pdfDataContainer.getWidth();
		// The box bottom is one point below the text height. Example: sx 100, sy 700, width 80 and
		// height 24 give ex 180 and ey 675.
		float ey = sy - pdfDataContainer.getHeight() - 1.0f;
		// The recorded box is the unrotated one; the switch below only changes the corner used for
		// drawing.
		addOverlayInfo(overlayLayer, comment, sx, sy, ex, ey);

		if (pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
			pdf.save();
			pdf.startTransparency(comment.getOpacity());
		}
		// For quarter turns the width and height trade places and the end corner moves to the side
		// the rotated text runs. Example: angle 90, sx 100, sy 700, width 80 and height 24 give ex
		// 125 and ey 780.
		if (angle != 0) {
			switch (angle) {
			case 270:
				ex = sx - pdfDataContainer.getHeight() - 1.0f;
				ey = sy - pdfDataContainer.getWidth();
				break;
			case -90:
				ex = sx - pdfDataContainer.getHeight() + 1.0f;
				ey = sy - pdfDataContainer.getWidth();
				break;
			case -270:
				ex = sx + pdfDataContainer.getHeight() - 1.0f;
				ey = sy + pdfDataContainer.getWidth();
				break;
			case 90:
				ex = sx + pdfDataContainer.getHeight() + 1.0f;
				ey = sy + pdfDataContainer.getWidth();
				break;
			case -180:
			case 180:
				ex = sx - pdfDataContainer.getWidth();
				ey = sy + pdfDataContainer.getHeight() + 1.0f;
				break;
			default:
				break;
			}
		}

		// setColor targets both fill and stroke, so the box is filled and outlined in the
		// comment's background colour.
		Color color = comment.getBackgroundColor();
		pdf.save();
		logger.debug("Annotations not supported or not a PDFBox implementation -->draw directly to content stream");
		pdf.setColor("both", "rgb", PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
				PDFDevice.getPDFColor(color.getBlue()), 0f);
		pdf.moveTo(sx, sy);
		pdf.lineTo(ex, sy);
		pdf.lineTo(ex, ey);
		pdf.lineTo(sx, ey);
		pdf.lineTo(sx, sy);
		pdf.fillStroke();
		// Closes the transparency save from above; the following restore closes the colour save.
		if (pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
			pdf.restore();
		}
		pdf.restore();

		// Draw the text again on top of the background
		pdf.save();
		// The angle is applied again because drawCommentText restored the earlier state; its
		// closing restore balances the save just above.
		pdf.rotate(angle);
		drawCommentText(comment, orgPos, angle, sx, sy);
	}

	/**
	 * Draw a free hand overlay
	 * 
	 * @param overlayLayer overlay layer
	 * @param freeHand     overlay
	 */
	private static void createFreehandOverlay(IOverlayLayer overlayLayer, IFreehandOverlay freeHand) {

		logger.debug("Create FreehandAnno");
		// With annotations supported, only an annotation is added. Otherwise the strokes are
		// painted into the content stream, and an annotation is still added afterwards.
		if (isAnnotationsSupported()) {
			drawFreehandOverlayToAppearanceStream(overlayLayer, freeHand);
		} else {
			drawFreeHandOverlayToContentStream(overlayLayer, freeHand);
		}
	}

	private static void drawFreehandOverlayToAppearanceStream(IOverlayLayer overlayLayer, IFreehandOverlay freeHand) {
		// This constructor maps each point through transAnno2PDFX and transAnno2PDFY, so the
		// bounds are in PDF coordinates.
		ShapeBoundingRectangle shapeBoundingRectangle = new ShapeBoundingRectangle(freeHand);
		float minY = shapeBoundingRectangle.getMinY();
		float minX = shapeBoundingRectangle.getMinX();
		float maxX = shapeBoundingRectangle.getMaxX();
		float maxY = shapeBoundingRectangle.getMaxY();

		Color color = freeHand.getColor();

		drawToAppearanceStream = true;
		pdf.addFreehandAnnotation(transformSegmentPoints(freeHand.getSegments(), pdfDevice), freeHand.getMemo(), color, getUserName(freeHand));
		// Recorded as (minX, minY) to (maxX, maxY), while the content-stream path passes minX,
		// maxY, maxX, minY.
		addOverlayInfo(overlayLayer, freeHand, minX, minY, maxX, maxY);
	}

	/**
	 * Builds a new list of new arrays of the same shape, with each point mapped to PDF space and
	 * truncated to int by transformOverlayPosition. A null point throws PDFAnnotationException,
	 * and the input list is left unchanged.
	 */
	private static List<Point[]> transformSegmentPoints(List<Point[]> segments, PDFDevice pdfDevice) {
		List<Point[]> newList = new ArrayList<>();
		for (Point[] segment : segments) {
			Point[] newSegment = new Point[segment.length];
			int i = 0;
			for (Point point : segment) {
				newSegment[i] = transformOverlayPosition(point, pdfDevice);
				i++;
			}
			newList.add(newSegment);
		}
		return newList;
	}

	private static void drawFreeHandOverlayToContentStream(IOverlayLayer overlayLayer, IFreehandOverlay freeHand) {
		// The stroke is a fixed 2 pt wide with round caps, not scaled by the annotation scale.
		float linew = 2.0f;
		Color color = freeHand.getColor();

		List<Point[]> segments = freeHand.getSegments();
		// The pdflib3 option selects setRGBColorStroke; otherwise the generic setColor with a
		// colour space name is used.
		if (!pdfDevice.getConfig().getFilter().getExportFilter().getPdfFilter().isUsePdflib3()) {
			pdf.setColor("stroke", "rgb", PDFDevice.getPDFColor(color.getRed()),
					PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
		} else {
			pdf.setRGBColorStroke(PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
					PDFDevice.getPDFColor(color.getBlue()));
		}
		pdf.setLineWidth(linew);
		pdf.setLineCap(1);

		// Each segment starts a new subpath at its first point and adds a line to each later
		// point. All subpaths are stroked together once after the loop, and a one-point segment
		// only moves the pen.
		Iterator<Point[]> segmentIt = segments.iterator();
		while (segmentIt.hasNext()) {
			Point[] segmentPoints = segmentIt.next();
			for (int p = 0; p < segmentPoints.length; p++) {
				if (p == 0) {
					// movePen
					pdf.moveTo(transAnno2PDFX(segmentPoints[p].x, segmentPoints[p].y, pdfDevice.getScaledPageHeight(),
							pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation()),
							transAnno2PDFY(segmentPoints[p].x, segmentPoints[p].y, pdfDevice.getScaledPageHeight(),
									pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation()));
				} else {
					// draw line
					pdf.lineTo(transAnno2PDFX(segmentPoints[p].x, segmentPoints[p].y, pdfDevice.getScaledPageHeight(),
							pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation()),
							transAnno2PDFY(segmentPoints[p].x, segmentPoints[p].y, pdfDevice.getScaledPageHeight(),
									pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation()));
				}
			}
		}
		pdf.stroke();
		drawToAppearanceStream = false;
		pdf.addFreehandAnnotation(transformSegmentPoints(freeHand.getSegments(), pdfDevice), freeHand.getMemo(), color,
				getUserName(freeHand));
		ShapeBoundingRectangle shapeBoundingRectangle = new ShapeBoundingRectangle(freeHand);
		addOverlayInfo(overlayLayer, freeHand, shapeBoundingRectangle.getMinX(), shapeBoundingRectangle.getMaxY(), shapeBoundingRectangle.getMaxX(), shapeBoundingRectangle.getMinY());
	}

	private static void createNoteOverlay(IOverlayLayer overlayLayer, INoteOverlay note) {
		logger.debug("Create NoteAnno");
		Point start = note.getStartPosition();
		// Lines are joined with carriage returns and no trailing separator, so the array {"a",
		// "b"} becomes a, carriage return, b; an empty array gives an empty string.
		String[] texta = note.getText();
		StringBuilder buffer = new StringBuilder();
		for (int k = 0; k < texta.length; k++) {
			buffer.append(texta[k]);
			if (k != texta.length - 1) {
				buffer.append("\r");
			}
		}
		String text = buffer.toString();
		// The note area is a fixed 20 by 20 point square below and to the right of the start
		// point. Example: a start mapped to (100, 700) gives llx 100, lly 680, urx 120 and ury
		// 700.
		float llx = transAnno2PDFX(start.x, start.y, pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(),
				pdfDevice.getImageRotation());
		float lly = transAnno2PDFY(start.x, start.y, pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(),
				pdfDevice.getImageRotation()) - 20.0f;
		float urx = llx + 20.0f;
		float ury = transAnno2PDFY(start.x, start.y, pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(),
				pdfDevice.getImageRotation());
		// Fill colour is set to pure green (0, 1, 0) before the note is added.
		pdf.setColor("fill", "rgb", 0, 1, 0, 0);
		pdf.addNote(llx, lly, urx, ury, text, getUserNameAndDate(note), "Note", 0);
		addOverlayInfo(overlayLayer, note, llx, lly, urx, ury);

	}

	/**
	 * Draws a stamp overlay into the PDF and adds a stamp annotation if
	 * annotations are supported. Text lines are wrapped depending on the export
	 * filter settings.
	 * 
	 * @param overlayLayer overlay layer
	 * @param stamp        stamp overlay
	 */
	private static void createStampOverlay(IOverlayLayer overlayLayer, IStampOverlay stamp) {

		logger.debug("Create StampAnno");
		// orgPos always starts null here, so a rotated stamp always takes the mapped start point
		// as its origin.
		Point orgPos = null;
		// Closed by the restore at the end of this method; rotateStamp applies its rotation inside
		// this saved state.
		pdf.save();

		// The rotation is applied first. The start point is then turned back by
		// transformStartPoint, so the text lands on the overlay position in the rotated system.
		int angle = rotateStamp(stamp);
		float sx = transAnno2PDFX(stamp.getStartPosition().x, stamp.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float sy = transAnno2PDFY(stamp.getStartPosition().x, stamp.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());

		// Example: angle 90 and start (100, 700) give (700, -100) from transformStartPoint, the
		// same spot expressed in the rotated coordinates.
		if (angle != 0) {
			if (orgPos == null) {
				orgPos = new Point((int) sx, (int) sy);
			}
			Point pos = transformStartPoint(orgPos, angle);
			sx = (float) pos.getX();
			sy = (float) pos.getY();
			logger.debug("CreateRotatedStamp:" + sx + "/" + sy + "/" + pdfDevice.getImageRotation());
		}

		// getFontSize already includes the annotation scale; leading equals the size, so each line
		// advances by one font size.
		float fontSize = getFontSize(stamp);
		int font = getFont(stamp);
		pdf.setFont(font, fontSize);
		pdf.setValue("leading", fontSize);
		// The chosen font is also stored on the device as its current font.
		pdfDevice.currPDFFont = font;
		pdf.setFont(pdfDevice.currPDFFont, fontSize);

		Color color = stamp.getColor();
		setUnderlineOrStrikeOutParameters(stamp);
		setColorOptions(stamp);

		float startlinex = sx;
		// The first baseline sits one font size below the top edge.
		float startliney = sy - fontSize;
		pdf.setTextPos(sx, startliney);

		String[] textLines;
		// With wrapping on, the device splits the lines using the start position; otherwise the
		// stamp's own lines are used unchanged.
		if (pdfDevice.getConfig().getFilter().getExportFilter().isWrapTextInAnnotations()) {
			textLines = pdfDevice.calculateLineWrap(stamp, sx, sy);
		} else {
			textLines = stamp.getText();
		}

		// copyText fills this array with each line's measured width, which doLineCorrections uses
		// for the hand-drawn rules.
		float widths[] = new float[textLines.length];
		// -1 means no image, and copyText skips placement for a negative handle. The image is also
		// skipped when the filter says to ignore stamp images.
		int stampImage = -1;
		if (stamp.getImageData() != null && !pdfDevice.getConfig().getFilter().getExportFilter().isIgnoreImagesInStamps()) {
			stampImage = pdf.openImage("auto", "", stamp.getImageData(), stamp.getImageData().length, -1, -1, -1,
					-1, "");
		}

		// This first pass draws and measures the text before the background; the second pass after
		// the rectangle draws it again above the fill.
		PDFDataContainer pdfDataContainer = copyText(textLines, font, fontSize, widths, stampImage, stamp.getImagePos(),
				startlinex, startliney, stamp.getImageFallbackDPI());
		doLineCorrections(stamp, widths, textLines, startliney, startlinex, fontSize);

		// The border width scales with the annotation scale; for example, scale 1.5 gives 3 pt.
		float linew = 2.0f * pdfDevice.getAnnoScale();
		pdf.setLineWidth(linew);
		// Stamps with version above 258 get opacity and a filled background, both only when the
		// driver supports transparency; the matching restore is inside drawStampRectangle.
		if (stamp.getVersion() > 258 && pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
			pdf.save();
			pdf.startTransparency(stamp.getOpacity());
		}

		if (!pdfDevice.isUsePdfLib3()) {
			pdf.setColor("stroke", "rgb", PDFDevice.getPDFColor(color.getRed()),
					PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
			if (stamp.getVersion() > 258 && pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
				Color color2 = stamp.getBackgroundColor();
				pdf.setColor("fill", "rgb", PDFDevice.getPDFColor(color2.getRed()),
						PDFDevice.getPDFColor(color2.getGreen()), PDFDevice.getPDFColor(color2.getBlue()), 0f);
			}
		} else {
			pdf.setRGBColorStroke(PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
					PDFDevice.getPDFColor(color.getBlue()));
		}

		// The box spans the text width and the total height plus 2 pt below, and
		// drawStampRectangle widens it by 2 pt on each side. Example: sx 50, sy 400, width 120 and
		// height 30 give ex 170 and ey 368, drawn from x 48 to 172.
		float ex = sx + pdfDataContainer.getWidth();
		float ey = sy - pdfDataContainer.getHeight() - 2f;

		drawStampRectangle(stamp, sx, sy, ex, ey);

		addOverlayInfo(overlayLayer, stamp, sx, sy, ex, ey);

		// The stamp annotation uses the same rectangle, 2 pt wider on each side, as the drawn
		// border.
		if (isAnnotationsSupported()) {
			pdf.addStampAnnotation(sx - 2f, sy, ex + 2f, ey, stamp, font, -1);
		}
		pdf.setTextPos(sx, sy - fontSize);
		// The second pass fills a fresh widths array, which the line corrections below then use.
		widths = new float[textLines.length];
		copyText(textLines, font, fontSize, widths, stampImage, stamp.getImagePos(), startlinex, startliney,
				stamp.getImageFallbackDPI());

		doLineCorrections(stamp, widths, textLines, startliney, startlinex, fontSize);
		pdf.restore();

	}

	private static void drawStampRectangle(IStampOverlay stamp, float sx, float sy, float ex, float ey) {
		// Round caps and joins apply to both the background path and the border.
		pdf.setLineCap(1);
		pdf.setLineJoin(1);

		// The background is filled only for stamps with version above 258 on a
		// transparency-capable driver, and it is also outlined unless the style is NO_BORDER. The
		// restore closes the transparency save made in createStampOverlay.
		if (stamp.getVersion() > 258 && pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
			pdf.moveTo(sx - 2f, sy);
			pdf.lineTo(ex + 2f, sy);
			pdf.lineTo(ex + 2f, ey);
			pdf.lineTo(sx - 2f, ey);
			pdf.lineTo(sx - 2f, sy);
			if (StampBorderStyle.NO_BORDER.equals(stamp.getBorderStyle())) {
				pdf.fill();
			} else {
				pdf.fillStroke();
			}

			pdf.restore();
		}

		// The border is stroked separately whenever a border style other than NO_BORDER is set.
		if (!StampBorderStyle.NO_BORDER.equals(stamp.getBorderStyle())) {
			pdf.moveTo(sx - 2f, sy);
			pdf.lineTo(ex + 2f, sy);
			pdf.lineTo(ex + 2f, ey);
			pdf.lineTo(sx - 2f, ey);
			pdf.lineTo(sx - 2f, sy);
			pdf.stroke();
		}
	}

	/**
	 * Uses the same angle rules as comments, applies the rotation to the current graphics state
	 * and returns the angle, so the caller can map its start point into the rotated system.
	 */
	private static int rotateStamp(IStampOverlay stamp) {
		int angle = getRotationAngle(stamp.getAlignment());
		angle = calculateAngle(angle);
		if (pdf instanceof ITextInterface) {
			angle -= pdfDevice.getImageRotation();
		}
		pdf.rotate(angle);
		return angle;
	}

	private static void createLinkOverlay(IOverlayLayer overlayLayer, ILinkOverlay link) {
		logger.debug("Create link overlay");
		float sx = transAnno2PDFX(link.getStartPosition().x, link.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float sy = transAnno2PDFY(link.getStartPosition().x, link.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		// Link text always uses Helvetica at 12 pt in black, whatever the overlay's settings.
		int font = PDFDevice.findFont(pdf, "Helvetica");
		String text = link.getDescription();
		// A null, empty or whitespace-only description shows the placeholder text instead.
		if (text == null || text.trim().length() == 0) {
			text = "Hyperlink";
		}
		int fontSize = 12;
		pdf.setFont(font, fontSize);
		pdf.setValue("leading", fontSize);
		float descender = pdf.getValue("descender", font);
		Color color = Color.BLACK;
		pdf.setColor("both", "rgb", PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
				PDFDevice.getPDFColor(color.getBlue()), 0f);
		float width = pdf.stringWidth(text, font, fontSize);
		// Line height comes from the Helvetica bounding box, which is given in thousandths of the
		// font size, scaled to 12 pt.
		float fontHeight = (PDType1Font.HELVETICA.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0f) * fontSize;

		// Example: a descender of -0.2 gives textmovey = (1 - 0.1) * 12 = 10.8, so the baseline
		// sits 10.8 pt below the start point.
		float textmovey = (1.0f + descender / 2.0f) * fontSize;
		float startliney = sy - textmovey;
		float startlinex;

		// Text narrower than 24 pt starts at the start point; wider text is centred on a point 12
		// pt to its right. Example: width 60 gives startlinex = sx + 12 - 30 = sx - 18.
		if (width < 24) {
			startlinex = sx;
		} else {
			startlinex = sx + 12.0f - width / 2.0f;
		}
		pdf.setTextPos(startlinex, startliney);
		pdf.show(text);
		logger.debug("Created link overlay text at " + startlinex + " | " + startliney);
		logger.debug("Font Height: " + fontHeight);

		// The clickable area runs from half a line below the baseline to one line above it and
		// spans the text width.
		float[] definingBoundingRectCorners = new float[] { startlinex, startliney - fontHeight / 2.0f,
				startlinex + width, startliney + fontHeight };
		logger.debug("Create link overlay within following rectangle: Lower left corner: "
				+ definingBoundingRectCorners[0] + '|' + definingBoundingRectCorners[1] + " and UpperRightCorner: "
				+ definingBoundingRectCorners[2] + '|' + definingBoundingRectCorners[3]);

		pdf.addLinkAnnotation(definingBoundingRectCorners[0], definingBoundingRectCorners[1],
				definingBoundingRectCorners[2], definingBoundingRectCorners[3], link.getAdditionalText(), link.getURL(),
				getUserName(link));
		// The recorded box runs from the baseline up to the mapped start y, not over the clickable
		// rectangle.
		addOverlayInfo(overlayLayer, link, startlinex, startliney, startlinex + width, sy);
	}

	private static void createShapeOverlay(IOverlayLayer overlayLayer, IShapeOverlay shape) {
		// Other shape types are only logged; the code below treats every shape as the rectangle
		// between its start and end points.
		if (!ShapeType.RECTANGLE.equals(shape.getShapeType())) {
			logger.warn("ShapeOverlays of type " + shape.getShapeType() + " are not supported yet.");
		}
		float sx = transAnno2PDFX(shape.getStartPosition().x, shape.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float sy = transAnno2PDFY(shape.getStartPosition().x, shape.getStartPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float ex = transAnno2PDFX(shape.getEndPosition().x, shape.getEndPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		float ey = transAnno2PDFY(shape.getEndPosition().x, shape.getEndPosition().y, pdfDevice.getScaledPageHeight(),
				pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
		Color color = shape.getLineColor();

		// With annotations, a square annotation is added and recorded. Otherwise a 1 pt outline is
		// stroked in the line colour, and no overlay info is recorded.
		if (isAnnotationsSupported()) {
			pdf.addSquareAnnotation(sx, sy, ex, ey, shape.getMemo(), color, getUserName(shape));
			addOverlayInfo(overlayLayer, shape, sx, sy, ex, ey);
		} else {
			color = shape.getLineColor();
			pdf.setColor("both", "rgb", PDFDevice.getPDFColor(color.getRed()),
					PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
			pdf.setLineWidth(1.0f);
			pdf.moveTo(sx, sy);
			pdf.lineTo(ex, sy);
			pdf.lineTo(ex, ey);
			pdf.lineTo(sx, ey);
			pdf.lineTo(sx, sy);
			pdf.stroke();
		}
	}

	private static void createMarkerOverlay(IOverlayLayer overlayLayer, IMarkerOverlay marker) {
		// Annotation path: the area is recorded first, then a marker annotation with opacity 0.9
		// is added.
		if (isAnnotationsSupported()) {
			float sx = transAnno2PDFX(marker.getStartPosition().x, marker.getStartPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float sy = transAnno2PDFY(marker.getStartPosition().x, marker.getStartPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float ex = transAnno2PDFX(marker.getEndPosition().x, marker.getEndPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float ey = transAnno2PDFY(marker.getEndPosition().x, marker.getEndPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			addOverlayInfo(overlayLayer, marker, sx, sy, ex, ey);
			Color color = marker.getColor();
			pdf.addMarkerAnnotation(sx, sy, ex, ey, marker.getMemo(), color, 0.9f, getUserName(marker));
		} else {
			// Drawn path: with transparency, the rectangle is filled and stroked inside a saved
			// state with transparency started. Without it, only the outline is stroked and the
			// area is hatched with diagonal lines.
			if (pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
				pdf.save();
				pdf.startTransparency();
			}

			logger.debug("Create MarkerAnno");
			float linew = 1.0f;
			Color color = marker.getColor();
			if (!pdfDevice.isUsePdfLib3()) {
				String fstype;
				// Fill is targeted as well only when the rectangle will be filled, that is, when
				// transparency is supported.
				if (pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
					fstype = "both";
				} else {
					fstype = "stroke";
				}
				pdf.setColor(fstype, "rgb", PDFDevice.getPDFColor(color.getRed()),
						PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
			} else {
				pdf.setRGBColorStroke(PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
						PDFDevice.getPDFColor(color.getBlue()));
			}
			pdf.setLineWidth(linew);
			pdf.setLineCap(1);
			pdf.setLineJoin(1);
			float sx = transAnno2PDFX(marker.getStartPosition().x, marker.getStartPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float sy = transAnno2PDFY(marker.getStartPosition().x, marker.getStartPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float ex = transAnno2PDFX(marker.getEndPosition().x, marker.getEndPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float ey = transAnno2PDFY(marker.getEndPosition().x, marker.getEndPosition().y,
					pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());

			pdf.moveTo(sx, sy);
			pdf.lineTo(ex, sy);
			pdf.lineTo(ex, ey);
			pdf.lineTo(sx, ey);
			pdf.lineTo(sx, sy);
			if (!pdf.isSupported(PdfDriverFeature.TRANSPARENCY)) {
				pdf.stroke();
				boolean exit = false;
				// The corners are normalised so that (sx, sy) is top left and (ex, ey) is bottom
				// right before hatching.
				if (sx > ex) {
					float tmp = sx;
					sx = ex;
					ex = tmp;
				}
				if (sy < ey) {
					float tmp = sy;
					sy = ey;
					ey = tmp;
				}
				// p1 walks right along the top edge and then down the right edge, and p2 walks
				// down the left edge and then along the bottom, each 40 pt per step. A clipped
				// step carries its remainder around the corner, so each line between them runs at
				// 45 degrees.
				float p1x = sx;
				float p1y = sy;
				float p2x = sx;
				float p2y = sy;
				// Example: a box from (0, 100) to (100, 40) gets the lines (40,100)-(0,60),
				// (80,100)-(20,40) and (100,80)-(60,40), then a zero-length one at the corner. The
				// next step passes the bottom and returns from the method.
				while (!exit) {
					if (p1x < ex) {
						p1x += 40f;
						if (p1x > ex) {
							p1y -= p1x - ex;
							p1x = ex;
						}
					} else {
						p1y -= 40f;
					}
					if (p2y > ey) {
						p2y -= 40f;
						if (p2y < ey) {
							p2x += ey - p2y;
							p2y = ey;
						}
					} else {
						p2x += 40f;
					}
					if (p1y < ey || p2x > ex) {
						return;
					}
					pdf.moveTo(p1x, p1y);
					pdf.lineTo(p2x, p2y);
					pdf.stroke();
				}
			} else {
				pdf.fillStroke();
				pdf.restore();
			}
		}
	}

    private static void createArrowOverlay(IOverlayLayer overlayLayer, IArrowOverlay arrow) {
        logger.debug("Create ArrowAnno");
        float startx = transAnno2PDFX(arrow.getStartPosition().x, arrow.getStartPosition().y,
                pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
        float starty = transAnno2PDFY(arrow.getStartPosition().x, arrow.getStartPosition().y,
                pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
        float endx = transAnno2PDFX(arrow.getEndPosition().x, arrow.getEndPosition().y, pdfDevice.getScaledPageHeight(),
                pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
        float endy = transAnno2PDFY(arrow.getEndPosition().x, arrow.getEndPosition().y, pdfDevice.getScaledPageHeight(),
                pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
        float linew = 2.0f;
        Color color = arrow.getColor();
        // The start and end points are recorded before either branch, so both the annotation and
        // the drawn arrow are listed.
        addOverlayInfo(overlayLayer, arrow, startx, starty, endx, endy);
        if (isAnnotationsSupported()) {
            pdf.addArrowAnnotation(startx, starty, endx, endy, arrow.getMemo(), color, getUserName(arrow));
        } else {
            pdf.setLineWidth(linew);
            pdf.setLineCap(1);
            if (!pdfDevice.getConfig().getFilter().getExportFilter().getPdfFilter().isUsePdflib3()) {
                pdf.setColor("stroke", "rgb", PDFDevice.getPDFColor(color.getRed()),
                        PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
            } else {
                pdf.setRGBColorStroke(PDFDevice.getPDFColor(color.getRed()),
                        PDFDevice.getPDFColor(color.getGreen()),
                        PDFDevice.getPDFColor(color.getBlue()));
            }
            logger.debug("Draw arrow from: " + startx + " | " + starty);
            logger.debug("Draw arrow to: " + endx + " | " + endy);
            pdf.moveTo(startx, starty);
            pdf.lineTo(endx, endy);
            pdf.stroke();
            // Two 15 pt head strokes leave the end point, 20 degrees to either side of the angle
            // PDFDevice.getAngle returns for the start and end points.
            double angle = PDFDevice.getAngle(startx, starty, endx, endy);
            pdf.moveTo(endx, endy);
            pdf.lineTo((float) (endx + 15 * Math.cos(angle + PDFDevice.toRadians(20))),
                    (float) (endy + 15 * Math.sin(angle + PDFDevice.toRadians(20))));
            pdf.stroke();
            pdf.moveTo(endx, endy);
            pdf.lineTo((float) (endx + 15 * Math.cos(angle + PDFDevice.toRadians(-20))),
                    (float) (endy + 15 * Math.sin(angle + PDFDevice.toRadians(-20))));
            pdf.stroke();
        }

    }

	/**
	 * Rules are drawn by hand only for ITextInterface drivers. Each line gets a 0.5 pt stroke as
	 * wide as its measured width, and both positions move down one font size per line. Example:
	 * baseline 700 at size 12 puts underlines at 698, 686 and so on, and strike-outs at 704, 692
	 * and so on.
	 */
	private static void doLineCorrections(ICommentOverlay comment, float[] widths, String[] text, float startliney,
			float startlinex, float fontSize) {
		if (pdf instanceof ITextInterface && (comment.getStrikeOut() || comment.getUnderline())) {
			// We have to draw all underlines by hand...
			float posyUnderline = 0, posyStrikeout = 0;
			if (comment.getUnderline()) {
				posyUnderline = startliney - 2;
			}

			if (comment.getStrikeOut()) {
				posyStrikeout = startliney + (fontSize / 3);
			}
			pdf.setLineWidth(.5f);
			for (int k = 0; k < text.length; k++) {
				if (comment.getStrikeOut()) {
					// Strike out
					pdf.moveTo(startlinex, posyStrikeout);
					pdf.lineTo(startlinex + widths[k], posyStrikeout);
					pdf.stroke();
					posyStrikeout -= fontSize;
				}
				if (comment.getUnderline()) {
					// Underline
					pdf.moveTo(startlinex, posyUnderline);
					pdf.lineTo(startlinex + widths[k], posyUnderline);
					pdf.stroke();
					posyUnderline -= fontSize;
				}
			}
		}
	}

	/**
	 * Shows each line from the current text position and returns the widest line or image width
	 * together with the summed height. widths must hold at least text.length entries, since
	 * widths[k] receives each line's measured width. Height grows by floor(fontSize) per line;
	 * three lines at 10.5 pt give 30.
	 */
	private static PDFDataContainer copyText(String[] text, int font, float fontSize, float[] widths, int stampImage,
			int imagePos, float sx, float sy, int imageFallbackDPI) {
		PDFDataContainer pdfDataContainer = new PDFDataContainer();
		float maxWidth = 0, height = 0;
		int image = stampImage;
		int textPos = 0;
		boolean useShowText = true;
		for (int k = 0; k < text.length; k++) {
			boolean imageAdded = false;
			// The image is placed once, before the first line whose character offset reaches
			// imagePos, counting each line's length plus two. Example: lines ab and cd with
			// imagePos 4 have offsets 0 and 4, so the image goes before the second line.
			if (image > -1 && textPos >= imagePos) {
				// Draw the image at the current text position
				float imageWidth = pdf.getValue("imagewidth", image);
				float imageHeight = pdf.getValue("imageheight", image);
				float dpix = pdf.getValue("resx", image);
				float dpiy = pdf.getValue("resy", image);
				float scale = 1.0f;
				// The scale turns image pixels into points: 72 over the fallback DPI when neither
				// resolution is positive, otherwise 72 over the x resolution when it is positive,
				// times the annotation scale; in other cases it stays 1. Example: 300 dpi at scale
				// 1 gives 0.24, so 600 px become 144 pt.
				if (dpix <= 0 && dpiy <= 0 && imageFallbackDPI > 0) {
					scale = (72 / (float) imageFallbackDPI) * pdfDevice.getAnnoScale();
					imageWidth *= scale;
					imageHeight *= scale;
				} else if (dpix > 0) {
					scale = (72 / dpix) * pdfDevice.getAnnoScale();
					imageWidth *= scale;
					imageHeight *= scale;
				}

				maxWidth = Math.max(maxWidth, imageWidth);
				height += imageHeight;
				// The image sits at the accumulated height, lifted by 0.8 of the floored font
				// size, and the text position moves just below it.
				pdf.placeImage(image, sx, (float) (sy - height + Math.floor(fontSize) * 0.8), scale, scale);
				pdf.setTextPos(sx, sy - height);

				// An empty line at the image's position adds no height and is not shown, so the
				// image takes its place.
				if (!"".equals(text[k])) {
					height += (float) Math.floor(fontSize);
				}
				image = -1;
				imageAdded = true;
				useShowText = true;
			} else {
				height += (float) Math.floor(fontSize);
			}
			textPos += text[k].length() + 2; // Text + CRLF
			if (!imageAdded || !"".equals(text[k])) {
				// After the start or an image, show begins the line at the new text position;
				// later lines use continueText.
				if (useShowText) {
					pdf.show(text[k]);
					useShowText = false;
				} else {
					pdf.continueText(text[k]);
				}
			}
			// Width is measured for every line, including an empty one replaced by an image.
			float width = pdf.stringWidth(text[k], font, fontSize);
			widths[k] = width;
			maxWidth = Math.max(maxWidth, width);
		}
		pdfDataContainer.setHeight(height);
		pdfDataContainer.setWidth(maxWidth);
		return pdfDataContainer;
	}

	/**
	 * Gets the rotation angle used for insertion of overlays into PDF page.
	 * 
	 * @param val alignment of the overlay
	 * @return the angle used for rotation
	 */
	public static int getRotationAngle(int val) {
		// PDFBox (matched by implementation name) and ITextInterface drivers map alignment 1, 2
		// and 4 to 270, 180 and 90, and anything else to 0. pdflib6 and pdflib7 give those values
		// when the device's pdflib rotation is 0 or 180, and 90, 0, 270 and 180 otherwise. Other
		// or null drivers give 0.
		if (pdf != null && ("de.ralvalix.pdf.PDFBoxInterface".equals(pdf.getImplementationName())
				|| pdf instanceof ITextInterface)) {
			switch (val) {
			case 1:
				return 270;
			case 2:
				return 180;
			case 4:
				return 90;
			default:
				return 0;
			}
		} else if (pdf != null && "de.ralvalix.pdf.pdflib7".equals(pdf.getImplementationName())
				|| pdf != null && "de.ralvalix.pdf.pdflib6".equals(pdf.getImplementationName())) {
			// pdfLib has another definition of rotation...
			switch (val) {
			case 1:
				if (pdfDevice.getPdflibRotation() == 0 || pdfDevice.getPdflibRotation() == 180) {
					return 270;
				}
				return 90;
			case 2:
				if (pdfDevice.getPdflibRotation() == 0 || pdfDevice.getPdflibRotation() == 180) {
					return 180;
				}
				return 0;
			case 4:
				if (pdfDevice.getPdflibRotation() == 0 || pdfDevice.getPdflibRotation() == 180) {
					return 90;
				}
				return 270;
			default:
				if (pdfDevice.getPdflibRotation() == 0 || pdfDevice.getPdflibRotation() == 180) {
					return 0;
				}
				return 180;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Calculates the comment font to be used for the PDF
	 * 
	 * @param comment comment overlay
	 * @return PDF font number
	 */
	public static int getFont(ICommentOverlay comment) {
		// Lookup order: the name as given (or the default name when blank), then, if that fails
		// and the name has spaces, the name with all whitespace removed. Only that retry can
		// return early, and otherwise the result comes from the device's translated name with bold
		// and italic. Lookup errors are only logged.
		String fn = comment.getFontName();
		if (fn == null || "".equals(fn.trim())) {
			fn = "#DEFAULT_FONT#";
		}

		int val = -1;
		try {
			val = pdf.findFont(fn, "host", 0);
		} catch (Exception e) {
			logger.debug("Could not find font " + fn, e);
		}
		if (val <= -1 && fn.contains(" ")) {
			String shortFN = PDFDevice.WHITESPACE_PATTERN.matcher(fn).replaceAll("");
			try {
				// Try to find font without whitespace
				val = pdf.findFont(shortFN, "host", 0);
			} catch (Exception e) {
				logger.debug("Error while trying to find font " + shortFN, e);
			}
			if (val > -1) {
				return val;
			}
		}

		String fontName = pdfDevice.translateFont(fn, PDFDevice.isCommentFontBold(comment), comment.isItalic());
		return PDFDevice.findFont(pdf, fontName);
	}

	/**
	 * @param comment comment overlay
	 * @return the PDFont for the comment font
	 */
	public PDFont getPDFont(ICommentOverlay comment) {
		// The cast makes this work only with PDFBox drivers; other drivers raise
		// ClassCastException. It relies on the driver stored by createAnnotation.
		int fontNumber = getFont(comment);
		return ((PDFBoxInterface) pdf).getPDFont(fontNumber);
	}

	/**
	 * @param baseAngle rotation angle from ICommentOverlay
	 * @return given angle plus TIFF orientation
	 */
	public static int calculateAngle(int baseAngle) {
		// Orientations 5 and 6 add 90, 3 and 4 add 180, and 7 and 8 add 270, and the sum is
		// brought back below 360; orientations up to 2 return the angle unchanged. Example: 270
		// with orientation 8 gives 540, wrapped to 180.
		int angle = baseAngle;
		if (pdfDevice.getTiffOrientation() > 2) {
			if (pdfDevice.getTiffOrientation() == 6 || pdfDevice.getTiffOrientation() == 5) {
				angle += 90;
			} else if (pdfDevice.getTiffOrientation() == 3 || pdfDevice.getTiffOrientation() == 4) {
				angle += 180;
			} else if (pdfDevice.getTiffOrientation() == 7 || pdfDevice.getTiffOrientation() == 8) {
				angle += 270;
			}
			if (angle >= 360) {
				angle -= 360;
			}
			if (angle < 0) {
				angle += 360;
			}
		}
		return angle;
	}

	/**
	 * Convert the x coordinate of an annotation position (origin is upper left
	 * corner) to an x coordinate in a PDF (origin is lower left corner)
	 * 
	 * @param srcX       x coordinate position
	 * @param srcY       y coordinate position
	 * @param pageHeight PDF page height
	 * @param pageWidth  PDF page width
	 * @param rotation   rotation for which to adjust
	 * @return x position for PDF
	 */
	public static float transAnno2PDFX(double srcX, double srcY, float pageHeight, float pageWidth, int rotation) {
		// Orientations 5 to 8 swap the source axes before mapping.
		double valx;
		double valy;
		if (pdfDevice.getTiffOrientation() == 5 || pdfDevice.getTiffOrientation() == 6
				|| pdfDevice.getTiffOrientation() == 8 || pdfDevice.getTiffOrientation() == 7) {
			valx = srcY;
			valy = srcX;
		} else {
			valx = srcX;
			valy = srcY;
		}
		// When isFaksimPage is true, 90 and 270 are handled as no rotation, with the page width
		// and height swapped.
		if (pdfDevice.isFaksimPage() && (rotation == 270 || rotation == 90)) {
			// exchange height and width
			rotation = 0;
			float temp = pageHeight;
			pageHeight = pageWidth;
			pageWidth = temp;
		}

		// Source units times 0.06 times the device scale over the annotation scale give points.
		// Rotations 90 and 270 take the source y, and 180 and 270 measure from the far edge.
		// Example: rotation 0, x 1000 and both scales 1 give about 60.
		float result;

		// 0.05999999865889549 is the float value 0.06 widened to double
		if (rotation == 0) {
			// Normal calculation
			result = (float) (valx * 0.05999999865889549 * pdfDevice.getScaleX() / pdfDevice.getAnnotationScaleX());

		} else if (rotation == 90) {
			result = ((float) ((valy) * 0.05999999865889549)) * pdfDevice.getScaleY() / pdfDevice.getAnnotationScaleY();
		} else if (rotation == 180) {
			result = pageWidth - ((float) ((valx) * 0.05999999865889549))
					* pdfDevice.getScaleX() / pdfDevice.getAnnotationScaleX();
		} else if (rotation == 270) {
			result = pageHeight - ((float) ((valy) * 0.05999999865889549))
					* pdfDevice.getScaleY() / pdfDevice.getAnnotationScaleY();
		} else {
			logger.debug("Use default x-definition for rotation:" + rotation);
			result = (float) (valx * 0.05999999865889549 * pdfDevice.getScaleX() / pdfDevice.getAnnotationScaleY());
		}

		// Orientations 3 to 6 mirror the result against the page width.
		if (pdfDevice.getTiffOrientation() == 5 || pdfDevice.getTiffOrientation() == 6
				|| pdfDevice.getTiffOrientation() == 3 || pdfDevice.getTiffOrientation() == 4) {
			result = pageWidth - result;
		}

		return result;
	}

	/**
	 * Convert the y coordinate of an AnnoSys annotation position (origin is upper
	 * left corner) to a y coordinate in a PDF (origin is lower left corner)
	 * 
	 * @param srcX       x coordinate position
	 * @param srcY       y coordinate position
	 * @param pageHeight PDF page height
	 * @param pageWidth  PDF page width
	 * @param rotation   rotation for which to adjust
	 * @return y position for PDF
	 */
	public static float transAnno2PDFY(double srcX, double srcY, float pageHeight, float pageWidth, int rotation) {
		// Uses the same axis swap and isFaksimPage handling as transAnno2PDFX, so both coordinates
		// of a point agree.
		double valx;
		double valy;
		if (pdfDevice.getTiffOrientation() == 5 || pdfDevice.getTiffOrientation() == 6
				|| pdfDevice.getTiffOrientation() == 8 || pdfDevice.getTiffOrientation() == 7) {
			valx = srcY;
			valy = srcX;
		} else {
			valx = srcX;
			valy = srcY;
		}
		if (pdfDevice.isFaksimPage() && (rotation == 270 || rotation == 90)) {
			// exchange height and width
			rotation = 0;
			float temp = pageHeight;
			pageHeight = pageWidth;
			pageWidth = temp;
		}

		float result;
		// Rotation 0 flips the axis because overlay y grows downward: y 1000 with page height 842
		// and scales 1 gives 842 - 60 = 782.
		if (rotation == 0) {
			result = (float) (pageHeight - (valy * 0.05999999865889549) * pdfDevice.getScaleY() / pdfDevice.getAnnotationScaleY());
		} else if (rotation == 90) {
			result = (float) ((valx * 0.05999999865889549)) * pdfDevice.getScaleX() / pdfDevice.getAnnotationScaleX();
		} else if (rotation == 180) {
			result = ((float) ((valy) * 0.05999999865889549)) * pdfDevice.getScaleY() / pdfDevice.getAnnotationScaleY();
		} else if (rotation == 270) {
			result = pageWidth - ((float) ((valx) * 0.05999999865889549))
					* pdfDevice.getScaleX() / pdfDevice.getAnnotationScaleX();
		} else {
			// Default (no rotation)
			logger.debug("Use default y-definition for rotation:" + rotation);
			result = pageHeight
					- (float) (valy * pdfDevice.getScaleY() * 0.05999999865889549) * pdfDevice.getScaleY()
							/ pdfDevice.getAnnotationScaleY();
		}

		// Orientations 3, 4, 7 and 8 mirror the result against the page height.
		if (pdfDevice.getTiffOrientation() == 7 || pdfDevice.getTiffOrientation() == 8
				|| pdfDevice.getTiffOrientation() == 3 || pdfDevice.getTiffOrientation() == 4) {
			result = pageHeight - result;
		}

		return result;
	}

	/**
	 * Sizes within 0.1 of zero default to 10, and negative sizes become positive with a factor of
	 * 72/96, so -16 gives 12. The result is then multiplied by the annotation scale, and overlay
	 * types with no size branch start at the default 10.
	 */
	public static float getFontSize(IOverlay overlay) {
		float fontSize = 0f;
		if (overlay instanceof ICommentOverlay) {
			fontSize = ((ICommentOverlay) overlay).getFontSize();
		} else if (overlay instanceof IStampOverlay) {
			fontSize = ((IStampOverlay) overlay).getFontSize();
		}

		if (fontSize < 0.1 && fontSize > -0.1) {
			fontSize = 10f;
		}
		// Negative sizes are converted with a factor of 72/96
		if (fontSize < 0) {
			fontSize = (-72f * fontSize) / 96;
		}
		return fontSize * pdfDevice.getAnnoScale();
	}

	/**
	 * Calculates org point in PDF without rotation
	 * 
	 * @param org start point
	 * @param rot rotation
	 * @return start point without rotation
	 */
	public static Point transformStartPoint(Point org, int rot) {
		// Rotates the point by -rot degrees about the origin using polar form and rounds to int;
		// the origin itself is returned as (0, 0). The quadrant corrections move the atan angle,
		// which only covers -90 to 90 degrees, to the right half-plane. Example: rot 180 turns
		// (100, 50) into (-100, -50).
		double theta = Math.PI / 180 * rot;

		// 0,0 Punkt
		if (BluelineUtils.isDoubleEqual(org.getX(), 0) && BluelineUtils.isDoubleEqual(org.getY(), 0)) {
			return new Point(0, 0);
		}

		// Orginal Winkel
		double orgAngel;
		if (BluelineUtils.isDoubleEqual(org.getX(), 0)) {
			if (org.getY() > 0) {
				orgAngel = Math.PI / 2.0;
			} else {
				orgAngel = -Math.PI / 2.0;
			}
		} else {
			orgAngel = Math.atan(org.getY() / org.getX());
		}

		// Winkelkorrketuren in den anderen Qudranten
		if (((org.getX() < 0) && (org.getY() >= 0)) || ((org.getX() < 0) && (org.getY() < 0))) {
			orgAngel += Math.PI;
		} else if ((org.getX() >= 0) && (org.getY() < 0)) {
			orgAngel += 2 * Math.PI;
		}

		double length = Math.sqrt(org.getX() * org.getX() + org.getY() * org.getY());
		double newAngel = orgAngel - theta;
		double x = (length * Math.cos(newAngel));
		double y = (length * Math.sin(newAngel));
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/**
	 * Every call sets both parameters to true or false, so no value from an earlier overlay stays
	 * in effect.
	 */
	private static void setUnderlineOrStrikeOutParameters(ICommentOverlay comment) {
		if (comment.getUnderline()) {
			pdf.setParameter("underline", "true");
		} else {
			pdf.setParameter("underline", "false");
		}
		if (comment.getStrikeOut()) {
			pdf.setParameter("strikeout", "true");
		} else {
			pdf.setParameter("strikeout", "false");
		}
	}

	/**
	 * Sets the text colour for fill and stroke, through setRGBColor when the pdflib3 option is on.
	 * The returned colour is not used by the callers here.
	 */
	private static Color setColorOptions(ICommentOverlay comment) {
		Color color = comment.getColor();

		if (!pdfDevice.getConfig().getFilter().getExportFilter().getPdfFilter().isUsePdflib3()) {
			pdf.setColor("both", "rgb", PDFDevice.getPDFColor(color.getRed()),
					PDFDevice.getPDFColor(color.getGreen()), PDFDevice.getPDFColor(color.getBlue()), 0f);
		} else {
			pdf.setRGBColor(PDFDevice.getPDFColor(color.getRed()), PDFDevice.getPDFColor(color.getGreen()),
					PDFDevice.getPDFColor(color.getBlue()));
		}
		return color;
	}

	/**
	 * The driver feature and the export filter's create-annotations option must both be on.
	 */
	private static boolean isAnnotationsSupported() {
		return pdf.isSupported(PdfDriverFeature.PDF_ANNOTATIONS)
				&& pdfDevice.getConfig().getFilter().getExportFilter().getPdfFilter().isCreatePdfAnnotations();
	}

	/**
	 * Expects the caller to have saved and rotated the graphics state, and ends with restore, so
	 * every call must follow a save. Returns the text block's width and height from copyText, with
	 * the first baseline textmovey below the rotated start point.
	 */
	private static PDFDataContainer drawCommentText(ICommentOverlay comment, Point orgPosition, int angle, float startX, float startY) {

		float sx = startX;
		float sy = startY;
		Point orgPos = orgPosition;
		if (angle != 0) {
			if (orgPos == null) {
				orgPos = new Point((int) sx, (int) sy);
			}
			Point pos = transformStartPoint(orgPos, angle);
			sx = (float) pos.getX();
			sy = (float) pos.getY();
			logger.debug("CreateRotatedComment:" + sx + "/" + sy + "/" + pdfDevice.getImageRotation());
		}

		float fontSize = getFontSize(comment);

		int font = getFont(comment);
		pdf.setFont(font, fontSize);
		pdf.setValue("leading", fontSize);

		setColorOptions(comment);
		setUnderlineOrStrikeOutParameters(comment);

		float textmovey = (1.0f + pdf.getValue("descender", font) / 2.f) * fontSize;

		float startlinex = sx;
		float startliney = sy - textmovey;
		pdf.setTextPos(sx, sy - textmovey);

		String[] text;
		if (pdfDevice.getConfig().getFilter().getExportFilter().isWrapTextInAnnotations()) {
			text = pdfDevice.calculateLineWrap(comment, sx, sy);
		} else {
			text = comment.getText();
		}
		float[] widths = new float[text.length];

		// -1 as the image handle means no image is placed.
		PDFDataContainer pdfDataContainer = copyText(text, font, fontSize, widths, -1, 0, startlinex, startliney, -1);

		doLineCorrections(comment, widths, text, startliney, startlinex, fontSize);
		pdf.restore();
		return pdfDataContainer;
	}

	protected static String getUserNameAndDate(IOverlay o) {
		// Appends the modification date, or the creation date when there is none, after a dash;
		// with neither date, only the user name is returned.
		String result = getUserName(o);
		if (o.getModificationDate() != null) {
			result += " - " + PDFDevice.formatDate(o.getModificationDate());
		} else if (o.getCreationDate() != null) {
			result += " - " + PDFDevice.formatDate(o.getCreationDate());
		}
		return result;
	}

	/**
	 * Get the modifying user, or if the field is not filled, the creating user
	 * 
	 * @param o overlay
	 * @return user name
	 */
	public static String getUserName(IOverlay o) {
		// A null, empty or blank modifying user falls back to the creating user, which may itself
		// be null.
		return (o.getModifyingUser() != null && o.getModifyingUser().trim().length() > 0) ? o.getModifyingUser() : o.getCreatingUser();
	}

	/**
	 * Add overlay information containing the specific positions and references to
	 * the overlay to the overlay info list
	 * 
	 * @param overlayLayer overlay layer
	 * @param overlay      overlay to get data from
	 * @param sx           x position start
	 * @param sy           y position start
	 * @param ex           x position end
	 * @param ey           y position end
	 */
	public static void addOverlayInfo(IOverlayLayer overlayLayer, IOverlay overlay, float sx, float sy, float ex, float ey) {
		// Nothing is recorded when the device has no overlay info list.
		if (pdfDevice.getOverlayInfos() != null) {
			OverlayInfo overlayInfo = new OverlayInfo(overlayLayer, overlay, sx, sy, ex, ey);
			pdfDevice.getOverlayInfos().add(overlayInfo);
		}
	}

	public static Point transformOverlayPosition(Point position, PDFDevice pdfDevice) {
		if (position == null) {
			throw new PDFAnnotationException("Could not transform position because it is null");
		}
		// Both coordinates are truncated toward zero; for example, 59.9 becomes 59.
		int ulx = (int) transAnno2PDFX(position.x, position.y, pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(),
				pdfDevice.getImageRotation());
		int uly = (int) transAnno2PDFY(position.x, position.y, pdfDevice.getScaledPageHeight(), pdfDevice.getScaledPageWidth(),
				pdfDevice.getImageRotation());
		return new Point(ulx, uly);
	}

	/**
	 * Returns the flag set by the latest freehand overlay; it is false before any freehand
	 * overlay, as static booleans start false.
	 */
	public static boolean doDrawToAppearanceStream() {
		return drawToAppearanceStream;
	}

	/**
	 * Axis-aligned bounds of all points in all segments, in PDF coordinates.
	 */
	public static class ShapeBoundingRectangle {

		private float minY;

		private float minX;

		private float maxX;

		private float maxY;

		public ShapeBoundingRectangle(IFreehandOverlay freeHand) {
			calculateMinsAndMaxs(freeHand.getSegments(), false);
		}

		/**
		 * areTransformed true means the points are already PDF coordinates and are used as they
		 * are.
		 */
		public ShapeBoundingRectangle(List<Point[]> segments, boolean areTransformed) {
			calculateMinsAndMaxs(segments, areTransformed);
		}

		public float getMaxX() {
			return maxX;
		}

		public float getMaxY() {
			return maxY;
		}

		public float getMinX() {
			return minX;
		}

		public float getMinY() {
			return minY;
		}

		private void calculateMinsAndMaxs(List<Point[]> segments, boolean areTransformed) {
			// These start values let the first point replace all four bounds; with no points, they
			// stay at plus and minus Float.MAX_VALUE, with min above max.
			minY = Float.MAX_VALUE;
			minX = Float.MAX_VALUE;
			maxX = -Float.MAX_VALUE;
			maxY = -Float.MAX_VALUE;
			for (Point[] pnts : segments) {
				for (int i = 0; i < pnts.length; i++) {
					calcMinAndMaxForPointInASegment(areTransformed, pnts[i]);
				}
			}
		}

		private void calcMinAndMaxForPointInASegment(boolean isTransformed, Point pnt) {
			// Untransformed points are mapped with the static device, so createAnnotation must
			// have set it first.
			float x = isTransformed ? pnt.x
					: transAnno2PDFX(pnt.x, pnt.y, pdfDevice.getScaledPageHeight(),
							pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());
			float y = isTransformed ? pnt.y
					: transAnno2PDFY(pnt.x, pnt.y, pdfDevice.getScaledPageHeight(),
							pdfDevice.getScaledPageWidth(), pdfDevice.getImageRotation());

			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}
	}

}
