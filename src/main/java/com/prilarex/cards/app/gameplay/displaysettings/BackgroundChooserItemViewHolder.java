/*
 * Shows one background as a thumbnail with a label, or a fallback view when there is no thumbnail,
 * and turns a click on any of its three views into a new default. The holder passes itself to
 * createThumbnail as the callback, so run makes the whole adapter rebind. Disabled backgrounds are
 * drawn in grey and ignore clicks.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarex.cards.R;

public class BackgroundChooserItemViewHolder extends RecyclerView.ViewHolder implements Runnable {
    private final ImageView imageView;
    private final ImageView wangerView;
    private final TextView textView;
    /**
     * Replaced on each bind; the click listener reads it at click time, so a click acts on
     * whatever entry the holder shows now.
     */
    private BackgroundInfo info;
    private final BackgroundChooserAdapter adapter;

    public BackgroundChooserItemViewHolder(final BackgroundChooserAdapter adapter, View anItemView) {
        super(anItemView);
        this.adapter = adapter;
        this.imageView = anItemView.findViewById(R.id.background_chooser_list_item_imageview);
        this.wangerView = anItemView.findViewById(R.id.background_chooser_list_item_wanger);
        this.textView = anItemView.findViewById(R.id.background_chooser_list_item_label);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (info.isEnabled()) {
                    adapter.setDefaultBackground(info);
                }
            }
        };
        textView.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
        wangerView.setOnClickListener(clickListener);
    }

    void bind(Context context, BackgroundInfo info, boolean isSelected) {
        this.info = info;
        textView.setText(info.getLabel());
        // A null drawable switches the row to its fallback view below.
        Drawable drawable = info.createThumbnail(textView.getContext(), this);
        if (drawable != null) {
            if (info.isEnabled()) {
                drawable.setColorFilter(null);
            } else {
                ColorMatrix greyOut = new ColorMatrix();
                // Saturation 0 turns the colour matrix into a greyscale conversion.
                greyOut.setSaturation(0);
                drawable.setColorFilter(new ColorMatrixColorFilter(greyOut));
            }
        }
        imageView.setBackground(drawable);
        imageView.setSelected(isSelected);
        wangerView.setSelected(isSelected);
        // Exactly one of the image and the fallback view is visible; both carry the selection
        // state so whichever shows can mark it.
        imageView.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
        wangerView.setVisibility(drawable != null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void run() {
        // called when a thumbnail becomes available; rebind the items to show it.
        adapter.notifyDataSetChanged();
    }
}
