/*
 * Shows one card back as an image with a label and turns a click on either view into a new
 * default, unless the entry is disabled. Each bind builds a fresh drawable from the entry, greys
 * it when disabled, and for the selected row stacks a selection drawable over it in a
 * LayerDrawable.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.R;

public class CardBackChooserItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView imageView;
    private final TextView textView;
    /**
     * Null until the first bind; the click listener checks for that and ignores clicks before it.
     */
    private CardBackInfo info;

    public CardBackChooserItemViewHolder(final CardBackChooserAdapter adapter, View anItemView) {
        super(anItemView);
        this.imageView = anItemView.findViewById(R.id.card_back_chooser_list_item_imageview);
        this.textView = anItemView.findViewById(R.id.card_back_chooser_list_item_label);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (info != null && info.isEnabled()) {
                    adapter.setDefaultCardBack(info);
                }
            }
        };
        textView.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
    }

    void bind(Context context, CardBackInfo info, boolean isSelected) {
        this.info = info;
        textView.setText(info.getLabel());
        Drawable drawable = info.createDrawable();
        if (info.isEnabled()) {
            drawable.setColorFilter(null);
        } else {
            ColorMatrix greyOut = new ColorMatrix();
            // Saturation 0 makes the matrix a greyscale conversion.
            greyOut.setSaturation(0);
            drawable.setColorFilter(new ColorMatrixColorFilter(greyOut));
        }
        if (isSelected) {
            Drawable thumbnail = drawable;
            Drawable selection = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selection_drawable,
                    context.getTheme());
            // Copies the card drawable's bounds onto the overlay so it covers the same area as the
            // card.
            selection.setBounds(thumbnail.getBounds());
            // The card is the bottom layer and the selection drawable is drawn over it.
            Drawable layered = new LayerDrawable(new Drawable[] {thumbnail, selection});
            drawable = layered;
        }
        imageView.setImageDrawable(drawable);
    }
}
