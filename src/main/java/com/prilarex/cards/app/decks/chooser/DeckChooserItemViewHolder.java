/*
 * Draws one deck chooser row. The row is either the "get more decks" entry, whose clicks go to the
 * listener's store callback, or a deck thumbnail with a label, a selection overlay and an optional
 * info button. The selection highlight and the animated placeholder are loaded once per holder and
 * reused on every bind. Clicking a deck thumbnail calls store.setSelected, and the row's selected
 * look changes only when the adapter binds it again.
 */
package com.prilarex.cards.app.decks.chooser;

import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.dlc.DeckInfo;

public class DeckChooserItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbnailImageView;
    private final Drawable selectionDrawable;
    /**
     * Animated placeholder used as the background while a deck has no drawable. Each holder has
     * its own instance.
     */
    private final AnimationDrawable wanger;
    private final TextView labelTextView;
    private final View infoButton;
    private final boolean showInfoButton;

    public DeckChooserItemViewHolder(View itemView, boolean showInfoButton) {
        super(itemView);
        Resources.Theme theme = itemView.getContext().getTheme();
        Resources resources = itemView.getResources();

        thumbnailImageView = itemView.findViewById(R.id.deck_chooser_list_item_image);
        labelTextView = itemView.findViewById(R.id.deck_chooser_list_item_label);
        this.selectionDrawable = ResourcesCompat.getDrawable(resources, R.drawable.display_setting_selection_highlight, theme);
        this.wanger = (AnimationDrawable) ResourcesCompat.getDrawable(resources, R.drawable.wanger, theme);
        this.showInfoButton = showInfoButton;
        this.infoButton = itemView.findViewById(R.id.info_button);
        // Visibility is set here and again on each bind, because the store row hides the button
        // and a recycled holder must show it again.
        this.infoButton.setVisibility(showInfoButton ? View.VISIBLE : View.GONE);
    }

    public void bind(DeckChooserStore store,
                     DeckInfo deckInfo,
                     boolean selected,
                     DeckChooserAdapter.DeckChooserAdapterListener listener) {
        if (deckInfo == null) {
            // A null deckInfo marks the trailing shop row.
            labelTextView.setText(R.string.get_more_decks);
            thumbnailImageView.setBackgroundResource(R.drawable.card_deck_store_thumbnail);
            // Clears any selected state left over from a deck row this holder showed before it was
            // recycled.
            thumbnailImageView.setSelected(false);
            thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStoreClicked();
                }
            });
            infoButton.setVisibility(View.GONE);
        } else {
            labelTextView.setText(deckInfo.getLabel());
            Drawable background = deckInfo.getDrawable();
            if (background == null) {
                // With no deck drawable, the placeholder animation becomes the background and is
                // started.
                background = wanger;
                wanger.start();
            }
            // mutate gives the drawable its own state, so the color filter set below does not
            // spread to other users of the same drawable resource.
            background.mutate();

            if (deckInfo.isEnabled()) {
                // The filter is cleared explicitly because a reused drawable may still carry the
                // gray filter from a disabled deck.
                background.setColorFilter(null);
            } else {
                ColorMatrix cm = new ColorMatrix();
                // Saturation 0 draws disabled decks in grayscale.
                cm.setSaturation(0);
                final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                background.setColorFilter(cf);
            }

            thumbnailImageView.setBackground(background);

            Drawable selection = selectionDrawable;
            selection = selection.mutate();
            // The overlay takes the background's bounds so the highlight covers the same area as
            // the thumbnail.
            selection.setBounds(background.getBounds());
            thumbnailImageView.setImageDrawable(selection);

            thumbnailImageView.setSelected(selected);
            thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is only handed to the store. This row shows the new state once it
                    // is bound again.
                    store.setSelected(deckInfo);
                }
            });

            // Deck rows restore the button's visibility, which the store row may have hidden on
            // this recycled holder.
            infoButton.setVisibility(showInfoButton ? View.VISIBLE : View.GONE);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInfoClicked(deckInfo);
                }
            });
        }
    }

}
