/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.watermark.ITextWatermark;

import java.io.Serializable;

/**
 * A text watermark: grey Helvetica 48, 45 degrees, from (100, 100) in PDF points.
 */
public class TextWatermark implements ITextWatermark, Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    public TextWatermark(String text) {
        this.text = text;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int[] getColor() {
        return new int[] { 160, 160, 160 };
    }

    @Override
    public String getFont() {
        return "Helvetica";
    }

    @Override
    public float getFontsize() {
        return 48f;
    }

    @Override
    public int[] getPosition() {
        return new int[] { 100, 100 };
    }

    @Override
    public int getRotation() {
        return 45;
    }

    @Override
    public String getText() {
        return text;
    }
}
