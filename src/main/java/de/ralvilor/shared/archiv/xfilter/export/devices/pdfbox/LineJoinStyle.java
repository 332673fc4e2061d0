package de.ralvilor.shared.archiv.xfilter.export.devices.pdfbox;

/**
 * Style for the point of two joined line segments.
 */
public enum LineJoinStyle {
    /**
     * Miter join.
     */
    MITER(0),
    /**
     * Round join.
     */
    ROUND(1),
    /**
     * Bevel join.
     */
    BEVEL(2);

    private final int value;

    /**
     * Creates a new enum for line join.
     * @param val the associated value.
     */
    LineJoinStyle(int val) {
        value = val;
    }


    /**
     * Creates a {@link LineJoinStyle} by a given value.
     * @param newValue to be transformed to a {@link LineJoinStyle}.
     * @return the selected {@link LineJoinStyle} or null if the value is out of range.
     */
    public static LineJoinStyle fromValue(int newValue) {
        LineJoinStyle result = null;
        // The lookup is by position in values(), so each value must equal its declaration position
        // (MITER 0, ROUND 1, BEVEL 2). Any other number, whether negative or 3 and above, yields
        // null.
        if (newValue >= 0 && newValue < LineJoinStyle.values().length) {
            result = LineJoinStyle.values()[newValue];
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
