/*
 * Models the solitaire stock: it limits which cards may be taken from it and offers a default
 * click action. The action is cached in currentAction and recomputed only when a pile-change event
 * names this pile as source or destination. When the action object changes, the stock records a
 * default-action-change operation with a random id through the game's operation processor. The
 * draw-three setting decides both which cards may be taken and when the stock counts as exhausted.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.PileDefaultActionChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class StockPile extends TablePileView {

    private static final long serialVersionUID = 1L;

    private static final CardAction TURN_STOCK_OVER = new TurnStockOverAction();
    private static final CardAction TURN_OVER_DISCARD = new TurnOverDiscardAction();

    /**
     * Null until the first pile change that involves the stock.
     */
    private CardAction currentAction;

    private final SolitaireGame game;

    public StockPile(SolitaireGame game, TablePile pile, PileView.Policy policy) {
        super(pile, policy);
        this.game = game;

        game.getEventBus().register(this);
    }

    @Override
    public void postDeserialize(DeserializationContext context){
        this.game.getEventBus().register(this);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIdx, int endIdxEx) {
        // In three-card mode only the last three cards may be taken, together. With 10 cards that
        // means exactly [7,10). With fewer than 3 cards, size()-3 is negative and nothing can be
        // taken. In single mode only the top card may be taken.
        return game.getSetting(SolitaireGame.SETTING_DEAL_3_CARDS) ?
                Pair.of(startIdx >= 0 && startIdx == size() - 3 && endIdxEx == size(), null) :
                Pair.of(startIdx == top() && endIdxEx == size(), null);
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        if (Objects.equals(event.getSrcId(), getId()) || Objects.equals(event.getDestId(), getId())) {
            CardAction newAction = getActionImpl();
            // Compared by reference: the two actions are shared constants, so an operation is
            // recorded only when the action really changes.
            if (newAction != currentAction) {
                currentAction = newAction;
                try {
                    game.getOperationProcessor().performOperation(null, game, new PileDefaultActionChangeOperation(UUID.randomUUID(), getId(), getSeqNo()));
                } catch (OperationRejectedException ex) {
                    // A rejected operation is only logged, and currentAction keeps the new value.
                    Logger.getLogger(StockPile.class.getName()).log(Level.SEVERE, "Unable to perform pile action change operation.", ex);
                }
            }
        }
    }

    @Override
    public CardAction getAction(Player p) {
        return currentAction;
    }

    CardAction getActionImpl() {
        // In three-card mode 1 or 2 leftover stock cards count as exhausted. With 2 cards left and
        // a non-empty discard, the action is to turn the discard over. The result is null when no
        // move applies.
        if (game.getSetting(SolitaireGame.SETTING_DEAL_3_CARDS)) {
            if (size() >= 3) {
                return TURN_STOCK_OVER;
            } else if (!game.getTable().getPile("Discard").isEmpty()) {
                return TURN_OVER_DISCARD;
            }
        } else {
            if (!isEmpty()) {
                return TURN_STOCK_OVER;
            } else if (!game.getTable().getPile("Discard").isEmpty()) {
                return TURN_OVER_DISCARD;
            }
        }
        return null;
    }
}
