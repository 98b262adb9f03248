/*
 * Contract between the deck chooser and its data: an indexed deck list, a single selected deck,
 * and the event types posted when the list or one entry changes.
 */
package com.prilarex.cards.app.decks.chooser;

import com.prilarex.cards.app.dlc.DeckInfo;

public interface DeckChooserStore {
    public class ListChangedEvent {}
    public class ItemChangedEvent {
        /**
         * Store position of the changed deck, used directly as the adapter position.
         */
        public final int index;
        public ItemChangedEvent(int index) {
            this.index = index;
        }
    }
    int size();
    DeckInfo getDeck(int index);
    void setSelected(DeckInfo info);
    DeckInfo getSelected();
}
