/*
 * Applies a coordinate mapping to Transformable objects and reports the child-to-root matrix and
 * clip rect; the identity instance maps nothing.
 */
package com.prilarex.util.android.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface Transformer {
    public static Transformer IDENTITY_TRANSFORMER = new Transformer() {
        @Override
        public void transform(Transformable xformable) {

        }

        @Override
        public Matrix getChildToRoot() {
            // A reset pooled matrix, which is the identity.
            return TempCache.tempMatrices.alloc();
        }

        @Override
        public RectF getViewClipRect(RectF rectOut) {
            return rectOut;
        }
    };
    void transform(Transformable xformable);
    Matrix getChildToRoot();

    RectF getViewClipRect(RectF rectOut);
}
