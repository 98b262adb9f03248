/*
 * Runs the first phase of a rummy turn, in which the current player takes one card from the top of
 * the Stock or the Discard pile. On entry it gives the turn to the current player alone and
 * installs itself as that hand's offer delegate, which restricts what may be dropped into the
 * hand; exit removes the delegate. An AI player picks automatically and turns over the discards
 * when the stock is empty. When a card moves from either pile into the current hand,
 * onPileChangedEvent switches the game to LayingOffState, passing along the card if it came from
 * the Discard pile.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.InSuitRunEvaluator;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.RunEvaluator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.HandUtils;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class PickUpState extends AbstractGameState<RummyGame> implements OfferDelegate {

    private static final long serialVersionUID = 1L;
    /**
     * Set in enter and read by the AI logic, the event handler and getWhatNext.
     */
    RummyGame game;
    final Player currentPlayer;

    public PickUpState(Player currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    @Override
    protected void enter(RummyGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        // Clearing every player's turn flag before setting the current one leaves exactly this
        // player on turn.
        for (Player player : game.getContext().getPlayers()) {
            player.setMyTurn(game, false);
        }
        currentPlayer.setMyTurn(game, true);
        // Until exit, transfers into this hand are judged by offer below.
        currentPlayer.getHand().setOfferDelegate(this);

    }

    @Override
    protected void doAIActions(RummyGame game) throws OperationRejectedException {
        if (currentPlayer.isAIPlayer()) {
            // Pick up from stock.
            TablePileView stock = game.getTable().getPile("Stock");
            // With an empty stock, the AI turns over the discards instead, and no card is drawn in
            // this call.
            if (stock.isEmpty()) {
                game.execute(currentPlayer.getId(), new TurnOverDiscardsAction());
            } else {
                // Drawing the top of the Stock is the default, replaced below when the discard
                // looks more useful.
                CardExpression cardToPickup = stock.expressionFor(stock.top(), stock.size());

                // If the top discard is a card that lays off, pick up that.
                // If it matches the rank of more than one card in the hand, pick up that.
                // Otherwise compare the runs in its suit with and without it.
                TablePileView discard = game.getTable().getPile("Discard");
                if (!discard.isEmpty()) {
                    Multimap<Rank, PlayingCard> cardsByRank = HandUtils.cardsByRank((List<PlayingCard>) (List) currentPlayer.getHand().getView());
                    PlayingCard topCard = (PlayingCard) discard.get(discard.top());
                    // For example, a hand holding two 9s takes a 9 from the top of the Discard
                    // pile.
                    if (cardsByRank.get(topCard.getRank()).size() > 1 || canLayOff(topCard)) {
                        cardToPickup = discard.expressionFor(discard.top(), discard.size());
                    } else {
                        ImmutableListMultimap<Suit, PlayingCard> cardsBySuit = HandUtils.cardsBySuit((List<PlayingCard>) (List) currentPlayer.getHand().getView());
                        Set<PlayingCard> cardsInSuit = Sets.newHashSet(cardsBySuit.get(topCard.getSuit()));
                        Set<Set<PlayingCard>> runsBefore = HandUtils.runs(Lists.newArrayList(cardsInSuit));
                        Set<Set<PlayingCard>> runsAfter = HandUtils.runs(Lists.newArrayList(MoreIterables.prepend(cardsInSuit, topCard)));
                        // Otherwise the discard is taken if adding it does not raise the number of
                        // runs HandUtils finds in its suit.
                        if (runsAfter.size() <= runsBefore.size()) {
                            cardToPickup = discard.expressionFor(discard.top(), discard.size());
                        }
                    }
                }
                // The chosen card is inserted at index 0 of the hand.
                game.getOperationProcessor().performOperation(currentPlayer.getId(), game,
                        new CardTransferOperation(cardToPickup,
                                currentPlayer.getHand(), 0, false, true));

            }
        }
    }

    /**
     * Returns true when the card matches the rank of any active player's single-rank meld, or is
     * adjacent under the aces-low evaluator to a card in a run meld.
     */
    private boolean canLayOff(PlayingCard card) {
        // Always true; each early return below reports a match.
        boolean result = true;
        for (Player player : game.getActivePlayers()) {
            meldLoop: for (PileView meldPile : game.getTable().getMeldPiles(player)) {
                ImmutableListMultimap<Rank, PlayingCard> cardsByRank = Multimaps.index((List<PlayingCard>) (List) meldPile.getView(), Cards.getRank);
                if (cardsByRank.keySet().size() == 1) {
                    if (card.getRank() == cardsByRank.keySet().iterator().next()) {
                        return result;
                    }
                } else {
                    // An empty meld has no rank key and is skipped by this size check.
                    if (meldPile.size() > 0) {
                        RunEvaluator runEvaluator = InSuitRunEvaluator.acesLowEvaluator;
                        for (Card meldCard : meldPile.getView()) {
                            if (runEvaluator.isAdjacent(meldCard, card)) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void exit(RummyGame game) throws OperationRejectedException {
        // Removing the delegate stops this state from judging transfers into the hand after the
        // turn moves on.
        currentPlayer.getHand().setOfferDelegate(null);
        super.exit(game);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        try {
            Pile source = game.getPileOrHand(event.getSrcId());
            // The source is resolved by id; only a pickup from one of the two piles into the
            // current hand advances the state.
            if (("Discard".equals(source.getName()) || "Stock".equals(source.getName())) &&
                    currentPlayer.getHand().getId().equals(event.getDestId())) {
                // Only the first moved card from the Discard pile is recorded; a Stock draw passes
                // null, so the no-passing rule does not apply.
                Card card = "Discard".equals(source.getName()) ?
                        (Card) event.getCards().get(0)
                        : null;
                game.setState(new LayingOffState(currentPlayer, card));
            }
        } catch (OperationRejectedException ex) {
            Logger.getLogger(PickUpState.class.getName()).log(Level.WARNING, "Unable to advance game state.", ex);
        }
    }

    @Override
    public Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // Accepts a single card taken from the last position of Discard or Stock. For a 20-card
        // Stock, only sourceIndex 19 passes.
        return Pair.of(cards.size() == 1 &&
                ("Discard".equals(sourcePile.getName()) ||
                        "Stock".equals(sourcePile.getName())) &&
                        sourceIndex == sourcePile.size() - 1,
                null);
    }

    @Override
    public String getWhatNext(Player player) {
        if (player.isMyTurn()) {
            String options = "";
            // When the game reports an action for this player on the Discard pile, the turn-over
            // hint replaces the pick-up hint.
            if (game.getPileAction(game.getTable().getPile("Discard"), player) != null) {
                options += Resources.getString("Rummy.turnOverDiscard");
            } else {
                options += Resources.getString("Rummy.pickUpACard");
            }
            options += Resources.getString("Rummy.rearrangeYourHand");
            return Resources.getString("Rummy.youMay", options);
        } else {
            return Resources.getString("Rummy.waitForPlayerToTakeTurn", currentPlayer.getName());
        }
    }
}
