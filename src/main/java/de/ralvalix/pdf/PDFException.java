package de.ralvalix.pdf;

import com.ser.blueline.BlueLineException;

/**
 * Extends BlueLineException, so any handler catching BlueLineException also catches these PDF
 * errors.
 */
public class PDFException extends BlueLineException
{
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
}
