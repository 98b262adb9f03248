/*
 * Shows one meld face up on the table and enforces Canasta rules for dropping cards onto it.
 * offerWithReason accepts or refuses each move and gives a message for refusals. It checks for
 * duplicate ranks, going out without a canasta, the discard threshold and the frozen discard. The
 * pile also listens on the game event bus. After cards land on it, it re-lays out the table and
 * gives human players a fresh empty meld pile when a new meld was started. It also squares up a
 * completed canasta by stacking it and moving a chosen card to the top.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.PileOrientationChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class MeldPile extends TablePileView
{
    private static final long serialVersionUID = 1L;
    /**
     * The game supplies the current player, table, state and operation processor used in every
     * check.
     */
    private final CanastaGame game;

    public MeldPile(CanastaGame game, TablePile backingPile)
    {
        super(backingPile, PileView.Policy.FACE_UP);
        this.game = game;
        // Registering here is what delivers PileChangedEvents to onPileChanged.
        game.getEventBus().register(this);
        setOrientation(PileOrientation.EAST);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException
    {
        super.postDeserialize(context);
        // The pile registers again after deserialization so that the restored pile keeps receiving
        // events from the context's bus.
        context.getEventBus().register(this);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        Set<Integer> meldedRanks = Sets.newHashSet();
        Player currentPlayer = game.getCurrentPlayer();
        Iterable<? extends TablePileView> meldPiles = game.getTable().getMeldPiles(currentPlayer);
        // Only piles belonging to the current player's side may receive cards. Any other pile
        // refuses without a message.
        if (!Iterables.tryFind(meldPiles, Uuids.withId(this.getId())).isPresent())
        {
            return Pair.of(false, null);
        }
        // Ranks from all of the side's melds are gathered so that a second meld of the same rank
        // can be refused.
        for (TablePileView meld: meldPiles)
        {
            meldedRanks.addAll(CanastaGame.meldRanks(meld.getView()));
        }
        if (cards.size() > 0)
        {
            int effectiveAddedRank = CanastaGame.meldRank.apply(cards);
            int effectiveCurrentRank = CanastaGame.meldRank.apply(this.getView());
            // Adding cards whose rank differs from this pile's rank and is already melded
            // elsewhere is refused. A rank result of -1 is excluded from that check.
            boolean meldsContainRank = meldedRanks.contains(effectiveAddedRank);

            // check to see if a pile with that rank already exists
            if ( effectiveAddedRank != effectiveCurrentRank && effectiveAddedRank != -1 && meldsContainRank)
            {
                return Pair.of(false, Resources.getString("Canasta.cannotCreateDuplicateMeld"));
            }
            // From the hand, a move that empties it outside a pickup needs an existing canasta or
            // this pile reaching 7 cards. With no canasta, playing the last card onto a 5-card
            // pile gives 6 and is refused, while playing the last two gives 7 and passes.
            // Otherwise destIndex must lie between 0 and the pile size, and the combined cards
            // must form a potentially valid meld.
            if (sourcePile == currentPlayer.getHand())
            {
                // emptying the hand outside a pickup requires a canasta, either an existing one
                // or this pile reaching 7 cards with the move.
                return currentPlayer.getHand().size() - cards.size() == 0
                        && !(game.getState() instanceof PickupState)
                        && !Iterables.tryFind(meldPiles, CanastaGame.isCanasta).isPresent()
                        && this.size() + cards.size() < 7
                        ? Pair.of(false, Resources.getString("Canasta.cannotGoOutWithoutCanasta"))
                        : (destIndex >= 0 && destIndex <= this.size()
                            ? Pair.of(CanastaGame.isPotentiallyValidMeld(Iterables.concat(getView(), cards), true), Resources.getString("Canasta.notAValidMeld"))
                            : Pair.of(false, null));
            }
            else if (sourcePile == game.getTable().getDiscard() && cards.size() == 1)
            {
                // A single discard card is judged against the current player's threshold. The
                // scores of all the side's melds plus the taken card must reach it.
                int requiredThreshold = game.getTable().getDiscard().requiredMeldThreshold(currentPlayer);
                int meldScore = 0;
                for (TablePileView view: meldPiles)
                {
                    meldScore += CanastaGame.score(view, true);
                }
                meldScore += CanastaGame.score.apply(cards.get(0));
                // When the discard is frozen for this side, the card may be taken only during a
                // pickup. It must also go onto a meld holding at least two non-wild cards placed
                // this turn.
                if (game.getTable().getDiscard().isFrozen(game.getPartnership(currentPlayer).get()))
                {
                    if (!(game.getState() instanceof PickupState))
                    {
                        return Pair.of(false, null);
                    }
                    Multiset<Card> cardsLaidThisTurn = ImmutableMultiset.<Card>builder().addAll(((PickupState)game.getState()).getMeldCardsPlacedThisTurn()).build();
                    Multiset<Card> cardsInMeld = ImmutableMultiset.<Card>builder().addAll(this.getView()).build();
                    // The multiset intersection counts each card only as often as it occurs in
                    // both sets, so two identical natural cards laid this turn both count.
                    if (Iterables.size(Iterables.filter(Multisets.intersection(cardsInMeld, cardsLaidThisTurn), Predicates.not(CanastaGame.isWild))) < 2)
                    {
                        return Pair.of(false, Resources.getString("Canasta.pileIsFrozenHint"));
                    }
                }
                // After the threshold check, the full meld must be valid, not merely potentially
                // valid, and destIndex must lie between 0 and the pile size.
                return meldScore < requiredThreshold
                        ? Pair.of(false, Resources.getString("Canasta.mustMeetMinimumMeldScore", requiredThreshold))
                        : (!CanastaGame.isValidMeld(Iterables.concat(getView(), cards), true)
                            ? Pair.of(false, Resources.getString("Canasta.notAValidMeld"))
                            : Pair.of(destIndex >= 0 && destIndex <= this.size(), null));
            }
        }
        // Empty offers, several cards from the discard, and cards from any other pile are refused.
        return Pair.of(false, null);
    }

    /**
     * Accepts every orientation change, including the STACK change made when squaring a canasta.
     */
    @Override
    public void checkSetOrientation(PileOrientation orientation) throws OperationRejectedException
    {
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent event)
    {
        // Only events that moved cards onto this pile are handled.
        if (getId().equals(event.getDestId()))
        {
            // check to see if we are a canasta, and if we are, square us up.

            UUID currentPlayerId;
            // The current player can be null, in which case layout and the operations below run
            // with a null player id.
            if (game.getCurrentPlayer() != null)
            {
                currentPlayerId = game.getCurrentPlayer().getId();
            }
            else
            {
                currentPlayerId = null;
            }
            try
            {
                // rearrange the piles on the table
                game.getTable().layoutPiles(currentPlayerId, game.getTable().getPartnershipForPile(getId()));
            }
            catch (OperationRejectedException e)
            {
                Logger.getLogger(MeldPile.class.getName()).log(Level.SEVERE, "Unable to rearrange piles", e);
            }

            if (game.getCurrentPlayer() != null && !game.getCurrentPlayer().isAIPlayer())
            {
                // This runs only for a human current player. A moved card count equal to the pile
                // size means the pile was empty before, so a new meld was started.
                if (event.getCards().size() == this.size())
                {
                    // We created a new meld.  Create a new empty meld pile for human users, who will always need one.
                    String partnership = game.getTable().getPartnershipForPile(getId());
                    game.getTable().getOrCreateEmptyMeldPile(currentPlayerId, partnership, true);
                }
            }
            // A transfer within this pile, such as the square-up move below, has the same source
            // and destination, so it does not trigger squaring again. Undone moves are skipped as
            // well.
            if (!getId().equals(event.getSrcId()) && CanastaGame.isCanasta.apply(this) && !event.isUndo())
            {
                try
                {
                    // this means we just constructed a canasta from a separate source pile.
                    game.getOperationProcessor().performOperation(currentPlayerId, game, new PileOrientationChangeOperation(this, PileOrientation.STACK, true));
                    int srcIdx;
                    if (CanastaGame.isMixedCanasta(this))
                    {
                        // for 'mixed' canastas, square up using the first black card of the canasta.
                        srcIdx = Iterables.indexOf(this, Predicates.and(Predicates.not(CanastaGame.isWild), Cards.isBlack));
                    }
                    else
                    {
                        // for natural canastas, square up using the first red card.
                        srcIdx = Iterables.indexOf(this, Predicates.and(Predicates.not(CanastaGame.isWild), Cards.isRed));
                    }
                    // No transfer is made when the chosen card already sits at the top index.
                    if (srcIdx != this.top())
                    {
                        game.getOperationProcessor().performOperation(currentPlayerId, game, new CardTransferOperation(expressionFor(srcIdx, srcIdx + 1), this, this.top(), false, true));
                    }
                }
                catch (OperationRejectedException ex)
                {
                    Logger.getLogger(MeldPile.class.getName()).log(Level.SEVERE, "Unable to square up canasta.", ex);
                }
            }
        }
    }
}
