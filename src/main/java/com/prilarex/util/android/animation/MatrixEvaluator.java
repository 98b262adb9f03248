/*
 * Interpolates a Matrix for property animations by moving each of its nine values linearly from
 * start to end; at fraction 0.25 an entry going from 2 to 6 becomes 3. Every call reuses and
 * returns the same output Matrix, so a caller that keeps a result must copy it.
 */
package com.prilarex.util.android.animation;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final Matrix outputMatrix = new Matrix();
    private final float[] destMatrix = new float[9];
    private final float[] tmpMatrix = new float[9];
    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(tmpMatrix);
        endValue.getValues(destMatrix);
        for(int i = 0; i< tmpMatrix.length; ++i) {
            tmpMatrix[i] = tmpMatrix[i]+(destMatrix[i]-tmpMatrix[i])*fraction;
        }
        outputMatrix.setValues(tmpMatrix);
        // At or past the end the exact end matrix is copied in, so float rounding cannot leave the
        // last frame off and overshooting fractions stop at the end value.
        if(fraction >= 1) {
            outputMatrix.set(endValue);
        }
        return outputMatrix;
    }
}
