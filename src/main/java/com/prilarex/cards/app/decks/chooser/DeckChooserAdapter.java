/*
 * Binds the deck list of a DeckChooserStore to a RecyclerView, and adds one trailing store row
 * when the shop is enabled. The adapter subscribes to a Guava EventBus only while it is attached
 * to a RecyclerView. When the store posts ListChangedEvent or ItemChangedEvent, it redraws the
 * whole list or a single row. Each row holder gets the store, the deck at its position (null for
 * the extra row), whether that deck is the store's selected one, and the listener for store and
 * info clicks.
 */
package com.prilarex.cards.app.decks.chooser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.cards.app.dlc.DeckInfo;

public class DeckChooserAdapter extends RecyclerView.Adapter<DeckChooserItemViewHolder> {
    private final DeckChooserStore store;
    private final EventBus eventBus;
    private final boolean isShopEnabled;
    private final boolean showInfoButton;
    private DeckChooserAdapterListener listener;

    public interface DeckChooserAdapterListener {
        void onStoreClicked();
        void onInfoClicked(DeckInfo deckInfo);
    }

    public DeckChooserAdapter(DeckChooserStore store,
                              EventBus eventBus,
                              boolean isShopEnabled,
                              DeckChooserAdapterListener listener) {
        this(store, eventBus, isShopEnabled, listener, false);
    }

    public DeckChooserAdapter(DeckChooserStore store,
                              EventBus eventBus,
                              boolean isShopEnabled,
                              DeckChooserAdapterListener listener,
                              boolean showInfoButton) {
        this.store = store;
        this.eventBus = eventBus;
        this.isShopEnabled = isShopEnabled;
        this.listener = listener;
        this.showInfoButton = showInfoButton;
    }

    @Override
    public DeckChooserItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deck_chooser_list_item,
                parent,
                false);
        return new DeckChooserItemViewHolder(view, showInfoButton);
    }

    @Override
    public void onBindViewHolder(DeckChooserItemViewHolder holder, int position) {
        DeckInfo deckInfo = null;
        boolean selected = false;
        // Positions at or past store.size() can only be the extra shop row, so deckInfo stays null
        // and the holder draws the store entry. Selection is compared by reference, so a DeckInfo
        // that is equal to the selected one but not the same object shows as unselected.
        if (position < store.size()) {
            deckInfo = store.getDeck(position);
            selected = store.getSelected() == deckInfo;
        }
        holder.bind(store, deckInfo, selected, listener);
    }

    @Override
    public int getItemCount() {
        // With 3 decks and the shop enabled this returns 4, and position 3 is the store row.
        return isShopEnabled ? store.size() + 1 : store.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The adapter registers here and unregisters on detach, so the bus holds it only while a
        // RecyclerView uses it. Events posted while detached are not received.
        eventBus.register(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onListChangedEvent(DeckChooserStore.ListChangedEvent event) {
        notifyDataSetChanged();
    }

    @Subscribe
    public void onItemChangedEvent(DeckChooserStore.ItemChangedEvent event) {
        // event.index is a store position. It matches the adapter position because the deck rows
        // come before the store row.
        notifyItemChanged(event.index);
    }
}
