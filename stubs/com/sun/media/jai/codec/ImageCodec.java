/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls, decodes TIFF, JPEG, PNG, GIF and BMP and encodes TIFF with the
 * JDK's javax.imageio, and reads TIFF tags with iText's TIFF reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Finds the decoder for a stream's format and makes decoders and encoders.
 */
public final class ImageCodec {

    private ImageCodec() {
    }

    /**
     * The names of the decoders that recognise the stream's first bytes ("tiff", "jpeg", "png",
     * "gif", "bmp"); empty when none does. The stream's position is kept.
     */
    public static String[] getDecoderNames(SeekableStream stream) throws IOException {
        long pos = stream.getFilePointer();
        byte[] head = new byte[8];
        stream.seek(0);
        int n = 0;
        int len;
        while (n < head.length && (len = stream.read(head, n, head.length - n)) > 0) {
            n += len;
        }
        stream.seek(pos);
        String name = null;
        if (n >= 4 && ((head[0] == 'I' && head[1] == 'I' && head[2] == 42 && head[3] == 0)
                || (head[0] == 'M' && head[1] == 'M' && head[2] == 0 && head[3] == 42))) {
            name = "tiff";
        } else if (n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
            name = "jpeg";
        } else if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            name = "png";
        } else if (n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            name = "gif";
        } else if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
            name = "bmp";
        }
        return name == null ? new String[0] : new String[] { name };
    }

    /**
     * A decoder for the named format; param is not used.
     */
    public static ImageDecoder createImageDecoder(String name, SeekableStream stream, Object param) {
        return new ImageDecoder(name, stream);
    }

    /**
     * An encoder for the named format; only "tiff" is known.
     */
    public static ImageEncoder createImageEncoder(String name, OutputStream out, TIFFEncodeParam param) {
        if (!"tiff".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("No encoder for " + name);
        }
        return new TIFFImageEncoder(out, param == null ? new TIFFEncodeParam() : param);
    }
}
