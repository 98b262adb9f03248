/*
 * Declares a lookup of a Typeface by family name.
 */
package com.prilarex.android.util.typeface;

import android.graphics.Typeface;

public interface TypefaceProvider {
    Typeface getTypeface(final String familyName);
}
