/*
 * Filter document exception that also carries a format string next to its message or cause. Each
 * constructor stores the format as given, and getFormat returns it.
 */
package de.ralvilor.shared.archiv.filter.exception;

public class UnknownDocumentPartFormat extends FilterDocumentException {
	private static final long serialVersionUID = -5227926364339269111L;
	private String format;


	public UnknownDocumentPartFormat(String format) {
		super();
		this.format = format;
	}

	public UnknownDocumentPartFormat(String message, String format) {
		super(message);
		this.format = format;
	}

	/**
	 * The message of this exception is taken from the wrapped cause.
	 */
	public UnknownDocumentPartFormat(Exception innerException, String format) {
		super(innerException);
		this.format = format;
	}

	public String getFormat() {
        return this.format;
    }
}
