/*
 * Models a face-up table pile that holds one player's meld, keeps itself sorted and decides which
 * card transfers onto it are allowed. It subscribes to the game's event bus, both when built and
 * after deserialization, and re-sorts by suit and then aces-low rank whenever cards arrive.
 * offerWithReason enforces the rummy rules for laying down and laying off. It reads the current
 * LayingOffState for the no-passing rule and returns the verdict together with an optional message
 * for the player.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.Piles;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.Pair;
import com.prilarex.utils.empty.Emptyables;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class MeldPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    private final RummyGame game;

    public MeldPile(RummyGame game, TablePile backingPile) {
        super(backingPile, PileView.Policy.FACE_UP);
        this.game = game;
        setOrientation(PileOrientation.EAST);
        game.getEventBus().register(this);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Registers again on the context's bus so that a restored pile keeps receiving pile
        // events.
        context.getEventBus().register(this);
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        // Only arrivals trigger a sort; removing cards leaves the order as it is.
        if (getId().equals(event.getDestId())) {
            sort();
        }
    }

    private void sort() {
        Comparator<Card> comparator = new SuitAndRankComparator(AcesLowRankComparator.instance);
        // The sort runs on behalf of the pile's owner through the game context's executor.
        Piles.sort(getOwner().getId(), this, game, comparator,
                game.getContext().getExecutor(), true);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // An empty offer falls through to the final rejection.
        if (cards.size() > 0) {
            Player owner = sourcePile.getOwner();
            // Laying off onto another player's meld requires the source's owner to already have a
            // non-empty meld of their own.
            if (!getOwner().equals(owner) && owner != null) {
                Optional<? extends PileView> nonEmptyMeld = Iterables.tryFind(game.getTable().getMeldPiles(owner),
                        Predicates.not(Emptyables.isEmpty));
                if (!nonEmptyMeld.isPresent()) {
                    return Pair.of(false, Resources.getString("Rummy.cannotLayOffOntoOpponentBeforeFormingAMeld"));
                }
            }
            // A pile left empty can only be started by its owner; anyone else is rejected without
            // a message.
            if (isEmpty() && !Objects.equal(owner, getOwner())) {
                // only the owner may start a meld here
                return Pair.of(false, null);
            } else if (owner != null && (!owner.isMyTurn() || !(game.getState() instanceof LayingOffState))) {
                return Pair.of(false, Resources.getString("Rummy.mustPickUpFirst"));
            } else if (owner == null || !owner.getHand().getId().equals(sourcePile.getId())) {
                return Pair.of(false, null);
            }
            Card pickedUpDiscard = ((LayingOffState)game.getState()).getPickedUpDiscard();
            // No-passing rule: with a four-card hand holding the picked-up discard, offering three
            // other cards would leave that discard alone in the hand, so the offer is rejected.
            if (pickedUpDiscard != null && !cards.contains(pickedUpDiscard) && owner.getHand().size() - cards.size() == 1) {
                return Pair.of(false, Resources.getString("Rummy.noPassing"));
            } else {
                // Builds the meld as it would look after the transfer, to judge the result as a
                // whole.
                List<PlayingCard> afterCards = Lists.newArrayList(Iterables.filter(getView(), PlayingCard.class));
                afterCards.addAll((Collection<? extends PlayingCard>) (Collection) Cards.faceUpList(cards));
                if (afterCards.size() >= 3) {
                    Set<Rank> ranks = Sets.newHashSet();
                    for (PlayingCard card : afterCards) {
                        ranks.add(card.getRank());
                    }
                    // Three or more cards of one rank form a valid set.
                    if (ranks.size() == 1) {
                        return Pair.of(true, null);
                    }
                    Collections.sort(afterCards, new StandardDeckOrder());
                    PlayingCard firstCard = afterCards.get(0);
                    PlayingCard lastCard = afterCards.get(afterCards.size() - 1);
                    // A run must span exactly as many ranks as it has cards. For example, sorted
                    // 4, 5 and 6 of hearts give ordinal(4) + 3 == ordinal(6) + 1, because
                    // ordinal(6) is ordinal(4) + 2.
                    return Pair.of(afterCards.size() >= 3 &&
                                    (firstCard.getSuit() == lastCard.getSuit()) &&
                                    (firstCard.getRank().ordinal() + afterCards.size()) == lastCard.getRank().ordinal() + 1,
                            Resources.getString("Rummy.mustFormAValidMeld"));
                }
            }
        }
        // Reached for an empty offer or when the meld would hold fewer than three cards.
        return Pair.of(false, null);
    }
}
