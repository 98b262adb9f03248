/*
 * Immutable view model for one recent game, holding the launch intent and display fields. Its id
 * is the game id read from the intent. An optional delete handler decides both whether the item
 * can be deleted and what deleting does.
 */
package com.prilarex.cards.app.start;

import android.content.Intent;

import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.utils.id.HasId;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

class RecentGameListItem implements HasId
{
    /**
     * Sorts items with a null timestamp before any dated item, then by ascending date, and two
     * null timestamps compare equal. For example, null against a date gives -1, so the undated
     * item comes first.
     */
    public static final Comparator<RecentGameListItem> byTimestamp = new Comparator<RecentGameListItem>()
    {
        @Override
        public int compare(RecentGameListItem lhs, RecentGameListItem rhs)
        {
            return (lhs.timestamp == null) != (rhs.timestamp == null)
                    ? lhs.timestamp == null ? -1 : 1
                    : lhs.timestamp == null ? 0 : lhs.timestamp.compareTo(rhs.timestamp);
        }
    };

    public final Intent intent;
    public final String hostName;
    public final String label;
    public final String ownerName;
    public final Date timestamp;
    public final boolean locallyHosted;
    public final boolean isGameHost;
    private final DeleteHandler deleteHandler;

    public RecentGameListItem(Intent intent, String hostName, String label, String ownerName, Date timestamp, boolean locallyHosted, boolean isGameHost, DeleteHandler onDelete)
    {
        this.intent = intent;
        this.hostName = hostName;
        this.label = label;
        this.ownerName = ownerName;
        this.timestamp = timestamp;
        this.locallyHosted = locallyHosted;
        this.isGameHost = isGameHost;
        this.deleteHandler = onDelete;
    }

    @Override
    public UUID getId()
    {
        // Items without an intent, such as the single-player save entry, have a null id.
        return intent == null ? null : GamePlayActivity.gameId(intent);
    }

    public boolean isDeletable()
    {
        return deleteHandler != null;
    }

    public void delete(StartDrawerAdapter.Controller controller)
    {
        // With no handler, delete does nothing; isDeletable reports the same condition.
        if (deleteHandler != null) {
            deleteHandler.delete(controller, this);
        }
    }

    interface DeleteHandler
    {
        void delete(StartDrawerAdapter.Controller controller, RecentGameListItem item);
    }
}
