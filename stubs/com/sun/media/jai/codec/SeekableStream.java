/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned.
 */
public abstract class SeekableStream extends InputStream {

    public abstract void seek(long pos) throws IOException;

    public abstract long getFilePointer() throws IOException;

    /**
     * All bytes of the stream, from its start; the position is left at the end.
     */
    byte[] readAllFromStart() throws IOException {
        seek(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
