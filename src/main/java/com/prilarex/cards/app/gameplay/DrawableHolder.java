/*
 * Implemented by objects that accept a Drawable through one setter.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    void setDrawable(Drawable drawable);
}
