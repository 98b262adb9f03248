/*
 * Shows a player's face-down stacked pile in snap and keeps its default action in step with the
 * game. Listening on the game's event bus, it recomputes after each game or pile change whether
 * the turn's player owns this non-empty pile, caches that player and the turn-over action, and
 * issues an action-change operation when either changes. getAction and tryTakeWithReason read the
 * cached player, so a card can be taken only by the current player, from their own pile, and only
 * at its top.
 */
package com.prilarex.cards.impl.games.snap;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.PileDefaultActionChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class PilePile extends TablePileView {
    private CardAction currentAction;
    private Player currentPlayer;
    private final SnapGame game;
    private final TurnTopCardOverAction turnTopCardOverAction;

    public PilePile(SnapGame game, TablePile pile) {
        super(pile, PileView.Policy.FACE_DOWN);
        this.game = game;
        this.turnTopCardOverAction = new TurnTopCardOverAction(this);
        setOrientation(PileOrientation.STACK);
        // Registered last, once the fields that refreshAction uses are set.
        game.getEventBus().register(this);
    }

    @Override
    public CardAction getAction(Player p) {
        // The effective player is compared by reference with the cached one; anyone else gets no
        // action.
        return game.getContext().getEffectivePlayer(p) == currentPlayer ? currentAction : null;
    }

    private CardAction getActionImpl(Player currentPlayer) {
        return getOwner().equals(currentPlayer) && !isEmpty() ? turnTopCardOverAction : null;
    }

    @Subscribe
    public void onGameChangedEvent(GameChangedEvent e) {
        refreshAction();
    }

    @Subscribe
    public void onPileChangeEvent(PileChangedEvent e) {
        try {
            refreshAction();
        } catch (RuntimeException ex) {
            Logger.getLogger(getClass().getName())
                    .log(Level.INFO, "Unhandled RTE", ex);
        }
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        // A take succeeds only for the range from top() to size() of the owner's own non-empty
        // pile during their turn; other players get the not-your-turn reason, and a refused take
        // on one's own turn carries a null reason.
        return !currentPlayer.equals(player) ? Pair.of(false, Resources.getString("Generic.notYourTurn"))
                : Pair.of(currentPlayer.equals(getOwner()) && !isEmpty() && startIndex == top()
                && afterEndIndex == size(), null);
    }

    /**
     * Recomputes the action each time the game or a pile changes, then, if the player or action
     * changed, issues an action-change operation stamped with the current seqNo so clients refresh it.
     */
    private void refreshAction() {
        Player newPlayer = game.getState().getCurrentPlayer();
        // The old values are copied before the fields change so the check below can see what they
        // were.
        Player currentPlayer = this.currentPlayer;
        CardAction currentAction = this.currentAction;
        CardAction newAction = getActionImpl(newPlayer);
        this.currentAction = newAction;
        if (newPlayer != this.currentPlayer) {
            this.currentPlayer = newPlayer;
        }
        // Both are compared by reference; when neither changed, no operation is sent.
        if (newPlayer == currentPlayer && newAction == currentAction) {
            return;
        }
        try {
            game.getOperationProcessor().performOperation(null, game, new PileDefaultActionChangeOperation(UUID.randomUUID(), getId(), getSeqNo()));
        } catch (OperationRejectedException e) {
            Logger.getLogger(PilePile.class.getName()).log(Level.SEVERE, "Unable to perform action change operation:{0}", e.getMessage());
        }
    }
}
