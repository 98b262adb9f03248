package com.prilarex.cards.server;

import com.prilarex.cards.assets.cardbacks.CardBackStore;

/**
 * Lets code outside the REST layer get card backs filtered for one licensee.
 */
public interface CardBackStoreProvider {
    /**
     * Create a new CardBackStore for the given user.
     *
     * @param licenseeId the user whose "purchased" features should be taken into account
     */
    CardBackStore newCardBackStore(String licenseeId);
}
