/*
 * Exposes a view's translationY as a fraction of its height: 0.5 on a 300 px tall view is 150 px.
 */
package com.prilarex.android.util.view;

import android.util.Property;
import android.view.View;

public class YFractionProperty extends Property<View,Float> {

    public YFractionProperty() {
        super(Float.class, "fractionY");
    }

    @Override
    public Float get(View view) {
        int viewHeight = view.getHeight();
        return viewHeight == 0 ? 0 : view.getTranslationY() / viewHeight;
    }

    @Override
    public void set(View object, Float value) {
        int viewHeight = object.getHeight();
        // A zero height, as before layout, sets translationY to Float.MAX_VALUE, placing the view
        // out of sight.
        object.setTranslationY(viewHeight > 0 ? (viewHeight * value) : Float.MAX_VALUE);
    }
}
