package de.ralvilor.shared.archiv.filter;

/**
 * Where one stripe of raw TIFF data lies in a backing file.
 */
public class TiffRawDataBufferPointer {
	private final long position;
	private final int length;

	public TiffRawDataBufferPointer(long position, int length) {
		this.position = position;
		this.length = length;
	}

	public long getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}
}
