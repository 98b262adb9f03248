/*
 * Builds the start screen's navigation drawer list. It shows a fixed block of menu rows, then,
 * only when recent games exist, a divider, a header and one row per recent game. Positions map to
 * rows by offsets from listItems.size(), so getItemCount, getItemViewType and onBindViewHolder
 * must agree on that layout. Clicks and lifecycle events go to the Controller given at
 * construction. While attached to a RecyclerView, the adapter keeps a local broadcast receiver
 * registered, and that receiver drops recent games whose save expired.
 */
package com.prilarex.cards.app.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.Nullables;
import com.prilarex.utils.id.Uuids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

class StartDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int VIEW_TYPE_LIST_ITEM = 1;
    static final int VIEW_TYPE_DIVIDER = 2;
    static final int VIEW_TYPE_RECENT_GAMES_HEADER = 3;
    static final int VIEW_TYPE_RECENT_GAME = 4;
    /**
     * Selection values are adapter positions in listItems: settings is added first (position 0)
     * and achievements second (position 1); SELECTION_NONE marks no row and is never passed to
     * notifyItemChanged.
     */
    public static final int SELECTION_NONE = -1;
    public static final int SELECTION_SETTINGS = 0;
    public static final int SELECTION_ACHIEVEMENTS = 1;
    /**
     * Local broadcast action handled by Receiver; EXTRA_GAME_ID must carry a serializable UUID
     * naming the game to remove from the recent list.
     */
    public static final String BROADCAST_SAVE_EXPIRED = "com.prilarex.cards.start.saveExpired";
    public static final String EXTRA_GAME_ID = "gameId";
    private final Controller controller;
    /**
     * Kept apart from listItems so setModsLocked can swap its icon and find its row with indexOf.
     */
    private final DrawerListItem modDrawerListItem;
    /**
     * Has no icon or click listener; it is bound only through HeaderViewHolder, always unselected.
     */
    private final DrawerListItem recentGamesHeader;
    private final List<DrawerListItem> listItems;
    private Drawable modsLockedDrawable;
    private Drawable modsUnlockedDrawable;
    /**
     * Starts false, which matches the unlocked icon given to modDrawerListItem, so
     * setModsLocked(false) right after construction does nothing.
     */
    private boolean modsLocked;
    private int selection = SELECTION_NONE;
    /**
     * Mutable list shared with the controller through refreshRecentGames and pruned in place by
     * Receiver; its size drives the tail of the item count.
     */
    private final List<RecentGameListItem> recentGames = new ArrayList<>();
    /**
     * Results of all three providers are merged into recentGames and then sorted together.
     */
    private final List<RecentGameProvider> providers = ImmutableList.<RecentGameProvider>of(
            new SinglePlayerSaveRecentGameProvider(),
            new IntentRecentGameProvider(PreferenceManager.getDefaultSharedPreferences(CardsApplication.get())),
            new RecoverySaveRecentGameProvider(PreferenceManager.getDefaultSharedPreferences(CardsApplication.get()))
    );
    private final LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver receiver = new Receiver();

    public StartDrawerAdapter(final Controller controller) {
        this.controller = controller;

        broadcastManager = LocalBroadcastManager.getInstance(CardsApplication.get());
        Resources resources = controller.getResources();
        Resources.Theme theme = CardsApplication.get().getTheme();
        ColorStateList fgColour = ResourcesCompat.getColorStateList(
                resources,
                R.color.nav_drawer_list_item_fg_color,
                theme);
        modsLockedDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_lock_black_24dp,
                theme));
        modsUnlockedDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_extension_black_24dp,
                theme));
        Drawable settingsDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_settings_black_24dp,
                theme));
        Drawable achievementsDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_trophycabinet,
                theme));
        Drawable aboutDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_info_outline_black_24dp,
                theme));
        Drawable purchasesDrawable = Nullables.nonNull(VectorDrawableCompat.create(resources,
                R.drawable.ic_shopping_cart_black_24dp,
                theme));
        // modsLocked is read at click time, so setModsLocked changes what a tap does without
        // rebuilding the listener.
        modDrawerListItem = new DrawerListItem(modsUnlockedDrawable, R.string.mods, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modsLocked)
                    controller.showPurchaseModsDialog();
                else controller.showMods();
            }
        }, fgColour);
        ImmutableList.Builder<DrawerListItem> builder = ImmutableList.builder();
        builder.add(new DrawerListItem(settingsDrawable, R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.showSettings();
            }
        }, fgColour));
        builder.add(new DrawerListItem(achievementsDrawable, R.string.action_trophycabinet, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.showAchievements();
            }
        }, fgColour));
        // The About row exists only when this boolean resource is true, which shifts the mods and
        // purchases rows by one; that is why setModsLocked looks the position up instead of using
        // a constant.
        if (resources.getBoolean(R.bool.nav_drawer_about_menu_item)) {
            builder.add(new DrawerListItem(aboutDrawable, R.string.action_about, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.showAbout();
                }
            }, fgColour));
        }
        builder.add(modDrawerListItem);
        builder.add(new DrawerListItem(purchasesDrawable, R.string.start_purchases, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.showPurchases();
            }
        }, fgColour));
        listItems = builder.build();

        recentGamesHeader = new DrawerListItem(null, R.string.recent_games_header, null, fgColour);

        // do an initial population of list items for the start-up of the activity
        // might be replaced shortly by onAttachedToRecyclerview (if that happens first)
        for (RecentGameProvider provider: providers) {
            recentGames.addAll(provider.getRecentGames());
        }
        // Sorted with the reverse of RecentGameListItem.byTimestamp, so the list runs in the
        // opposite order of that comparator.
        Collections.sort(recentGames, Collections.reverseOrder(RecentGameListItem.byTimestamp));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // Headers reuse the plain list-item layout but get their own holder type; any view type
        // other than the four constants throws.
        switch(viewType) {
            case VIEW_TYPE_LIST_ITEM:
                holder = new StartDrawerItemViewHolder(
                        inflater.inflate(R.layout.start_drawer_list_item, parent, false));
                break;
            case VIEW_TYPE_DIVIDER:
                holder = new DividerViewHolder(
                        inflater.inflate(R.layout.start_drawer_list_divider, parent, false));
                break;
            case VIEW_TYPE_RECENT_GAMES_HEADER:
                holder = new HeaderViewHolder(
                        inflater.inflate(R.layout.start_drawer_list_item, parent, false));
                break;
            case VIEW_TYPE_RECENT_GAME:
                holder = new RecentGameViewHolder(
                        inflater.inflate(R.layout.start_drawer_recent_game_list_item, parent, false));
                break;
            default:
                throw new IllegalArgumentException();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // HeaderViewHolder extends StartDrawerItemViewHolder, so the header test must come first;
        // otherwise the header would bind listItems.get(position) with a position past the end of
        // listItems.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).bind(recentGamesHeader, false);
        } else if (holder instanceof StartDrawerItemViewHolder) {
            ((StartDrawerItemViewHolder)holder).bind(listItems.get(position), selection == position);
        } else if (holder instanceof RecentGameViewHolder) {
            // Skips the menu rows plus the divider and header: with 5 menu rows, position 7 gives
            // 7 - 5 - 2 = 0, the first recent game.
            final RecentGameListItem item = recentGames.get(position - listItems.size()-2);
            ((RecentGameViewHolder)holder).bind(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.launchRecentGame(item.intent);
                }
            }, controller);
        }
    }

    @Override
    public int getItemCount() {
        // With no recent games the divider and header are left out as well; with 5 menu rows and 3
        // games the count is 5 + 2 + 3 = 10.
        return recentGames.isEmpty() ?
                listItems.size() :
                listItems.size() + 2 + recentGames.size();
    }

    @Override
    public int getItemViewType(int position) {
        int ret;
        if (position < listItems.size()) {
            ret = VIEW_TYPE_LIST_ITEM;
        } else {
            // delta 0 is the divider, 1 the header, and every larger value a recent game, matching
            // the layout counted in getItemCount.
            int delta = position - listItems.size();
            switch(delta) {
                case 0:
                    ret = VIEW_TYPE_DIVIDER;
                    break;
                case 1:
                    ret = VIEW_TYPE_RECENT_GAMES_HEADER;
                    break;
                default:
                    ret = VIEW_TYPE_RECENT_GAME;
                    break;
            }
        }
        return ret;
    }

    /**
     * Rebinds only on a real change, updating the shared item's icon and then notifying just its
     * row.
     */
    void setModsLocked(boolean modsLocked) {
        if (modsLocked != this.modsLocked) {
            this.modsLocked = modsLocked;
            modDrawerListItem.setIconResource(modsLocked ? modsLockedDrawable : modsUnlockedDrawable);
            notifyItemChanged(listItems.indexOf(modDrawerListItem));
        }
    }

    /**
     * Both the old and the new position are notified so the previous row loses its selected look
     * and the new one gains it.
     */
    void setSelection(int selection) {
        if (this.selection != selection) {
            int oldSelection = this.selection;
            this.selection = selection;
            if (oldSelection != SELECTION_NONE)
                notifyItemChanged(oldSelection);
            if (selection != SELECTION_NONE)
                notifyItemChanged(selection);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The controller learns of the adapter before the refresh, and it receives the live
        // recentGames list, so it may replace the contents filled in by the constructor.
        controller.onAttach(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_SAVE_EXPIRED);
        // Registered only while attached; onDetachedFromRecyclerView unregisters the same receiver
        // instance.
        broadcastManager.registerReceiver(receiver, filter);
        controller.refreshRecentGames(recentGames);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Teardown mirrors attach: the controller is told first, then the receiver is unregistered
        // before the superclass call.
        controller.onDetach(this);

        broadcastManager.unregisterReceiver(receiver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * A separate subclass only so onBindViewHolder can tell the header apart from ordinary menu
     * rows.
     */
    private static class HeaderViewHolder extends StartDrawerItemViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * The hosting activity implements this; StartDrawerFragment casts its activity to it when
     * creating the adapter.
     */
    interface Controller {
        Resources getResources();
        void showSettings();
        void showAchievements();
        void showPurchaseModsDialog();
        void onDetach(StartDrawerAdapter adapter);
        void onAttach(StartDrawerAdapter adapter);
        void showMods();
        void showPurchases();
        void refreshRecentGames(List<RecentGameListItem> recentGames);
        void launchRecentGame(Intent intent);
        void showAbout();
        /**
         * The adapter passes itself the controller into RecentGameViewHolder.bind, so recent-game
         * rows can reach this and launchRecentGame.
         */
        void deleteRecentGame(RecentGameListItem item);
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a game id are ignored; a removal can shift many positions and can
            // remove the divider and header when the list empties, so the whole data set is
            // refreshed.
            UUID gameId = (UUID) intent.getSerializableExtra(EXTRA_GAME_ID);
            if (gameId != null) {
                Iterables.removeIf(recentGames, Uuids.withId(gameId));
                notifyDataSetChanged();
            }
        }
    }
}
