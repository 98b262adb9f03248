/*
 * Swaps a pile's cards for new card values of the same count. The source expression takes cards
 * out of the pile, and the result, converted to the pile's backing form, is put back at index 0.
 * The replacement is rejected unless the expression emptied the pile. postPerformImpl then
 * announces the new cards with the pile's final sequence number.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileAssetsChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.UUID;

/**
 * A system {@link CardOperation} which replaces every card of a pile with the cards taken by the source expression,
 * converted to the pile's backing cards.
 */
public class CardAssetChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    /**
     * Set only by performImpl; postPerformImpl reads it, so perform must run before the event is
     * posted.
     */
    private List<Card> newCards;

    private final UUID pileId;

    private final CardExpression source;

    public CardAssetChangeOperation(CardExpression source, Pile pile) {
        super(UUID.randomUUID(), Pair.of(source.sourceId, source.initialStateNo));
        // The pile being replaced is the expression's own source pile, matching the state pair
        // built from its sourceId and initial state number.
        pileId = source.sourceId;
        this.source = source;
    }

    @Override
    protected void performImpl(Game game, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        Pile destPile = getDestPile(game);
        // Size before taking: a pile of 5 with range 0 to 5 returns 5 cards and leaves 0, which
        // passes, while range 0 to 3 returns 3 and is rejected.
        int srcSize = destPile.size();
        List<? extends Card> tmpCards = source.take(game);
        if (tmpCards.size() != srcSize || destPile.size() != 0) {
            throw new OperationRejectedException("Pile not replaced");
        } else {
            newCards = Lists.newArrayList(destPile.toBacking(tmpCards));
            destPile.add(0, newCards);
        }
    }

    private Pile getDestPile(Game game) {
        return game.getPileOrHand(pileId);
    }

    @Override
    protected void postPerformImpl(Game game, Iterable<? extends OperationTarget> targets) {
        game.getEventBus().post(new PileAssetsChangedEvent(getId(), pileId, getFinalStateNo(pileId).toString(), newCards));
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }

    /**
     * Cannot be undone.
     * @return never
     * @throws OperationNotInvertableException
     */
    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("Changing the deck cannot be undone");
    }
}
