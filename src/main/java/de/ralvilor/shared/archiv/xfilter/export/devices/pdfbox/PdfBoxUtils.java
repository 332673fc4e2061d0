package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox;

import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.IMarkerOverlay;
import com.ser.blueline.IOverlay;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

/**
 * Static helper methods used when drawing Blueline overlays on PDF files with
 * PDFBox.
 */
public class PdfBoxUtils {

	private static final Log logger = BluelineUtils.getLog(PdfBoxUtils.class);

	private static final float FONT_SIZE = 6f;
	/**
	 * This flag is class-wide, so enabling it turns on reference drawing for every caller of both
	 * draw methods, not just the current export.
	 */
	private static boolean enableReferenceDrawing = false;

	private PdfBoxUtils() {
		logger.debug("PDFBoxUtils has only static methods and is not instantiable.");
	}

	/**
	 * This method returns the opacity value of an overlay. The value is a float
	 * between 0f and 1f. Caution: For Blueline comment overlays the opacity is
	 * between 0 and 100, so it is divided by 100. Marker overlays always get 0.5f,
	 * all other overlays 1f.
	 *
	 * @param overlay the overlay
	 * @return the opacity value between 0f and 1f
	 */
	public static float getOpacityValueOfOverlay(IOverlay overlay) {

		float opacityValue = 1.0f;

		if (overlay instanceof ICommentOverlay) {

			int opacityOfOverlay = ((ICommentOverlay) overlay).getOpacity();
			// This uses integer-to-float division, so a comment opacity of 40 becomes 0.4f.
			// Overlays that are neither comments nor markers keep the default of 1.0f.
			opacityValue = opacityOfOverlay / 100.0f;

		} else if (overlay instanceof IMarkerOverlay) {

			opacityValue = 0.5f;
		}

		return opacityValue;
	}

	/**
	 * This is a convenience method to convert a {@link BoundingBox} to a
	 * {@link PDRectangle}.
	 *
	 * @param box that needs to be transformed to a {@link PDRectangle}.
	 *
	 * @return a {@link PDRectangle}.
	 */
	public static PDRectangle convertBoundingBoxToRectangle(BoundingBox box) {

		PDRectangle rectangle = new PDRectangle();

		float[] coordinates = PdfBoxUtils.getBoundingBoxMinAndMax(box);

		rectangle.setLowerLeftX(coordinates[0]);
		rectangle.setLowerLeftY(coordinates[1]);
		rectangle.setUpperRightX(coordinates[2]);
		rectangle.setUpperRightY(coordinates[3]);

		return rectangle;
	}

	/**
	 * This is a convenience method to convert a {@link PDRectangle} to a
	 * {@link BoundingBox}.
	 *
	 * @param bBoxAsRectangle that needs to be transformed to a
	 *                        {@link BoundingBox}.
	 *
	 * @return a {@link BoundingBox}.
	 */
	public static BoundingBox convertRectangleToBoundingBox(PDRectangle bBoxAsRectangle) {

		BoundingBox boundingBox = new BoundingBox();

		boundingBox.setLowerLeftX(bBoxAsRectangle.getLowerLeftX());
		boundingBox.setLowerLeftY(bBoxAsRectangle.getLowerLeftY());
		boundingBox.setUpperRightX(bBoxAsRectangle.getUpperRightX());
		boundingBox.setUpperRightY(bBoxAsRectangle.getUpperRightY());

		return boundingBox;
	}

	/**
	 * This method returns an array that contains the minimum and the maximum
	 * coordinates of the bounding box in the order minX, minY, maxX, maxY.
	 *
	 * @param box a {@link BoundingBox}.
	 *
	 * @return an array that contains the minimum and the maximum coordinates of
	 *         the bounding box
	 */
	public static float[] getBoundingBoxMinAndMax(BoundingBox box) {

		// A null box fails with PDFException, so convertBoundingBoxToRectangle fails the same way.
		if (box == null) {
			throw new PDFException("Could not get min and max because bounding box was null.");
		}

		// The values are copied as stored and are not sorted. A box whose lower-left lies above or
		// right of its upper-right therefore yields a "min" larger than its "max".
		float minX = box.getLowerLeftX();
		float minY = box.getLowerLeftY();
		float maxX = box.getUpperRightX();
		float maxY = box.getUpperRightY();

		return new float[] { minX, minY, maxX, maxY };
	}

