/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IStampOverlay;
import com.ser.blueline.metaDataComponents.StampBorderStyle;

import java.awt.Point;

/**
 * A stamp: framed text, optionally with an image.
 */
public class StampOverlay extends CommentOverlay implements IStampOverlay {

    private static final long serialVersionUID = 1L;

    private byte[] imageData;

    public StampOverlay(Point start, String... text) {
        super(6, start, text);
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    @Override
    public StampBorderStyle getBorderStyle() {
        return StampBorderStyle.SOLID_BORDER;
    }

    @Override
    public byte[] getImageData() {
        return imageData;
    }

    @Override
    public int getImageFallbackDPI() {
        return 96;
    }

    /** 0: the image above the text. */
    @Override
    public int getImagePos() {
        return 0;
    }

    @Override
    public int getVersion() {
        return 259;
    }
}
