/*
 * Point view over a caller-supplied float array that reads x from index 0 and y from index 1; the
 * other distance and addition methods come from AbstractPoint2DFloat.
 */
package com.prilarex.utils.geometry;

class Point2DFloatArray extends AbstractPoint2DFloat {
    private final float[] coords;

    public Point2DFloatArray(float[] coords) {
        // The array is kept, not copied, so later writes to it move the point.
        this.coords = coords;
    }

    @Override
    public Point2DFloat clone() {
        // The copy gets a fresh two-element array, so it no longer follows the original array.
        return new Point2DFloatArray(new float[]{coords[0], coords[1]});
    }

    @Override
    public float getX() {
        return coords[0];
    }

    @Override
    public float getY() {
        return coords[1];
    }

    @Override
    public float distanceSq(Point2DFloat p) {
        float dx = coords[0] - p.getX(), dy = coords[1] - p.getY();
        return dx * dx + dy * dy;
    }
}
