/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IMarkerOverlay;

import java.awt.Point;

/**
 * A highlighted rectangle.
 */
public class MarkerOverlay extends Overlay implements IMarkerOverlay {

    private static final long serialVersionUID = 1L;

    public MarkerOverlay(Point start, Point end) {
        super(1, start, end);
    }
}
