/*
 * Runs a computer player's meld-laying one card per step. Planned melds wait in a queue, and each
 * step schedules a copy of this state through asyncSetState. When the queue is empty, the state
 * plans extra cards for existing melds and, after a delay of 1000, passes them on to
 * AIPerformMeldAndDiscardOpsState. addMeld fills the queue before the state runs. Copies share the
 * same MeldInfo objects, so a card taken from a meld's list stays taken in the next step.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.MutableHand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.MorePredicates;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.state.OperationException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AICreateMeldsState extends DiscardState {
    private static final long serialVersionUID = 1L;
    /**
     * Orders melds for extension: non-canasta piles come before canastas, then larger piles first,
     * then piles already holding a wild card before purely natural ones. Piles equal on all three
     * keys compare as 0.
     */
    private static final Comparator<TablePileView> wildcardExtensionPriority = new Comparator<TablePileView>()
    {
        @Override
        public int compare(TablePileView o1, TablePileView o2)
        {
            int result = -1;
            boolean canasta1 = CanastaGame.isCanasta.apply(o1);
            boolean canasta2 = CanastaGame.isCanasta.apply(o2);
            if (canasta1 != canasta2)
                result = canasta1 ? 1 : -1;
            else
            {
                int size1 = o1.size();
                int size2 = o2.size();
                if (size1 != size2)
                    result = size1 > size2 ? -1 : 1;
                else
                {
                    boolean mixed1 = Iterables.tryFind(o1, CanastaGame.isWild).isPresent();
                    boolean mixed2 = Iterables.tryFind(o2, CanastaGame.isWild).isPresent();
                    if (mixed1 != mixed2)
                        result = mixed1 ? -1 : 1;
                    else
                        result = 0;
                }
            }
            return result;
        }
    };

    /**
     * One planned meld: the rank used to find its table pile, and the hand cards still to move
     * there, in order from the front.
     */
    private static class MeldInfo {
        int rank;
        List<Card> cardsToLay = Lists.newArrayList();

        @Override
        public String toString() {
            return "MeldInfo{" +
                    "rank=" + rank +
                    ", cardsToLay=" + cardsToLay +
                    '}';
        }
    }
    private final List<MeldInfo> meldsToLayDown = Lists.newArrayList();

    private AICreateMeldsState(AICreateMeldsState prevState) {
        super(prevState);
        // doAIActions removes finished entries before it builds this copy, so the copy holds only
        // melds that still have cards to lay.
        meldsToLayDown.addAll(prevState.meldsToLayDown);
    }

    AICreateMeldsState(CanastaGame game, DiscardState prevState) {
        super(prevState);
    }

    void addMeld(List<Card> cards) {
        MeldInfo meldInfo = new MeldInfo();
        // The rank is computed once from the whole card list, so a partly laid meld is still
        // matched by the same rank.
        meldInfo.rank = CanastaGame.meldRank.apply(cards);
        Iterables.addAll(meldInfo.cardsToLay, cards);
        meldsToLayDown.add(meldInfo);
    }

    @Override
    protected void doAIActions(CanastaGame game) throws OperationException {
        Player currentPlayer = game.getCurrentPlayer();
        MutableHand hand = currentPlayer.getHand();
        if (!meldsToLayDown.isEmpty())
        {
            MeldInfo info = meldsToLayDown.get(0);
            CanastaTable table = game.getTable();
            Iterable<? extends TablePileView> meldPiles = table.getMeldPiles(currentPlayer);
            // A pile whose meldRank equals the planned rank is preferred; any empty pile is the
            // fallback.
            Optional<? extends TablePileView> meld = Iterables.tryFind(meldPiles, Predicates.compose(Predicates.equalTo(info.rank), CanastaGame.meldRank));
            if (!meld.isPresent())
            {
                meld = Iterables.tryFind(meldPiles, MorePredicates.isEmpty());
            }
            // No usable pile exists, so one is created and this same step runs again without
            // taking a card, letting the next pass find the new empty pile.
            if (!meld.isPresent())
            {
                table.getOrCreateEmptyMeldPile(currentPlayer, true);
                game.asyncSetState(new AICreateMeldsState(this), 0);
                return;
            }
            Card card = info.cardsToLay.remove(0);
            // The index is looked up again on every step because earlier transfers shift hand
            // positions; the range srcIdx to srcIdx+1 moves exactly one card to the pile's end.
            int srcIdx = hand.getView().indexOf(card);
            CardOperation op = new CardTransferOperation(hand.expressionFor(srcIdx, srcIdx+1), meld.get(), meld.get().size(), false, true);
            game.getOperationProcessor().performOperation(currentPlayer.getId(), game, op);
            // A meld leaves the queue only after its last card has moved, so the next step carries
            // on with the following meld.
            if (info.cardsToLay.isEmpty())
                meldsToLayDown.remove(0);
        }
        // Each card is laid in its own step with delay 0. After the last one, extension planning
        // runs and its result is shown after a delay of 1000.
        if (!meldsToLayDown.isEmpty())
            game.asyncSetState(new AICreateMeldsState(this), 0);
        else
            game.asyncSetState(aiTryToExtendMeldsWithWildcardsAndNaturals(hand), 1000);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return Resources.getString("Canasta.playerXturnToDiscard", game.getCurrentPlayer().getName());
    }

    @Override
    public List<Card> getMeldCardsPlacedThisTurn() {
        return meldCardsPlacedThisTurn;
    }

    /**
     * Plans wild and natural cards to add to the player's non-empty melds and returns them queued
     * in the next state; no card moves here. handRemaining drops each planned card, so no card is
     * offered to two melds.
     */
    private DiscardState aiTryToExtendMeldsWithWildcardsAndNaturals(Hand hand) {
        Player currentPlayer = game.getCurrentPlayer();
        List<TablePileView> meldsByPriority = Lists.newArrayList(Iterables.filter(game.getTable().getMeldPiles(currentPlayer), Predicates.not(Emptyables.isEmpty)));
        Collections.sort(meldsByPriority, wildcardExtensionPriority);
        List<Card> handRemaining = Lists.newArrayList(hand.getView());
        AIPerformMeldAndDiscardOpsState nextState = new AIPerformMeldAndDiscardOpsState(this);
        boolean willFormCanasta = false;
        for (TablePileView meld: meldsByPriority)
        {
            // The hand is re-indexed for each meld because earlier melds have already used cards;
            // effective ranks -1 and 1 are the wild ranks.
            ImmutableListMultimap<Integer, Card> handByRank = Multimaps.index(handRemaining, CanastaGame.effectiveRank);
            List<Card> cards = Lists.newArrayList(Iterables.concat(handByRank.get(-1), handByRank.get(1)));
            Collections.sort(cards, wildcardPriority);
            // Caps wilds at three per meld, so a meld already holding one wild gets at most two
            // more. Naturals of the meld's rank are then put in front so they are laid first.
            cards = cards.subList(0, Math.min(cards.size(), 3 - Iterables.size(Iterables.filter(meld, CanastaGame.isWild))));
            cards.addAll(0, handByRank.get(CanastaGame.meldRank.apply(meld)));
            if (!cards.isEmpty())
            {
                // Caps the meld at seven cards. Example: with five on the table, three naturals
                // and two wilds on offer, only the first two naturals stay. A meld of seven or
                // more gets nothing.
                cards = cards.subList(0, Math.max(0, Math.min(cards.size(), 7 - meld.size())));
                willFormCanasta |= CanastaGame.isCanastaList.apply(Iterables.concat(meld, cards));
                if (!game.getTable().isCanastaPresent(currentPlayer) && !willFormCanasta)
                {
                    // Without a canasta on the table, keep at least two cards in hand
                    int cardsRemainingInHand = handRemaining.size() - cards.size();
                    // Trims from the end, so wilds go before naturals. Example: with four cards
                    // remaining and three planned, one would be left, so one card is dropped and
                    // two stay in hand.
                    cards = cards.subList(0, Math.max(0, cards.size() - Math.max(0, 2 - cardsRemainingInHand)));
                }
                for (Card card : cards)
                {
                    nextState.addCard(meld.getId(), card);
                    handRemaining.remove(card);
                }
            }
        }
        return nextState;
    }

    @Override
    public String toString() {
        return "AICreateMeldsState{" +
                "meldsToLayDown=" + meldsToLayDown +
                '}';
    }
}
