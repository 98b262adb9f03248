/*
 * A CheckedTextView that runs ThemeableTextView.init on itself after construction, passing the
 * style attribute in use.
 */
package com.prilarex.android.util.checkedtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.prilarex.android.util.textview.ThemeableTextView;

public class ThemeableCheckedTextView extends CheckedTextView {
    /**
     * Without an explicit style attribute, android.R.attr.checkedTextViewStyle is passed to init.
     */
    public ThemeableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeableTextView.init(context, this, attrs, android.R.attr.checkedTextViewStyle);
    }

    public ThemeableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ThemeableTextView.init(context, this, attrs, defStyleAttr);
    }
}
