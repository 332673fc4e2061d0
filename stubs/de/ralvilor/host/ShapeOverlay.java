/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IShapeOverlay;
import com.ser.blueline.ShapeType;

import java.awt.Color;
import java.awt.Point;

/**
 * A rectangle outline.
 */
public class ShapeOverlay extends Overlay implements IShapeOverlay {

    private static final long serialVersionUID = 1L;

    public ShapeOverlay(Point start, Point end) {
        super(9, start, end);
    }

    @Override
    public Color getLineColor() {
        return getColor();
    }

    @Override
    public ShapeType getShapeType() {
        return ShapeType.RECTANGLE;
    }
}
