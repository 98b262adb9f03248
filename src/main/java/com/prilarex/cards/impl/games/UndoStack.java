/*
 * Records every processed operation with its inverse in an ordered history and keeps, for each
 * player, the transaction that player's next undo will reverse. A player's own non-system
 * operation opens a transaction; system or unattributed operations join every open one, and other
 * players' operations are checked against it on cloned copies. Both undo and rebasing rest on
 * swap, which transforms two adjacent operations so their order can be exchanged. Undo moves the
 * player's entries to the tail and applies their inverses newest first; while isUndoing is set,
 * each applied inverse deletes its tail entry instead of being recorded.
 */
package com.prilarex.cards.impl.games;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.linkedlist.AbstractLinkedListElement;
import com.prilarex.utils.linkedlist.IntrusiveLinkedList;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationProcessorListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The undo stack tracks operations and their inverses as they are performed.
 * <p>
 * Only non-system operations of a player start an undoable transaction for that player.
 */
public class UndoStack implements OperationProcessorListener<OperationTarget, Game>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(UndoStack.class.getName());
    @Deprecated
    private Stack<StackElement> history;
    @Deprecated
    private int lastUndoableNonSystemIndex;

    /**
     * Processed operations oldest first, each with its current inverse. swap rewrites entries in
     * place when it reorders them.
     */
    private final IntrusiveLinkedList<StackElement> history2 = new IntrusiveLinkedList<>();

    /**
     * While true, incoming operations are taken to be the inverses that undo is applying.
     */
    private boolean isUndoing = false;
    /**
     * At most one pending transaction per player; a key being present is exactly what
     * isUndoEnabled reports.
     */
    private final Map<UUID, NextUndo> undoOperationsByPlayer = Maps.newHashMap();
    private final Game game;

    public UndoStack(Game game) {
        this.game = game;
    }

    @Override
    public void operationProcessed(Operation<OperationTarget, Game> op) {
        log.log(Level.FINER, "Operation processed: {0}", op);
        // An element is built for every operation, but it is only appended when no undo is
        // running.
        StackElement element = new StackElement(op.getPrincipalId());
        element.operation = op;
        if (isUndoing) {
            // The applied inverse must carry the id of the tail entry's operation. On a mismatch
            // the problem is only logged, and history is left as it is.
            if (!op.getId().equals(history2.peekLast().operation.getId())) {
                log.log(Level.SEVERE, "Unable to elide do with corresponding undo operation {0}.", op);
            } else {
                // The operation and its undo cancel out, so the tail entry is dropped instead of
                // the inverse being recorded.
                StackElement removed = history2.remove(history2.peekLast());
                if (!removed.operation.isSystemOperation()) {
                    // Undoing the player's own non-system entry ends that transaction, so the
                    // previous one is rebuilt and a repeated undo steps further back.
                    prepareNextUndoTransaction(removed);
                }
            }
        } else {
            try {
                // If no inverse can be built, inverse stays null and undoable stays false, but the
                // finally block still appends the element.
                Operation<OperationTarget, Game> inverse = op.inverse();
                element.inverse = inverse;
                element.undoable = true;
            } catch (OperationNotInvertableException e) {

            } finally {
                history2.add(element);
            }
        }
        UUID principalId = element.principalId;
        if (!isUndoing) {
            // The player's own non-system operation replaces any earlier pending transaction. If
            // it cannot be inverted, the player is left with no undo.
            if (principalId != null && !element.operation.isSystemOperation()) {
                undoOperationsByPlayer.remove(principalId);
                if (element.inverse != null) {
                    NextUndo nextUndo = new NextUndo(principalId, element);
                    undoOperationsByPlayer.put(principalId, nextUndo);
                }
                // Other players' transactions take this in as a foreign entry. A player whose
                // entries can no longer be moved past it loses their undo.
                Iterator<NextUndo> nextUndos = undoOperationsByPlayer.values().iterator();
                while (nextUndos.hasNext()) {
                    NextUndo nextUndo = nextUndos.next();
                    if (!nextUndo.principalId.equals(principalId)) {
                        try {
                            nextUndo.add(element);
                        } catch (OperationException e) {
                            log.log(Level.WARNING, "Unable to add operation to undo", e);
                            nextUndos.remove();
                        }
                    }
                }
            } else {
                // System or unattributed operations join every pending transaction, the actor's
                // included, and there a non-invertible one cancels the actor's undo through the
                // exception from add.
                Iterator<NextUndo> nextUndos = undoOperationsByPlayer.values().iterator();
                while (nextUndos.hasNext()) {
                    NextUndo nextUndo = nextUndos.next();
                    try {
                        nextUndo.add(element);
                    } catch (OperationException e) {
                        log.log(Level.WARNING, "Unable to add operation to undo", e);
                        nextUndos.remove();
                    }
                }
            }
        }
        // Runs after every operation, including each inverse applied during an undo.
        rebaseUndoOps();
    }

    /**
     * Drops all history and every pending undo together.
     */
    public void clear() {
        undoOperationsByPlayer.clear();
        history2.clear();
    }

    /**
     * When the newest entry is a system operation, moves it earlier past entries of other
     * principals. Each swap leaves the moved element's successor as the entry it just passed, so
     * the walk goes on only while that entry is also a system operation. For example, [P, S]
     * becomes [S', P'], then stops. The walk ends at an entry of the same principal or at the
     * start.
     */
    private void rebaseUndoOps() {
        StackElement element = history2.peekLast();
        if (element != null) {
            Operation<OperationTarget, Game> op = element.operation;
            if (op.isSystemOperation()) {
                StackElement precedingElement = element.getPrev();

                Set<UUID> blockedPrincipals = Sets.newHashSet();
                while (precedingElement != null && !Objects.equal(
                    precedingElement.principalId,
                    element.principalId
                ) && (element.getNext() == null || element.getNext().operation.isSystemOperation())) {
                    try {
                        // Until a swap fails, the element keeps moving; after a failure the loop
                        // only walks backward, collecting principals.
                        if (blockedPrincipals.isEmpty()) {
                            // move the system operation one step back and keep going from its new position
                            swap(history2, precedingElement, element);
                            precedingElement = element.getPrev();
                        } else {
                            UUID precedingPrincipal = precedingElement.principalId;
                            if (precedingPrincipal != null) {
                                blockedPrincipals.add(precedingPrincipal);
                            }
                            element = precedingElement;
                            precedingElement = element.getPrev();
                        }
                    } catch (OperationException e) {
                        // Both principals of the failed pair are blocked, and so is every
                        // principal met further back, since their entries now lie before an
                        // operation that could not be moved.
                        if (element.principalId != null) {
                            blockedPrincipals.add(element.principalId);
                        }
                        if (precedingElement.principalId != null) {
                            blockedPrincipals.add(precedingElement.principalId);
                        }
                        element = precedingElement;
                        precedingElement = element.getPrev();

                    }
                }
                // Blocked players lose their pending undo.
                for (UUID blockedPrincipal : blockedPrincipals) {
                    undoOperationsByPlayer.remove(blockedPrincipal);
                }
            }
        }
    }

    /**
     * Exchanges adjacent a and b. b is rewritten through a's inverse so it applies before a, and a
     * is rewritten against the new b so it applies after it. a needs an inverse both before and
     * after the exchange, otherwise the exception propagates. The rewritten b may end up without
     * one, leaving its inverse null. Afterwards b precedes a, and the element objects keep their
     * identity.
     */
    static void swap(
        IntrusiveLinkedList<StackElement> list,
        StackElement a,
        StackElement b
    ) throws OperationException {
        assert a.getNext() == b;
        if (a.inverse == null) throw new OperationNotInvertableException(
            "Unable to transform operation, preceding not invertible"
        );
        Operation<OperationTarget, Game> bPrimeOp = a.inverse.transform(b.operation);
        Operation<OperationTarget, Game> aPrimeOp = bPrimeOp.transform(a.operation);
        Operation<OperationTarget, Game> aPrimeUndo = aPrimeOp.inverse();
        a.operation = aPrimeOp;
        a.inverse = aPrimeUndo;
        b.operation = bPrimeOp;
        try {
            Operation<OperationTarget, Game> bPrimeUndo = bPrimeOp.inverse();
            b.inverse = bPrimeUndo;
        } catch (OperationNotInvertableException e) {
            b.inverse = null;
        }
        list.swap(b, a);
    }

    public boolean isUndoEnabled(UUID principalId) {
        return undoOperationsByPlayer.containsKey(principalId);
    }

    /**
     * Rebuilds the player's transaction by walking history backward from the tail and prepending
     * each element, until it reaches the player's latest non-system entry. That entry is included
     * and ends the walk. If there is no such entry, or one of the player's entries cannot be
     * inverted, the player's undo is removed.
     */
    private void prepareNextUndoTransaction(StackElement undoneNonSystemOperation) {
        UUID principalId = undoneNonSystemOperation.principalId;
        try {
            NextUndo undoInfo = undoOperationsByPlayer.get(principalId);
            undoInfo.clear();
            for (StackElement element = history2.peekLast(); element != null; element = element.getPrev()) {
                undoInfo.addFirst(element);
                if (!principalId.equals(element.principalId)) {
                    continue;
                }
                if (element.operation.isSystemOperation()) {
                    continue;
                }
                return;
            }
            throw new OperationException("Could not find non-system operation");
        } catch (OperationException e) {
            undoOperationsByPlayer.remove(principalId);
        }
    }

    public void undo(UUID principalId) {
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Undoing, history={0}", Joiner.on(",\n").join(history2));
        }
        // A player with no pending transaction gets no effect.
        NextUndo undoInfo = undoOperationsByPlayer.get(principalId);
        if (undoInfo != null) {
            isUndoing = true;
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "undo operations = {0}", Joiner.on(",\n\t").join(undoInfo.undoOps));
                }
                try {
                    // Moves the player's entries to the tail of the real history, transforming the
                    // foreign entries they pass, so that their inverses apply to the current
                    // state.
                    prepareHistoryForUndo(history2, undoInfo);
                    // Newest first. Each inverse comes back through operationProcessed, which
                    // removes the matching tail entry, so the entries must already sit at the tail
                    // in this order.
                    for (int i = undoInfo.undoOps.size() - 1; i >= 0; i--) {
                        game.getOperationProcessor().performOperation(
                            principalId,
                            game,
                            undoInfo.undoOps.get(i).inverse
                        );
                    }
                } catch (OperationException ex) {
                    log.log(Level.WARNING, "Unable to perform undo.", ex);
                    // A failed undo leaves the player with no pending undo; isUndoing is still
                    // reset in the finally block.
                    undoOperationsByPlayer.remove(principalId);
                }
            } finally {
                isUndoing = false;
            }
        }
    }

    public boolean isUndoing() {
        return isUndoing;
    }

    private static void prepareHistoryForUndo(
        IntrusiveLinkedList<StackElement> list,
        NextUndo undoInfo
    ) throws OperationException {
        prepareHistoryForUndo(list, Lists.reverse(undoInfo.undoOps).iterator());
    }

    /**
     * Each element from the iterator is swapped forward until it sits just before the previously
     * placed one. Example: [A1, X, A2, Y] with A as the player yields A2 then A1. The result is
     * [X'', Y'', A1', A2'], with the player's entries contiguous at the tail in their original
     * order.
     */
    private static void prepareHistoryForUndo(
        IntrusiveLinkedList<StackElement> list,
        Iterator<StackElement> elementsToReorder
    ) throws OperationException {
        StackElement targetNextElement = null;
        while (elementsToReorder.hasNext()) {
            StackElement element = elementsToReorder.next();
            while (element.getNext() != targetNextElement) {
                swap(list, element, element.getNext());
            }
            targetNextElement = element;
        }
    }

    /**
     * Drops the legacy history when deserializing.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // everything uses history2 now.
        history = null;
    }

    /**
     * Tracks the info required to undo the next transaction made by a particular player.
     */
    private static class NextUndo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The list of undo operations to perform. This will be in the snapshot order so they need to be reordered
         * to the appropriate position in the current list and then performed in reverse order.
         */
        List<StackElement> undoOps = Lists.newArrayList();

        /**
         * Copies of the tracked elements, reordered so that this player's operations come last.
         */
        IntrusiveLinkedList<StackElement> reorderedOps = new IntrusiveLinkedList<>();

        final UUID principalId;

        /**
         * Starts with the player's own non-system element, which stays first in undoOps and so is
         * undone last.
         */
        public NextUndo(UUID principalId, StackElement element) {
            this.principalId = principalId;
            undoOps.add(element);
            reorderedOps.add(element.clone());
        }

        /**
         * Used while rebuilding backward from history. As in add, the reordering is run again on
         * the copies, and an exception means the transaction cannot be undone.
         */
        void addFirst(StackElement element) throws OperationException {
            if (principalId.equals(element.principalId)) {
                if (element.inverse == null) throw new OperationException(
                    "Unable to undo transaction, system operation " +
                        element.operation +
                        " cannot be undone"
                );
                undoOps.add(0, element);
            }
            reorderedOps.addFirst(element.clone());
            prepareHistoryForUndo(reorderedOps, opsToReorder());
        }

        /**
         * Rerunning the reordering after each append checks early that the player's entries can
         * still move past every foreign entry; a transform failure propagates so that the caller
         * drops this undo.
         */
        void add(StackElement element) throws OperationException {
            if (principalId.equals(element.principalId)) {
                if (element.inverse == null) throw new OperationException(
                    "Unable to undo transaction, system operation " +
                        element.operation +
                        " cannot be undone"
                );
                undoOps.add(element);
            }
            // Clones go into reorderedOps, so the swaps there reassign only the copies' fields and
            // leave the real history entries untouched.
            reorderedOps.add(element.clone());
            prepareHistoryForUndo(reorderedOps, opsToReorder());
        }

        void clear() {
            undoOps.clear();
            reorderedOps.clear();
        }

        /**
         * Yields this player's copies from last to first and skips foreign ones. next() steps to
         * the previous own copy before returning, so swapping the returned copy later does not
         * disturb the iteration.
         */
        private Iterator<StackElement> opsToReorder() {
            return new Iterator<StackElement>() {
                StackElement nextElement = reorderedOps.peekLast();

                {
                    // Skips foreign copies at the tail so the first element returned is the
                    // player's newest.
                    while (nextElement != null && !principalId.equals(nextElement.principalId)) {
                        nextElement = nextElement.getPrev();
                    }
                }

                @Override
                public boolean hasNext() {
                    return nextElement != null;
                }

                @Override
                public StackElement next() {
                    StackElement retVal = nextElement;
                    while (nextElement != null) {
                        nextElement = nextElement.getPrev();
                        if (nextElement == null || principalId.equals(nextElement.principalId)) {
                            break;
                        }
                    }
                    return retVal;
                }
            };
        }
    }

    /**
     * One history entry: an operation, its inverse (null if it has none), and the principal it is
     * attributed to. The links come from the intrusive list base class.
     */
    public static class StackElement extends AbstractLinkedListElement<StackElement> {
        private static final long serialVersionUID = 1L;
        Operation<OperationTarget, Game> inverse;
        Operation<OperationTarget, Game> operation;

        /**
         * True if the operation could be inverted when it was recorded.
         */
        boolean undoable;
        // player id - if null this represents a system operation
        final UUID principalId;

        public StackElement(UUID principalId) {
            this.principalId = principalId;
        }

        @Override
        public StackElement clone() {
            StackElement elem = new StackElement(principalId);
            elem.operation = operation;
            elem.inverse = inverse;
            elem.undoable = undoable;
            return elem;
        }

        @Override
        public String toString() {
            return "StackElement: op=" + operation + ",\n\tinverse=" + inverse + ", undoable=" + undoable;
        }
    }

}
