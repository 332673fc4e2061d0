package de.ralvalix.pdf;

/**
 * A PDF annotation could not be made.
 */
public class PDFAnnotationException extends PDFException
{
	public PDFAnnotationException(String message)
	{
		super(message);
	}

	public PDFAnnotationException(Exception exception)
	{
		super(exception);
	}

	public PDFAnnotationException(String message, Exception exception)
	{
		super(message, exception);
	}
}
