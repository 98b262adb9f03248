/*
 * Deals a rummy hand. execute builds one new pack, shuffles it, switches the game to DealingState
 * and schedules a DealNextCard task. That task reschedules itself with a delay of 60 and gives one
 * card per call to the next player in list order, starting after the dealer. When every player has
 * cardsToDeal cards, it puts one card on the Discard pile and moves the game to PickUpState for
 * the player after the dealer. On the following call the rest of the pack goes onto the Stock
 * pile.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DealAction implements CardAction {

    /**
     * Position of the dealer in the context's player list. If the dealer is absent, indexOf gives
     * -1 and the first card goes to index 0.
     */
    private final int playerIdx;
    private final int cardsToDeal;

    public DealAction(Game game, Player dealer, int cardsToDeal) {
        List<? extends Player> players = game.getContext().getPlayers();
        this.playerIdx = players.indexOf(dealer);
        this.cardsToDeal = cardsToDeal;

    }

    @Override
    public String getName() {
        return "Deal";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        List<? extends Player> players = game.getContext().getPlayers();
        // A fresh pack is created for every deal, so cards from the previous hand are never
        // reused.
        Pack<PlayingCard> pack = game.createPack(1, new StandardDeckOrder());
        pack.shuffle();
        ((RummyGame)game).setState(new DealingState());
        // Returns at once, while the cards arrive through later scheduled calls.
        game.schedule(new DealNextCard(players, game, pack, playerIdx, cardsToDeal), 60);

        return ActionResponse.NULL_RESPONSE;
    }

    private static class DealNextCard implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final List<? extends Player> players;
        private final Game game;
        private final Pack<PlayingCard> pack;
        private int playerIdx;
        private int cardsToDeal;

        public DealNextCard(List<? extends Player> players, Game game, Pack<PlayingCard> pack, int playerIdx, int cardsToDeal) {
            this.players = players;
            this.game = game;
            this.pack = pack;
            this.playerIdx = playerIdx;
            this.cardsToDeal = cardsToDeal;
        }

        @Override
        public void run() {
            // The index advances before dealing, so the first card goes to the player after the
            // dealer, wrapping to 0 after the last player.
            playerIdx++;
            playerIdx %= players.size();
            // The dealer is read from the game on each call and is used to detect the end of each
            // round.
            Player dealer = game.getPlayer(game.getDealerId());
            try {
                if (cardsToDeal > 0) {
                    Card card = pack.deal();
                    Player player = players.get(playerIdx);
                    Hand hand = player.getHand();
                    game.getOperationProcessor().performOperation(null, game, new CardAddOperation(hand, hand.size(), card, true));
                    // A round ends when the dealer receives a card. Example: 3 players, dealer at
                    // index 0, cardsToDeal 7. Cards go to indexes 1, 2 and 0, and the count drops
                    // to 6 after index 0. After 21 cards it reaches 0.
                    if (playerIdx == players.indexOf(dealer)) {
                        cardsToDeal--;
                    }
                    game.schedule(this, 60);
                } else if (cardsToDeal == 0) {
                    Card card = pack.deal();
                    // Setting the count to -1 makes the next call take the final branch.
                    cardsToDeal--;
                    game.getOperationProcessor().performOperation(null, game, new CardAddOperation(game.getTable().getPile("Discard"), 0, card, false));
                    // The setState below leaves DealingState, whose exit moves the dealer to the
                    // next active player. The PickUpState player is computed before that change,
                    // using the old dealer.
                    game.schedule(this, 60);
                    ((RummyGame)game).setState(new PickUpState(players.get((players.indexOf(dealer) + 1) % players.size())));

                } else {
                    // The whole remaining pack goes onto Stock. Nothing is rescheduled here, so
                    // the deal ends.
                    game.getOperationProcessor().performOperation(null, game, new CardAddOperation(game.getTable().getPile("Stock"), 0, pack, true, true));
                }
            } catch (OperationRejectedException ex) {
                Logger.getLogger(DealAction.class.getName()).log(Level.SEVERE, "Unable to deal card", ex);
            }
        }

    }
}
