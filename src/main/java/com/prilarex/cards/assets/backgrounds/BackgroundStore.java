/*
 * Declares a source of backgrounds, returned as a list of BackgroundDTO or its subtypes.
 */
package com.prilarex.cards.assets.backgrounds;

import com.prilarex.cards.rest.api.BackgroundDTO;

import java.util.List;

public interface BackgroundStore {
    List<? extends BackgroundDTO> getBackgrounds();
}
