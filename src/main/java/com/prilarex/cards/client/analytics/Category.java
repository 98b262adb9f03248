/*
 * Analytics category type with a private constructor, so its only instance is ACTION, named
 * "Client Action".
 */
package com.prilarex.cards.client.analytics;

import com.prilarex.utils.analytics.AbstractCategory;

public class Category extends AbstractCategory {
    public static final Category ACTION = new Category("Client Action");

    private Category(String name) {
        super(name);
    }
}
