package com.prilarex.cards.app.gameplay.rendering;

import android.graphics.Rect;

import com.prilarex.util.android.graphics.Transformer;

/**
 * Holds content that is laid out within the bounds given to setBounds.
 */
public interface RenderableContainer extends Transformer {
    /**
     * Sets the bounds of this container. This is where its content should be laid out.
     */
    void setBounds(Rect bounds);

    void validateLayout();

    int getIntrinsicWidth();

    int getIntrinsicHeight();
}
