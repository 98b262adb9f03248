/*
 * The sandbox game's free-play state. Entering it stores the game and clears the current turn. The
 * available actions and the hint text are then worked out per player from three checks: whether
 * that player is the dealer, whether undo is enabled for them, and whether template saving is
 * enabled and they own the game context. createAction maps the action name in the request
 * parameters to a new action object. The game reference is set only in enter, so the other methods
 * depend on enter having run first.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.UndoAction;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.Map;

public class PlayState extends SandboxGameState
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized; it stays null until enter assigns it.
     */
    private transient SandboxGame game;

    public PlayState() {
    }

    @Override
    protected void enter(SandboxGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        // Passing null means no player is recorded as holding the turn during free play.
        game.setCurrentTurn(null);
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params)
    {
        String id = CardActions.getName(params);
        CardAction action;
        switch (id) {
            case "Collect Cards":
                action = new CollectCardsAction();
                break;
            case "Undo":
                action = new UndoAction();
                break;
            case "Save":
                // Save is built only when template saving is enabled and the requester is the
                // context owner; otherwise null is returned instead of an exception.
                if (SaveTemplateAction.isEnabled() && player.getId().equals(game.getContext().getOwnerId())) {
                    String setting = (String) game.getSetting("templateName");
                    action = new SaveTemplateAction(game, params);
                } else {
                    action = null;
                }
                break;
            default:
                // Any name other than the three handled above is rejected here.
                throw new IllegalArgumentException();
        }
        return action;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        List<CardActionInfo> actions = Lists.newArrayList();
        // The same checks as in getWhatNext, so the listed actions match the hint text.
        if (game.getUndoStack().isUndoEnabled(player.getId())) {
            actions.add(SandboxGame.ACTION_UNDO);
        }
        // Objects.equal also gives a correct answer when the dealer id is null.
        if (Objects.equal(game.getDealerId(), player.getId())) {
            actions.add(AbstractGame.ACTION_COLLECT_CARDS);
        }
        if (SaveTemplateAction.isEnabled() && Objects.equal(player.getId(), game.getContext().getOwnerId())) {
            actions.add(SandboxGame.ACTION_SAVE_TEMPLATE);
        }
        return actions;
    }

    @Override
    public String getWhatNext(Player player) {
        // The hint text is joined in a fixed order: play gestures, then the redeal and
        // change-dealer hints for the dealer only, then the undo hint.
        String msg = Resources.getString("SandboxGame.playGestures");
        if (Objects.equal(game.getDealerId(), player.getId())) {
            msg += Resources.getString("SandboxGame.redeal");
            msg += Resources.getString("SandboxGame.changeDealer");
        }
        if (game.getUndoStack().isUndoEnabled(player.getId())) {
            msg += Resources.getString("SandboxGame.undo");
        }
        return msg;
    }

}
