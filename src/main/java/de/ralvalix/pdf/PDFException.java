package de.ralvalix.pdf;

import com.ser.blueline.BlueLineException;

/**
 * Extends BlueLineException, so any handler catching BlueLineException also catches these PDF
 * errors.
 */
public class PDFException extends BlueLineException
{
	/**
	 * False when the message alone says all that the user needs, so no stack trace is shown.
	 */
	private boolean showStackTrace = true;

	/**
	 * Creates a new PDF Exception, initialized with an underlying {@link Exception}.
	 * @param exception Exception to initialize the internal {@link Exception}
	 */
	public PDFException(Exception exception)
	{
		super(exception);
	}
	
	/**
	 * Creates a new PDF Exception, initialized with an error message.
	 * @param message error message of the exception
	 */
	public PDFException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new PDF Exception with an error message and an underlying {@link Exception}.
	 * @param message error message of the exception
	 * @param exception the cause
	 */
	public PDFException(String message, Exception exception)
	{
		super(message, exception);
	}

	/**
	 * Creates a new PDF Exception with an error message meant for the user.
	 * @param message error message of the exception
	 * @param showStackTrace whether a stack trace is to be shown with the message
	 */
	public PDFException(String message, boolean showStackTrace)
	{
		super(message);
		this.showStackTrace = showStackTrace;
	}

	public boolean isShowStackTrace()
	{
		return showStackTrace;
	}
}
