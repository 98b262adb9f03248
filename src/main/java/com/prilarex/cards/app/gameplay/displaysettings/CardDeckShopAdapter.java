/*
 * Keeps a RecyclerView of decks in step with a DeckChooserStore and tracks one selected deck,
 * reporting selection changes to its controller. While attached it listens on the event bus: a
 * list change reloads everything from the store, and an item change replaces one entry. Rows show
 * the selection by reference to currentSelection.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.cards.app.decks.chooser.DeckChooserStore;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.utils.name.Names;

import java.util.ArrayList;
import java.util.List;

class CardDeckShopAdapter extends RecyclerView.Adapter<CardDeckShopItemViewHolder> {
    private final EventBus eventBus;
    private final DeckChooserStore deckChooserStore;
    private final CardDeckShopAdapterController controller;
    private final List<DeckInfo> items = new ArrayList<>();
    private DeckInfo currentSelection;

    CardDeckShopAdapter(EventBus eventBus, DeckChooserStore deckChooserStore, CardDeckShopAdapterController controller) {
        this.eventBus = eventBus;
        this.deckChooserStore = deckChooserStore;
        this.controller = controller;
    }

    DeckInfo getSelected() {
        return currentSelection;
    }

    void setSelected(DeckInfo deck) {
        if (deck != currentSelection) {
            // indexOf gives -1 for null or an unlisted deck; such rows are not notified, but the
            // controller still hears of the change.
            int oldSelectionIdx = items.indexOf(currentSelection);
            currentSelection = deck;
            int newSelectionIdx = items.indexOf(deck);
            if (oldSelectionIdx != -1) notifyItemChanged(oldSelectionIdx);
            if (newSelectionIdx != -1) notifyItemChanged(newSelectionIdx);
            controller.onItemSelected(deck);
        }
    }

    @Override
    public CardDeckShopItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_deck_shop_list_item, viewGroup, false);
        return new CardDeckShopItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(CardDeckShopItemViewHolder cardDeckShopItemViewHolder, int i) {
        DeckInfo deck = items.get(i);
        cardDeckShopItemViewHolder.bind(deck, deck == currentSelection);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    DeckInfo getItem(int i) {
        return items.get(i);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Unregisters before detaching so the bus stops delivering events to an adapter with no
        // view.
        eventBus.unregister(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Reloads on each attach, since events sent while detached were not received.
        eventBus.register(this);
        refreshList();
    }

    private void refreshList() {
        items.clear();
        for (int i = 0; i < deckChooserStore.size(); ++i) {
            items.add(deckChooserStore.getDeck(i));
        }
        DeckInfo oldSelection = currentSelection;
        // contains uses equals, then the entry with the same name is looked up, so the selection
        // moves to the new list's instance. If the old selection is gone, the first deck is
        // chosen, or null for an empty list.
        if (currentSelection != null && items.contains(currentSelection)) {
            currentSelection = Iterables.find(items, Names.withName(currentSelection.getName()));
        } else {
            currentSelection = items.isEmpty() ? null : items.get(0);
        }
        notifyDataSetChanged();
        // Compared by reference, so a switch to a fresh instance of the same deck also reaches the
        // controller.
        if (oldSelection != currentSelection) {
            controller.onItemSelected(currentSelection);
        }
    }

    @Subscribe
    public void onListChangedEvent(DeckChooserStore.ListChangedEvent event) {
        refreshList();
    }

    @Subscribe
    public void onItemChangedEvent(DeckChooserStore.ItemChangedEvent event) {
        // The event index must lie within the current list, or set throws.
        items.set(event.index, deckChooserStore.getDeck(event.index));
        notifyItemChanged(event.index);
    }

    interface CardDeckShopAdapterController {
        void onItemSelected(DeckInfo deck);
    }
}
