/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a file.
 */
public class FileSeekableStream extends SeekableStream {

    private final RandomAccessFile file;

    public FileSeekableStream(File f) throws IOException {
        this.file = new RandomAccessFile(f, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    @Override
    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
