package com.prilarex.cards.api;

import com.google.common.base.Function;
import com.prilarex.utils.name.HasName;

import java.io.Serializable;

public interface CardActionInfo extends HasName, Serializable {
    /**
     * Maps an action info to its name, for use with Guava transforms.
     */
    public static final Function<CardActionInfo, String> getName = new Function<CardActionInfo, String>() {
        @Override
        public String apply(CardActionInfo input) {
            return input.getName();
        }
    };

    @Override
    String getName();

    /**
     * @return True if this action may be taken, false otherwise.
     */
    boolean isEnabled();

    /**
     * @return An integer code indicating the type of action. E.g. peek, take.
     */
    int getType();

    String getIconName();

    String getIconSymbol();

    int getSortOrder();
}
