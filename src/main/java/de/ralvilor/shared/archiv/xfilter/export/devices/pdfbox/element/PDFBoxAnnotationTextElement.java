package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.element;

import com.ser.blueline.ICommentOverlay;
import com.ser.blueline.ILinkOverlay;
import com.ser.blueline.IOverlay;

import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxAnnotationType;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PDFBoxStreamWriter;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.PdfBoxUtils;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxAnnotation;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.annotation.PDFBoxLinkAnnotation;
import de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox.resources.PDFBoxAnnotationImage;
import de.ralvalix.pdf.PDFAnnotationException;
import de.ralvalix.pdf.PDFBoxInterface;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.fontbox.util.BoundingBox;

/**
 * Represents the text of an annotation.
 */
public class PDFBoxAnnotationTextElement extends PDFBoxAnnotationElement {

	private static final AnnotationElementType ELEMENT_TYPE = AnnotationElementType.TEXT;

	private static final Log logger = BluelineUtils.getLog("blueline.xfilter.pdf.pdfbox.annotation");

	private final String[] textContent;

	private final float fontSize;

	/**
	 * An object representation of the bbox in comment overlay's attribute
	 */
	private BoundingBox textContainer;

	/**
	 * The single lines forming the text.
	 */
	private final TextLine[] textlines;

	/**
	 * This image will be drawn inline within the text block.
	 */
	private final PDFBoxAnnotationImage image;

	/**
	 * Creates a text element for a stamp or link annotation.
	 */
	public PDFBoxAnnotationTextElement(PDFBoxAnnotation parentAnno, Color textColor, IOverlay overlay, String[] text, Point2D.Float startPositionText) {
		super(parentAnno, textColor, startPositionText);

		this.textContent = text;

		// Floored so every later step uses a whole-point size, e.g. 11.7 becomes 11.0. It serves
		// as leading, first-baseline offset and decoration base.
		this.fontSize = (float) Math.floor(parentAnnotation.getFont().getFontSize());

		this.image = parentAnno.getImage();

		if (parentAnno.getType() == PDFBoxAnnotationType.STAMP_ANNOTATION) {
			// The overlay cast follows the parent's type; another type throws. For links, text[0]
			// is read even when a description exists, so text must hold at least one entry.
			this.textlines = initTextLinesAndContainer((ICommentOverlay) overlay);
		} else if (parentAnno.getType() == PDFBoxAnnotationType.LINK_ANNOTATION) {
			this.textlines = initTextLinesAndContainer((ILinkOverlay) overlay, text[0]);
		} else {
			throw new PDFAnnotationException("Creating text element for type '" + parentAnno.getType() + "' is not yet implemented.");
		}

		// Only this constructor sets the underline/strikeout parameters. calculateBoundingBox must
		// run after the lines are built, since it copies textContainer.
		setUnderlineAndStrikeOutParameters();
		calculateBoundingBox(overlay);
	}

	/**
	 * Creates a text element for a comment overlay.
	 */
	public PDFBoxAnnotationTextElement(PDFBoxAnnotation parentAnno, ICommentOverlay overlay) {
		super(parentAnno, overlay.getColor(), overlay.getBackgroundColor(), PdfBoxUtils.getOpacityValueOfOverlay(overlay), 0);

		this.textContent = overlay.getText();

		this.fontSize = (float) Math.floor(parentAnnotation.getFont().getFontSize());

		this.image = parentAnno.getImage();

		this.textlines = initTextLinesAndContainer(overlay);

		calculateBoundingBox(overlay);
	}

	@Override
	public void drawToStream(PDFBoxStreamWriter stream, boolean onlyPrepare) throws IOException {
		// set properties on the stream writer
		stream.setLeading(fontSize);
		parentAnnotation.getPdfDevice().setCurrentPDFont(parentAnnotation.getFont().getFontNumber());
		stream.setFont(parentAnnotation.getFont().getFontNumber(), parentAnnotation.getFont().getPdFont(), fontSize);

		stream.startTransparency(1.0f, true, true);

		// text always use stroke color
		stream.setNonStrokingColor(strokeColor);
		stream.setStrokeColor(strokeColor);

		// Must be set before showText, because showText calls assureIsDrawn, which would re-enter
		// drawToStream while the flag is still false.
		setElementDrawn(true);

		if (!onlyPrepare) {
			showText(stream);
		}
	}

