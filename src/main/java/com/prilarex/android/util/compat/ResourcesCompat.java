/*
 * Wraps the support library's drawable lookups so that a null result raises
 * Resources.NotFoundException instead of being returned, which lets callers skip null checks.
 */
package com.prilarex.android.util.compat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(final Resources resources, final int resId, final Resources.Theme theme) {
        final Drawable d = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, resId, theme);
        if (d == null) throw new Resources.NotFoundException("getDrawable returned null");
        return d;
    }

    /**
     * Same null check as getDrawable, for a drawable at the given screen density.
     */
    public static Drawable getDrawableForDensity(final Resources resources, final int resId, final int density, final Resources.Theme theme) {
        final Drawable d = android.support.v4.content.res.ResourcesCompat.getDrawableForDensity(resources, resId, density, theme);
        if (d == null) throw new Resources.NotFoundException("getDrawable returned null");
        return d;
    }
}
