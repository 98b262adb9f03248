/*
 * Base list row with a fixed id, used by getItemId.
 */
package com.prilarex.cards.app.gamechooser;

public class ListItem {
    private final int id;

    public ListItem(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
