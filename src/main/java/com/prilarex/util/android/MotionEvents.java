/*
 * Passes the distance between two pointer coordinates to MoreMath.distance and narrows the result
 * to float.
 */
package com.prilarex.util.android;

import android.view.MotionEvent;

import com.prilarex.utils.MoreMath;

public class MotionEvents {
    public static float distance(MotionEvent.PointerCoords pc1, MotionEvent.PointerCoords pc2) {
        return (float) MoreMath.distance(pc1.x, pc1.y, pc2.x, pc2.y);
    }
}