	/**
	 * @return the width of the widest text line
	 */
	public float getTextWidth() {
		float maxWidth = 0f;

		for (String textLine : this.textContent) {
			float width = parentAnnotation.getFont().getStringWidth(textLine);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}

		return maxWidth;
	}

	private void setUnderlineAndStrikeOutParameters() {
		if (parentAnnotation.getFont().isUnderlined()) {
			pdf.setParameter("underline", "true");
		} else {
			pdf.setParameter("underline", "false");
		}
		if (parentAnnotation.getFont().isStrikedOut()) {
			pdf.setParameter("strikeout", "true");
		} else {
			pdf.setParameter("strikeout", "false");
		}
	}

	@Override
	public void assureIsDrawn(PDFBoxStreamWriter stream) throws IOException {
		if (!isElementDrawn()) {
			drawToStream(stream, true);
		}
	}

	@Override
	public void fill(PDFBoxStreamWriter stream) throws IOException {
		// All three paint modes simply show the text.
		logger.debug("For text filling is not allowed. Use #show(.) instead.");
		showText(stream);
	}

	@Override
	public void stroke(PDFBoxStreamWriter stream) throws IOException {
		logger.debug("For text stroking is not allowed. Use #show(.) instead.");
		showText(stream);
	}

	@Override
	public void fillStroke(PDFBoxStreamWriter stream) throws IOException {
		logger.debug("For text filling and/or stroking is not allowed. Use #show(.) instead.");
		showText(stream);
	}

	@Override
	public PDFBoxAnnotation getParentAnnotation() {
		return parentAnnotation;
	}

	/**
	 * @return true if there is an image drawn inline, false if not.
	 */
	public boolean hasImage() {
		return image != null;
	}

	/**
	 * Draws the content of this text element into the provided stream
	 */
	private void showText(final PDFBoxStreamWriter stream) throws IOException {
		assureIsDrawn(stream);

		drawImage(stream);

		boolean textBlockActive = false;
		for (TextLine line : this.textlines) {
			if (!textBlockActive) {
				stream.beginText();
				textBlockActive = true;
			}

			// set current position
			stream.setTextPos(line.getStartingPoint().x, line.getStartingPoint().y);

			String text = line.getContent();

			// write the actual text
			try {
				stream.showText(text);
			} catch (IOException e) {
				logger.error("Error in show()  (" + e + ")");
			} catch (IllegalArgumentException e) {
				// this should not happen
				logger.error("This should not have happened. Text was not writeable because of invalid characters.");
			}

			// Underline and strikeout are path operations, which PDF does not allow inside a text
			// object. They end the open text block and report it closed, and the next line reopens
			// it with beginText.
			textBlockActive = drawUnderlineForText(stream, line.getStartingPoint().y, line.getStartingPoint().x, textBlockActive, text);
			textBlockActive = drawStrikeOutForText(stream, line.getStartingPoint().y, line.getStartingPoint().x, textBlockActive, text);
		}

		// Closes the block only if the last line left it open, so begin/end stay paired even with
		// no lines or with decorations on the last line.
		if (textBlockActive) {
			stream.endText();
		}
	}

	/**
	 * Draws the strikeout line if the font is struck out.
	 * @return whether the text block is still active
	 */
	private boolean drawStrikeOutForText(PDFBoxStreamWriter stream, float lastTextY, float lastTextX, boolean textBlockActive, String text)
			throws IOException {
		if (parentAnnotation.getFont().isStrikedOut()) {
			// draw the line through the text in about the middle (but always a bit higher)
			float posy = lastTextY + fontSize / 3.0f;
			if (textBlockActive) {
				stream.endText();
				textBlockActive = false;
			}

			// drawing a line
			float width = parentAnnotation.getFont().getStringWidth(text);
			drawLine(stream, posy, lastTextX, width, getLineWidthForTextDecoration(fontSize));
		}
		return textBlockActive;
	}

