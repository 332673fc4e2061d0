/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

/**
 * One tag of a TIFF directory, read by iText's TIFF reader.
 */
public class TIFFField {

    public static final int TIFF_SHORT = com.lowagie.text.pdf.codec.TIFFField.TIFF_SHORT;

    private final com.lowagie.text.pdf.codec.TIFFField field;

    TIFFField(com.lowagie.text.pdf.codec.TIFFField field) {
        this.field = field;
    }

    /**
     * A field of count values of the given type; SHORT values are given as a char[].
     */
    public TIFFField(int tag, int type, int count, Object data) {
        this(new com.lowagie.text.pdf.codec.TIFFField(tag, type, count, data));
    }

    int getTag() {
        return field.getTag();
    }

    int getType() {
        return field.getType();
    }

    int getCount() {
        return field.getCount();
    }

    long[] getAsRational(int index) {
        return field.getAsRational(index);
    }

    public int getAsInt(int index) {
        return field.getAsInt(index);
    }

    public long getAsLong(int index) {
        return field.getAsLong(index);
    }

    /**
     * All values as longs, whatever their integer type (BYTE, SHORT or LONG).
     */
    public long[] getAsLongs() {
        long[] values = new long[field.getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = field.getAsLong(i);
        }
        return values;
    }
}
