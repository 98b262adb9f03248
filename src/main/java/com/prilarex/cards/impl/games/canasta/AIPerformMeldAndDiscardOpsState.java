/*
 * Carries out a computer player's planned meld extensions and then its discard. addCard queues the
 * moves, and each step makes one move and schedules a copy of this state holding the rest. When
 * the queue is empty, a comparator ranks the hand and the first card is moved to the top of the
 * "Discard" pile.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.MutableHand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class AIPerformMeldAndDiscardOpsState extends DiscardState {
    private static final long serialVersionUID = 1L;
    /**
     * One planned move: a hand card and the id of the table pile it goes to.
     */
    private static class CardInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        Card card;
        UUID meldId;
    }
    private final List<CardInfo> cardsToLay = Lists.newArrayList();

    AIPerformMeldAndDiscardOpsState(AIPerformMeldAndDiscardOpsState prevState) {
        super(prevState);
        // doAIActions removes the head of the queue before building this copy, so each copy holds
        // only the moves not yet done.
        cardsToLay.addAll(prevState.cardsToLay);
    }


    AIPerformMeldAndDiscardOpsState(DiscardState prevState) {
        super(prevState);
    }

    void addCard(UUID meld, Card card) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.card = card;
        cardInfo.meldId = meld;
        cardsToLay.add(cardInfo);
    }

    @Override
    protected void doAIActions(CanastaGame game) throws OperationException {
        if (!cardsToLay.isEmpty())
        {
            CardInfo cardInfo = cardsToLay.remove(0);
            MutableHand hand = game.getCurrentPlayer().getHand();
            // The hand index and the pile are looked up fresh on each step because earlier
            // transfers change positions.
            int idx = hand.getView().indexOf(cardInfo.card);
            PileView meld = game.getTable().getPile(cardInfo.meldId);
            CardOperation op = new CardTransferOperation(hand.expressionFor(idx, idx+1), meld, meld.size(), false, true);
            game.getOperationProcessor().performOperation(game.getCurrentPlayer().getId(), game, op);
            game.asyncSetState(new AIPerformMeldAndDiscardOpsState(this), 0);
        }
        else
        {
            // An empty queue means every planned card has been laid, so the turn ends with a
            // discard.
            doDiscard();
        }
    }

    private void doDiscard() throws OperationRejectedException {
        Player player = game.getCurrentPlayer();
        MutableHand hand = player.getHand();
        // With an empty hand, no discard operation is sent.
        if (!hand.isEmpty())
        {
            TablePileView discard = game.getTable().getPile("Discard");
            Card cardToDiscard = aiIdentifyCardToDiscard(player);
            int idx = Iterables.indexOf(hand.getView(), Predicates.equalTo(cardToDiscard));
            CardOperation discardOp = new CardTransferOperation(hand.expressionFor(idx, idx+1), discard, discard.size(), false, true);
            game.getOperationProcessor().performOperation(player.getId(), game, discardOp);
        }
    }

    private Card aiIdentifyCardToDiscard(Player player) {
        List<Card> cardsInHand = Lists.newArrayList(player.getHand().getView());
        // The sort works on a copy of the hand, and its first card is the one to discard. null
        // comes back only for an empty hand, which doDiscard already rules out.
        Collections.sort(cardsInHand, discardComparator(player));
        return cardsInHand.isEmpty() ? null : cardsInHand.get(0);
    }

    private Comparator<Card> discardComparator(final Player player) {
        // Rank counts are taken from the hand once, when the comparator is built, and every
        // comparison uses them.
        final ImmutableListMultimap<Integer, Card> cardsByRank = Multimaps.index(player.getHand().getView(), CanastaGame.effectiveRank);
        return new Comparator<Card>() {
            @Override
            public int compare(Card card1, Card card2) {
                int result;
                int rank1 = CanastaGame.effectiveRank.apply(card1);
                int rank2 = CanastaGame.effectiveRank.apply(card2);
                boolean wild1 = rank1 == -1 || rank1 == 1;
                boolean wild2 = rank2 == -1 || rank2 == 1;
                if (wild1 != wild2)
                {
                    // Wild cards are discarded last
                    result = wild1 ? 1 : -1;
                }
                else
                {
                    // A card whose rank matches a meld of the player at
                    // PlayerRelativePosition.LEFT sorts later, so that rank is kept back from that
                    // player.
                    Player nextPlayer = PlayerRelativePosition.LEFT.playerRelativeTo(game, player);
                    Optional<Integer> meldRank1 = Iterables.tryFind(Iterables.transform(game.getTable().getMeldPiles(nextPlayer), CanastaGame.meldRank),
                            Predicates.equalTo(rank1));
                    Optional<Integer> meldRank2 = Iterables.tryFind(Iterables.transform(game.getTable().getMeldPiles(nextPlayer), CanastaGame.meldRank),
                            Predicates.equalTo(rank2));
                    if (meldRank1.isPresent() != meldRank2.isPresent())
                    {
                        result = meldRank1.isPresent() ? 1 : -1;
                    }
                    else
                    {
                        // Next, ranks held fewer times come first: a lone 4 is discarded before
                        // one of a pair of 9s.
                        int rankLength1 = cardsByRank.get(rank1).size();
                        int rankLength2 = cardsByRank.get(rank2).size();
                        if (rankLength1 != rankLength2)
                            result = rankLength1 < rankLength2 ? -1 : 1;
                        else
                        {
                            int score1 = CanastaGame.score.apply(card1);
                            int score2 = CanastaGame.score.apply(card2);
                            // Last, lower scores come first. Cards equal on all keys compare as 0,
                            // and the stable Collections.sort keeps them in hand order.
                            result = score1 == score2 ? 0 : score1 < score2 ? -1 : 1;
                        }
                    }
                }
                return result;
            }
        };
    }

    @Override
    public String toString() {
        return "AIPerformMeldAndDiscardOpsState{" +
                "opsToPerform=" + cardsToLay +
                '}';
    }
}