	/**
	 * This method draws a point as lines for its x and y value in the current
	 * graphics context. This is useful for reference to see if point based
	 * annotations are positioned correctly. This method will only do something if
	 * the class-wide boolean <code>enableReferenceDrawing</code> is set to true.
	 *
	 * @param x           the x value of the point
	 * @param y           the y value of the point
	 * @param nameOfPoint The name of the point to be drawn. This will be added to
	 *                    the output coordinates to make it even more clear what
	 *                    point it is.
	 * @param color       The color of the point to draw.
	 */
	public static void drawPointWithAxesAsReference(PDFBoxInterface pdfBoxInterface, float x, float y, String nameOfPoint,
			Color color) {

		if (enableReferenceDrawing) {

			logger.debug("Draw a point as lines for x and y axes fo reference.");

			// The matching restore below keeps the line width, color and transparency set here
			// from leaking into later drawing on the page.
			pdfBoxInterface.save();

			pdfBoxInterface.setLineWidth(0.5f);
			pdfBoxInterface.startTransparency(100);
			pdfBoxInterface.setRGBColor(PdfBoxUtils.getRedValue(color), PdfBoxUtils.getGreenValue(color),
					PdfBoxUtils.getBlueValue(color));

			pdfBoxInterface.moveTo(0, y);
			// The axis lines run from 0 to the upper right corner of the page BBox, so they cover
			// the page only when the BBox starts at the origin.
			pdfBoxInterface.lineTo(pdfBoxInterface.getCurrentPDPage().getBBox().getUpperRightX(), y);
			pdfBoxInterface.stroke();

			pdfBoxInterface.moveTo(x, 0);
			pdfBoxInterface.lineTo(x, pdfBoxInterface.getCurrentPDPage().getBBox().getUpperRightY());
			pdfBoxInterface.stroke();

			// The label is drawn only when font slot 1 is loaded. It sits 5 units right of and
			// above the point, as in "P (10.0|20.0)".
			if (pdfBoxInterface.getPDFont(1) != null) {

				pdfBoxInterface.setFont(1, FONT_SIZE);
				pdfBoxInterface.setTextPos(x + 5f, y + 5f);
				String text = nameOfPoint + " (" + x + '|' + y + ')';
				pdfBoxInterface.show(text);
			}

			pdfBoxInterface.restore();
		} else {
			logger.debug("Could not draw a point as lines for x and y axes for reference because reference drawing is not enabled.");
		}
	}

	/**
	 * Compares two {@link Float} with a threshold based approach.
	 *
	 * @param value1    first value
	 * @param value2    second value
	 * @param threshold threshold for comparison as a {@link Float}
	 *
	 * @return true if values have a distance smaller than the threshold
	 */
	public static boolean thresholdBasedFloatsComparison(float value1, float value2, float threshold) {
		// The comparison is strictly less than, so a distance equal to the threshold does not
		// match. For example, 0.0 and 0.5 with threshold 0.5 give false, and a threshold of 0
		// never matches. A NaN operand also always gives false.
		return Math.abs(value1 - value2) < threshold;
	}

