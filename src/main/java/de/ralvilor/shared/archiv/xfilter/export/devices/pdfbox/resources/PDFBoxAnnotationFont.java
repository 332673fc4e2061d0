/*
 * Bundles a PDFBox font with its size, font number, four colour components and underline and
 * strike-out flags, and derives text metrics from them. The values come either from a comment
 * overlay or from explicit arguments, and they are fixed at construction. Width, descent and
 * leading all scale with the font size. Widths are computed from the font's glyph widths, which
 * are given in thousandths of a text-space unit.
 */
package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources;

import com.ser.blueline.ICommentOverlay;

import de.ralvilor.shared.archiv.xfilter.export.devices.PDFAnnotationCreator;
import de.ralvilor.shared.archiv.xfilter.export.devices.PDFDevice;
import de.ralvalix.pdf.PDFAnnotationException;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Wrapper for PDFont
 */
public class PDFBoxAnnotationFont {

	/**
	 * Leading is the font size divided by this value, so a 12 pt font gets 2 pt of leading.
	 */
	public static final float DEFAULT_LEADING_DIVISOR = 6;

	private final int fontNumber;

	private final float fontSize;
	private final String colorSpace;
	/**
	 * Holds red, green, blue and alpha in that order, each converted by PDFDevice.getPDFColor.
	 */
	private final float colorComponents[];
	private final boolean underlined;
	private final boolean strikedOut;

	// the font as PDFBox instance
	private final PDFont pdFont;

	/**
	 * @param annotation
	 *            contains font data
	 * @param pdFont
	 *            font
	 */
	public PDFBoxAnnotationFont(final ICommentOverlay annotation, final PDFont pdFont) {
		super();
		// Size and font number are read from the overlay through PDFAnnotationCreator.
		this.fontSize = PDFAnnotationCreator.getFontSize(annotation);
		this.fontNumber = PDFAnnotationCreator.getFont(annotation);

		// visual info
		final Color strokeColor = annotation.getColor();
		this.colorSpace = PDFDevice.getRGBColorSpace();
		// Four slots are filled, alpha included, even though the colour space is the RGB one
		// returned by PDFDevice.
		this.colorComponents = new float[4];
		this.colorComponents[0] = PDFDevice.getPDFColor(strokeColor.getRed());
		this.colorComponents[1] = PDFDevice.getPDFColor(strokeColor.getGreen());
		this.colorComponents[2] = PDFDevice.getPDFColor(strokeColor.getBlue());
		this.colorComponents[3] = PDFDevice.getPDFColor(strokeColor.getAlpha());

		// Only the overlay constructor takes these flags; the explicit-value constructor always
		// sets both to false.
		this.underlined = annotation.getUnderline();
		this.strikedOut = annotation.getStrikeOut();

		// get the font
		this.pdFont = pdFont;
	}

	/**
	 * Builds a font from explicit values when no overlay exists, so text drawn with it is never
	 * underlined or struck out.
	 */
	public PDFBoxAnnotationFont(final float fontSize, final int fontNumber, final Color textColor, final PDFont pdFont) {
		super();
		this.fontSize = fontSize;
		this.fontNumber = fontNumber;

		// visual info
		final Color strokeColor = textColor;
		this.colorSpace = PDFDevice.getRGBColorSpace();
		this.colorComponents = new float[4];
		this.colorComponents[0] = PDFDevice.getPDFColor(strokeColor.getRed());
		this.colorComponents[1] = PDFDevice.getPDFColor(strokeColor.getGreen());
		this.colorComponents[2] = PDFDevice.getPDFColor(strokeColor.getBlue());
		this.colorComponents[3] = PDFDevice.getPDFColor(strokeColor.getAlpha());

		this.underlined = false;
		this.strikedOut = false;

		// get the font
		this.pdFont = pdFont;
	}

	/**
	 * @return the colorSpace
	 */
	public String getColorSpace() {
		return this.colorSpace;
	}

	/**
	 * @return descend of the font
	 */
	public float getDescend() {
		// The descriptor's descent is in thousandths of text space and is scaled by the size, and
		// Math.abs drops its sign. For example, a descent of -200 at 12 pt gives 2.4.
		return Math.abs((this.getPdFont().getFontDescriptor().getDescent() / 1000) * this.getFontSize());
	}

	/**
	 * @return the fontSize
	 */
	public float getFontSize() {
		return this.fontSize;
	}

	/**
	 * @return the pdFont
	 */
	public PDFont getPdFont() {
		return this.pdFont;
	}

	public float getStringWidth(final String text) {
		return PDFBoxAnnotationFont.getStringWidth(text, this.pdFont, this.fontSize);
	}

	/**
	 * A null font throws PDFAnnotationException, a null text yields 0, and an IOException from
	 * PDFBox is rethrown wrapped. For example, a glyph width of 500 at 10 pt gives 500 × 0.001 ×
	 * 10 = 5.
	 */
	public static float getStringWidth(final String text, final PDFont pdFont, final float fontSize) {
		if (pdFont == null) {
			throw new PDFAnnotationException("Could not get width of text because font parameter is null.");
		}
		float stringWidth = 0;
		if (text != null) {
			try {
				// unit is thousands of a unit of text space
				stringWidth = (pdFont.getStringWidth(text)) * 0.001f * fontSize;
			} catch (final IOException e) {
				throw new PDFAnnotationException("Could not get string width. ", e);
			}
		}
		return stringWidth;
	}

	/**
	 * @return the strikeout
	 */
	public boolean isStrikedOut() {
		return this.strikedOut;
	}

	/**
	 * @return the underline
	 */
	public boolean isUnderlined() {
		return this.underlined;
	}

	/**
	 * @return the fontNumber
	 */
	public int getFontNumber() {
		return this.fontNumber;
	}

	/**
	 * Uses DEFAULT_LEADING_DIVISOR, so leading is always one sixth of the size.
	 */
	public float getFontLeading() {
		return getFontSize() / DEFAULT_LEADING_DIVISOR;
	}
}
