package de.ralvilor.shared.archiv.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Comment page for external representation.
 * 
 */
public class PDFCommentPage {
	
	/**
	 * entry prefix
	 */
	protected static final String MARGIN = "   ";
	
	/**
	 * list of comments
	 */
	protected Vector<PDFCommentEntry> comments = new Vector<PDFCommentEntry>();
	
	/**
	 * Adds a comment entry
	 * 
	 * @param entry
	 */
	public void appendCommentEntry(PDFCommentEntry entry) {
		
		comments.addElement(entry);
	}

	/**
	 * Return comment page content from all stored comments
	 * 
	 * @return raw byte data of comment content, which can be used
	 *         in a textAttachment
	 */
	public byte[] getRawData() {
		// Each entry becomes a "Note: dd.MM.yyyy" line, one MARGIN-indented line per text element,
		// then a blank line. Text is encoded with the platform default charset.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// ByteArrayOutputStream does not fail on write or close, so the catch is not expected to
		// run.
		try {
			for (int i = 0; i < comments.size(); i++) {
				PDFCommentEntry pdfCommentEntry = comments.elementAt(i);

				out.write(("Note: " + formatter.format(pdfCommentEntry.getFrom()) + "\n").getBytes());

				String[] txt = pdfCommentEntry.getText();
				for (int j = 0; j < txt.length; j++)
					out.write((MARGIN + txt[j] + "\n").getBytes());

				out.write("\n".getBytes());
			}

			out.close();

		} catch (IOException e) {
			/* soll nicht passieren */
		}
		return out.toByteArray();
	}

	/**
	 * Clears comments entry.
	 */
	public void clear() {
		// Replaces the vector rather than emptying it, so a vector obtained earlier keeps its
		// entries.
		comments = new Vector<PDFCommentEntry>();
	}

	/**
	 * Returns true if empty.
	 */
	public boolean isEmpty() {
		return comments.isEmpty();
	}
}
