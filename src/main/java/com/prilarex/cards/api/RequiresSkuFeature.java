/*
 * Exposes the SkuFeature that an object requires.
 */
package com.prilarex.cards.api;

public interface RequiresSkuFeature {
    public SkuFeature getRequiredSkuFeature();
}
