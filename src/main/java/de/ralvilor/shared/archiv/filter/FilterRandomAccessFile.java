/*
 * Adapts a RandomAccessFile to both InputStream and FilterRandomAccess by forwarding each call
 * unchanged to one wrapped file, so seeks, reads and close all share that file's pointer.
 */
package de.ralvilor.shared.archiv.filter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * FilterRandomAccessFile extends InputStream and implements the interface FilterRandomAccess
 * represents a wrapper to simulate the use of a RandomAccessFile
 *
 */
public class FilterRandomAccessFile extends InputStream implements FilterRandomAccess {

	RandomAccessFile rf; 
	
	public FilterRandomAccessFile(File f, String mode) throws IOException {
		rf = new RandomAccessFile(f, mode);
	}
	
	/**
	 * Wraps the caller's open file as it is, so closing this wrapper closes that file.
	 */
	public FilterRandomAccessFile(RandomAccessFile rf) throws IOException {
		this.rf = rf;
	}

	@Override
	public void seek(long pos) throws IOException {
		rf.seek(pos);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return rf.read(buffer);
	}

	@Override
	public long getFilePointer() throws IOException {
		return rf.getFilePointer();
	}

	@Override
	public void close() throws IOException {
		rf.close();
	}

	@Override
	public String readLine() throws IOException {
		// RandomAccessFile.readLine turns each byte into one char without charset decoding.
		return rf.readLine();
	}

	@Override
	public int read() throws IOException {
		return rf.read();
	}
}
