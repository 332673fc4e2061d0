package de.ralvilor.shared.archiv.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * FilterRandomAccessArray extends InputStream and implements the interface FilterRandomAccess
 * represents a wrapper to simulate access to a byte oriented resource like a byte array
 *
 */
public class FilterRandomAccessArray extends InputStream implements FilterRandomAccess {

	protected byte[]	data;
	protected long		pos = 0;
	
	protected     static final byte LF = 0x0A;
	protected     static final byte CR = 0x0D;
	
	/**
	 * @param data data to read
	 */
	public FilterRandomAccessArray(byte[] data) {
		this.data = data;
	}
	
	@Override
	public void seek(long pos) throws IOException {
		this.pos = pos;
	}

	@Override
	public int read(byte[] buffer) throws IOException{
		// end of data reached
		if (buffer.length > 0 && pos >= data.length)
			return -1;
		try {
			// Copies at most what is left: with 10 bytes, pos 8 and a 4-byte buffer, it copies 2.
			// An empty buffer returns 0, not -1. seek accepts any position.
			int toRead = ((int)pos + buffer.length) > data.length ? data.length - (int)pos : buffer.length;
			System.arraycopy(data, (int)pos, buffer, 0, toRead);
			pos += toRead;
			return toRead;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	@Override
	public long getFilePointer() throws IOException {
		return pos;
	}

	@Override
	public String readLine() throws IOException {
		if (pos == data.length)
			return null;
		
		StringBuilder buffer = new StringBuilder();
		byte chr;
		
		// A line ends at LF or CR LF, and neither is returned. A CR followed by another byte keeps
		// both. Each byte becomes the char of its value (ISO-8859-1), without charset decoding.
		while(pos < data.length )
		{
			chr = data[(int)pos++];
			
			if (chr == CR) {
				if (pos < data.length) {
					chr = data[(int)pos++];
					if (chr==LF)
						break;
					else {
						buffer.append('\r');
						buffer.append((char)(chr & 0xFF));
					}
				} else
					buffer.append((char)(chr & 0xFF));
				continue;
			} else if (chr==LF)
				break;
			
			buffer.append((char)(chr & 0xFF));
		}
		
		return buffer.toString();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public int read() throws IOException {
		// Masking gives 0..255, as InputStream.read requires; -1 is returned only when pos equals
		// the length.
		return (pos == data.length) ? -1 : (data[(int)pos++] & 0xFF);
	}
}
