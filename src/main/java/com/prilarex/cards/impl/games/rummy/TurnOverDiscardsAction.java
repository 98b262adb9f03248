/*
 * Turns the discard pile over into the stock. Executing the action swaps in a temporary state that
 * remembers the state it replaced. Depending on the rummy_shuffle_discards setting, it either
 * transfers the discards straight to stock position 0 or runs a chain of such states, scheduled
 * 3000 apart, that empties the discards, shuffles them and adds them to the stock. Either way the
 * game then returns to the remembered state, and no actions are offered in the meantime.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TurnOverDiscardsAction implements CardAction {

    @Override
    public String getName() {
        return "Turn Over";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        RummyGame rummy = (RummyGame) game;

        AbstractGameState<RummyGame> oldState = rummy.getState();
        // The current state is saved so the last step can restore it; the action itself returns no
        // response data.
        rummy.setState(new ShuffleDiscardState(principalId, oldState));
        return ActionResponse.NULL_RESPONSE;
    }

    private static final class ShuffleDiscardState extends AbstractGameState<RummyGame> {
        private static final long serialVersionUID = 1L;

        /**
         * Cards carried between steps: empty on the first step and copied from the previous step
         * afterwards.
         */
        private final List<Card> cards = Lists.newArrayList();
        private final UUID principalId;
        private final AbstractGameState<RummyGame> oldState;
        private final boolean shuffled;

        /**
         * Successor constructor: keeps the principal and the remembered state from the previous
         * step, so the chain ends in the original state.
         */
        public ShuffleDiscardState(ShuffleDiscardState prevState, List<Card> cards, boolean shuffled) {
            this.principalId = prevState.principalId;
            this.oldState = prevState.oldState;
            this.cards.addAll(cards);
            this.shuffled = shuffled;
        }

        public ShuffleDiscardState(UUID principalId, AbstractGameState<RummyGame> oldState) {
            this.principalId = principalId;
            this.oldState = oldState;
            this.shuffled = false;
        }

        @Override
        protected void enter(RummyGame game) throws OperationRejectedException {
            super.enter(game);
            TablePileView stockPile = game.getTable().getPile("Stock");
            TablePileView discardPile = game.getTable().getPile("Discard");
            OperationProcessor<OperationTarget, Game> proc = game.getOperationProcessor();

            if ((Boolean) game.getSetting("rummy_shuffle_discards")) {
                // Three steps. The first removes the discards and carries them into a new step.
                // That step finds the pile empty, posts a shuffle hint and passes on a shuffled
                // list. The third step, with shuffled set, adds the cards to the stock and
                // restores the old state.
                if (!discardPile.isEmpty()) {
                    // Copy cards and set as discard pile is emptied for animation purposes
                    List<Card> cards = Lists.newArrayList(discardPile.getView());
                    proc.performOperation(this.principalId, game, new CardRemoveOperation(discardPile, 0, discardPile.size()));
                    game.asyncSetState(new ShuffleDiscardState(this, cards, false), 3000);
                } else if (!shuffled) {
                    game.getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.SHUFFLE));
                    // The shuffle uses the game's random source, and the shuffled list is what the
                    // next step carries.
                    game.asyncSetState(new ShuffleDiscardState(this, Cards.shuffled(game.getContext().getRandom(), this.cards), true), 3000);
                } else {
                    proc.performOperation(this.principalId, game, new CardAddOperation(stockPile, 0, this.cards, true, false));
                    game.asyncSetState(oldState, 3000);
                }
            } else {
                // Without the setting, one transfer moves all discards to stock position 0, and
                // the old state returns after 1000 instead of 3000.
                proc.performOperation(this.principalId, game, new CardTransferOperation(discardPile.expressionFor(0, discardPile.size()), stockPile, 0, true, true));
                game.asyncSetState(oldState, 1000);
            }
        }

        @Override
        public List<? extends CardActionInfo> getActions(Player player) {
            // No one can act while the discards are being turned over.
            return Collections.emptyList();
        }

        @Override
        public String getWhatNext(Player player) {
            return null;
        }
    }
}
