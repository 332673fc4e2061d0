package de.ralvilor.shared.archiv.filter;

import de.ralvilor.shared.archiv.filter.exception.FilterDocumentException;
import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;

import java.io.IOException;

/**
 * Provide tools to convert a text into pdf
 * 
 */
public class TextFormatter {

	/**
	 * Format description for formatting process.
	 */
	protected TextFormatDesc desc;

	/**
	 * Text content with original line breaks.
	 */
	protected byte[] data;

	/**
	 * Current data position.
	 */
	protected int position = 0;

	/**
	 * Indicates first page line.
	 */
	protected boolean firstLine = true;

	/**
	 * Page break indicator.
	 */
	protected boolean eop = false;

	/**
	 * Indicates whether end-of-file was reached or not.
	 */
	protected boolean eof = false;

	/**
	 * @see java.lang.Object#Object()
	 */
	protected TextFormatter() {
		super();
	}

	/**
	 * Create a parser and converter between raw data and pdf.
	 * 
	 * @param desc representation description
	 * @param src byte[] data source
	 */
	public TextFormatter(TextFormatDesc desc, byte[] src) {
		super();
		this.desc = desc;
		this.data = src;
		// Null or empty input counts as end of data from the start.
		if (src == null || src.length == 0)
			eof = true;
	}

	/**
	 * Reset data parser position.
	 */
	public void reset() {
		// Does not clear eop or firstLine.
		position = 0;
		eof = false;
	}

	/**
	 * Returns current data position.
	 * 
	 * @return int the current position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Evaluates whether EOF was reached or not.
	 * 
	 * @return boolean true if EOF, otherwise false.
	 */
	public boolean eof() {
		return eof;
	}

	/**
	 * Add a page to the pdf object.
	 * 
	 * @param pdf the pdf object
	 */
	public void addPage(IPdf pdf) throws IOException, FilterDocumentException {
		try {
			eop = false;
			initPage(pdf);
			pdf.show(getLine());
			firstLine = false;
			// The first line goes through show and the rest through continueText, up to pageLength
			// lines in all (65 by default). The page ends early at end of data or at a form feed.
			for (int i = 1; !eof && !eop && i < desc.pageLength; i++)
				pdf.continueText(getLine());
		} catch (PDFException e) {
			throw new FilterDocumentException(e);
		}
	}

	/**
	 * Evaluate whether the data contains simple text information or not
	 * by evaluating control characters.
	 * 
	 * @return boolean true if text characters only, otherwise false.
	 */
	public boolean isText() {
		if (null == data)
			return false;
		else {
			boolean text = true;
			// Checks at most the first 1024 bytes, going down to index 0. Bytes are read
			// unsigned, so values 0x80 and above pass the test.
			for (int i = Math.min(1024, data.length); --i >= 0;)
				if ((data[i] & 0xFF) < 0x08) {
					text = false;
					break;
				}
			return text;
		}
	}

	/**
	 * Returns the next line.
	 * 
	 * @return String next line.
	 */
	protected String getLine() {
		StringBuffer sb = new StringBuffer();
		int i;
		byte b;
		boolean eol = false;
		// With line breaking, one column is kept free for the '\' continuation mark: a length of
		// 80 gives 79 characters plus '\'. The format description itself is not changed.
		int lineLength = desc.breakLines ? desc.lineLength - 1 : desc.lineLength;

		// CR, LF, CRLF and form feed all end a line; a form feed also ends the page. The
		// terminator is consumed but not added to the line.
		for (i = 0; position < data.length && i < lineLength; i++) {
			b = data[position++];
			if (b == '\r') {
				if (position < data.length && data[position] == '\n')
					position++;
				eol = true;
				break;
			} else {
				if (b == '\n') {
					eol = true;
					break;
				} else {
					if (b == '\f') {
						eop = true;
						eol = true;
						break;
					} else {
						sb.append((char)(b & 0xFF));
					}
				}
			}
		}

		// With line breaking, a terminator right after a full line still ends that line.
		if (desc.breakLines && !eol && i == lineLength && position < data.length) {
			b = data[position];
			if (b == '\r' || b == '\n' || b == '\f') {
				position++;
				if (b == '\r' && position < data.length && data[position] == '\n')
					position++;
				if (b == '\f')
					eop = true;
				eol = true;
			}
		}

		if (position >= data.length)
			eof = true;
		// The '\' is added only when the line was cut at lineLength and data remains.
		if (!eof && !eol && i == lineLength && desc.breakLines)
			sb.append('\\');

		// Without line breaking, the rest of an overlong line is skipped up to its terminator.
		while (!desc.breakLines && !eof && !eol) {
			b = data[position++];
			if (b == '\r') {
				if (position < data.length && data[position] == '\n')
					position++;
				break;
			}
			if (b == '\n')
				break;
			if (b == '\f') {
				eop = true;
				break;
			}
			if (position >= data.length)
				eof = true;
		}
		return sb.toString();
	}

	/**
	 * Initialize the page parameters.
	 * 
	 * @param pdf pdf instance
	 */
	private void initPage(IPdf pdf) throws IOException, FilterDocumentException {
		try {
			int font = pdf.findFont(desc.getFontName(), "host", 0);
			// findFont returns -1 when no font with that name is found.
			if (font == -1)
				throw new FilterDocumentException("invalid font name \"" + desc.getFontName() + "\"");

			pdf.setFont(font, desc.getFontSize());
			pdf.setValue("leading", desc.getLeading());
			pdf.setValue("textrise", desc.getTextRise());
			pdf.setValue("charspacing", desc.getCharSpacing());
			pdf.setValue("wordspacing", desc.getWordSpacing());
			// The PDF y axis runs upward, so the start is measured down from the page top, with 10
			// extra units below YStart.
			pdf.setTextPos(desc.getXStart(), desc.getPageHeight() - (desc.getYStart() + 10));
		} catch (PDFException e) {
			throw new FilterDocumentException(e);
		}
	}
}
