/*
 * Holds one deck row: a label, and an image whose background is the deck artwork and whose
 * foreground is a selection highlight. bind is called for each position; it sets the row's
 * selected flag and a click listener that makes the deck the adapter's selection.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.dlc.DeckInfo;

class CardDeckShopItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView labelTextView;
    private final ImageView imageView;
    private final CardDeckShopAdapter adapter;
    private final Drawable selectionDrawable;

    public CardDeckShopItemViewHolder(View itemView, CardDeckShopAdapter adapter) {
        super(itemView);
        labelTextView = (TextView) itemView.findViewById(R.id.list_item_text_view);
        imageView = (ImageView)itemView.findViewById(R.id.list_item_image_view);
        this.adapter = adapter;
        // Loaded once per holder and reused by every bind of that holder.
        selectionDrawable = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.display_setting_selection_highlight, itemView.getContext().getTheme());
    }

    void bind(final DeckInfo deck, boolean selected) {
        labelTextView.setText(deck.getLabel());
        imageView.setBackground(deck.getDrawable());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setSelected(deck);
            }
        });
        // mutate gives this holder's highlight its own state rather than the resource's shared
        // state. Its bounds are copied from the deck artwork so the two layers line up.
        Drawable mutated = selectionDrawable.mutate();
        mutated.setBounds(deck.getDrawable().getBounds());
        imageView.setImageDrawable(mutated);
        // The selected flag tells whether this row is the adapter's current selection.
        imageView.setSelected(selected);
    }
}
