/*
 * Backs the mods list with ModInfo entries that it fetches and refreshes on its own through
 * ModsService. While it is attached to a RecyclerView, a local broadcast receiver listens for the
 * service's replies and change notices. Every change rebuilds the whole list from a full
 * installed-mods response, sorted by name. Attaching registers the receiver and sends the first
 * query, and detaching unregisters it, so the owner must detach the adapter to end the
 * subscription.
 */
package com.prilarex.cards.app.mods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The ModsAdapter manages all the data and activities for the Mods Screen. It communicates
 * with the mods service to perform those action as required.
 */
public class ModsAdapter extends RecyclerView.Adapter<ModsItemViewHolder>
{
    /**
     * The list is replaced wholesale on each installed-mods response. Adapter positions index
     * straight into it.
     */
    private final List<ModInfo> items = new ArrayList<>();

    private final BroadcastReceiver receiver = new Receiver();

    /**
     * Entries are sorted by the internal name, not the displayed title. String.compareTo is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static final Comparator<ModInfo> alphabeticSortOrder = new Comparator<ModInfo>() {
        @Override
        public int compare(ModInfo lhs, ModInfo rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    };

    @Override
    public ModsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mods_list_item,
                                                                     parent,
                                                                     false);
        ModsItemViewHolder viewHolder = new ModsItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ModsItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The broadcast receiver is registered here so that its lifetime matches the adapter's
        // attachment to the RecyclerView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ModsService.ACTION_RESPONSE_GET_INSTALLED_MODS);
        intentFilter.addAction(ModsService.ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED);
        intentFilter.addAction(ModsService.ACTION_BROADCAST_MODS_UPDATED);
        Context context = recyclerView.getContext();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                                                                    intentFilter);

        // Request the installed mods here as well, to match the lifecycle of the BroadcastReceiver.
        context.startService(new Intent(context, ModsService.class).setAction(ModsService.ACTION_GET_INSTALLED_MODS));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration in onAttachedToRecyclerView. ModsActivity triggers this by
        // clearing the adapter in onDestroy.
        LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(receiver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * The reply arrives in Receiver as ACTION_RESPONSE_GET_INSTALLED_MODS.
     */
    private void refreshModsList(Context context) {
        context.startService(new Intent(CardsApplication.get(), ModsService.class).setAction(ModsService.ACTION_GET_INSTALLED_MODS));
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The deployed and updated notices carry no list, so they trigger a fresh query. Only
            // the installed-mods response changes items.
            switch (intent.getAction()) {
                case ModsService.ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED:
                case ModsService.ACTION_BROADCAST_MODS_UPDATED:
                    refreshModsList(context);
                    break;
                case ModsService.ACTION_RESPONSE_GET_INSTALLED_MODS: {
                    List<ModInfo> mods = intent.getParcelableArrayListExtra(ModsService.EXTRA_MODS);
                    // The list is cleared, refilled, sorted and then notified, in that order, so
                    // the view never binds a half-built or unsorted list. notifyDataSetChanged is
                    // used because any entry may have moved.
                    items.clear();
                    items.addAll(mods);
                    Collections.sort(items, alphabeticSortOrder);
                    ModsAdapter.this.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
