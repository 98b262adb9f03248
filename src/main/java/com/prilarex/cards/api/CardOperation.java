/*
 * Base for operations on a Game that record, for each target pile id, the state number string the
 * target had when the operation was made. Final state numbers are derived by applying this
 * operation's id to those. transform rebases a concurrent operation on shared piles through
 * transformedBy, which rejects unless a subclass overrides it. makeFauxConcurrentOpsSequential
 * rewrites a batch of ops in place so each one follows the ops before it.
 */
package com.prilarex.cards.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.AbstractOperation;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class CardOperation extends AbstractOperation<OperationTarget, Game> {
    private static final long serialVersionUID = 1L;
    /**
     * Maps target id to state-number string; a repeated id keeps the last value given.
     */
    private final Map<UUID,String> stateMap = new HashMap<UUID,String>(4);
    private final UUID id;

    public CardOperation(UUID id, Iterable<Pair<UUID,String>> piles) {
        this.id = id;
        for (Pair<UUID,String> pile: piles) {
            stateMap.put(pile.first, pile.second);
        }
    }
    protected CardOperation(UUID id, OperationTarget... targets) {
        this.id = id;
        for (OperationTarget target: targets) {
            // Records each target's current sequence number as its starting state.
            this.stateMap.put(target.getId(), target.getSeqNo().toString());
        }
    }

    public CardOperation(UUID id, Pair<UUID, String>... piles ) {
        this.id = id;
        for (Pair<UUID,String> pile: piles) {
            this.stateMap.put(pile.first, pile.second);
        }
    }

    /**
     * Rebases secondOp's states past firstOp: shared targets advance by firstOp's id, and the rest
     * are copied unchanged.
     */
    protected static List<Pair<UUID,String>> transformedStateNos(CardOperation secondOp, CardOperation firstOp) {
        List<Pair<UUID,String>> states = Lists.newArrayList();
        for (Map.Entry<UUID, String> entry: secondOp.getStateMap().entrySet()) {
            if (firstOp.getTargetIds().contains(entry.getKey())) {
                states.add(Pair.of(entry.getKey(), StateNo.fromString(entry.getValue()).afterChange(firstOp.getId()).toString()));
            } else {
                states.add(Pair.of(entry.getKey(), entry.getValue()));
            }
        }
        return states;
    }

    @Override
    public Set<UUID> getTargetIds() {
        // Returns the map's live key view, which reflects stateMap rather than a snapshot.
        return stateMap.keySet();
    }

    protected Map<UUID,String> getStateMap() {
        return stateMap;
    }

    @Override
    public StateNo getInitialStateNo(OperationTarget target) {
        return getInitialStateNo(target.getId());
    }

    public StateNo getInitialStateNo(UUID targetId) {
        String stateNo = stateMap.get(targetId);
        // Null when this operation does not target the id.
        return stateNo == null ? null : StateNo.fromString(stateNo);
    }

    public StateNo getFinalStateNo(UUID targetId) {
        String stateNo = stateMap.get(targetId);
        // The final state is the initial one advanced by this operation's id.
        return stateNo == null ? null : StateNo.fromString(stateNo).afterChange(getId());
    }

    public Iterable<Pair<UUID,String>> finalStateMap() {
        List<Pair<UUID,String>> list = Lists.newArrayList();
        for (UUID target: stateMap.keySet()) {
            list.add(Pair.of(target, getFinalStateNo(target).toString()));
        }
        return list;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Operation<OperationTarget,Game> transform(Operation<OperationTarget,Game> other) throws OperationRejectedException {
        if (other instanceof CardOperation) {
            // Ops on disjoint piles are independent, so other is returned unchanged; shared piles
            // require other's own transformedBy.
            return Sets.intersection(getTargetIds(), ((CardOperation)other).getTargetIds()).isEmpty() ? other :
                    ((CardOperation)other).transformedBy(this);
        } else {
            throw new OperationRejectedException(String.format("Unable to transform operation %s with operation. %s", this, other));
        }
    }

    public static void makeFauxConcurrentOpsSequential(List<? extends CardOperation> ops) {
        final List<CardOperation> priorOps = Lists.newArrayList();
        for (CardOperation op: ops) {
            // Each pile state is bumped once per earlier op in the list that touches that pile, in
            // list order: for ops A, B and C all on pile P, B is bumped by A, and C by A and then
            // B.
            for (Map.Entry<UUID, String> pileEntry: op.stateMap.entrySet()) {
                for (CardOperation priorOp : priorOps) {
                    if (priorOp.stateMap.containsKey(pileEntry.getKey())) {
                        // setValue writes through the entry, so the ops are changed in place.
                        pileEntry.setValue(StateNo.fromString(pileEntry.getValue()).bump(priorOp).toString());
                    }
                }
            }
            priorOps.add(op);
        }
    }

    @Override
    public boolean isIgnoredForUndo() {
        return false;
    }

    public CardOperation transformedBy(CardOperation op) throws OperationRejectedException {
        throw new OperationRejectedException("Unsupported transformation of " + this + " by " + op);
    }

}