	/**
	 * Draws the underline if the font is underlined.
	 * @return whether the text block is still active
	 */
	private boolean drawUnderlineForText(PDFBoxStreamWriter stream, float lastTextY, float lastTextX, boolean textBlockActive, String text)
			throws IOException {
		if (parentAnnotation.getFont().isUnderlined()) {
			if (textBlockActive) {
				stream.endText();
				textBlockActive = false;
			}

			// drawing a line
			float width = parentAnnotation.getFont().getStringWidth(text);

			// The underline is offset from the baseline by the font's descent.
			float posy = lastTextY - parentAnnotation.getFont().getDescend();
			drawLine(stream, posy, lastTextX, width, getLineWidthForTextDecoration(fontSize));
		}
		return textBlockActive;
	}

	/**
	 * Draws the image if one is set.
	 */
	private void drawImage(final PDFBoxStreamWriter stream) {
		// draw the image (if there is one)
		if (image != null && !image.isIgnored()) {
			if (image.getStartPosition() == null) {
				logger.warn("Could not show image in text ('" + String.join("\n", textContent) + "') of annotation (" + parentAnnotation.toString()
						+ ") because it's start position is null. Reinit text lines.");
				initTextContainerForStampOrComment(this.textContent);
				if (image.getStartPosition() == null) {
					throw new PDFAnnotationException("Could not show image in text ('" + String.join("\n", textContent) + "') of annotation ("
							+ parentAnnotation.toString() + ") because it's start position is null." + "Reinitialisation failed.");
				}
			}

			// draw the image
			try {
				stream.drawImage(image);
			} catch (IOException | PDFException | IllegalStateException e) {
				throw new PDFAnnotationException("Could not draw inline image in text element. ", e);
			}
		}
	}

	private float drawLine(PDFBoxStreamWriter stream, float posy, float lastTextX, float width, float lineThickness) {
		try {
			stream.setLineWidth(lineThickness);
			stream.moveTo(lastTextX, posy);
			stream.lineTo(lastTextX + width, posy);
			stream.stroke();
		} catch (IOException e) {
			logger.error("Error in show()  (" + e + ")");
		}
		posy -= fontSize;
		return posy;
	}

	private TextLine[] initTextLinesAndContainer(ICommentOverlay commentOverlay) {
		boolean wrapText = parentAnnotation.getPdfDevice().getConfig().getFilter().getExportFilter().isWrapTextInAnnotations();
		String[] textLinesContent;
		if (wrapText) {
			textLinesContent = parentAnnotation.getPdfDevice().calculateLineWrap(commentOverlay, getStartPosition().x, getStartPosition().y);
		} else {
			textLinesContent = commentOverlay.getText();
		}

		// Runs before measuring, so widths match the text actually shown.
		textLinesContent = PDFBoxInterface.modifyTextWithIllegalArguments(textLinesContent, parentAnnotation.getFont().getPdFont());
		return initTextContainerForStampOrComment(textLinesContent);
	}

	/**
	 * Uses the link description as text, or the alternative text if there is none.
	 */
	private TextLine[] initTextLinesAndContainer(ILinkOverlay linkOverlay, String alternativeText) {
		// Falls back only on null; an empty description is kept.
		String[] textLinesContent = new String[] { linkOverlay.getDescription() == null ? alternativeText : linkOverlay.getDescription() };
		// Characters are checked against the link annotation's font, but the width below is
		// measured with the parent annotation's font.
		textLinesContent = PDFBoxInterface.modifyTextWithIllegalArguments(textLinesContent, PDFBoxLinkAnnotation.PD_FONT);
		return initTextContainerForLink(textLinesContent);
	}

	private TextLine[] initTextContainerForLink(final String[] textLinesContent) {
		if (textLinesContent == null) {
			throw new PDFAnnotationException("Could not initialize text container because no text lines were passed.");
		}

		// A link always yields exactly one line; only the first entry is used.
		TextLine[] textLines = new TextLine[1];

		float startX = getStartPosition().x;
		float startY = getStartPosition().y;

		float textLineHeight = fontSize;
		// Baseline one font size below the start, e.g. start y 700 at size 12 gives 688.
		float yPosition = startY - textLineHeight;
		Point2D.Float currentLineStartingPoint = new Point2D.Float(startX, yPosition);

		String currentTextLineContent = textLinesContent[0];

		// height is known for this text; width is known only after font is known
		float textLineWidth = PDFBoxInterface.stringWidth(currentTextLineContent, this.parentAnnotation.getFont().getPdFont(), fontSize);

		textLines[0] = new TextLine(currentTextLineContent, currentLineStartingPoint, textLineWidth, textLineHeight);
		logger.debug("Created new text line '" + currentTextLineContent + "' at position " + currentLineStartingPoint.toString());

		// The container's bottom is shifted by the font's descent from the baseline.
		yPosition -= this.parentAnnotation.getFont().getDescend();
		// create the text container - corresponds to the bbox property from overlay
		this.textContainer = new BoundingBox(startX, yPosition, startX + textLineWidth, yPosition + textLineHeight);

		return textLines;
	}

