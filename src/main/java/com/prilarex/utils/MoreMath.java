/*
 * Small numeric helpers; for example, distance(0, 0, 3, 4) is 5.
 */
package com.prilarex.utils;

public class MoreMath
{
    /**
     * Straight-line distance from (x1, y1) to (x2, y2).
     */
    public static double distance(double x1, double y1, double x2, double y2)
    {
        double dx = x2 - x1, dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