	/**
	 * This method draws a {@link BoundingBox} for reference. The box is filled and
	 * stroked and the name of the box is written above its upper left corner. This
	 * method will only do something if the class-wide boolean
	 * <code>enableReferenceDrawing</code> is set to true.
	 *
	 * @param box       The {@link BoundingBox} to be drawn.
	 *
	 * @param nameOfBox The name of the box to be drawn. This will be added at the
	 *                  upper left corner of the box to make it even more clear
	 *                  what box belongs to what annotation.
	 * @param color     The color of the box to draw.
	 */
	public static void drawBoundingBoxAsReference(PDFBoxInterface pdfBoxInterface, BoundingBox box, String nameOfBox, Color color) {

		if (enableReferenceDrawing) {

			logger.debug("Draw the bounding box '" + nameOfBox + "' (" + box.toString() + ") for reference.");

			// The matching restore below keeps the font, color and transparency set here from
			// affecting later drawing.
			pdfBoxInterface.save();

			pdfBoxInterface.setFont(1, FONT_SIZE);
			pdfBoxInterface.startTransparency(100);
			pdfBoxInterface.setRGBColor(PdfBoxUtils.getRedValue(color), PdfBoxUtils.getGreenValue(color),
					PdfBoxUtils.getBlueValue(color));

			// The origin of the BoundingBox is at left bottom
			Point2D.Float upperLeft = new Point2D.Float(box.getLowerLeftX(), box.getUpperRightY());
			Point2D.Float upperRight = new Point2D.Float(box.getUpperRightX(), box.getUpperRightY());
			Point2D.Float lowerRight = new Point2D.Float(box.getUpperRightX(), box.getLowerLeftY());
			Point2D.Float lowerLeft = new Point2D.Float(box.getLowerLeftX(), box.getLowerLeftY());

			pdfBoxInterface.moveTo(upperLeft.x, upperLeft.y);
			pdfBoxInterface.lineTo(upperRight.x, upperRight.y);
			pdfBoxInterface.lineTo(lowerRight.x, lowerRight.y);
			pdfBoxInterface.lineTo(lowerLeft.x, lowerLeft.y);
			// The path returns explicitly to the upper left corner so the outline is closed before
			// fillStroke.
			pdfBoxInterface.lineTo(upperLeft.x, upperLeft.y);
			pdfBoxInterface.fillStroke();

			// The name is placed 5 units above the upper left corner, so it stays outside the
			// filled box.
			pdfBoxInterface.setTextPos(upperLeft.x, upperLeft.y + 5);

			String boxText = nameOfBox;
			pdfBoxInterface.show(boxText);

			pdfBoxInterface.restore();
		} else {

			logger.debug("Could not draw a bounding box for reference because reference drawing is not enabled.");
		}
	}

	/**
	 * This method enables or disables the reference drawing functionality in this
	 * class.
	 *
	 * @param enable true to enable reference drawing
	 */
	public static void enableReferenceDrawing(boolean enable) {

		logger.info("Reference drawing is " + (enable ? "enabled. Caution, only use in test mode." : "disabled."));

		enableReferenceDrawing = enable;
	}

	/**
	 * This method converts the red component of a color to a value between 0 and
	 * 1, which can be used e.g. for setting PDFBox color components.
	 *
	 * @param color {@link Color} to be converted to a red component
	 *
	 * @return red component as {@link Float}
	 */
	public static float getRedValue(Color color) {

		// Components 0..255 map to 0..1, so for example 128 becomes about 0.502. The same scaling
		// is used for green and blue.
		return (float) color.getRed() / 255.0f;
	}

	/**
	 * This method converts the green component of a color to a value between 0
	 * and 1, which can be used e.g. for setting PDFBox color components.
	 *
	 * @param color {@link Color} to be converted to a green component
	 *
	 * @return green component as {@link Float}
	 */
	public static float getGreenValue(Color color) {

		return (float) color.getGreen() / 255.0f;
	}

	/**
	 * This method converts the blue component of a color to a value between 0 and
	 * 1, which can be used e.g. for setting PDFBox color components.
	 *
	 * @param color {@link Color} to be converted to a blue component
	 *
	 * @return blue component as {@link Float}
	 */
	public static float getBlueValue(Color color) {

		return (float) color.getBlue() / 255.0f;
	}

	/**
	 * This method creates a {@link Point2D.Float} array that represents the
	 * vertices of a rectangle with the corners
	 *
	 * <ul>
	 * <li>lower left corner</li>
	 * <li>upper left corner</li>
	 * <li>upper right corner</li>
	 * <li>lower right corner</li>
	 * </ul>
	 * <p>
	 * The array is a closed array, this means that the first point in the array and
	 * the last point in the array are identical! So it draws a rectangle.
	 *
	 * @param lowerLeftCornerX  The x value of the lower left corner.
	 * @param lowerLeftCornerY  The y value of the lower left corner.
	 * @param upperRightCornerX The x value of the upper right corner.
	 * @param upperRightCornerY The y value of the upper right corner.
	 *
	 * @return a {@link Point2D.Float} array that represents the vertices of a
	 *         rectangle
	 */
	public static Point2D.Float[] createVerticesArrayForRectangle(float lowerLeftCornerX, float lowerLeftCornerY, float upperRightCornerX,
			float upperRightCornerY) {

		Point2D.Float lowerLeftCorner = new Point2D.Float(lowerLeftCornerX, lowerLeftCornerY);
		Point2D.Float upperRightCorner = new Point2D.Float(upperRightCornerX, upperRightCornerY);

		Point2D.Float[] rectArray = new Point2D.Float[5];
		rectArray[0] = lowerLeftCorner;
		rectArray[1] = new Point2D.Float(lowerLeftCorner.x, upperRightCorner.y);
		rectArray[2] = upperRightCorner;
		rectArray[3] = new Point2D.Float(upperRightCorner.x, lowerLeftCorner.y);
		// Slot 0 and slot 4 hold the same Point2D.Float instance, not two equal copies, so
		// changing the x or y of one also moves the other. For (0, 0, 10, 20) the result is (0,0),
		// (0,20), (10,20), (10,0), (0,0).
		rectArray[4] = lowerLeftCorner;

		return rectArray;
	}