	private TextLine[] initTextContainerForStampOrComment(final String[] textLinesContent) {
		if (textLinesContent == null) {
			throw new PDFAnnotationException("Could not initialize text container because no text lines were passed.");
		}

		float sizeOfFont = fontSize;

		// A zero size is recomputed from the font; if still zero, it only warns and lines are
		// built anyway.
		if (sizeOfFont == 0.0f) {
			sizeOfFont = (float) Math.floor(parentAnnotation.getFont().getFontSize());
			if (sizeOfFont == 0.0f) {
				logger.warn("Font size for text element is 0.0f");
			}
		}

		return initTextContainerWithLines(textLinesContent, sizeOfFont);
	}

	private TextLine[] initTextContainerWithLines(final String[] textLinesContent, final float sizeOfFont) {
		// Line pitch is size plus leading, e.g. 12 + 2 = 14.
		float textLineHeight = sizeOfFont + parentAnnotation.getFont().getFontLeading();
		List<TextLine> textLines = new ArrayList<>();

		float startX = getStartPosition().x;

		// First baseline one font size below the start position.
		float yOffset = -sizeOfFont;
		// calculate the real start position of the first line
		float startY = getStartPosition().y + yOffset;

		// if no text content provided, create a one-line-high container for the image if existing
		if (textLinesContent.length == 0) {
			initTextContainerForEmptyContent(sizeOfFont, textLineHeight, startX, startY);
		} else {
			// Seeded with the page's upper-right corner so any line point is smaller and replaces
			// it.
			float minX = parentAnnotation.getPdfBoxInterface().getCurrentPDPage().getBBox().getUpperRightX();
			float minY = parentAnnotation.getPdfBoxInterface().getCurrentPDPage().getBBox().getUpperRightY();
			float maxWidth = 0f;
			float totalHeight = 0f;
			int textPos = 0;// used to decide where to add the image
			for (int lineIndex = 0; lineIndex < textLinesContent.length; lineIndex++) {

				float yPosition = startY - totalHeight;
				Point2D.Float currentLineStartingPoint = new Point2D.Float(startX, yPosition);

				String currentTextLineContent = textLinesContent[lineIndex];

				// True only while the image has no start position, so the image is placed at most
				// once. The last line always qualifies, so an image past the end of the text lands
				// after the final line.
				boolean isImageLine = isCurrentLineTheImageLine(textPos, lineIndex == textLinesContent.length - 1);

				float textLineWidth;
				// image line that also contains text
				if (isImageLine && !currentTextLineContent.isEmpty()) {
					// height is known for this text; width is known only after font is known
					textLineWidth = PDFBoxInterface.stringWidth(currentTextLineContent, this.parentAnnotation.getFont().getPdFont(), fontSize);

					// the text line needs more vertical space because the annotation contains an image
					totalHeight += textLineHeight;

					if (currentLineStartingPoint.x < minX) {
						minX = currentLineStartingPoint.x;
					}
					if (currentLineStartingPoint.y < minY) {
						minY = currentLineStartingPoint.y;
					}
					// Counts characters without separators; this is what isCurrentLineTheImageLine
					// compares against the image position.
					textPos += currentTextLineContent.length();
					maxWidth = Math.max(maxWidth, textLineWidth);

					textLines.add(new TextLine(currentTextLineContent, currentLineStartingPoint, textLineWidth, sizeOfFont));
				} else {

					// height is known for this text; width is known only after font is known
					textLineWidth = PDFBoxInterface.stringWidth(currentTextLineContent, this.parentAnnotation.getFont().getPdFont(), fontSize);

					totalHeight += textLineHeight;
				}

				// add image to previously added text line or to an extra, new one
				if (isImageLine) {
					// The image line's width is the image width, not the text width.
					textLineWidth = image.getWidth();
					maxWidth = Math.max(maxWidth, textLineWidth);

					totalHeight += image.getHeight();
					float imageY = yPosition - image.getHeight();

					// when there is text in the line, in this line one will be drawn together with the image
					// mark this line as empty and give the image an extra line right below
					if (!"".equals(currentTextLineContent)) {
						totalHeight += Math.floor(fontSize);
					}

					// The same point object becomes both the image start and the empty line's
					// starting point.
					currentLineStartingPoint.setLocation(startX, imageY);
					image.setStartPosition(currentLineStartingPoint);
					// don't draw the text here! will be empty line!
					currentTextLineContent = "";
				}

				// find top-most left position of all text lines
				if (currentLineStartingPoint.x < minX) {
					minX = currentLineStartingPoint.x;
				}
				if (currentLineStartingPoint.y < minY) {
					minY = currentLineStartingPoint.y;
				}
				textPos += currentTextLineContent.length();
				maxWidth = Math.max(maxWidth, textLineWidth);

				textLines.add(new TextLine(currentTextLineContent, currentLineStartingPoint, textLineWidth, sizeOfFont));
				logger.debug("Created new text line '" + currentTextLineContent + "' at position " + currentLineStartingPoint.toString());
			}

			// create the text container - corresponds to the bbox property from overlay
			this.textContainer = new BoundingBox(minX, minY, minX + maxWidth, minY + totalHeight);

			// An image that never received a position makes the layout unusable, so this throws.
			if (image != null && image.getStartPosition() == null) {
				throw new PDFAnnotationException("The annotation's text element container with content '" + String.join("|", textLinesContent)
						+ "' " + "could not be initialized properly because it contains an image but no start position for it was set.");
			}
		}

		return textLines.toArray(new TextLine[0]);
	}

