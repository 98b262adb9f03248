/*
 * An action named "Sort" that reorders one player's hand through Piles.sort using a card
 * comparator. The player whose hand is sorted is fixed at construction, while the principal the
 * sort is attributed to arrives at execution.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.Piles;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

public class SortHandAction implements CardAction {
    private final UUID playerId;
    private final Comparator<? super Card> comparator;

    public SortHandAction(UUID playerId) {
        // The default comparator is a SuitAndRankComparator built from Comparators.of for Suit and
        // for Rank.
        this(playerId, new SuitAndRankComparator(Comparators.of(Suit.class), Comparators.of(Rank.class)));
    }

    public SortHandAction(UUID playerId, Comparator<? super Card> comparator) {

        this.playerId = playerId;
        this.comparator = comparator;
    }

    @Override
    public String getName() {
        return "Sort";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // The hand comes from playerId, which need not be the acting principalId.
        Pile hand = game.getPlayer(playerId).getHand();
        ScheduledExecutorService executor = game.getContext().getExecutor();
        // Uses the game context's executor and passes the false flag through unchanged; a rejected
        // operation propagates to the caller.
        Piles.sort(principalId, hand, game, comparator, executor, false);
        return ActionResponse.NULL_RESPONSE;
    }
}
