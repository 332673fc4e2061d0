package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.config.formdef.FilterPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads the print data of an ASCII or FMTTXT part as characters, a line at a time. Without
 * conversion the bytes are Latin-1 with the DOS umlauts mapped as ASCIIDokument maps them; with
 * conversion (PGLO-CONV) they are decoded with the configured OEM charset. The form's FROM->TO
 * filter pairs are then applied to each line, in order.
 */
public class AsciiReader2 extends Reader
{
	private final InputStream in;
	private final String oemCharset;
	private FilterPair[] filter;
	private boolean converting = false;
	private final StringBuilder pending = new StringBuilder();
	private boolean eof = false;

	public AsciiReader2(ConfigurationBundle config, InputStream in)
	{
		this(config, in, new FilterPair[0]);
	}

	public AsciiReader2(ConfigurationBundle config, InputStream in, FilterPair[] filter)
	{
		this.in = in;
		this.oemCharset = config.getGlobal().getCharsetOEM850();
		this.filter = filter;
	}

	/**
	 * Lines read from now on are decoded with the OEM charset (true) or as DOS text (false).
	 */
	public void setConverting(boolean converting)
	{
		this.converting = converting;
	}

	/**
	 * The filter pairs for the lines read from now on.
	 */
	public void setFilter(FilterPair[] filter)
	{
		this.filter = filter;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		while (pending.length() == 0 && !eof)
		{
			readLine();
		}
		if (pending.length() == 0)
		{
			return -1;
		}
		int n = Math.min(len, pending.length());
		pending.getChars(0, n, cbuf, off);
		pending.delete(0, n);
		return n;
	}

	/**
	 * Reads the bytes up to and including the next line feed or form feed.
	 */
	private void readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			line.write(b);
			if (b == '\n' || b == '\f')
			{
				break;
			}
		}
		if (b == -1)
		{
			eof = true;
		}
		String text = decode(line.toByteArray());
		if (filter != null)
		{
			for (FilterPair pair : filter)
			{
				if (pair.getFrom() != null && pair.getFrom().length() > 0 && pair.getTo() != null)
				{
					text = text.replace(pair.getFrom(), pair.getTo());
				}
			}
		}
		pending.append(text);
	}

	private String decode(byte[] bytes) throws UnsupportedEncodingException
	{
		if (converting)
		{
			return new String(bytes, oemCharset);
		}
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte value : bytes)
		{
			int b = value & 0xff;
			switch (b)
			{
				// DOS code page umlauts, as ASCIIDokument maps them
				case 129: sb.append('\u00FC'); break;
				case 132: sb.append('\u00E4'); break;
				case 142: sb.append('\u00C4'); break;
				case 148: sb.append('\u00F6'); break;
				case 153: sb.append('\u00D6'); break;
				case 154: sb.append('\u00DC'); break;
				case 225: sb.append('\u00DF'); break;
				default: sb.append((char) b);
			}
		}
		return sb.toString();
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
