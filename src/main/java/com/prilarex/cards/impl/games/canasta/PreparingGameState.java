package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State entered after dealing when the game is set up for the start of play.
 */
class PreparingGameState extends AbstractGameState<CanastaGame> {
    private static final long serialVersionUID = 1;

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }

    /**
     * On entry, this will prepare the game for starting:
     * <ol>
     * <li>Turn over the first card from the stock.
     * <li>Deal with bonus three cards.
     * <li>Advance the dealer.
     * <li>Move to the pickup state.
     * </ol>
     * @param game the game instance.
     * @throws OperationRejectedException if the state cannot be entered.
     */
    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException {
        super.enter(game);
        TablePileView stock = game.getTable().getPile("Stock");
        TablePileView discard = game.getTable().getPile("Discard");
        try {
            // play initial card to discard pile
            do {
                game.getOperationProcessor().performOperation(null, game,
                        new CardTransferOperation(stock.expressionFor(stock.top(), stock.size()), discard, discard.size(), false, true));
            } while (CanastaGame.isWildCard(discard.get(discard.top())) || CanastaGame.isRedThree(discard.get(discard.top())));

            // deal with any bonus 3s
            int nPlayers = Iterables.size(game.getActivePlayers());
            int dealerIdx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(game.getDealerId()));
            int playerIdx = dealerIdx;
            // Goes round every active player once, starting with the one after the dealer and
            // finishing with the dealer.
            do {
                playerIdx = (playerIdx + 1) % nPlayers;
                Player player = Iterables.get(game.getActivePlayers(), playerIdx);
                player.getHand().setRevealed(null, game, true);

                Hand hand = player.getHand();
                int idx;
                // Repeats because the replacement card drawn can itself be a red three.
                do {
                    idx = hand.getView().indexOf(CanastaGame.THREE_OF_DIAMONDS);
                    if (idx == -1) {
                        idx = hand.getView().indexOf(CanastaGame.THREE_OF_HEARTS);
                    }
                    if (idx != -1) {
                        PileView bonusPile = game.getTable().getOrCreateBonusPile(player);
                        CardOperation declareOp = new CardTransferOperation(hand.expressionFor(idx, idx + 1), bonusPile, bonusPile.size(), false, true);
                        game.getOperationProcessor().performOperation(null, game, declareOp);
                        CardOperation drawOp = new CardTransferOperation(stock.expressionFor(stock.top(), stock.size()), hand, 0, false, true);
                        game.getOperationProcessor().performOperation(null, game, drawOp);
                    }
                } while (idx != -1);
            } while (playerIdx != dealerIdx);
        } catch (OperationRejectedException ex) {
            Logger.getLogger(PreparingGameState.class.getName()).log(Level.WARNING, "Unable to prepare game after dealing", ex);
        }
        // The player after the old dealer becomes the new dealer, and it is that player's turn
        // first.
        Player eldest = advanceDealer(game);
        // make it the desired player's turn
        for (Player player : game.getActivePlayers()) {
            player.setMyTurn(game, player == eldest);
        }
        game.setState(new PickupState(game));
    }

    /**
     * Pass the deal to the next active player.
     * @param game the game instance.
     * @return the new dealer's Player instance.
     */
    private Player advanceDealer(CanastaGame game) {
        int dealerIdx = Iterables.indexOf(game.getActivePlayers(), Uuids.withId(game.getDealerId()));
        dealerIdx = (dealerIdx + 1) % Iterables.size(game.getActivePlayers());
        Player newDealer = Iterables.get(game.getActivePlayers(), dealerIdx);
        game.setDealer(newDealer.getId());
        return newDealer;
    }
}
