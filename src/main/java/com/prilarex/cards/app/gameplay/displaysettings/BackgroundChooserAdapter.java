/*
 * Lists the store's backgrounds in a RecyclerView, one row each, and marks the row holding the
 * store's default. A row click reaches setDefaultBackground through its view holder, which writes
 * the choice to the store and rebinds all rows.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;

public class BackgroundChooserAdapter extends RecyclerView.Adapter<BackgroundChooserItemViewHolder> {
    private final BackgroundStore store;

    public BackgroundChooserAdapter(BackgroundStore store) {
        this.store = store;
    }

    @Override
    public int getItemCount() {
        return store.getBackgrounds().size();
    }

    @Override
    public BackgroundChooserItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.background_chooser_list_item,
                parent, false);
        return new BackgroundChooserItemViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(BackgroundChooserItemViewHolder holder, int position) {
        BackgroundInfo bg = store.getBackgrounds().get(position);
        // Selection is matched by reference, so the store's default must be the same instance that
        // appears in its list.
        holder.bind(CardsApplication.get(), bg, bg == store.getDefaultBackground());
    }

    void setDefaultBackground(BackgroundInfo info) {
        store.setDefaultBackground(info);
        notifyDataSetChanged();
    }
}
