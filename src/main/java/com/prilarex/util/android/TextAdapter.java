/*
 * Being abstract, it is used only through a subclass, which may override any subset of the three
 * callbacks; a callback left alone does nothing.
 */
package com.prilarex.util.android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose methods do nothing, so listeners override only the ones they need.
 */
public abstract class TextAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
