/*
 * Foundation pile rules: one playing card may be appended, an ace on an empty pile and otherwise
 * the same suit one rank up, and only the top card may be taken. The pile also listens on the game
 * event bus and adds 10 to the player's "_HAND" stat for each non-undo change that lands here from
 * the discard pile or any tableau. The game reference is transient and is restored after
 * deserialization together with the bus registration.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;

import java.util.List;

public class FoundationPile extends TablePileView
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization until postDeserialize sets it, and
     * onPileChangedEvent dereferences it.
     */
    private transient SolitaireGame game;

    public FoundationPile(SolitaireGame game, TablePile pile, PileView.Policy policy)
    {
        super(pile, policy);
        this.game = game;
        this.game.getEventBus().register(this);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException
    {
        super.postDeserialize(context);
        this.game = (SolitaireGame) context.getGame();
        // Re-registering lets the deserialized instance receive PileChangedEvents again.
        context.getEventBus().register(this);
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent e)
    {
        // Source ids are matched against the discard pile and every tableau, found by mapping
        // tableau names to piles. Moves from Stock or another foundation score nothing, and undone
        // moves are ignored here rather than subtracted.
        if (getId().equals(e.getDestId())
                && !e.isUndo()
                && (game.getTable().getPile("Discard").getId().equals(e.getSrcId())
                || Iterables.tryFind(Lists.transform(SolitaireTable.PILE_TABLEAUS, game.getTable()::getPile),
                                Uuids.withId(e.getSrcId()))
                        .isPresent()))
        {
            game.getPlayer().increaseStat(null, game, "_HAND", 10);
        }
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards,
                                                 Pile sourcePile,
                                                 int sourceIndex,
                                                 int destIndex)
    {
        // Any offer that is not a single PlayingCard appended at the current size is refused with
        // no reason.
        if (destIndex == getView().size() && cards.size() == 1 && cards.get(0) instanceof PlayingCard)
        {
            PlayingCard pcard = (PlayingCard)cards.get(0);
            if (isEmpty())
            {
                // must start with ace
                return Pair.of(pcard.getRank().equals(Rank.ACE), Resources.getString("Solitaire.firstCardMustBeAnAce"));
            }
            else
            {
                PlayingCard topCard = (PlayingCard) getTopCard();
                if (pcard.getSuit().equals(topCard.getSuit()))
                {
                    // Ranks follow Rank ordinal order, so with the 4 of hearts on top only the 5
                    // of hearts is accepted.
                    if (pcard.getRank().ordinal() == topCard.getRank().ordinal() + 1)
                    {
                        return Pair.of(true, null);
                    }
                    else
                    {
                        return Pair.of(false, Resources.getString("Solitaire.cardMustFollowRank"));
                    }
                }
                return Pair.of(false, Resources.getString("Solitaire.cardMustFollowSuit"));
            }
        }
        return Pair.of(false, null);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        // Only the one top card can be taken, and never from an empty pile.
        return Pair.of(!isEmpty() && startIndex == top() && afterEndIndex == top() + 1, null);
    }
}
