/*
 * Read-only 2D point with float coordinates, offering distances to other points, addition and
 * copying.
 */
package com.prilarex.utils.geometry;

public interface Point2DFloat {
    float getX();
    float getY();
    float distance(float x1, float y1);
    float distance(Point2DFloat p);
    float distanceSq(float x1, float y1);
    float distanceSq(Point2DFloat p);
    Point2DFloat plus(Point2DFloat p);
    Point2DFloat clone();
}
