/*
 * Gives each custom analytics dimension a fixed slot index; values are sent under that index, so
 * changing a number moves the value to a different dimension.
 */
package com.prilarex.cards.app.analytics;

import com.prilarex.utils.analytics.AbstractDimension;

/**
 * Class providing {@link AbstractDimension} indexes for the Cards application
 */
public class Dimension extends AbstractDimension {
    private Dimension(int index) {
        super(index);
    }

    public static final Dimension GAME_TYPE = new Dimension(1);
    public static final Dimension CARD_BACK = new Dimension(2);
    public static final Dimension BACKGROUND = new Dimension(3);
    public static final Dimension DURATION_SCALE_PC = new Dimension(4);
    public static final Dimension POWER_SAVING_MODE = new Dimension(5);
}
