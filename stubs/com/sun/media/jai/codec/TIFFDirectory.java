/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.IOException;

/**
 * One image file directory (IFD) of a TIFF held in a seekable stream.
 */
public class TIFFDirectory {

    private final com.lowagie.text.pdf.codec.TIFFDirectory dir;

    /**
     * Reads directory number index (0-based); the stream's position is kept.
     */
    public TIFFDirectory(SeekableStream stream, int index) throws IOException {
        long pos = stream.getFilePointer();
        byte[] data = stream.readAllFromStart();
        stream.seek(pos);
        this.dir = new com.lowagie.text.pdf.codec.TIFFDirectory(new RandomAccessFileOrArray(data), index);
    }

    /**
     * The tag's field, null when the directory lacks it.
     */
    public TIFFField getField(int tag) {
        com.lowagie.text.pdf.codec.TIFFField f = dir.getField(tag);
        return f == null ? null : new TIFFField(f);
    }

    public boolean isTagPresent(int tag) {
        return dir.isTagPresent(tag);
    }

    public long getFieldAsLong(int tag) {
        return dir.getFieldAsLong(tag);
    }

    public float getFieldAsFloat(int tag) {
        return dir.getFieldAsFloat(tag);
    }

    /**
     * The offset of the next directory, 0 after the last.
     */
    public long getNextIFDOffset() {
        return dir.getNextIFDOffset();
    }
}
