/*
 * A face-up discard pile that enforces rummy turn rules and listens on the game's event bus. A
 * player may take from it only on their own turn, while the game is in PickUpState, and only the
 * span from top() to the end. A card may be offered only one at a time, from the current player's
 * own hand, to the end of the pile, while the game is in LayingOffState. The card just picked up
 * from this pile cannot be offered back. The pile's default action is recomputed on every game or
 * pile change.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.PileDefaultActionChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.SerializableFunction;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DiscardPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    /**
     * A default-action function that gives no player an action.
     */
    private static final SerializableFunction<Player, CardAction> NO_ACTION = new SerializableFunction<Player, CardAction>() {
        private static final long serialVersionUID = 1L;

        @Override
        public CardAction apply(Player input) {
            return null;
        }
    };
    /**
     * Gives a TurnOverDiscardsAction only to the player whose turn it is.
     */
    private static final SerializableFunction<Player, CardAction> TURN_OVER = new SerializableFunction<Player, CardAction>() {

        private static final long serialVersionUID = 1L;

        @Override
        public CardAction apply(Player input) {
            return input.isMyTurn() ? new TurnOverDiscardsAction() : null;
        }

    };
    /**
     * Face-up form of the card most recently taken from this pile. It is cleared whenever a game
     * change finds the game in PickUpState.
     */
    private Card lastPickedUp;
    /**
     * refreshAction compares this by identity, so it always holds one of the two constants.
     */
    private SerializableFunction<Player, CardAction> currentAction = NO_ACTION;
    private final RummyGame game;

    public DiscardPile(RummyGame game, TablePile backingPile) {
        super(backingPile, PileView.Policy.FACE_UP);
        this.game = game;
        setPos(Points.newPoint2D(600.0F, 0.0F));
        setOrientation(PileOrientation.STACK);
        // Registration feeds both @Subscribe handlers. postDeserialize registers again so a
        // deserialized pile also receives events.
        game.getEventBus().register(this);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        game.getEventBus().register(this);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        // Checks run in order: the turn first, then the PickUpState phase, then the span. A
        // refused span gives no reason text.
        return (!player.isMyTurn()) ? Pair.of(false, Resources.getString("Generic.notYourTurn"))
                : ((!(game.getState() instanceof PickUpState))) ? Pair.of(false, Resources.getString("Rummy.alreadyPickedUp"))
                : Pair.of(startIndex == top() && afterEndIndex == size(), null);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // rule out other offers silently before checking the game rules:
        if (cards.size() != 1)
            return Pair.of(false,null);
        if (sourcePile.getOwner() == null || !sourcePile.getOwner().isMyTurn())
            // not our turn
            return Pair.of(false, null);
        if (destIndex != size())
            return Pair.of(false, null);
        // The source must be the owner's hand itself, not some other pile owned by the same
        // player.
        if (!(sourcePile.getOwner().getHand().getId().equals(sourcePile.getId())))
            return Pair.of(false, null);
        if (!(game.getState() instanceof LayingOffState))
            return Pair.of(false, Resources.getString("Rummy.mustPickUpFirst"));
        // Both sides are compared in face-up form, so a face-down copy of the card just picked up
        // is still refused.
        if (Objects.equal(Cards.faceUp(cards.get(0)), lastPickedUp))
            return Pair.of(false, Resources.getString("Rummy.noPassing"));
        return Pair.of(true, null);
    }

    @Override
    public CardAction getAction(Player player) {
        return currentAction.apply(player);
    }

    @Subscribe
    public void onGameChangedEvent(GameChangedEvent e) {
        // The action is refreshed first. lastPickedUp is then cleared when a new pick-up phase
        // begins, so the earlier restriction lapses.
        refreshAction();
        if (game.getState() instanceof PickUpState) {
            lastPickedUp = null;
        }
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent e) {
        refreshAction();
        // Only changes whose source is this pile count, and the first card moved is recorded.
        if (getId().equals(e.getSrcId()) &&!e.getCards().isEmpty()) {
            lastPickedUp = Cards.faceUp(e.getCards().get(0));
        }
    }

    @Override
    public CardExpression expressionFor(int startIndex, int endIndex) {
        return super.expressionFor(startIndex, endIndex);
    }

    private void refreshAction() {
        SerializableFunction<Player, CardAction> newAction;
        // TURN_OVER applies only in PickUpState with an empty Stock pile. Otherwise NO_ACTION
        // applies.
        if (game.getState() instanceof PickUpState && game.getTable().getPile("Stock").isEmpty()) {
            newAction = TURN_OVER;
        } else {
            newAction = NO_ACTION;
        }
        // The operation runs only when the chosen function actually changes, so repeated events
        // with no change do nothing.
        if (newAction != currentAction) {
            currentAction = newAction;
            try {
                // The operation carries a new random id along with this pile's id and current
                // sequence number. A failure is logged, and currentAction keeps the new value.
                game.getOperationProcessor().performOperation(null, game, new PileDefaultActionChangeOperation(UUID.randomUUID(), getId(), getSeqNo()));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(DiscardPile.class.getName()).log(Level.SEVERE, "Unable to update pile action.", ex);
            }
        }
    }

}
