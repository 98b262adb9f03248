package com.prilarex.cards.app.gamechooser;

/**
 * A list row that shows only a line of text, such as a section header.
 */
public class TextListItem extends ListItem {
    public final String text;

    public TextListItem(final int id, final String text) {
        super(id);
        this.text = text;
    }
}
