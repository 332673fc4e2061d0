/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

public interface IFreehandOverlay extends IOverlay {
    Color getColor();

    float getLineWidth();

    String[] getMemo();

    Point[] getPointArray();

    Point[] getSegment(int index);

    List<Point[]> getSegments();
}
