/*
 * Feeds the server chooser ListView from the provider's live server list and adds one special row.
 * While the list is empty, that row is a placeholder with a help button, or a failure row with a
 * retry button once the provider reports failure. The provider calls onItemAdded, onItemRemoved
 * and onItemUpdated as its list changes; these animate rows and release held views. Rows whose
 * progress bar shows a value between 0 and 100 are marked as having transient state and kept in
 * transientViews. They stay there until the progress ends, the item is removed or the provider is
 * swapped. Row ids fold each item's status into their high bits.
 */
package com.prilarex.cards.app.gamechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.prilarex.cards.R;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.util.WebViews;
import com.prilarex.util.android.ListAnimator;
import com.prilarex.util.android.p2p.ServiceRecord;
import com.prilarex.utils.analytics.Analytics;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerChooserAdapter extends BaseAdapter {
    private final Context context;

    /**
     * View type codes returned by getItemViewType; getViewTypeCount must return their count of
     * three.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_WANGER = 1;
    private static final int ITEM_TYPE_FAILED = 2;
    /**
     * Shared special rows with no service record; their negative ids cannot collide with MDNSP2P
     * ids, which start at 0.
     */
    private static final ServerInfo ITEM_WANGER = new ServerInfo(-1, null, ServerInfo.ServerType.SPECIAL);
    private static final ServerInfo ITEM_FAILED = new ServerInfo(-2, null, ServerInfo.ServerType.SPECIAL);

    private static final Logger log = Logger.getLogger(ServerChooserAdapter.class.getName());

    private final ListAnimator animator;
    private final LayoutInflater inflater;

    /**
     * Views currently flagged with transient state, keyed by the item they show, so the flag can
     * be cleared when that item settles or goes away.
     */
    private final Map<ServerInfo, View> transientViews = Maps.newHashMap();
    private boolean isFailed = false;
    private P2PProvider p2pProvider;

    public ServerChooserAdapter(P2PProvider p2pProvider, Context context, ListView serverChooserListView) {
        this.p2pProvider = p2pProvider;
        this.context = context;
        // Registers itself so the provider can report list changes to this adapter.
        p2pProvider.setServerChooserAdapter(this);
        this.animator = new ListAnimator(serverChooserListView);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Detaches so the provider stops calling into this adapter.
        p2pProvider.setServerChooserAdapter(null);
    }

    void onItemUpdated(ServerInfo item) {
        ServiceRecord newRecord = item.serviceRecord;
        // Both 0 and 100 mean no progress bar is shown, so a held view for this item can be
        // released.
        int progress = p2pProvider.getStatusProgress(newRecord);
        if (progress == 0 || progress == 100) {
            View view = transientViews.remove(item);
            if (view != null) {
                log.log(Level.FINE, "Transient item removed via change {0}", item);
                view.setHasTransientState(false);
            }
        }
    }

    /**
     * Respond to the removal of an item from the list by animating the removal. Required before
     * actual removal from the underlying data model.
     *
     * @param si    - the server to be removed.
     * @param index - the index of the item in the list.
     */
    void onItemRemoved(ServerInfo si, int index) {
        animator.animateShowHide(false, index, 0);
        log.log(Level.INFO, "remove item {0}", si.id);

        // remove from transient items so the view can be reused or collected
        View view = transientViews.remove(si);
        if (view != null) {
            log.log(Level.FINE, "Transient item removed {0}", si);
            view.setHasTransientState(false);
        }
    }

    void onItemAdded(ServerInfo si) {
        // Assumes si is already the last element of the provider's list; MDNSP2P appends before
        // calling.
        animator.animateShowHide(true, p2pProvider.getServers().size() - 1, 0);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list shows a single row: the placeholder, or the failure row once the provider
        // has failed.
        if (p2pProvider.getServers().isEmpty()) {
            if (!p2pProvider.isFailed()) {
                return ITEM_TYPE_WANGER;
            } else {
                return ITEM_TYPE_FAILED;
            }
        } else if (position < p2pProvider.getServers().size()) {
            return ITEM_TYPE_ITEM;
        } else {
            // With servers present, any position past them is the trailing failure row.
            return ITEM_TYPE_FAILED;
        }
    }

    @Override
    public int getCount() {
        // Example: 3 servers and a failed provider give 4 rows, the last being the failure row. 0
        // servers give a single row either way.
        return p2pProvider.getServers().isEmpty() ? 1 : (p2pProvider.isFailed() ? p2pProvider.getServers().size() + 1 : p2pProvider.getServers().size());
    }

    @Override
    public ServerInfo getItem(int position) {
        List<ServerInfo> servers = p2pProvider.getServers();
        return servers.isEmpty() ? (p2pProvider.isFailed() ? ITEM_FAILED : ITEM_WANGER) : (position < servers.size() ? servers.get(position) : ITEM_FAILED);
    }

    @Override
    public long getItemId(int position) {
        ServerInfo item = getItem(position);
        long id;
        // Special rows keep their fixed negative id.
        if (item.serviceRecord == null) {
            // the wanger or failed item
            id = item.id;
        } else {
            long extraStatus;
            // MDNS status is just resolved (1) or not (0); other types use the ordinal of the
            // record's extra status.
            if (item.type == ServerInfo.ServerType.MDNS) {
                extraStatus = item.isResolved() ? 1 : 0;
            } else {
                extraStatus = item.serviceRecord.extraStatus.ordinal();
            }

            // status goes into the high bits so the id changes when the status does
            id = item.id | (extraStatus << 32);
            log.log(Level.FINE, String.format(Locale.US, "computed id %x, extraStatus %d", id, extraStatus));
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {

        // Ids come from getItemId, which keeps each item's id and changes it only with its status.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the placeholder row is disabled; the failure row stays clickable.
        boolean ret = getItemViewType(position) != ITEM_TYPE_WANGER;
        log.log(Level.FINE, "isEnabled({0}) returns {1}", new Object[]{position, ret});
        return ret;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because the placeholder row is disabled.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        log.log(Level.FINER, "getView pos {0}", position);
        int type = getItemViewType(position);
        // ListView only passes back a recycled view of the same view type, so inflation is needed
        // just for new views.
        if (view == null) {
            switch (type) {
                case ITEM_TYPE_ITEM:
                    view = inflater.inflate(
                            R.layout.server_chooser_list_item, parent, false);
                    break;
                case ITEM_TYPE_WANGER:
                    view = inflater.inflate(
                            R.layout.server_chooser_wanger_list_item, parent, false);
                    Button helpButton = view.findViewById(R.id.help_connecting_button);
                    // The help dialog shows a bundled HTML page in a WebView and records an
                    // analytics event for the dialog.
                    helpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            WebView wv = new WebView(builder.getContext());
                            WebViews.configureWebView(wv);
                            wv.loadUrl("file:///android_asset/static/helpConnecting.html");
                            builder.setView(wv)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setTitle(R.string.help_connecting_title)
                                    .show();
                            CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.SHOWN, 1)
                                    .setLabel("file:///android_asset/static/helpConnecting.html"));
                        }
                    });
                    break;
                case ITEM_TYPE_FAILED:
                    view = inflater.inflate(
                            R.layout.server_chooser_failed_list_item, parent, false);
                    break;
            }
        }
        if (type == ITEM_TYPE_ITEM) {
            // Set item name TextView from the service instance name
            TextView serverChooserListItemTextView = view
                    .findViewById(R.id.deviceNameTextView);
            ServerInfo item = getItem(position);
            Context context = serverChooserListItemTextView.getContext();
            // Non-MDNS items fall back to a generic label.
            String labelText = item.type == ServerInfo.ServerType.MDNS ? item.serviceRecord.instanceName : context.getString(R.string.unknown_device);
            serverChooserListItemTextView
                    .setText(labelText);

            TextView statusTextView = view.findViewById(R.id.statusTextView);
            // MDNS rows show ready when resolved and available otherwise.
            int rid = item.type == ServerInfo.ServerType.MDNS ? (item.isResolved() ? R.string.service_status_ready : R.string.service_status_available) : R.string.service_status_unknown;
            log.log(Level.FINER,
                    "getView extrastatus {0}, rid {1}", new Object[]{item.serviceRecord.extraStatus, rid});
            statusTextView.setText(rid);

            // MDNS rows always count as complete, so they never show the bar.
            int progress = item.type == ServerInfo.ServerType.MDNS ? 100 : p2pProvider.getStatusProgress(item.serviceRecord);
            ProgressBar pBar = view.findViewById(R.id.serverChooserListItemProgressBar);
            if (progress == 0 || progress == 100) {
                // The transient flag is cleared only when the bar goes from visible to hidden, and
                // only if the held view is this one, since a recycled view may have been held for
                // another item.
                if (pBar.getVisibility() == View.VISIBLE) {
                    pBar.setVisibility(View.INVISIBLE);

                    // this item is no longer transient
                    View v = transientViews.remove(item);
                    if (view == v) {
                        view.setHasTransientState(false);
                    }
                    log.log(Level.FINE,"Removed transient view {0} view = {1}", new Object[]{item, v});
                }
            } else {
                pBar.setProgress(progress);
                // Transient state keeps the ListView from recycling this row while progress runs.
                if (pBar.getVisibility() != View.VISIBLE) {
                    pBar.setVisibility(View.VISIBLE);

                    // this view is now transient
                    view.setHasTransientState(true);
                    log.log(Level.FINE, "Added transient view {0}", item);
                    transientViews.put(item, view);
                }
            }
        } else if (type == ITEM_TYPE_FAILED) {
            Button helpButton = view.findViewById(R.id.server_chooser_failed_button);
            // The listener is set again on every bind so it calls whichever provider is current.
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p2pProvider.restartServiceDiscovery();
                    CardsApplication.getAnalytics().sendEvent(Category.P2P, Action.P2P_RETRY_CLICKED, 1);
                }
            });
        }

        return view;
    }

    void setP2PProvider(P2PProvider mdnsP2P) {
        this.p2pProvider = mdnsP2P;
        mdnsP2P.setServerChooserAdapter(this);
        // Flags set for the old provider's rows are cleared, since those items no longer belong to
        // this list.
        for (Map.Entry<ServerInfo, View> entry : transientViews.entrySet()) {
            entry.getValue().setHasTransientState(false);
        }
        transientViews.clear();
        notifyDataSetChanged();
    }
}
