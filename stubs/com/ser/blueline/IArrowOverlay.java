/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public interface IArrowOverlay extends IOverlay {
    Dimension getArrowheadDimension();

    Color getColor();

    Point getEndPosition();

    float getLineWidth();

    String[] getMemo();

    Point getStartPosition();
}
