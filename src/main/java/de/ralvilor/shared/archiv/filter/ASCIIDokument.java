/*
 * Splits raw text bytes into pages of lines: the constructor reads the data line by line with
 * readLine, a form feed closes the current page, and each line is stored as bytes re-encoded in
 * the chosen charset. While reading, carriage returns are dropped and DOS umlaut bytes are mapped
 * to Latin-1 for single-byte charsets. deCompressBlank expands "$?NNN" runs into NNN blanks. Pages
 * are then read by zero-based index.
 */
package de.ralvilor.shared.archiv.filter;

import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class ASCIIDokument {
	private List<List<byte[]>> pages = new ArrayList<>();

	/**
	 * Set by readLine when a form feed ends a line, and cleared by filterPages after it closes the
	 * page.
	 */
	private boolean newPage;
  private static final Log LOG = BluelineUtils.getLog(ASCIIDokument.class);

	/**
	 * Without a charset, each byte stays the char of its value (ISO-8859-1).
	 */
	public ASCIIDokument(byte[] rawData) {
		super();
		filterPages(rawData, "ISO-8859-1");
	}
	public ASCIIDokument(byte[] rawData, String charset) {
		super();
		filterPages(rawData, charset);
	}

	private void filterPages(byte[] rawData, String charset) {
		ByteArrayInputStream in = new ByteArrayInputStream(rawData);
		List<byte[]> page = new ArrayList<>();

		byte[] line;
		newPage = false;
		boolean dosUmlauts = isSingleByte(charset);
		while ((line = readLine(in,charset,dosUmlauts)) != null) {
			// The form-feed line ends its page and is dropped if empty, so two form feeds in a row
			// yield an empty page.
			if (this.newPage) {
				if (line.length != 0) {
					page.add(line);
				}
				this.pages.add(page);
				newPage = false;
				page = new ArrayList<>();
			} else {
				page.add(line);
			}
		}
		// No empty last page is added when the data ends with a form feed.
		if (!page.isEmpty()){
			this.pages.add(page);
		}
	}


	/**
	 * This helper and convertStringToBytes fall back to the platform default charset when the name
	 * is unsupported; isSingleByte does the same.
	 */
	private String convertStreamToString(ByteArrayOutputStream buffer, String charset) {
		try {
			return buffer.toString(charset);
		} catch (Exception t) {
			return buffer.toString();
		}
	}

	private static boolean isSingleByte(String charset) {
		try {
			return Charset.forName(charset).newEncoder().maxBytesPerChar() <= 1.0f;
		} catch (Exception t) {
			return Charset.defaultCharset().newEncoder().maxBytesPerChar() <= 1.0f;
		}
	}

	private byte[] convertStringToBytes(String str, String charset) {
		try {
			return str.getBytes(charset);
		} catch (Exception t) {
			return str.getBytes();
		}
	}


	/**
	 * Returns null once the stream is exhausted, which ends the loop in filterPages, so data
	 * ending in a newline gives no extra empty line.
	 */
	private byte[] readLine(ByteArrayInputStream in, String charset, boolean dosUmlauts) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		if (in.available() == 0) {
			return null;
		}

		try {
			while ((b = in.read()) != -1) {
				// The labels are octal: 012 line feed and 032 end the line, and reading continues
				// afterwards; 015 is dropped, and 014 form feed ends both line and page. For
				// multi-byte charsets, bytes from 128 up switch on -1 and are copied unchanged.
				switch (dosUmlauts || b < 128 ? b : -1) {
			   case 012:  // newLine
			   case 032:  // EOF
			   	buffer.close();
		       return deCompressBlank(buffer, charset);
			   case 015:  // carriage return
			   	break;
		     case 014: // new Page
		     	this.newPage = true;
		     	buffer.close();
		    	return deCompressBlank(buffer, charset);
          // DOS code page umlauts mapped to Latin-1 for single-byte charsets
          case 129: buffer.write(0xFC); break; // ü
          case 132: buffer.write(0xE4); break; // ä
          case 142: buffer.write(0xC4); break; // Ä
          case 148: buffer.write(0xF6); break; // ö
          case 153: buffer.write(0xD6); break; // Ö
          case 154: buffer.write(0xDC); break; // Ü
          case 225: buffer.write(0xDF); break; // ß
          default: buffer.write(b);
				}
			}
			buffer.close();
		  return deCompressBlank(buffer, charset);
		} catch (Exception e) {
	      LOG.error("Exception:", e);
			return null;
		}
	}

	public List<byte[]> getPage(int pageNr) {
		if (pageNr >= 0 && pageNr < this.pages.size()) {
			return pages.get(pageNr);
		}
		return null;
	}

	public AsciiPage getAsciiPage(int pageNr) {
		List<byte[]> page = getPage(pageNr);
		AsciiPage result = new AsciiPage();
		if (page == null) {
			return null;
		}
		for (int i=0; i < page.size(); i++) {
			result.appendLine(page.get(i));
		}
		return result;
	}

	public int getCountPages() {
		return this.pages.size();
	}

	/**
	 * Replaces "$?" plus three digits with that many blanks, e.g. "A$?003B" becomes "A   B". If
	 * the three characters are not a number, only the "$?" is dropped.
	 */
	protected byte[] deCompressBlank(ByteArrayOutputStream buffer, String charset) {
		String str = convertStreamToString(buffer, charset);
		StringBuilder result = new StringBuilder();
		String oldString = "$?";
		if (str != null && str.length() > 0) {
			int old;
			int next=0;
			if ( (old=str.indexOf(oldString, next)) > -1) {
				while (old > -1) {
					result.append(str.substring(next, old));
					try {
						String anzBlankStr = str.substring(old+2, old+2+3);
						int anzBlank = Integer.parseInt(anzBlankStr);
						result.append(createBlanks(anzBlank));
						next = old + oldString.length() + 3;
						old = str.indexOf(oldString, next);
					} catch (Exception e) {
						// wrong Format
						next = old + oldString.length();
						old = str.indexOf(oldString, next);
					}
				}
				if (next < str.length()) {
					result.append(str.substring(next));
				}
			} else {
				result.append(str);
			}
		}
		return convertStringToBytes(result.toString(), charset);
	}

	private String createBlanks(int anz) {
		StringBuilder  result = new StringBuilder();
		for (int i=0; i < anz; i++) {
			result.append(" ");
		}
		return result.toString();
	}
}
