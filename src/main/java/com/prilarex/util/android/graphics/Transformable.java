package com.prilarex.util.android.graphics;

import android.graphics.Matrix;

/**
 * An object that may be transformed in some manner, in particular a {@link android.graphics.RectF} or a {@link Matrix}.
 *
 */
public interface Transformable {
    /**
     * Applies m to this object in place.
     */
    void transform(Matrix m);
}
