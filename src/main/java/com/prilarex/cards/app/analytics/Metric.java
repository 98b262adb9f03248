package com.prilarex.cards.app.analytics;

import com.prilarex.utils.analytics.AbstractMetric;

/**
 * Class providing {@link AbstractMetric} indexes for the Cards application
 */
public class Metric extends AbstractMetric {
    private Metric(int index) {
        super(index);
    }

    public static final Metric TOTAL_PLAYERS = new Metric(1);
    public static final Metric HUMAN_PLAYERS = new Metric(2);
}
