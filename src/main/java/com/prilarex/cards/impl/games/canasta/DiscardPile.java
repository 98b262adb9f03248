/*
 * Acts as the face-up Canasta discard pile at table position (600, 0) and decides whether cards
 * may be discarded onto it, taken from it or rotated on it. offerWithReason accepts one card from
 * the current player's hand during DiscardState, but only if every non-empty meld of that player
 * is valid, the melds reach the partnership's threshold from requiredMeldThreshold, and the player
 * is not going out without a canasta. tryTakeWithReason lets the player whose turn it is take the
 * pile during PickupState, unless the upcard blocks it or the pile is frozen without a matching
 * pair melded this turn. Wild cards are stored rotated by 90 degrees, and tryRotate only accepts
 * that orientation for them.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;

import java.util.List;

class DiscardPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the current player, the game state, the table's meld piles and the partnership
     * statistics that every rule check reads.
     */
    private final CanastaGame game;

    public DiscardPile(CanastaGame game, SimpleTablePile simpleTablePile) {
        super(simpleTablePile, PileView.Policy.FACE_UP);
        this.game = game;
        setPos(Points.newPoint2D(600, 0));
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        Pair<Boolean, String> result;
        Player currentPlayer = game.getCurrentPlayer();
        // All four conditions must hold: the game is in the discard phase, the card comes from the
        // current player's own hand, exactly one card moves, and destIndex lies in 0..size(),
        // where size() means placing it after the last card.
        if (game.getState() instanceof DiscardState
                && currentPlayer.getHand() == sourcePile
                && cards.size() == 1 && destIndex >= 0 && destIndex <= size()) {
            int meldScore = 0;
            int nMeldPiles = 0;
            // Non-empty meld piles must all be valid before any discard is allowed. The flag
            // passed to isValidMeld is true when the discarded card is the player's last card.
            Iterable<? extends TablePileView> meldPiles = game.getTable().getMeldPiles(currentPlayer);
            for (TablePileView meld : meldPiles) {
                if (!meld.isEmpty()) {
                    if (!CanastaGame.isValidMeld(meld, currentPlayer.getHand().size() == 1)) {
                        return Pair.of(false, Resources.getString("Canasta.cannotDiscardWithIncompleteMelds"));
                    }
                    ++nMeldPiles;
                }
                // The score is summed over every meld pile, but nMeldPiles counts only the
                // non-empty ones.
                meldScore += CanastaGame.score(meld, false);
            }
            int threshold = requiredMeldThreshold(currentPlayer);
            // The threshold only applies once the player has a non-empty meld, so a player with no
            // melds may discard freely. Example: a match total of 2000 gives 90, so melds worth 70
            // are refused.
            if (nMeldPiles > 0 && meldScore < threshold) {
                result = Pair.of(false, Resources.getString("Canasta.mustMeetMinimumMeldScore", threshold));
            } else
                // discarding the last card in hand?
                if (cards.size() == currentPlayer.getHand().size()
                        // game cannot end without canasta
                        && !Iterables.tryFind(game.getTable().getMeldPiles(currentPlayer), CanastaGame.isCanasta).isPresent()) {
                    result = Pair.of(false, Resources.getString("Canasta.cannotGoOutWithoutCanasta"));
                } else {
                    result = Pair.of(true, null);
                }
        } else {
            // Wrong phase, wrong source, several cards or an out-of-range index are refused
            // without a message.
            result = Pair.of(false, null);
        }
        return result;
    }

    public int requiredMeldThreshold(Player player) {
        return requiredMeldThreshold(game.getPartnership(player).get());
    }

    /**
     * Determine the required meld threshold from the partnership's match score.
     */
    public int requiredMeldThreshold(String partnershipName) {
        int matchScore = game.getPartnership(partnershipName).getStat("MATCH_TOTAL");
        // Bands by MATCH_TOTAL: below 0 gives 15, 0 to 1499 gives 50, 1500 to 2999 gives 90, and
        // 3000 or more keeps 120. Example: 1499 gives 50, while 1500 gives 90.
        int threshold = 120;
        if (matchScore < 0) {
            threshold = 15;
        } else if (matchScore < 1500) {
            threshold = 50;
        } else if (matchScore < 3000) {
            threshold = 90;
        }
        return threshold;
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        Pair<Boolean, String> result;
        // Checks run in order: whose turn it is, then the phase, then the range. A player acting
        // out of turn gets the turn message even during pickup.
        if (!player.isMyTurn()) {
            result = Pair.of(false, Resources.getString("Generic.notYourTurn"));
        } else if (!(game.getState() instanceof PickupState)) {
            result = Pair.of(false, Resources.getString("Canasta.alreadyPickedUp"));
        } else if (startIndex == top() && afterEndIndex == size()) {
            Card upcard = get(top());
            // A wild or black-three upcard blocks the pickup whether or not the pile is frozen.
            if (upcardPreventsPickup()) {
                result = Pair.of(false, Resources.getString("Canasta.cannotPickUpDiscard"));
            } else if (isFrozen(game.getPartnership(player).get())) {
                List<Card> meldedCards = ((PickupState) game.getState()).getMeldCardsPlacedThisTurn();
                ImmutableListMultimap<Integer, Card> meldedCardsByRank = Multimaps.index(meldedCards, CanastaGame.effectiveRank);
                int effectiveRank = CanastaGame.effectiveRank.apply(upcard);
                boolean canTake;
                // On a frozen pile, the player must have melded at least two cards this turn with
                // the upcard's effective rank. Example: with a 7 as upcard, two 7s placed in melds
                // this turn allow the take, while one 7 does not.
                if (meldedCardsByRank.get(effectiveRank).size() >= 2) {
                    canTake = true;
                } else {
                    canTake = false;
                }
                if (canTake) {
                    result = Pair.of(true, "");
                } else {
                    result = Pair.of(false, Resources.getString("Canasta.pileIsFrozenHint"));
                }
            } else {
                result = Pair.of(true, null);
            }
        } else {
            result = Pair.of(false, null);
        }
        return result;
    }

    @Override
    public boolean tryRotate(Player player, int startIndex, int afterEndIndex, int newRotationDeg) {
        // Only the last card may be rotated, and the angle taken modulo 180 must be 90 for a wild
        // card and 0 otherwise. Example: 270 passes for a wild card, while 90 fails for a natural
        // card.
        return startIndex == size() - 1
                && afterEndIndex == size()
                && newRotationDeg % 180 == (CanastaGame.isWild.apply(get(startIndex)) ? 90 : 0);
    }

    /**
     * The pile counts as frozen if it holds any wild card, or if the partnership has no meld pile
     * that passes isValidMeld(false).
     */
    boolean isFrozen(String partnership) {
        return Iterables.tryFind(getView(), CanastaGame.isWild).isPresent() ||
                !Iterables.tryFind(game.getTable().getMeldPiles(partnership), CanastaGame.isValidMeld(false)).isPresent();
    }

    /**
     * Expects a card at top() and reads it directly.
     */
    boolean upcardPreventsPickup() {
        Card upcard = get(top());
        return CanastaGame.isWild.apply(upcard) ||
                CanastaGame.isBlackThree.apply(upcard);
    }

    @Override
    public void add(int index, Iterable<? extends Card> cards) {
        super.add(index, cards);
    }

    @Override
    protected Card toBacking(Card card) {
        // Each card stored through this view passes here, so wild cards end up crosswise. This
        // matches the 90-degree orientation that tryRotate requires for them.
        Card card1 = super.toBacking(card);
        // rotate all wild cards
        if (CanastaGame.isWildCard(card1))
            return card1.withRotation(90);
        else
            return card1;
    }
}
