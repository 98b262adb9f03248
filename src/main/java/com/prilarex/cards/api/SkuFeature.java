/*
 * Feature identifiers that can be looked up by their exact constant name.
 */
package com.prilarex.cards.api;

import com.prilarex.utils.name.HasName;

public enum SkuFeature implements HasName {
    UNKNOWN,
    CRIBBAGE,
    SNAP,
    BRISCOLA,
    MODS,
    DECK_CALIFORNIA,
    DECK_ATODOS_ALUMBRA;

    /**
     * Unknown names map to UNKNOWN instead of throwing; matching is case-sensitive, and a null
     * name still throws NullPointerException since only IllegalArgumentException is caught.
     */
    public static SkuFeature safeValueOf(String name) {
        SkuFeature feature;
        try {
            feature = valueOf(name);
        } catch(IllegalArgumentException e) {
            feature = UNKNOWN;
        }
        return feature;
    }

    @Override
    public String getName() {
        return name();
    }
}
