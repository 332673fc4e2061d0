/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.watermark.IWatermark;
import com.ser.blueline.watermark.IWatermarkContainer;

import java.io.Serializable;

/**
 * One watermark for every page.
 */
public class WatermarkContainer implements IWatermarkContainer, Serializable {

    private static final long serialVersionUID = 1L;

    private final IWatermark watermark;

    public WatermarkContainer(IWatermark watermark) {
        this.watermark = watermark;
    }

    @Override
    public IWatermark getWatermark(int page) {
        return watermark;
    }

    @Override
    public boolean isEmpty() {
        return watermark == null;
    }
}
