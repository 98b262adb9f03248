/*
 * Holds the list of card backs and which of them is the default.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import java.util.List;

public interface CardBackStore {
    List<? extends CardBackInfo> getCardBacks();
    CardBackInfo getDefaultCardBack();
    void setDefaultCardBack(CardBackInfo cardBackInfo);
}
