/*
 * Converts sizes between units for Android drawing code.
 */
package com.prilarex.util.android.graphics;

import android.content.res.Resources;
import android.util.TypedValue;

public class UnitConverters {
    /**
     * Converts density-independent pixels to pixels at the density of the device's display.
     */
    public static float dpToPx(float dp) {
        // Uses the system display metrics, so at density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
