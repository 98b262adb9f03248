/*
 * Holds the list of backgrounds and which of them is the default.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import java.util.List;

public interface BackgroundStore {
    List<? extends BackgroundInfo> getBackgrounds();
    BackgroundInfo getDefaultBackground();
    void setDefaultBackground(BackgroundInfo backgroundInfo);
}
