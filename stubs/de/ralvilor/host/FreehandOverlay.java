/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IFreehandOverlay;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines drawn by hand: one point array a stroke.
 */
public class FreehandOverlay extends Overlay implements IFreehandOverlay {

    private static final long serialVersionUID = 1L;

    private final ArrayList<Point[]> segments;

    public FreehandOverlay(List<Point[]> segments) {
        super(5, segments.get(0)[0], null);
        this.segments = new ArrayList<Point[]>(segments);
    }

    @Override
    public float getLineWidth() {
        return 2f;
    }

    /** All points of all strokes, in order. */
    @Override
    public Point[] getPointArray() {
        List<Point> all = new ArrayList<Point>();
        for (Point[] segment : segments) {
            for (Point p : segment) {
                all.add(p);
            }
        }
        return all.toArray(new Point[0]);
    }

    @Override
    public Point[] getSegment(int index) {
        return segments.get(index);
    }

    @Override
    public List<Point[]> getSegments() {
        return segments;
    }
}
