/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

/**
 * A seekable stream over a byte array.
 */
public class ByteArraySeekableStream extends SeekableStream {

    private final byte[] data;
    private int pos;

    public ByteArraySeekableStream(byte[] data) {
        this.data = data;
    }

    @Override
    public int read() {
        return pos < data.length ? data[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= data.length) {
            return -1;
        }
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void seek(long newPos) {
        pos = (int) Math.min(Math.max(newPos, 0), data.length);
    }

    @Override
    public long getFilePointer() {
        return pos;
    }
}
