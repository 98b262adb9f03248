/*
 * A card back asset DTO that adds the asset service's entity tag and a required SKU feature, both
 * held in public fields and returned unchanged by their getters.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.rest.api.CardBackAssetDTO;

public class CardBackInfo extends CardBackAssetDTO implements RequiresSkuFeature, HasEntityTag
{
    public int entityTag;
    public SkuFeature skuFeature;

    CardBackInfo()
    {
    }

    @Override
    public SkuFeature getRequiredSkuFeature()
    {
        return skuFeature;
    }

    @Override
    public int getEntityTag()
    {
        return entityTag;
    }
}
