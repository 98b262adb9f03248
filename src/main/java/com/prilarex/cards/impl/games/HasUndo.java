package com.prilarex.cards.impl.games;

/**
 * A game which supports an Undo facility.
 */
public interface HasUndo {
    /**
     * The stack holding undoable moves for this game.
     */
    UndoStack getUndoStack();
    boolean isUndoing();
}
