/*
 * A system operation that shifts one named stat of a partnership by a stored delta, or removes the
 * stat, and then posts a PartnershipChangedMessage with the partnership's name, sequence number
 * and full stat list. The delta is added to whatever the stat holds at perform time. inverse
 * builds the opposite delta keyed to this operation's final state number and keeps the same id.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.websocket.api.PartnershipChangedMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;

import java.util.UUID;

public class PartnershipStatChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    /**
     * Set during performImpl when the stat did not exist beforehand; inverse reads it, so an
     * inverse built before performing does not see it.
     */
    private boolean creation;
    private final String statName;
    private final int change;
    private final boolean isDeletion;

    public PartnershipStatChangeOperation(Partnership partnership, String statName, int change) {
        super(UUID.randomUUID(), partnership);
        this.statName = statName;
        this.change = change;
        this.isDeletion = false;
    }

    public PartnershipStatChangeOperation(Partnership partnership, String statName) {
        super(UUID.randomUUID(), partnership);
        this.statName = statName;
        // A deletion stores minus the current value: a stat of 7 gives a change of -7, so
        // performing brings it to 0 and removes it. If the stat changed before performing, the sum
        // is non-zero and the stat is set instead of removed.
        this.change = -partnership.getStat(statName);
        this.isDeletion = true;
    }

    private PartnershipStatChangeOperation(UUID id, UUID partnershipId, String initialSeqNo, String statName, int change, boolean isDeletion) {
        super(id, Pair.of(partnershipId, initialSeqNo));
        this.change = change;
        this.statName = statName;
        this.isDeletion = isDeletion;
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        UUID targetId = getTargetIds().iterator().next();
        // Undoing a deletion or a creation is itself marked as a deletion. Undoing the creation of
        // a stat set to 5 computes 5 + -5 = 0 and removes the entry instead of leaving a 0.
        return new PartnershipStatChangeOperation(getId(), targetId, getFinalStateNo(targetId).toString(), statName, -change, this.isDeletion || creation);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) {
        Partnership partnership = getPartnership(context);
        int value = partnership.getStat(statName) + change;
        if (!Iterables.tryFind(partnership.getStats(), Names.withName(statName)).isPresent()) {
            creation = true;
        }
        if (isDeletion && value == 0) {
            partnership.clearStat(statName);
        } else {
            partnership.setStat(statName, value);
        }
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        PartnershipChangedMessage msg = new PartnershipChangedMessage();
        Partnership partnership = (Partnership) targets.iterator().next();
        msg.setName(partnership.getName());
        msg.setNewSeqNo(partnership.getSeqNo().toString());
        msg.setStats(Lists.newArrayList(partnership.getStats()));
        msg.setId(getId());
        context.getEventBus().post(msg);
    }

    private Partnership getPartnership(Game context) {
        return (Partnership) context.getTarget(getTargetIds().iterator().next());
    }
}
