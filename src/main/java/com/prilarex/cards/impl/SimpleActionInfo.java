/*
 * Holds the immutable description of a card action: its display name, enabled flag, icon name and
 * symbol, sort order and a numeric type, each returned unchanged by its getter.
 */
package com.prilarex.cards.impl;

import com.google.common.base.Objects;
import com.prilarex.cards.api.CardActionInfo;

public class SimpleActionInfo implements CardActionInfo {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean enabled;
    private final String iconName;
    private final String iconSymbol;
    private final int sortOrder;
    private final int actionType;

    public SimpleActionInfo(String name, boolean enabled, String iconName, int sortOrder) {
        // The shorter constructors chain down to the full one, defaulting actionType to 0 and
        // iconSymbol to null.
        this(name, enabled, iconName, sortOrder, 0);
    }

    public SimpleActionInfo(String name, boolean enabled, String iconName, int sortOrder, int actionType) {
        this(name, enabled, iconName, null, sortOrder, actionType);
    }

    public SimpleActionInfo(String name, boolean enabled, String iconName, String iconSymbol, int sortOrder, int actionType) {
        this.name = name;
        this.enabled = enabled;
        this.iconName = iconName;
        this.iconSymbol = iconSymbol;
        this.sortOrder = sortOrder;
        this.actionType = actionType;
    }

    @Override
    public int getType() {
        return actionType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getIconName() {
        return iconName;
    }

    @Override
    public String getIconSymbol() {
        return iconSymbol;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, because equal objects always share it;
        // every instance lands in the same hash bucket.
        return 5;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && getClass() == obj.getClass()) {
            SimpleActionInfo that = (SimpleActionInfo) obj;
            // Equality depends only on name and enabled, so actions that differ in icon, sort
            // order or type are equal; Objects.equal treats two null names as equal.
            if (Objects.equal(this.name, that.name) && this.enabled == that.enabled) {
                result = true;
            }
        }
        return result;
    }
}
