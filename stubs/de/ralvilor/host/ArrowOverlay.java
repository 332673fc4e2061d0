/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IArrowOverlay;

import java.awt.Dimension;
import java.awt.Point;

/**
 * An arrow from start to end.
 */
public class ArrowOverlay extends Overlay implements IArrowOverlay {

    private static final long serialVersionUID = 1L;

    public ArrowOverlay(Point start, Point end) {
        super(4, start, end);
    }

    @Override
    public Dimension getArrowheadDimension() {
        return new Dimension(20, 20);
    }

    @Override
    public float getLineWidth() {
        return 3f;
    }
}
