/*
 * Changes one named stat of a player by a relative amount, sets it to an absolute value, or
 * deletes it. Absolute and delete requests become relative on their first perform, and only then
 * can the operation be inverted. The inverse applies the negated delta and may delete the stat.
 * Private stats are announced only to their owner and other stats to every participant.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PlayerStatChangeOperation extends AbstractPlayerChangeOperation
{
    private static final long serialVersionUID = 1L;
    /**
     * Set in performImpl when the stat was absent before the change; the inverse then acts as a
     * deletion.
     */
    private boolean creation;
    private final String statName;
    private int amount;
    private boolean absolute;
    private final boolean deletion;

    /**
     * Deletion request with an absolute target of 0: perform turns amount into minus the current
     * value and clears the stat, so a current value of 7 gives an amount of -7.
     */
    public PlayerStatChangeOperation(Player player, String statName)
    {
        this(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()), statName, 0, true, true);
    }

    public PlayerStatChangeOperation(Player player, String statName, int amount)
    {
        this(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()), statName, amount, false, false);
    }

    private PlayerStatChangeOperation(UUID id, Pair<UUID, String> playerState, String statName, int amount, boolean absolute, boolean deletion)
    {
        super(id, playerState);
        this.statName = statName;
        this.amount = amount;
        this.absolute = absolute;
        this.deletion = deletion;
    }

    /**
     * Absolute set: with newValue 10 and a current value of 4, perform turns amount into 6 and
     * writes 4 + 6 = 10.
     */
    public static PlayerStatChangeOperation setStat(Player player, String statName, int newValue)
    {
        return new PlayerStatChangeOperation(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()), statName, newValue, true, false);
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        // absolute stays true until performImpl converts it, so only a performed change or a
        // relative change can be inverted.
        if (absolute)
            throw new OperationNotInvertableException("Cannot invert absolute stat change that has not yet been applied");
        // Negates the delta and deletes when the original created or deleted the stat. Creating a
        // stat with +5 leaves 5; the inverse's -5 equals minus the current 5, so it clears the
        // stat.
        return new PlayerStatChangeOperation(getId(), finalStateMap().iterator().next(), statName, -amount, false, deletion | creation);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        MutablePlayer player = (MutablePlayer)context.getParticipant(getPlayerId());
        if (absolute)
        {
            // Converts the absolute target into a delta against the current value, once; from then
            // on the operation behaves as a relative change.
            amount -= player.getStat(statName);
            absolute = false;
        }
        if (!player.getStats().containsKey(statName))
        {
            creation = true;
        }
        // Clears only when the delta would bring the stat to exactly zero; otherwise it writes the
        // summed value.
        if (deletion && (amount == -player.getStat(statName)))
        {
            player.clearStat(statName);
        }
        else
        {
            player.updateStat(statName, player.getStat(statName) + amount);
        }
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        // isPrivate decides the audience: the owner alone for private stats, every participant
        // otherwise.
        Predicate pred = StatDTO.isPrivate.apply(statName) ? Uuids.withId(getPlayerId()) : Predicates.alwaysTrue();
        context.getParticipant(getPlayerId()).fireStateChanged(pred);
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }

    @Override
    public CardOperation transformedBy(CardOperation orthogonalOp) throws OperationRejectedException
    {
        PlayerStatChangeOperation operation;
        if (deletion)
        {
            // A deleting change conflicts with any concurrent stat change of the same name,
            // whichever player that change targets, and is rejected.
            if (orthogonalOp instanceof PlayerStatChangeOperation && ((PlayerStatChangeOperation)orthogonalOp).statName.equals(statName))
                throw new OperationRejectedException("Unable to transform stat change");
            // Same id and fields, with the player's initial state number advanced past the other
            // operation's id through afterChange. Both branches build the same operation, and
            // creation is not carried over.
            operation = new PlayerStatChangeOperation(getId(),
                    Pair.of(getPlayerId(),
                            getInitialStateNo(getPlayerId())
                                    .afterChange(orthogonalOp.getId()).toString()),
                    statName, amount, absolute, deletion);
        }
        else
        {
            operation = new PlayerStatChangeOperation(getId(),
                    Pair.of(getPlayerId(),
                            getInitialStateNo(getPlayerId())
                                    .afterChange(orthogonalOp.getId()).toString()),
                    statName, amount, absolute, deletion);
        }
        return operation;
    }
}
