/*
 * Declares a source of card-back assets, chosen by a suggested density string.
 */
package com.prilarex.cards.assets.cardbacks;

import com.prilarex.cards.rest.api.AssetDTO;

import java.util.List;

public interface CardBackStore {
    List<? extends AssetDTO> getCardBacks(String suggestedDensity);
}
