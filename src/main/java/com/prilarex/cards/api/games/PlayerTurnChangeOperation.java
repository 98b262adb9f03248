/*
 * Sets or clears a player's turn flag and then fires the player's state-changed notification. The
 * nested ActionRefresher, once registered on the game's event bus, answers the next
 * PlayerChangedEvent by calling game.refreshPlayerActions once and unregistering itself.
 */
package com.prilarex.cards.api.games;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PlayerChangedEvent;
import com.prilarex.utils.Pair;

import java.util.UUID;

public class PlayerTurnChangeOperation extends AbstractPlayerChangeOperation
{
    private static final long serialVersionUID = 1L;
    private final boolean isMyTurn;

    public PlayerTurnChangeOperation(Player player, boolean isMyTurn)
    {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
        this.isMyTurn = isMyTurn;
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        ((MutablePlayer)context.getPlayer(getPlayerId())).setMyTurn(isMyTurn);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        context.getPlayer(getPlayerId()).fireStateChanged();
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }

    /**
     * Must be registered on the same bus that game.getEventBus returns, because Guava's unregister
     * throws IllegalArgumentException for a subscriber not registered there.
     */
    public static final class ActionRefresher
    {
        private final Game game;
        /**
         * Never reset, so an instance refreshes at most once in its lifetime; registering it again
         * does nothing, and each refresh needs a new instance.
         */
        private boolean refreshed;

        public ActionRefresher(Game game)
        {
            this.game = game;
        }

        @Subscribe
        public void onPlayerStateChanged(PlayerChangedEvent e)
        {
            // The game's bus delivers later: events posted before the unregistration still come,
            // so the flag keeps the refresh to one per registration.
            if (!refreshed) {
                refreshed = true;
                game.refreshPlayerActions();
                game.getEventBus().unregister(this);
            }
        }
    }
}
