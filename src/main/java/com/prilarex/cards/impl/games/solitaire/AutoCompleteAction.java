/*
 * Finishes a solitaire game automatically, one step at a time. Each step moves the next needed
 * card from a tableau top or the discard pile onto a foundation. If no such card is showing, it
 * turns the stock or recycles the discard pile. Every step then reschedules itself with a delay of
 * 60 through game.schedule. The chain ends once the player's state is no longer PLAYING.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.collect.Sets;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Set;
import java.util.UUID;

class AutoCompleteAction implements CardAction
{
    public static final String NAME = "AutoComplete";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, final Game game) throws OperationRejectedException
    {
        // The first step runs at once on the caller's thread, and later steps come only from
        // game.schedule, so execute returns after a single move.
        completeIteration(principalId, game).run();
        return ActionResponse.NULL_RESPONSE;
    }

    private RunnableOperation completeIteration(final UUID principalId, final Game game)
    {
        return new RunnableOperation()
        {
            @Override
            public void run() throws OperationRejectedException {
                // Completion is read from the player state, not from the foundations, so the chain
                // keeps cycling the stock until something else changes that state.
                if (!isComplete((SolitaireGame) game))
                {
                    PlayingCard nextFoundationCard = getNextFoundationCard(game);
                    // Tableaus are scanned in PILE_TABLEAUS order, and the first matching top card
                    // is moved. The early return skips the discard and stock for that step.
                    for (String tableauName: SolitaireTable.PILE_TABLEAUS)
                    {
                        PileView tableauPile = game.getTable().getPile(tableauName);
                        Card topCard = tableauPile.getTopCard();
                        if (nextFoundationCard.equals(topCard))
                        {
                            transferCard(game, tableauPile);
                            // Here `this` is the anonymous operation itself, so scheduling it
                            // repeats the same check-and-move logic.
                            game.schedule(this, 60);
                            return;
                        }
                    }
                    PileView discard = game.getTable().getPile("Discard");
                    PileView stock = game.getTable().getPile("Stock");
                    if (nextFoundationCard.equals(discard.getTopCard()))
                    {
                        transferCard(game, discard);
                    }
                    else
                    {
                        // Only one card needs to match, so when neither the tableaus nor the
                        // discard show it, one stock turn (or one discard recycle when the stock
                        // is empty) is made, and the next step looks again.
                        if (stock.isEmpty())
                        {
                            new TurnOverDiscardAction().execute(principalId, game);
                        }
                        else
                        {
                            new TurnStockOverAction().execute(principalId, game);
                        }
                    }
                    game.schedule(this, 60);
                }
            }
        };
    }

    private boolean isComplete(SolitaireGame game)
    {
        return game.getPlayer().getState() != PlayerState.PLAYING;
    }

    /**
     * The lowest foundation top card under Cards.comparator is found, starting from the king of
     * spades as an upper bound. If any foundation is empty, lowestCard becomes null and the null
     * guard keeps it null, so an ace of a suit absent from every foundation is returned. Otherwise
     * the result is the same suit one rank higher in Rank order. For example, if 2 of diamonds is
     * lowest, the 3 of diamonds is returned.
     */
    private PlayingCard getNextFoundationCard(Game game)
    {
        PlayingCard lowestCard = Cards.cardFor(Suit.SPADES, Rank.KING);
        Set<Suit> suits = Sets.newHashSet(Suit.values());
        for (String foundationName: SolitaireTable.PILE_FOUNDATIONS)
        {
            PileView foundation = game.getTable().getPile(foundationName);
            PlayingCard topCard = (PlayingCard) foundation.getTopCard();
            if (topCard == null || lowestCard != null && Cards.comparator.compare(lowestCard, topCard) > 0)
            {
                lowestCard = topCard;
            }
            // Suits already started are removed, so the ace chosen above belongs to a suit that is
            // not on any foundation.
            if (topCard != null)
                suits.remove(topCard.getSuit());
        }
        return lowestCard == null
                ? Cards.cardFor(suits.iterator().next(), Rank.ACE)
                : Cards.cardFor(lowestCard.getSuit(), Rank.values()[lowestCard.getRank().ordinal() + 1]);
    }

    /**
     * The card goes to the foundation whose top card shares its suit, or else to the last empty
     * foundation in PILE_FOUNDATIONS order. The range [top, top+1) selects just the top card, and
     * it is placed at the target's current size, which is its end. The discard pile is also passed
     * in as the source.
     */
    private void transferCard(Game game, PileView tableauPile) throws OperationRejectedException
    {
        PlayingCard topCard = (PlayingCard) tableauPile.getTopCard();
        PileView emptyFoundation = null;
        PileView targetFoundation = null;
        for (String foundationName: SolitaireTable.PILE_FOUNDATIONS)
        {
            PileView foundation = game.getTable().getPile(foundationName);
            PlayingCard foundationCard = (PlayingCard) foundation.getTopCard();
            if (foundationCard == null)
            {
                emptyFoundation = foundation;
            }
            else if (foundationCard.getSuit() == topCard.getSuit())
            {
                targetFoundation = foundation;
            }
        }
        if (targetFoundation == null)
            targetFoundation = emptyFoundation;
        CardTransferOperation op =
                new CardTransferOperation(tableauPile.expressionFor(tableauPile.top(), tableauPile.top() + 1),
                        targetFoundation,
                        targetFoundation.size(),
                        false,
                        true);
        game.getOperationProcessor().performOperation(null, game, op);
    }
}
