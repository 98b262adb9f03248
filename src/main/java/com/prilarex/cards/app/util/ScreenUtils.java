/*
 * Maps Android display densities to resource suffix strings and reads scaling factors from app
 * resources.
 */
package com.prilarex.cards.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.common.collect.ImmutableMap;
import com.prilarex.android.util.resources.ResourceUtils;
import com.prilarex.cards.R;

public class ScreenUtils {
    /**
     * Keys are density dpi values: DENSITY_HIGH (240) maps to "hdpi". Densities below high, such
     * as mdpi, have no entry, so get returns null for them.
     */
    @SuppressLint("InlinedApi")
    public static final ImmutableMap<Integer, String> suffixMap =
            new ImmutableMap.Builder<Integer, String>()
                    .put(DisplayMetrics.DENSITY_HIGH, "hdpi")
                    .put(DisplayMetrics.DENSITY_XHIGH, "xhdpi")
                    .put(DisplayMetrics.DENSITY_XXHIGH, "xxhdpi")
                    .put(DisplayMetrics.DENSITY_XXXHIGH, "xxxhdpi")
                    .put(720, "720dpi")
                    .put(800, "800dpi")
                    .put(960, "960dpi")
                    .put(1120, "1120dpi")
                    .build()
            ;

    public static final float getFormFactorCardScaling(Context context) {
        // The card scale is read directly from a dimension resource, so it varies by resource
        // qualifier rather than by any calculation here.
        return ResourceUtils.getFloat(context.getResources(), R.dimen.player_pile_scale_ratio);
    }

    public static float getFormFactorScaling(Context context)
    {
        int smallestScreenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        int tabletShortestDp = context.getResources().getInteger(R.integer.tablet_shortest_width_dp);
        // A device whose smallest width equals the tablet threshold or exceeds it gets 1.5;
        // anything narrower gets 1.0.
        return smallestScreenWidth < tabletShortestDp ? 1.0f : 1.5f;
    }
}
