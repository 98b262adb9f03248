/*
 * A FreeCell tableau column that decides which runs of cards may be picked up from it and which
 * may be dropped onto it. Both checks count the empty free cells on the game's table, so with n
 * empty cells a run of at most n + 1 cards can move. A run must descend by one rank ordinal at
 * each step and alternate suit colour. Success never carries a reason text.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.geometry.Points;

import java.util.List;

public class TableauPile extends TablePileView {
    private final Game game;

    public TableauPile(Game game, TablePile pile, float x, float y) {
        super(pile, PileView.Policy.FACE_UP);
        this.game = game;
        setOrientation(PileOrientation.SOUTH);
        setPos(Points.newPoint2D(x, y));
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        // Counts the free-cell piles that are empty right now, which limits how deep into the
        // column a take may start.
        int freecells = Iterables.size(Iterables.filter(Iterables.transform(FreecellTable.PILE_FREE_CELLS, game.getTable()::getPile), Emptyables.isEmpty));
        // A take must end at the top card and start no lower than size - 1 - freecells. With 7
        // cards and 2 empty cells the start must be at least 4, so at most 3 cards move. Math.max
        // holds the bound at 0 when free cells outnumber the cards below the top.
        if (!isEmpty()
                && startIndex >= Math.max(0, size() - 1 - freecells)
                && afterEndIndex == size())
        {
            for (int i = startIndex; i < afterEndIndex; ++i) {
                // The top card has nothing above it, so only the pairs below it are compared.
                if (i != afterEndIndex - 1) {
                    PlayingCard lowerCard = (PlayingCard) get(i);
                    PlayingCard upperCard = (PlayingCard) get(i + 1);
                    // Each card above must be the opposite colour and exactly one rank ordinal
                    // lower, e.g. a black eight may sit only on a red nine.
                    if (upperCard.getSuit().getColour() == lowerCard.getSuit().getColour() ||
                            upperCard.getRank().ordinal() != lowerCard.getRank().ordinal() - 1)
                        return Pair.of(false, null);
                }
            }
            return Pair.of(true, null);
        }
        return Pair.of(false, null);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // An empty column accepts any offer. Because this returns first, neither the free-cell
        // limit nor the sequence rules are checked for it.
        if (isEmpty()) {
            return Pair.of(true, null);
        }
        if (!Iterables.all(cards, Predicates.instanceOf(PlayingCard.class))) {
            return Pair.of(false, null);
        }

        if (cards.isEmpty())
            return Pair.of(false, null);
        // The first card in the offered list is the one laid directly on this pile's top card.
        PlayingCard bottomSourceCard = (PlayingCard) cards.get(0);
        PlayingCard topCard = (PlayingCard) getTopCard();
        int freecellCount = Iterables.size(Iterables.filter(
                Iterables.transform(FreecellTable.PILE_FREE_CELLS, game.getTable()::getPile),
                Emptyables.isEmpty));
        // With 2 empty free cells, a run of 4 is refused with the not-enough-free-cells message,
        // while a run of 3 passes.
        if (cards.size() > freecellCount + 1) {
            return Pair.of(false, Resources.getString("Freecell.notEnoughFreeCells"));
        }
        // The joining card must differ in colour from the top card and rank one ordinal below it.
        // A failure here gives no reason text.
        if (bottomSourceCard.getSuit().getColour() == topCard.getSuit().getColour() ||
                bottomSourceCard.getRank().ordinal() + 1 != topCard.getRank().ordinal()) {
            return Pair.of(false, null);
        }
        for (int i = 0; i < cards.size() - 1; ++i) {
            PlayingCard lowerCard = (PlayingCard) cards.get(i);
            PlayingCard upperCard = (PlayingCard) cards.get(i + 1);
            if (lowerCard.getRank().ordinal() != upperCard.getRank().ordinal() + 1 ||
                    lowerCard.getSuit().getColour() == upperCard.getSuit().getColour()) {
                return Pair.of(false, Resources.getString("Freecell.cardMustDescendInRankAndAlternateColour"));
            }
        }
        return Pair.of(true, null);
    }
}
