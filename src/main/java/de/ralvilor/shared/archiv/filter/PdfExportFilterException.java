/*
 * Thrown for PDF export failures; carries a message, a wrapped cause, or neither.
 */
package de.ralvilor.shared.archiv.filter;

public class PdfExportFilterException extends ExportFilterException {
	private static final long serialVersionUID = 482654451442364745L;

	public PdfExportFilterException() {
	}

	public PdfExportFilterException(String s) {
		super(s);
	}

	public PdfExportFilterException(Exception e) {
		super(e);
	}
}