	/**
	 * Compares two {@link Point2D.Float} with a threshold based approach.
	 *
	 * @param value1    first value
	 * @param value2    second value
	 * @param threshold threshold for comparison as a {@link Float}
	 *
	 * @return true if values have a distance smaller than the threshold
	 */
	public static boolean thresholdBasedPointComparison(Point2D.Float value1, Point2D.Float value2, float threshold) {
		// Each axis is checked on its own, so this tests a square around the point, not a circle.
		// With threshold 0.5, (0,0) and (0.4,0.4) match even though their straight-line distance
		// is about 0.57.
		return thresholdBasedFloatsComparison(value1.x, value2.x, threshold) && thresholdBasedFloatsComparison(value1.y, value2.y, threshold);
	}

	/**
	 * This method returns an RGB PDColor for an AWT color.
	 *
	 * @param color observed {@link Color}
	 *
	 * @return a {@link PDColor} instance representing this color, or null if the
	 *         color is null
	 */
	public static PDColor getPDColor(Color color) {
		PDColor pdColor = null;

		if (color != null) {
			float[] compArray = new float[3];
			// This fills the array with red, green and blue in the range 0..1. The alpha of the
			// AWT color is dropped, so a translucent color comes out opaque.
			color.getRGBColorComponents(compArray);
			pdColor = new PDColor(compArray, PDDeviceRGB.INSTANCE);
		}

		return pdColor;

	}

	/**
	 * This method transforms the Blueline overlay position to a valid Point2D
	 * object for PDFBox, using the scaled page size and image rotation of the
	 * device.
	 *
	 * @param position  the overlay position
	 * @param pdfDevice the device providing page size and rotation
	 * @return the transformed position
	 */
	public static Point2D.Float transformOverlayPosition(Point position, PDFDevice pdfDevice) {

		// A null position fails with PDFException rather than a NullPointerException. Callers such
		// as transformPoints rely on this for null array elements.
		if (position == null) {
			throw new PDFException("Could not transform position because it is null");
		}

		int imgRot = pdfDevice.getImageRotation();
		float scaledPageHeight = pdfDevice.getScaledPageHeight();
		float scaledPageWidth = pdfDevice.getScaledPageWidth();

		float ulx = PDFAnnotationCreator.transAnno2PDFX(position.x, position.y, scaledPageHeight, scaledPageWidth, imgRot);
		float uly = PDFAnnotationCreator.transAnno2PDFY(position.x, position.y, scaledPageHeight, scaledPageWidth, imgRot);

		return new Point2D.Float(ulx, uly);
	}

	/**
	 * This method transforms the coordinates of a Blueline overlay to the
	 * coordinates of a PDFBox <strong>PDPage</strong>, using the media box size
	 * and the rotation of the page.
	 *
	 * @param position X-,Y-tuple of annotation position
	 * @param page     The PDPage instance, where the annotation is created.
	 *
	 * @return Point2D.Float whose coordinates fit into PDFBox `PDPage` coordinate
	 *         system
	 */
	public static Point2D.Float transformOverlayPosition(Point position, PDPage page) {

		if (position == null) {
			throw new PDFException("Could not transform position because it is null");
		}

		// This variant reads its size from the media box and its rotation from the page itself,
		// not from the device. Height is passed before width, the same argument order as in the
		// PDFDevice variant.
		float ulx = PDFAnnotationCreator.transAnno2PDFX(position.x, position.y, page.getMediaBox().getHeight(), page.getMediaBox().getWidth(),
				page.getRotation());
		float uly = PDFAnnotationCreator.transAnno2PDFY(position.x, position.y, page.getMediaBox().getHeight(), page.getMediaBox().getWidth(),
				page.getRotation());

		return new Point2D.Float(ulx, uly);
	}

