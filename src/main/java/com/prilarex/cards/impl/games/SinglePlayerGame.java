/*
 * Base class for one-player games that records every processed operation in an UndoStack and
 * offers Undo as the only action it builds itself. The stack is registered as a processor listener
 * both at construction and after deserialization, so new and restored games both keep feeding it.
 * Undo is listed only while the stack holds a pending transaction for the asking player. There is
 * no dealer, and saving is always allowed.
 */
package com.prilarex.cards.impl.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.SimpleActionInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class SinglePlayerGame<T extends SinglePlayerGame<T>> extends AbstractGame<T> implements HasUndo {
    public static final String ACTION_NAME_AUTO_COMPLETE = "AutoComplete";
    private static final long serialVersionUID = 1L;
    public static final SimpleActionInfo ACTION_AUTO_COMPLETE = new SimpleActionInfo(ACTION_NAME_AUTO_COMPLETE,
            true,
            "autocomplete", 3);
    public static final String ACTION_NAME_WIN = "Win";
    public static final SimpleActionInfo ACTION_WIN = new SimpleActionInfo(ACTION_NAME_WIN, true, null, 100);
    /**
     * Gets this before construction has finished; the UndoStack constructor only stores the
     * reference.
     */
    protected final UndoStack undoStack = new UndoStack(this);

    public SinglePlayerGame(GameContext context) {
        super(context);
        // Each operation the processor handles is reported to the stack, which is how the history
        // and undo availability are built.
        getOperationProcessor().addListener(undoStack);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // Registers again after restore; without this, a restored game would record nothing new.
        getOperationProcessor().addListener(undoStack);
    }

    @Override
    protected void postDeserializeTable(DeserializationContext context) {

    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> parameters) {
        // Only "Undo" is recognised. A missing name or any other name throws
        // IllegalArgumentException.
        String action = CardActions.getName(parameters);
        if (action != null) {
            switch (action) {
                case "Undo":
                    return new UndoAction();
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    protected List<SimpleActionInfo> getActionsImpl(Player player) {
        List<SimpleActionInfo> actions = Lists.newArrayList();
        // True only after the player's own invertible non-system operation that later operations
        // have not invalidated.
        if (undoStack.isUndoEnabled(player.getId()))
            actions.add(AbstractGame.ACTION_UNDO);
        return actions;
    }

    @Override
    public UndoStack getUndoStack() {
        return undoStack;
    }

    @Override
    public UUID getDealerId() {
        // Single-player games have no dealer.
        return null;
    }

    @Override
    public boolean isUndoing() {
        return undoStack.isUndoing();
    }

    @Override
    public boolean canSave() {
        return true;
    }
}
