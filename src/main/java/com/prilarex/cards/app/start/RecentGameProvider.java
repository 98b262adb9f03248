package com.prilarex.cards.app.start;

import java.util.List;

/**
 * Provide different "flavours" of recent games.
 */
interface RecentGameProvider
{
    List<RecentGameListItem> getRecentGames();
}
