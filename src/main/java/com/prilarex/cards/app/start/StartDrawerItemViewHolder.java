/*
 * Binds one drawer menu row to its TextView: label, click listener, selected state, and a left
 * icon chosen by whether the row is selected.
 */
package com.prilarex.cards.app.start;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;

class StartDrawerItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView itemTextView;
    private ColorStateList fgColour;

    public StartDrawerItemViewHolder(View itemView) {
        super(itemView);
        this.itemTextView = (TextView) itemView.findViewById(R.id.list_item_textview);
        Resources resources = itemView.getResources();
        fgColour = ResourcesCompat.getColorStateList(resources,
                R.color.nav_drawer_list_item_fg_color,
                itemView.getContext().getTheme());
        // The colour state list is applied once here, so setSelected in bind switches the text
        // colour without resetting it.
        itemTextView.setTextColor(fgColour);
    }

    void bind(DrawerListItem item, boolean selected) {
        itemTextView.setText(item.labelResourceId);
        itemTextView.setOnClickListener(item.clickListener);
        itemTextView.setSelected(selected);
        // Only the start (left) drawable is set; the icon is shown at its intrinsic size,
        // switching with selection alongside the text colour.
        itemTextView.setCompoundDrawablesWithIntrinsicBounds(
                selected ? item.selectedIconResource : item.unselectedIconResource,
                null,
                null,
                null);
    }
}
