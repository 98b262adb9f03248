/*
 * Sets the order in which an operation runs on its targets. First each target's StateNo must match
 * the one the operation expects. Then performImpl changes the targets, each target's StateNo is
 * bumped with this operation's id, the principal is recorded, and postPerformImpl runs.
 */
package com.prilarex.utils.state;

import java.io.Serializable;
import java.util.UUID;

public abstract class AbstractOperation<TTarget extends State, TContext extends Context<TTarget>> implements Operation<TTarget, TContext>, Serializable
{
    private static final long serialVersionUID = 1L;
    private UUID principalId;

    @Override
    public final void perform(final UUID principalId, final TContext context, final Iterable<? extends TTarget> targets) throws OperationRejectedException
    {
        // All targets are checked before anything changes, so a mismatch on the last target leaves
        // every target untouched. targets is iterated more than once and must yield the same
        // elements each time.
        for (TTarget target : targets)
        {
            if (!target.getSeqNo().equals(getInitialStateNo(target)))
            {
                throw new OperationRejectedException(String.format("Operation %s rejected, target seqNo did not match.", this));
            }
        }
        performImpl(context, targets);
        for (TTarget target : targets)
        {
            target.getSeqNo().bump(this);
        }
        // Set only after performImpl succeeds; a rejected operation keeps its earlier value.
        this.principalId = principalId;
        postPerformImpl(context, targets);
    }

    @Override
    public UUID getPrincipalId()
    {
        return principalId;
    }
    
    protected abstract void performImpl(TContext context, Iterable<? extends TTarget> targets) throws OperationRejectedException;

    protected abstract void postPerformImpl(TContext context, Iterable<? extends TTarget> targets);

}
