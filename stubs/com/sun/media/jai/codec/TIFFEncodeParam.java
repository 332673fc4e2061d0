/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

/**
 * How a TIFF is written: its compression and the tags written beside the image's own.
 */
public class TIFFEncodeParam {

    public static final int COMPRESSION_NONE = 1;
    public static final int COMPRESSION_GROUP4 = 4;
    public static final int COMPRESSION_JPEG_TTN2 = 7;
    public static final int COMPRESSION_PACKBITS = 32773;

    private int compression = COMPRESSION_NONE;
    private TIFFField[] extraFields = new TIFFField[0];

    public void setCompression(int compression) {
        this.compression = compression;
    }

    int getCompression() {
        return compression;
    }

    public void setExtraFields(TIFFField[] extraFields) {
        this.extraFields = extraFields == null ? new TIFFField[0] : extraFields;
    }

    TIFFField[] getExtraFields() {
        return extraFields;
    }
}
