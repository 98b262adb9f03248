/*
 * Runs the Canasta phase after a player has picked up, while that player melds and then discards.
 * It records the cards moved from hand to the player's melds this turn and whether one of those
 * moves completed a canasta. When the state is built from an earlier DiscardState, that record is
 * copied over on entry. onPileChanged reacts to pile moves: a hand-to-discard move either ends the
 * game or passes the turn to the left and returns to PickupState; moves out of melds shrink the
 * record; moves from hand to a meld grow it and may end the game. For AI players, doAIActions
 * plans melds from the hand and passes them to AICreateMeldsState.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class DiscardState extends AbstractGameState<CanastaGame> implements MeldingState {
    private static final long serialVersionUID = 1L;
    /**
     * Sorts cards by score, highest first, and treats equal scores as equal, so Collections.sort
     * keeps their order. Example: a card scoring 50 comes before one scoring 20.
     */
    protected static final Comparator<Card> wildcardPriority = new Comparator<Card>() {
        @Override
        public int compare(Card o1, Card o2) {
            int score1 = CanastaGame.score.apply(o1);
            int score2 = CanastaGame.score.apply(o2);
            if (score1 != score2)
                return score1 > score2 ? -1 : 1;
            else
                return 0;
        }
    };
    /**
     * Orders candidate melds by the sum of their card scores, highest first, so the most valuable
     * pairs receive wild cards first.
     */
    private static final Comparator<Iterable<Card>> meldSize2Priority = new Comparator<Iterable<Card>>() {
        @Override
        public int compare(Iterable<Card> o1, Iterable<Card> o2) {
            int score1 = MoreIterables.reduce(Iterables.transform(o1, CanastaGame.score), BiFunctions.sumInt, 0);
            int score2 = MoreIterables.reduce(Iterables.transform(o2, CanastaGame.score), BiFunctions.sumInt, 0);
            if (score1 != score2)
                return score1 > score2 ? -1 : 1;
            else
                return 0;
        }
    };

    /**
     * Holds the cards moved from hand to this player's melds during the turn. Cards moved back out
     * of a meld are removed again.
     */
    protected final List<Card> meldCardsPlacedThisTurn = Lists.newArrayList();
    protected final CanastaGame game;
    protected boolean formedCanastaThisTurn;
    /**
     * Used only between the copy constructor and enter, which clears it.
     */
    private transient DiscardState prevState;

    public DiscardState(CanastaGame game, List<Card> meldCardsPlacedThisTurn, boolean formedCanastaThisTurn) {
        this.game = game;
        this.meldCardsPlacedThisTurn.addAll(meldCardsPlacedThisTurn);
        this.formedCanastaThisTurn = formedCanastaThisTurn;
    }

    /**
     * Copying is left to enter, so until then the meld list is empty and formedCanastaThisTurn is
     * false.
     */
    protected DiscardState(DiscardState prevState) {
        game = prevState.game;
        this.prevState = prevState;
    }

    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException {
        super.enter(game);
        // Clearing prevState after the copy means a later enter cannot add the same cards twice.
        if (prevState != null) {
            this.meldCardsPlacedThisTurn.addAll(prevState.meldCardsPlacedThisTurn);
            this.formedCanastaThisTurn = prevState.formedCanastaThisTurn;
            prevState = null;
        }
    }

    @Override
    protected void doAIActions(CanastaGame game) throws OperationException {
        super.doAIActions(game);
        Player player = game.getCurrentPlayer();
        if (player.isAIPlayer()) {
            aiTryToCreateMelds(player);
        }
    }


    /**
     * Works on copies of the hand and melds and leaves the table untouched. The resulting plan is
     * queued on AICreateMeldsState.
     */
    private void aiTryToCreateMelds(Player player) {
        Hand hand = player.getHand();
        List<List<Card>> size3MeldsToForm = Lists.newArrayList();
        List<List<Card>> size2MeldsToForm = Lists.newArrayList();
        int totalFaceValue = game.totalMeldFaceValue(player);
        int cardsRemaining = hand.size();
        List<List<Card>> meldPiles = Lists.newArrayList();
        // Copies each existing meld so the planning below can extend it without touching the
        // table.
        for (TablePileView meld : game.getTable().getMeldPiles(player)) {
            meldPiles.add(Lists.newArrayList(meld));
        }
        Multimap<Integer, Card> remainingCardsByRank = ArrayListMultimap.create();
        for (Card card : hand.getView()) {
            Integer rank = CanastaGame.effectiveRank.apply(card);
            // Hand cards whose rank already has a meld pile are left out of the plan entirely.
            if (!Iterables.tryFind(meldPiles, Predicates.compose(Predicates.equalTo(rank), CanastaGame.meldRank)).isPresent()) {
                remainingCardsByRank.get(rank).add(card);
            }
        }
        // The key set is copied because the loop removes ranks from the multimap while iterating.
        Set<Integer> remainingRanks = Sets.newHashSet(remainingCardsByRank.keySet());
        List<Card> wildcards = Lists.newArrayList();
        for (int rank : remainingRanks) {
            Collection<Card> cardsInRank = remainingCardsByRank.get(rank);
            // ranks -1 and 1 are collected as wild cards
            if (rank == -1 || rank == 1) {
                // At most three wild cards are taken in total. Any further wild cards stay in
                // remainingCardsByRank.
                for (Iterator<Card> it = cardsInRank.iterator(); it.hasNext() && wildcards.size() < 3; ) {
                    Card c = it.next();
                    it.remove();
                    wildcards.add(c);
                }
            } else if (cardsInRank.size() < 2) {
                // A rank with a single card cannot start a meld and is dropped from the plan.
                remainingCardsByRank.removeAll(rank);
            } else {
                List<Card> meldToForm = Lists.newArrayList();
                // Takes at most three cards of a rank. Example: with five 7s, three form a meld
                // and two remain for laying off below.
                for (Iterator<Card> it = cardsInRank.iterator(); it.hasNext() && meldToForm.size() < 3; ) {
                    meldToForm.add(it.next());
                    it.remove();
                }
                // A trio counts toward the face value at once. A pair only counts once a wild card
                // completes it.
                if (meldToForm.size() == 3) {
                    size3MeldsToForm.add(meldToForm);
                    totalFaceValue += MoreIterables.reduce(Iterables.transform(meldToForm, CanastaGame.score), BiFunctions.sumInt, 0);
                    cardsRemaining -= 3;
                } else {
                    size2MeldsToForm.add(meldToForm);
                }
            }
        }
        Collections.sort(wildcards, wildcardPriority);
        Collections.sort(size2MeldsToForm, meldSize2Priority);
        int requiredMeldThreshold = game.getTable().getDiscard().requiredMeldThreshold(player);
        // This is the same list as size3MeldsToForm, so pairs completed below are added to the
        // trios.
        List<List<Card>> meldsToForm = size3MeldsToForm;
        // convert some size 2 melds to size 3 using wilds to meet our threshold, if possible
        while (wildcards.size() > 0
                && !size2MeldsToForm.isEmpty()
                && totalFaceValue < requiredMeldThreshold) {
            List<Card> meld = size2MeldsToForm.remove(0);
            meld.add(wildcards.remove(0));
            meldsToForm.add(meld);
            totalFaceValue += MoreIterables.reduce(Iterables.transform(meld, CanastaGame.score), BiFunctions.sumInt, 0);
            cardsRemaining -= 3;
        }
        meldPiles.addAll(meldsToForm);

        // add to existing melds wherever possible.
        for (List<Card> meld : meldPiles) {
            int rank = CanastaGame.meldRank.apply(meld);
            if (meld.size() < 7 && remainingCardsByRank.get(rank).size() + meld.size() + wildcards.size() >= 7)
            {
                meld.addAll(remainingCardsByRank.get(rank));
                remainingCardsByRank.removeAll(rank);
                while (meld.size() < 7)
                    meld.add(wildcards.remove(0));
            }
        }

        // will we have a canasta?
        boolean hasCanasta = false;
        for (List<Card> meld : meldPiles) {
            hasCanasta |= meld.size() >= 7;
        }

        boolean isOneCardDiscard = cardsRemaining == remainingCardsByRank.size() + wildcards.size();

        // With more than one card left, the first planned meld whose meldRank is 2 is dropped and
        // its cards are counted back into the hand.
        if (cardsRemaining > 1) {
            // drop the first meld of rank 2, if there is one.
            for (Iterator<List<Card>> it = meldsToForm.iterator(); it.hasNext(); ) {
                List<Card> meldToForm = it.next();
                int rank = CanastaGame.meldRank.apply(meldToForm);
                if (rank != 2) {
                    continue;
                }
                it.remove();
                totalFaceValue -= MoreIterables.reduce(Iterables.transform(meldToForm, CanastaGame.score), BiFunctions.sumInt, 0);
                cardsRemaining += meldToForm.size();
                break;
            }
        } else if (hasCanasta) {
            // we have one card and we could meld it to existing melds for a canasta.
            // keep that option open
        } else {
            // we are going to have only one card and we also have no canasta option
            AICreateMeldsState nextState = new AICreateMeldsState(game, this);
            game.asyncSetState(nextState, 0);
            return;
        }

        AICreateMeldsState nextState = new AICreateMeldsState(game, this);

        // Planned melds are queued only when the total, which includes melds already on the table,
        // reaches the threshold. Otherwise the next state gets none.
        if (totalFaceValue >= requiredMeldThreshold) {
            for (List<Card> meldToForm : meldsToForm) {
                nextState.addMeld(meldToForm);
            }
        }

        game.asyncSetState(nextState, 0);
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent event) {
        // A state that is no longer current must not react to events. The check throws instead of
        // acting on a stale state.
        if (game.getState() != this) {
            throw new IllegalStateException("Invalid state");
        }
        Logger.getLogger(DiscardState.class.getName()).log(Level.FINE, "onPileChanged({0})", event);
        try {
            TablePileView discard = game.getTable().getPile("Discard");
            Player player = game.getCurrentPlayer();
            // Read before this turn's melds are added to the statistic, so it is true only if the
            // player had melded nothing before.
            boolean concealed = player.getStat("Cards Melded Or Laid Off") == 0 ? true : false;
            Hand hand = player.getHand();
            // check if a player has moved a card to discard
            if (event.getDestId().equals(discard.getId()) && hand.getId().equals(event.getSrcId())) {
                // This turn's melded cards are added to the statistic when the player discards.
                player.increaseStat(null, game, "Cards Melded Or Laid Off", meldCardsPlacedThisTurn.size());
                if (hand.isEmpty()) {
                    // Going out concealed requires both no earlier melds and a canasta formed this
                    // turn. The game end follows after 1000.
                    concealed &= formedCanastaThisTurn;
                    game.asyncSetState(new GameEndState(game, concealed), 1000);
                    return;
                } else if (!event.isUndo()) {
                    Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, player);
                    for (Player p : game.getActivePlayers()) {
                        // Only the left-hand neighbour ends up with the turn flag set.
                        p.setMyTurn(game, p == nextPlayer);
                    }
                    game.setState(new PickupState(game));
                    return;
                }
            }
            Iterable<? extends TablePileView> meldPiles = game.getTable().getMeldPiles(player);
            // check if a card was removed from the player's melds
            if (event.getSrcId() != null
                    && Iterables.tryFind(meldPiles, Uuids.withId(event.getSrcId())).isPresent()
                    && !event.getSrcId().equals(event.getDestId())) {
                meldCardsPlacedThisTurn.removeAll(event.getCards());
                if (discard.getId().equals(event.getDestId())) {
                    game.setState(new PickupState(game, meldCardsPlacedThisTurn));
                }
            }
            // check if a card was added to the player's melds
            else if (event.getDestId() != null
                    && Iterables.tryFind(meldPiles, Uuids.withId(event.getDestId())).isPresent()
                    && hand.getId().equals(event.getSrcId())) {
                meldCardsPlacedThisTurn.addAll(event.getCards());
                PileView meldPile = game.getTable().getPile(event.getDestId());
                // Rebuilds the meld as it was before the move. A canasta counts as formed this
                // turn only if the pile is a canasta now and was not before.
                List<Card> meldBefore = Lists.newArrayList(meldPile.getView());
                meldBefore.removeAll(event.getCards());
                if (CanastaGame.isCanasta.apply(meldPile)) {
                    if (!CanastaGame.isCanastaList.apply(meldBefore)) {
                        formedCanastaThisTurn = true;
                    }
                }
                // Melding the last card ends the game only if the player has a canasta and every
                // non-empty meld passes isValidMeld(true).
                if (hand.isEmpty()
                        // game cannot end without canasta
                        && Iterables.tryFind(meldPiles, CanastaGame.isCanasta).isPresent()
                        // game cannot end with incomplete melds
                        && Iterables.isEmpty(Iterables.filter(meldPiles, Predicates.not(Predicates.or(CanastaGame.isValidMeld(true), Emptyables.isEmpty))))) {
                    player.increaseStat(null, game, "Cards Melded Or Laid Off", meldCardsPlacedThisTurn.size());
                    concealed &= formedCanastaThisTurn;
                    game.asyncSetState(new GameEndState(game, concealed), 1000);
                }
            }
        } catch (OperationRejectedException ex) {
            // A rejected transition is only logged, and the game stays in this state.
            Logger.getLogger(DiscardState.class.getName()).log(Level.WARNING, "Unable to advance game state.", ex);
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        String s;
        // The player whose turn it is also sees the points needed while their melds are below the
        // threshold.
        if (player.isMyTurn()) {
            String whatNext = Resources.getString("Canasta.yourTurnToDiscard");
            s = whatNext + Resources.getString("Canasta.constructMeld", game.getCurrentPlayer().getId());
            int totalMeldFaceValue = game.totalMeldFaceValue(player);
            int threshold = game.getTable().getDiscard().requiredMeldThreshold(player);
            if (totalMeldFaceValue < threshold) {
                s += Resources.getString("Canasta.requireNPoints", threshold);
            }
        } else {
            s = Resources.getString("Canasta.playerXturnToDiscard", game.getCurrentPlayer().getName());
        }
        return s;
    }

    @Override
    public List<Card> getMeldCardsPlacedThisTurn() {
        return meldCardsPlacedThisTurn;
    }
}
