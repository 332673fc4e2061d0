/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Color;
import java.awt.Point;

public interface IShapeOverlay extends IOverlay {
    Point getEndPosition();

    Color getLineColor();

    String[] getMemo();

    ShapeType getShapeType();

    Point getStartPosition();
}
