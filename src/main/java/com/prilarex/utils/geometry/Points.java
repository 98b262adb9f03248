/*
 * Factory for Point2DFloat values: the no-argument form returns one shared origin instance, and
 * the others build a new point or wrap an array.
 */
package com.prilarex.utils.geometry;

public class Points {
    private static final Point2DFloat ORIGIN;
    static {
        ORIGIN = new Point2DFloatImpl(0, 0);
    }

    public static Point2DFloat newPoint2D() {
        return ORIGIN;
    }

    public static Point2DFloat newPoint2D(float x, float y) {
        return new Point2DFloatImpl(x, y);
    }

    public static Point2DFloat wrap(float[] coords) {
        return new Point2DFloatArray(coords);
    }
}
