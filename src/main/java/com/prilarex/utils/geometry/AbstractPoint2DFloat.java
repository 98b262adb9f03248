/*
 * Implements the derived operations of Point2DFloat once, so a subclass supplies only getX, getY
 * and clone.
 */
package com.prilarex.utils.geometry;

import java.io.Serializable;

/**
 * Base for points: the distances and plus are worked out from getX and getY. Serializable, since
 * piles and operations that hold points are saved with the game.
 */
abstract class AbstractPoint2DFloat implements Point2DFloat, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public float distance(float x1, float y1) {
        return (float) Math.sqrt(distanceSq(x1, y1));
    }

    @Override
    public float distance(Point2DFloat p) {
        return (float) Math.sqrt(distanceSq(p));
    }

    @Override
    public float distanceSq(float x1, float y1) {
        // Squared distance needs no square root, so it suits comparing distances; from (0,0) to
        // (3,4) it is 25, and distance gives 5.
        float dx = getX() - x1, dy = getY() - y1;
        return dx * dx + dy * dy;
    }

    @Override
    public float distanceSq(Point2DFloat p) {
        return distanceSq(p.getX(), p.getY());
    }

    /**
     * Returns a new point; neither this point nor p is changed.
     */
    @Override
    public Point2DFloat plus(Point2DFloat p) {
        return new Point2DFloatImpl(getX() + p.getX(), getY() + p.getY());
    }

    @Override
    public abstract Point2DFloat clone();
}
