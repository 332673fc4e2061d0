package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox;

/**
 * The style for the end of a line.
 */
public enum LineCapStyle {
    /**
     * Flat cap.
     */
    BUTT(0),
    /**
     * Round cap.
     */
    ROUND(1),
    /**
     * Square cap.
     */
    PROJECTING(2);

    private final int value;

    /**
     * Creates a new cap style.
     * @param val the associated value.
     */
    LineCapStyle(int val) {
        value = val;
    }


    /**
     * Creates a {@link LineCapStyle} by a given value.
     * @param newValue to be transformed to a {@link LineCapStyle}.
     * @return the selected {@link LineCapStyle} or null if the value is out of range.
     */
    public static LineCapStyle fromValue(int newValue) {
        LineCapStyle result = null;
        // Indexing values() by the number works only because each value equals its declaration
        // position (0, 1, 2), so reordering constants breaks it. Out-of-range input such as -1 or
        // 3 returns null.
        if (newValue >= 0 && newValue < LineCapStyle.values().length) {
            result = LineCapStyle.values()[newValue];
        }
        return (result);
    }

    /**
     * Gets the associated value.
     * @return the value.
     */
    public int getValue() {
        return value;
    }

}
