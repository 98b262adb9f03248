package com.prilarex.android.util.resources;

import android.content.res.Resources;
import android.util.TypedValue;

public class ResourceUtils {
    /**
     * Reads a resource declared as a float, e.g. {@code <item name="x" type="dimen"
     * format="float">0.75</item>}.
     */
    public static float getFloat(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        return value.getFloat();
    }
}
