/*
 * Reveals the turn-up card and starts the play. doAIActions stores the game and flips the top card
 * of the discard pile in place by transferring it onto the same pile. onPileChangedEvent receives
 * the resulting pile event: on a jack it scores two for his heels to the dealer, then gives the
 * turn to every player but the dealer and schedules PlayState. The handler reads the game field,
 * so it relies on doAIActions having run first.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TurnUpState extends AbstractGameState<CribbageGame> {
    private static final long serialVersionUID = 1L;
    /**
     * Not serialized; set only by doAIActions.
     */
    private transient CribbageGame game;

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }

    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        this.game = game;
        TablePileView discard = game.getTable().getPile(CribbageGame.DISCARD_ID);
        // The range runs from the top index to the pile's size and is put back at the top index
        // with flip set, so the top card turns over without changing position.
        game.getOperationProcessor().performOperation(null, game, new CardTransferOperation(new CardExpression.Builder().withSourcePile(discard).withStartIndex(discard.top()).withAfterEndIndex(discard.size()).withFlip(true).build(), discard, discard.top(), false, true));
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        // Undo events and moves into other piles are ignored, and requiring the discard pile as
        // the source too picks out the flip made in doAIActions.
        if (!event.isUndo() && CribbageGame.DISCARD_ID.equals(event.getDestId())) {
            try {
                if (CribbageGame.DISCARD_ID.equals(event.getSrcId())) {
                    // Only the first card of the event is tested, which is the turn-up.
                    if (Cards.withRank(Rank.JACK).apply(event.getCards().get(0))) {
                        Player dealer = game.getPlayer(game.getDealerId());
                        game.increaseScore(dealer, 2);
                        game.broadcastMessage(Resources.getString("Cribbage.twoForHisHeels", dealer.getName()));
                    }
                    // game begins with the player after the dealer.
                    for (Player p : game.getActivePlayers()) {
                        // Every player is set explicitly, so the dealer's turn flag is cleared as
                        // well.
                        p.setMyTurn(game, !p.getId().equals(game.getDealerId()));
                    }
                    game.asyncSetState(new PlayState(), 1000);
                }
            } catch (WinException ex) {
                try {
                    game.winGame(ex.winningPlayerId);
                } catch (OperationRejectedException ex1) {
                    Logger.getLogger(TurnUpState.class.getName()).log(Level.WARNING, "Unable to win game", ex1);
                }
            }
        }
    }

}
