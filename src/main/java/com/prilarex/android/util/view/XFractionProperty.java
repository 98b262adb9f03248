/*
 * Exposes a view's translationX as a fraction of its width: 0.25 on a 200 px wide view is 50 px.
 */
package com.prilarex.android.util.view;

import android.util.Property;
import android.view.View;

public class XFractionProperty extends Property<View,Float> {

    public XFractionProperty() {
        super(Float.class, "fractionX");
    }

    @Override
    public Float get(View view) {
        int viewWidth = view.getWidth();
        return viewWidth == 0 ? 0 : view.getTranslationX() / viewWidth;
    }

    @Override
    public void set(View object, Float value) {
        int viewWidth = object.getWidth();
        // A zero width, as before layout, sets translationX to Float.MAX_VALUE, placing the view
        // out of sight.
        object.setTranslationX(viewWidth > 0 ? (viewWidth * value) : Float.MAX_VALUE);
    }
}
