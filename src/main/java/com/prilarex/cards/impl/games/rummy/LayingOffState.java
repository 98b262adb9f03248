/*
 * Runs the second phase of a rummy turn, after the current player has drawn. In this phase the
 * player may lay down melds, lay off onto melds and must discard, and this state watches pile
 * changes to decide what comes next. enter stores the game and makes sure the player has an empty
 * meld pile. The game field and the picked-up discard are shared by the AI helpers, the stalemate
 * check and the discard veto. For an AI player, doAIActions lays down at most one meld, then lays
 * off, then discards, each through the game's operation processor. onPileChangedEvent reacts to
 * cards leaving the current hand: an empty hand wins, a stalemate ends with a null winner, and a
 * card landing on the Discard pile hands the turn to the next player in a PickUpState.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.InSuitRunEvaluator;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.RunEvaluator;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.HandUtils;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.MoreSets;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class LayingOffState extends AbstractGameState<RummyGame> {

    private static final long serialVersionUID = 2L;
    /**
     * Null until enter runs, so every helper that reads it may only be called after the state has
     * been entered.
     */
    private RummyGame game;
    private final Player currentPlayer;
    /**
     * The card taken from the Discard pile this turn, or null when the player drew from the Stock.
     * The AI never discards it and never lays cards so that it is the only card left.
     */
    private final Card pickedUpDiscard;

    /**
     * Used when the card was drawn from the Stock, so no no-passing rule applies this turn.
     */
    public LayingOffState(Player currentPlayer) {
        this(currentPlayer, null);
    }

    public LayingOffState(Player currentPlayer, Card pickedUpDiscard) {
        this.currentPlayer = currentPlayer;
        this.pickedUpDiscard = pickedUpDiscard;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Offers no actions of its own in this phase, for any player.
        return Collections.emptyList();
    }

    /**
     * Returns true only when every active player holds exactly one card and no card outside the
     * melds could extend any meld, so nobody can lay off.
     */
    private boolean checkForStaleMate()
    {
        // Stays false; every early exit returns it, and only reaching the end yields true.
        boolean result = false;
        for (Player player : game.getActivePlayers()) {
            if (player.getHand().size() != 1) {
                // a stalemate is only considered once every player is down to a single card
                return false;
            }
        }

        // Gathers the meld piles of all active players, so a card melded by anyone counts as
        // unavailable.
        List<PileView> melds = Lists.newArrayList();
        for (Player player : game.getActivePlayers()) {
            Iterables.addAll(melds, game.getTable().getMeldPiles(player));
        }
        Set<Card> allMeldedCards = Sets.newHashSet();
        for (PileView meld : melds) {
            allMeldedCards.addAll(meld.getView());
        }
        RunEvaluator evaluator = InSuitRunEvaluator.acesLowEvaluator;
        meldLoop: for (PileView meld : melds) {
            Multimap<Rank, PlayingCard> cardsByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) meld.getView());
            // A single-rank meld is blocked only if every other card of that rank is already
            // melded somewhere. For example, with three 7s in this meld, the remaining 7s must all
            // sit in other melds, or someone may still hold one.
            if (cardsByRank.keySet().size() == 1) {
                Rank rank = cardsByRank.keySet().iterator().next();
                Set<PlayingCard> inMeld = ImmutableSet.copyOf(cardsByRank.values());
                if (allMeldedCards.containsAll(Sets.difference(Cards.allOfRank(rank), inMeld))) {
                    continue;
                } else {
                    return result;
                }
            } else {
                // A run is blocked only if, for each of its cards, every adjacent card under the
                // aces-low evaluator is already melded. An empty meld has no cards and passes this
                // check.
                for (Card card : meld.getView()) {
                    if (!allMeldedCards.containsAll(evaluator.adjacentCards(card))) {
                        return result;
                    }
                }
            }
        }
        // no-one can lay off!
        return true;
    }

    @Override
    protected void enter(RummyGame game) throws OperationRejectedException {
        // The game is stored after the superclass entry, because the AI helpers and the event
        // handler read this field.
        super.enter(game);
        this.game = game;
        // A failure to create the meld pile is only logged, so entering the state still succeeds.
        try {
            game.createEmptyMeldPileIfNeeded(currentPlayer);
        } catch (OperationRejectedException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unable to create empty meld pile", e);
        }
    }

    @Override
    protected void doAIActions(RummyGame game) throws OperationException {
        // Human players act through their own card transfers; only an AI player is driven from
        // here.
        if (currentPlayer.isAIPlayer()) {
            Hand hand = currentPlayer.getHand();
            // Laying down first gives the AI its own non-empty meld, which canDoAILayOff requires.
            // The discard comes last because it ends the turn through onPileChangedEvent.
            doAILayDownMelds(hand);
            doAILayOff(hand);
            doAIDiscard(hand);
        }
    }


    /**
     * True when the current player has at least one non-empty meld pile. This matches MeldPile,
     * which rejects laying off onto an opponent before the player has formed a meld.
     */
    private boolean canDoAILayOff() {
        for (Pile meld : game.getTable().getMeldPiles(currentPlayer)) {
            if (!meld.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when laying these cards would leave exactly one card and that card is the
     * picked-up discard. For example, take a five-card hand holding the picked-up card: laying
     * three other cards leaves two, so there is no veto, but laying four others leaves only the
     * picked-up card, so the move is vetoed.
     */
    private boolean checkDiscardRuleVeto(Hand hand, Iterable<? extends Card> cardsToLay) {
        if (pickedUpDiscard != null && hand.size() - Iterables.size(cardsToLay) == 1) {
            Set<Card> remainingCards = MoreSets.removeAll(Sets.newHashSet(hand.getView()), cardsToLay);
            if (Iterables.getOnlyElement(remainingCards).equals(pickedUpDiscard)) {
                return true;
            }
        }
        return false;
    }

    private void doAILayOff(Hand hand) throws OperationRejectedException {
        if (canDoAILayOff()) {
            // A snapshot of the hand grouped by rank. It is rebuilt after each transfer so that
            // later meld piles see the current hand.
            Multimap<Rank, PlayingCard> handByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) hand.getView());
            for (Player player : game.getActivePlayers()) {
                meldPileLoop: for (Pile meldPile : game.getTable().getMeldPiles(player)) {
                    if (!meldPile.isEmpty()) {
                        Multimap<Rank, PlayingCard> cardsByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) meldPile.getView());
                        // A single-rank meld takes the first hand card of its rank, at most one
                        // card per pile in this pass.
                        if (cardsByRank.keySet().size() == 1) {
                            Rank rank = cardsByRank.keySet().iterator().next();
                            if (handByRank.containsKey(rank)) {
                                Card card = handByRank.get(rank).iterator().next();
                                // The index is looked up in the live hand view, because earlier
                                // transfers shift card positions.
                                int sourceIdx = hand.getView().indexOf(card);
                                if (!checkDiscardRuleVeto(hand, Collections.singleton(card))) {
                                    // The card goes in at index 0 of the meld; MeldPile re-sorts
                                    // itself when cards arrive.
                                    game.getOperationProcessor().performOperation(currentPlayer.getId(), game,
                                            new CardTransferOperation(hand.expressionFor(sourceIdx, sourceIdx + 1),
                                                    meldPile, 0, false, true));
                                    handByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) hand.getView());
                                }

                            }
                        } else {
                            // A run meld takes the first hand card that is adjacent to any of its
                            // cards.
                            RunEvaluator evaluator = InSuitRunEvaluator.acesLowEvaluator;
                            for (Card handCard : hand.getView()) {
                                for (Card meldCard : meldPile.getView()) {
                                    if (evaluator.isAdjacent(handCard, meldCard)) {
                                        int sourceIdx = hand.getView().indexOf(handCard);
                                        if (!checkDiscardRuleVeto(hand, Collections.singleton(handCard))) {
                                            game.getOperationProcessor().performOperation(currentPlayer.getId(), game,
                                                    new CardTransferOperation(hand.expressionFor(sourceIdx, sourceIdx + 1),
                                                            meldPile, 0, false, true));
                                            handByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) hand.getView());
                                            // The hand has just changed, so the loops over its old
                                            // view stop here, and each run receives at most one
                                            // card per pass.
                                            continue meldPileLoop;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void doAILayDownMelds(Hand hand) throws OperationRejectedException {
        // Sets come first: the first rank with three or more cards whose laying is not vetoed
        // becomes the meld.
        Multimap<Rank, PlayingCard> cardsByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) hand.getView());
        for (Rank rank : cardsByRank.keySet())
        {
            if (cardsByRank.get(rank).size() >= 3 &&
                    !checkDiscardRuleVeto(hand, cardsByRank.get(rank))) {
                layDownMeld(cardsByRank.get(rank), hand);
                // Only one meld is laid per turn. Each meld fills the player's single empty meld
                // pile.
                return;
            }
        }
        // If no set qualifies, the first run longer than two cards in any suit, taken in
        // Suit.values() order, is laid instead.
        ImmutableListMultimap<Suit, PlayingCard> cardsBySuit = HandUtils.cardsBySuit((List<PlayingCard>) (List) hand.getView());
        for (Suit suit : Suit.values()) {
            Set<Set<PlayingCard>> runs = HandUtils.runs(Lists.newArrayList(cardsBySuit.get(suit)));
            for (Set<PlayingCard> run : runs) {
                if (run.size() > 2 && !checkDiscardRuleVeto(hand, run)) {
                    layDownMeld(run, hand);
                    return;
                }
            }
        }
    }

    /**
     * Moves the given cards from the hand onto the player's empty meld pile as a batch of transfer
     * operations.
     */
    private void layDownMeld(Iterable<PlayingCard> cards, Hand hand) throws OperationRejectedException {
        List<CardOperation> ops = Lists.newArrayList();
        // Every card in the batch targets this same empty meld pile.
        Pile meldPile = game.getTable().getEmptyMeldPile(currentPlayer);
        for (PlayingCard card : cards) {
            int sourceIdx = hand.getView().indexOf(card);
            CardTransferOperation op = new CardTransferOperation(hand.expressionFor(sourceIdx, sourceIdx + 1),
                    meldPile, 0, false, true);
            // Each operation is built against the hand as it is now, then passed through every
            // earlier operation's transform. This rebases it onto the state those earlier
            // transfers will leave.
            for (CardOperation priorOp : ops)
            {
                op = (CardTransferOperation) priorOp.transform(op);
            }
            ops.add(op);
        }
        // The operations are performed only after all of them are built, and in the same order
        // they were transformed.
        for (CardOperation op : ops) {
            game.getOperationProcessor().performOperation(currentPlayer.getId(), game, op);
        }
    }

    /**
     * Discards the card that sorts last by suit and then aces-low rank, skipping the picked-up
     * discard.
     */
    private void doAIDiscard(Hand hand) throws OperationRejectedException {
        ArrayList<Card> cards = Lists.newArrayList(hand.getView());
        Collections.sort(cards, new SuitAndRankComparator(AcesLowRankComparator.instance));
        // The loop walks from the end of the sorted list and stops after the first transfer. If
        // the only card left is the picked-up discard, nothing is discarded.
        for (int i = cards.size()-1; i >=0; --i) {
            Card cardToDiscard = cards.get(i);
            if (cardToDiscard.equals(pickedUpDiscard)) {
                continue;
            }
            int indexToDiscard = hand.getView().indexOf(cardToDiscard);
            CardExpression discardExpr = hand.expressionFor(indexToDiscard, indexToDiscard + 1);
            TablePileView discardPile = game.getTable().getPile("Discard");
            game.getOperationProcessor().performOperation(currentPlayer.getId(), game,
                    new CardTransferOperation(discardExpr,
                            discardPile, discardPile.size(), false, true));
            break;
        }
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent e) {
        try {
            // Only moves out of the current player's hand can produce a win or a stalemate.
            if (currentPlayer.getHand().getId().equals(e.getSrcId())) {
                // Win is checked before stale mate.
                if (currentPlayer.getHand().isEmpty()) {
                    // current player is the winner
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Registering win for {0} because {1}",
                            new Object[] {currentPlayer, e});
                    // The state is replaced only if this is still the game's state, so a later
                    // event cannot override a state that has already moved on.
                    if (game.getState() == this) {
                        game.setState(new WinningGameState(currentPlayer));
                    }
                    // Returning here means an emptied hand never also passes the turn, even when
                    // its last card went to the Discard pile.
                    return;
                } else if (checkForStaleMate()) {
                    game.setState(new WinningGameState(null));
                    return;
                }
            }
            // Any transfer onto the Discard pile ends the turn. With three players and the current
            // one at index 2, the next player is (2 + 1) % 3 = 0.
            if (game.getTable().getPile("Discard").getId().equals(e.getDestId())) {
                List<? extends Player> players = game.getContext().getPlayers();
                Player nextPlayer = players.get((players.indexOf(currentPlayer) + 1) % players.size());
                game.setState(new PickUpState(nextPlayer));
            }
        } catch (OperationRejectedException ex) {
            Logger.getLogger(LayingOffState.class.getName()).log(Level.WARNING, "Unable to advance game state.", ex);
        }
    }

    @Override
    public String getWhatNext(Player player) {
        if (player.isMyTurn()) {
            String options = "";
            // The lay-down hint appears while the player still has an empty meld pile, and the
            // lay-off hint appears once one is non-empty.
            if (Iterables.tryFind(game.getTable().getMeldPiles(player), Emptyables.isEmpty).isPresent()) {
                options += Resources.getString("Rummy.layDownANewMeld", player.getId());
            }
            if (Iterables.tryFind(game.getTable().getMeldPiles(player), Predicates.not(Emptyables.isEmpty)).isPresent()) {
                options += Resources.getString("Rummy.layOff", options);
            }
            // The discard and rearrange hints are always offered to the player whose turn it is.
            options += Resources.getString("Rummy.discard");
            options += Resources.getString("Rummy.rearrangeYourHand");
            return Resources.getString("Rummy.youMay", options);
        } else {
            // Other players are told to wait for the game's current player.
            return Resources.getString("Rummy.waitForPlayerToTakeTurn", game.getCurrentPlayer().getName());
        }
    }

    /**
     * MeldPile reads this value to enforce the no-passing rule while the game is in this state.
     */
    public Card getPickedUpDiscard() {
        return pickedUpDiscard;
    }
}
