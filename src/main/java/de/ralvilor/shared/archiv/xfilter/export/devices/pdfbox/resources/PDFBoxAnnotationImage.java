package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFBoxInterface;

import java.awt.geom.Point2D;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * class to represent images while rendering
 */
public class PDFBoxAnnotationImage {

	private final int imageNumber;
	private final byte data[];
	private final int fallbackDPI;
	private final int position;
	private final float imageWidth;
	private final float imageHeight;
	private final float dpix;
	private final float dpiy;

	/**
	 * Stays 1 when no usable resolution and no positive fallback DPI exist.
	 */
	private float scale = 1;

	private final PDImageXObject imageXObject;
	/**
	 * Null until setStartPosition is called.
	 */
	private Point2D.Float startPosition;

	private boolean ignore;

	/**
	 * constructor
	 * 
	 * @param imgData
	 * @param fallbackDPI
	 * @param position
	 * @param pdfDevice
	 * @param imageNumber
	 * @param ignore
	 */
	public PDFBoxAnnotationImage(final byte imgData[], final int fallbackDPI, final int position, final PDFDevice pdfDevice, final int imageNumber,
			final boolean ignore) {

		// The array is stored as given, and getData returns that same array.
		this.data = imgData;
		this.fallbackDPI = fallbackDPI;
		this.position = position;
		this.imageNumber = imageNumber;

		final IPdf pdf = pdfDevice.getPDFInterface();
		final float imageWidthTemp = pdf.getValue("imagewidth", imageNumber);
		final float imageHeightTemp = pdf.getValue("imageheight", imageNumber);
		this.dpix = pdf.getValue("resx", imageNumber);
		this.dpiy = pdf.getValue("resy", imageNumber);

		// Fallback DPI is used only when both resolutions are non-positive. Otherwise dpix
		// sets the scale, or dpiy when dpix is non-positive. Example: 144 dpi and annoScale 1 give 72 / 144
		// = 0.5, so a 400 px wide image becomes 200 points.
		if (this.dpix <= 0 && this.dpiy <= 0 && fallbackDPI > 0) {
			this.scale = (72f / fallbackDPI) * pdfDevice.getAnnoScale();
		} else if (this.dpix > 0) {
			this.scale = (72f / this.dpix) * pdfDevice.getAnnoScale();
		} else if (this.dpiy > 0) {
			this.scale = (72f / this.dpiy) * pdfDevice.getAnnoScale();
		}

		// The width and height use the same scale, so the aspect ratio is kept even when dpix and
		// dpiy differ.
		this.imageWidth = imageWidthTemp * this.scale;
		this.imageHeight = imageHeightTemp * this.scale;

		this.ignore = ignore;

		// The device's PDF interface must be a PDFBoxInterface, otherwise this cast throws
		// ClassCastException.
		this.imageXObject = ((PDFBoxInterface) pdfDevice.getPDFInterface()).getImage(imageNumber);
	}

	/**
	 * @return the height
	 */
	public float getHeight() {
		return this.imageHeight;
	}

	/**
	 * @return the imageNumber
	 */
	public int getImageNumber() {
		return this.imageNumber;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * @return the scale
	 */
	public float getScale() {
		return this.scale;
	}

	/**
	 * @return the width
	 */
	public float getWidth() {
		return this.imageWidth;
	}

	/**
	 * Is Image ignored
	 * 
	 * @return true if image should be ignored
	 */
	public boolean isIgnored() {
		return this.ignore;
	}

	/**
	 * set start position of the image
	 * 
	 * @param startPos
	 */
	public void setStartPosition(final Point2D.Float startPos) {
		this.startPosition = startPos;
	}

	/**
	 * @return the start position
	 */
	public Point2D.Float getStartPosition() {
		return this.startPosition;
	}

	/**
	 * @return the pdimage
	 */
	public PDImageXObject getImageXObject() {
		return this.imageXObject;
	}

	/**
	 * @return the image data
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return the fallbackDPI
	 */
	public int getFallbackDPI() {
		return this.fallbackDPI;
	}

}
