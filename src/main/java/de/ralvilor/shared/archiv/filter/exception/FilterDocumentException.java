/*
 * Filter document exception that keeps the causing exception in its own field, readable through
 * getInnerException. The one-argument wrapping constructor passes only the cause's message upward,
 * while the two-argument form also passes the cause itself.
 */
package de.ralvilor.shared.archiv.filter.exception;

import com.ser.blueline.BlueLineException;

public class FilterDocumentException extends BlueLineException {
	private static final long serialVersionUID = -4458265919292027592L;

	/**
	 * Null when built without a cause.
	 */
	private final Exception innerException;

	public FilterDocumentException() {
		super();
		this.innerException = null;
	}

	public FilterDocumentException(String message) {
		super(message);
		this.innerException = null;
	}

	public FilterDocumentException(Exception innerException) {
		super(innerException.getMessage());
		this.innerException = innerException;
	}

	public FilterDocumentException(String message, Exception innerException) {
		super(message, innerException);
		this.innerException = innerException;
	}

	public Exception getInnerException() 
	{
		return this.innerException;
	}
	
	
}
