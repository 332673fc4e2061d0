package de.ralvilor.shared.archiv.filter;

import java.io.IOException;

/**
 * FilterRandomAccess represents an abstract interface for random access to a resource
 *
 */

public interface FilterRandomAccess {

	/**
	 * @param pos set filepointer to this position
	 * @throws IOException
	 */
	public void seek(long pos) throws IOException;
	
	/**
	 * Read bytes from input filestream into the given byte array
	 * @param buffer byte buffer for read data
	 * @return lenght of read data in buffer or -1 if end of file
	 * @throws IOException
	 */
	public int read(byte[] buffer) throws IOException;
	
	/**
	 * @return current filepointer
	 * @throws IOException
	 */
	public long getFilePointer() throws IOException;
	
	/**
	 * closes the filestream
	 * @throws IOException
	 */
	public void close() throws IOException;

	/**
	 * reads the next line of text from the stream filestream
	 * @return next line of text from filestream
	 * @throws IOException
	 */
	public String readLine() throws IOException;
	
}