	private void initTextContainerForEmptyContent(final float sizeOfFont, final float textLineHeight, final float startX, final float startY) {
		logger.warn("Text of annotation is empty.");
		float totalHeight = textLineHeight;
		float minX = getStartPosition().x;
		// Example: start y 700, size 12, line height 14 gives minY 674; width is fixed at 1.
		float minY = (getStartPosition().y - sizeOfFont) - totalHeight;
		float maxWidth = 1f;
		if (image != null) {
			// The image starts one line height below the first baseline.
			float yPosition = startY - totalHeight;
			Point2D.Float currentLineStartingPoint = new Point2D.Float(startX, yPosition);
			totalHeight += image.getHeight();
			image.setStartPosition(currentLineStartingPoint);
		}

		// create the text container - corresponds to the bbox property from overlay
		this.textContainer = new BoundingBox(minX, minY, minX + maxWidth, minY + totalHeight);
	}

	private boolean isCurrentLineTheImageLine(int currentTextPos, boolean isLastLine) {
		boolean isImageLine = false;

		// A line counts as the image line once the characters consumed so far plus 2 reach the
		// image position, e.g. 8 consumed, position 10: 8 + 2 >= 10.
		int offset = 2;
		if (image != null) {
			if (image.getStartPosition() == null) {
				// last condition used if last line has image and no text following
				if ((currentTextPos + offset >= image.getPosition()) || isLastLine) {
					isImageLine = true;
				}
			}
		}
		return isImageLine;
	}

	@Override
	protected void calculateBoundingBox(IOverlay overlay) {
		// the text container is computed while initializing the text lines
		boundingBox = textContainer;
	}

	@Override
	public AnnotationElementType getAnnotationElementType() {
		return ELEMENT_TYPE;
	}

	public String[] getTextContent() {
		return textContent;
	}

	public TextLine[] getTextlines() {
		return textlines;
	}

	/**
	 * Returns the relative line width for drawing the underline or strikeout line.
	 */
	public static float getLineWidthForTextDecoration(float sizeOfFont) {
		// Thickness is 6% of the font size, e.g. 0.72 at size 12.
		return sizeOfFont * 0.06f;
	}
}
