/*
 * Holds one deck as the shop sees it: name, display label, artwork, description path, lock and
 * install state, SKU id and two flags. Equality and hashing use only the name, while natural
 * ordering compares labels. Two decks with equal labels therefore compare as 0 but are not equal,
 * so ordering is not consistent with equals.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.graphics.drawable.Drawable;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.utils.name.HasName;

public class DeckInfoImpl implements DeckInfo, HasName, Comparable<DeckInfoImpl> {
    /**
     * These fields are package-private and not final, so code in this package can change them
     * after construction; only cornerIndexLabelsSupported is fixed.
     */
    String name;
    String label;
    Drawable drawable;
    String descriptionUri;
    boolean locked;
    String skuId;
    InstallState installed;
    boolean enabled;

    public DeckInfoImpl(String name, String label, Drawable drawable, String descriptionUri, boolean locked, String skuId, InstallState installed, boolean enabled, boolean cornerIndexLabelsSupported) {
        this.name = name;
        this.label = label;
        this.drawable = drawable;
        this.descriptionUri = descriptionUri;
        this.locked = locked;
        this.skuId = skuId;
        this.installed = installed;
        this.enabled = enabled;
        this.cornerIndexLabelsSupported = cornerIndexLabelsSupported;
    }

    private final boolean cornerIndexLabelsSupported;

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public InstallState isInstalled() {
        return installed;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isBuiltin() {
        // Built-in status is looked up by name in DeckDTO.BUILTIN_DECKS rather than stored.
        return DeckDTO.BUILTIN_DECKS.contains(getName());
    }

    @Override
    public int compareTo(DeckInfoImpl another) {
        // Natural string ordering is case-sensitive, so "Zeta" sorts before "alpha", and a null
        // label throws NullPointerException.
        return Ordering.natural().compare(getLabel(), another.getLabel());
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals; a null name hashes to 0 + 679 = 679.
        return Objects.hashCode(name) + 679;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means a subclass instance is never equal to a DeckInfoImpl.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DeckInfoImpl other = (DeckInfoImpl)obj;
        return Objects.equal(name, other.name);
    }

    @Override
    public String getDescriptionUri() {
        return descriptionUri;
    }

    @Override
    public String getSkuId() {
        return skuId;
    }

    @Override
    public boolean isCornerIndexLabelsSupported() {
        return cornerIndexLabelsSupported;
    }
}
