/*
 * Describes one deck as shown in the chooser: its label, thumbnail drawable, enabled, locked and
 * built-in flags, install state, purchase SKU, description URI, and whether it supports corner
 * index labels.
 */
package com.prilarex.cards.app.dlc;

import android.graphics.drawable.Drawable;

import com.prilarex.utils.name.HasName;

public interface DeckInfo extends HasName {
    boolean isEnabled();
    boolean isLocked();
    Drawable getDrawable();
    InstallState isInstalled();
    String getSkuId();
    String getLabel();
    String getDescriptionUri();
    boolean isBuiltin();

    boolean isCornerIndexLabelsSupported();

    public enum InstallState {
        INSTALLED,
        NOT_INSTALLED,
        INSTALLING
    }
}
