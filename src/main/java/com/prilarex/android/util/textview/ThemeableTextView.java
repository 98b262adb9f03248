package com.prilarex.android.util.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilarex.android.util.typeface.TypefaceProvider;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

/**
 * TextView whose font family, set in its attributes or in the style of the theme, may name a font
 * in the app's assets, which the platform cannot load by name.
 */
public class ThemeableTextView extends TextView {
    private static final int[] ATTRS = { android.R.attr.fontFamily };

    public ThemeableTextView(final Context context) {
        super(context);
        init(context, this, null, android.R.attr.textViewStyle);
    }

    public ThemeableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, this, attrs, android.R.attr.textViewStyle);
    }

    public ThemeableTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, this, attrs, defStyleAttr);
    }

    /**
     * Looks up the font family of the view's attributes, falling back to the style that
     * defStyleAttr names in the theme, and applies the asset font of that name if there is one.
     * Other families, such as the platform's own, are left to the platform.
     */
    public static void init(Context context, TextView textView, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        String family;
        try {
            family = a.getString(0);
        } finally {
            a.recycle();
        }
        if (family != null) {
            TypefaceProvider provider = ServiceRegistry.get().getService(TypefaceProvider.class);
            Typeface typeface = provider == null ? null : provider.getTypeface(family);
            if (typeface != null) {
                Typeface current = textView.getTypeface();
                textView.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
            }
        }
    }
}
