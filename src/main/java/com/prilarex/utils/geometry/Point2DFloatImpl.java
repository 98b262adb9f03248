/*
 * Holds a float x and y fixed at construction and returns them through the getters of
 * AbstractPoint2DFloat; clone builds a new instance with the same two coordinates.
 */
package com.prilarex.utils.geometry;

/**
 * Immutable point, so one instance can be shared freely.
 */
class Point2DFloatImpl extends AbstractPoint2DFloat {
    private static final long serialVersionUID = 1L;

    private final float x;
    private final float y;

    public Point2DFloatImpl(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public Point2DFloat clone() {
        return new Point2DFloatImpl(x, y);
    }
}
