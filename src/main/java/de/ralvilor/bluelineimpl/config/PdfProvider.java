/*
 * Numbers the PDF providers 1 to 4 and maps stored numbers back to constants, with PDFBOX as the
 * default.
 */
package de.ralvilor.bluelineimpl.config;

public enum PdfProvider
{
	MERZ(1), PDFBOX(2), @Deprecated DATALOGICS(3), ITEXT(4);

	private final int value;

	private PdfProvider(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static PdfProvider fromValue(int value)
	{
		PdfProvider provider = null;
		// Indexes values() by value minus 1, which holds because the constants are declared in
		// value order; e.g. 2 gives PDFBOX, and 0 or 5 give null.
		if (value >= 1 && value <= values().length) {
			provider = values()[value - 1];
		}
		return provider;
	}

	public static PdfProvider getDefaultProvider()
	{
		return PDFBOX;
	}

}