	/**
	 * This method transforms each of the given points to the coordinate system of
	 * the page.
	 *
	 * @param originalPoints the points to transform
	 * @param page           the page the points belong to
	 * @return the transformed points
	 */
	public static Point2D.Float[] transformPoints(Point[] originalPoints, PDPage page) {

		// The output has the same length as the input, and element i is the transformed input
		// point i. A null point throws PDFException, and no partial result is returned.
		Point2D.Float[] transformedSegmentPoints = new Point2D.Float[originalPoints.length];

		int pointIndex = 0;
		// fill array of transformed points
		for (Point point : originalPoints) {

			Point2D.Float transformedPoint = PdfBoxUtils.transformOverlayPosition(point, page);
			transformedSegmentPoints[pointIndex] = transformedPoint;
			pointIndex++;
		}

		return transformedSegmentPoints;
	}

	/**
	 * This method flattens a COS array that is a compound of COS arrays:<br>
	 * <code>[ [PointX1, PointY1, PointX2, PointY2 ... PointXN,PointYN], [PointX1,
	 * PointY1, PointX2, PointY2 ... PointXN,PointYN].... [PointX1, PointY1, PointX2,
	 * PointY2 ... PointXN,PointYN]]</code>
	 *
	 * @param allSegments the array of segment arrays
	 * @return a one-dimensional array with all vertices
	 */
	public static COSArray segmentsToVertices(COSArray allSegments) {

		// this array will contain all the vertices of all the {@code segments}
		// in a one-dimensional array
		COSArray flatMap = new COSArray();

		for (int segmentIndex = 0; segmentIndex < allSegments.size(); segmentIndex++) {

			// Every element must be a COSArray, otherwise this cast throws ClassCastException.
			// Vertices are appended in segment order, and an empty input gives an empty array.
			COSArray segmentVertices = (COSArray) allSegments.get(segmentIndex);
			flatMap.addAll(segmentVertices);

		}
		return flatMap;

	}

	/**
	 * This method returns an AWT color for a PDColor. It requires the first three
	 * components of the PDColor to be the RGB components.
	 *
	 * @param pdColor {@link PDColor} to be taken as data source
	 * @return the {@link Color}, or null if the PDColor is null
	 */
	public static Color getColor(PDColor pdColor) {

		Color color = null;

		if (pdColor != null) {

			float[] compArray = pdColor.getComponents();
			// The PDColor needs at least three components, or this throws
			// ArrayIndexOutOfBoundsException. Any components after the third are ignored. AWT
			// rejects values outside 0..1 with IllegalArgumentException.
			color = new Color(compArray[0], compArray[1], compArray[2]);

		}

		return color;
	}

	/**
	 * The method returns true if the overlay renders its annotation to the
	 * appearance stream when in content stream mode.
	 *
	 * @param overlay the overlay to check
	 * @return true if the overlay type renders to the appearance stream
	 */
	public static boolean isOverlayThatRendersAppearanceInContentStream(IOverlay overlay) {

		boolean isOverlayThatRenderesInAppStream = false;

		// overlay object types that render to the appearance stream
		switch (overlay.getObjectType()) {

		// Only object types 1, 3, 4, 5, 8 and 9 return true, and every other value falls through
		// to false. Adding a type here changes the result of
		// containsAnyAnnoWithAppearanceInContentStream as well.
		case 1:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		case 3:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		case 4:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		case 5:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		case 8:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		case 9:
			isOverlayThatRenderesInAppStream = true;
			logger.debug("Overlay does render annotation to appearance stream when in content stream mode.");
			break;

		default:
			logger.debug("Overlay does not render anything to appearance stream when in content stream mode.");
			break;
		}

		return isOverlayThatRenderesInAppStream;
	}

	/**
	 * The method returns true if any of the overlays renders its annotation to the
	 * appearance stream when in content stream mode.
	 *
	 * @param overlays the overlays to check
	 * @return true if at least one overlay renders to the appearance stream
	 */
	public static boolean containsAnyAnnoWithAppearanceInContentStream(IOverlay[] overlays) {
		boolean containsAnyPDAnnoForContentStream = false;

		// The loop stops at the first overlay that returns true. An empty array gives false, and a
		// null element throws a NullPointerException once it is reached.
		for (int i = 0; !containsAnyPDAnnoForContentStream && i < overlays.length; i++) {

			if (PdfBoxUtils.isOverlayThatRendersAppearanceInContentStream(overlays[i])) {
				containsAnyPDAnnoForContentStream = true;
			}
		}
		return containsAnyPDAnnoForContentStream;
	}
}
