/*
 * Lists the store's card backs in a RecyclerView, one row each, with the store's default marked as
 * selected. A row click goes through its view holder to setDefaultCardBack, which saves the choice
 * in the store and rebinds all rows so the old and new selection both redraw.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;

public class CardBackChooserAdapter extends RecyclerView.Adapter<CardBackChooserItemViewHolder> {
    private final CardBackStore store;

    public CardBackChooserAdapter(CardBackStore store) {
        this.store = store;
    }

    @Override
    public int getItemCount() {
        return store.getCardBacks().size();
    }

    @Override
    public CardBackChooserItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_back_chooser_list_item,
                parent, false);
        return new CardBackChooserItemViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(CardBackChooserItemViewHolder holder, int position) {
        CardBackInfo cardBack = store.getCardBacks().get(position);
        // The default is matched by reference, so the store must hand back the instance held in
        // its list.
        holder.bind(CardsApplication.get(), cardBack, cardBack == store.getDefaultCardBack());
    }

    void setDefaultCardBack(CardBackInfo info) {
        store.setDefaultCardBack(info);
        notifyDataSetChanged();
    }
}
