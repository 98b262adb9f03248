/*
 * Fills a recycled row view from a RecentGameListItem: label, host, owner and a short localized
 * date and time. It also sets the row's click listener and a delete icon that is shown only for
 * deletable items.
 */
package com.prilarex.cards.app.start;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;

import java.text.DateFormat;

class RecentGameViewHolder extends RecyclerView.ViewHolder
{

    private final View rootView;
    private final TextView labelTextView;
    private final TextView timestampTextView;
    private final TextView ownerTextView;
    private final View deleteGameImageView;
    private final TextView internetOrHostDeviceTextView;

    public RecentGameViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        labelTextView = (TextView) itemView.findViewById(R.id.game_label_textview);
        timestampTextView = (TextView) itemView.findViewById(R.id.timestamp_textview);
        ownerTextView = (TextView) itemView.findViewById(R.id.owner_textview);
        deleteGameImageView = itemView.findViewById(R.id.delete_game_imageview);
        internetOrHostDeviceTextView = (TextView) itemView.findViewById(R.id.internet_or_host_device_textview);
    }

    void bind(final RecentGameListItem item, View.OnClickListener onClickListener, final StartDrawerAdapter.Controller controller)
    {
        labelTextView.setText(item.label);
        internetOrHostDeviceTextView.setText(item.hostName);
        ownerTextView.setText(item.ownerName);
        // A null timestamp clears the text, so a recycled row does not keep a previous item's
        // date.
        if (item.timestamp != null) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            timestampTextView.setText(format.format(item.timestamp));
        } else {
            timestampTextView.setText(null);
        }
        // Both listeners are replaced on every bind, so a recycled row never acts on the item it
        // showed before.
        rootView.setOnClickListener(onClickListener);
        deleteGameImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                item.delete(controller);
            }
        });
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not their
        // item is deletable.
        deleteGameImageView.setVisibility(item.isDeletable() ? View.VISIBLE : View.INVISIBLE);
    }
}
