/*
 * Provides an EditText whose three constructors each run the matching superclass constructor and
 * then pass the context, the view and its attributes to ThemeableTextView.init. The first two
 * constructors pass the platform edit text style as the default; the context-only one passes null
 * attributes.
 */
package com.prilarex.android.util.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.prilarex.android.util.textview.ThemeableTextView;

public class ThemeableEditText extends EditText {
    public ThemeableEditText(final Context context) {
        super(context);
        ThemeableTextView.init(context, this, null, android.R.attr.editTextStyle);
    }

    public ThemeableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ThemeableTextView.init(context, this, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Here the caller's defStyle goes to ThemeableTextView.init in place of
     * android.R.attr.editTextStyle.
     */
    public ThemeableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ThemeableTextView.init(context, this, attrs, defStyle);
    }
}
