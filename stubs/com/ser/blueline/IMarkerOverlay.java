/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Color;
import java.awt.Point;

public interface IMarkerOverlay extends IOverlay {
    Color getColor();

    Point getEndPosition();

    String[] getMemo();

    Point getStartPosition();
}
