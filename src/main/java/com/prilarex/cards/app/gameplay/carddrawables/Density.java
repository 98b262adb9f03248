/*
 * Lists the supported image densities in dpi, from 1120 down to 240, and maps an exact dpi value
 * back to its constant.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public enum Density
{
    DENSITY_1120(1120),
    DENSITY_960(960),
    DENSITY_800(800),
    DENSITY_XXXHIGH(640),
    DENSITY_XXHIGH(480),
    DENSITY_XHIGH(320),
    DENSITY_HIGH(240);

    public int density;

    Density(int density)
    {
        this.density = density;
    }

    /**
     * Linear scan over the declared constants; any value that matches none exactly, such as 400,
     * yields null.
     */
    public static Density of(int requestedDensity)
    {
        for (Density density : values())
        {
            if (density.density == requestedDensity)
            {
                return density;
            }
        }
        return null;
    }
}
