/*
 * Lets an animator animate a float array by giving each element its own linear blend.
 */
package com.prilarex.util.android.animation;

import android.animation.TypeEvaluator;

/**
 * Interpolates each element of two float arrays of the same length, returning a new array for
 * every fraction.
 */
public class CompatFloatArrayEvaluator implements TypeEvaluator<float[]> {
    @Override
    public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
        float[] result = new float[startValue.length];
        for (int i = 0; i < result.length; i++) {
            // Fraction 0.25 from 0 to 8 gives 2; fractions outside 0..1 extrapolate past the ends.
            result[i] = startValue[i] + fraction * (endValue[i] - startValue[i]);
        }
        return result;
    }
}
