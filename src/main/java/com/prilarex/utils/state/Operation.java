package com.prilarex.utils.state;

import com.prilarex.utils.id.HasId;

import java.util.UUID;

/**
 * An operation.
 * 
 */
public interface Operation<TTarget extends State, TContext extends Context<TTarget>> extends HasId
{
    /**
     * Performs the operation on the targets in the context.
     * 
     * @param principalId the principal performing the operation.
     * @param context the context of the operation.
     * @param targets the targets of the operation.
     * @throws com.prilarex.utils.state.OperationRejectedException if the target cannot be
     *             mutated by this operation.
     */
    void perform(UUID principalId, TContext context, Iterable<? extends TTarget> targets) throws OperationRejectedException;

    /**
     * Returns the principal that triggered the operation.
     * @return the principal uuid.
     */
    UUID getPrincipalId();

    /**
     * Transforms this operation so that it applies to the state of the targets
     * transformed by the operation that occurred immediately prior. Formally, given the original
     * operation A, the operation B leading to the current state of the context's data transforming
     * from state S to S' and the operation A', this method will compute A' such that
     * B * A' = A * B'; e.g. B followed by A' results in the same reality as A followed by B'.
     * 
     * @param appliedOperation the operation that has been applied prior to this one.
     * @return the transformed operation.
     */
    Operation<TTarget, TContext> transform(Operation<TTarget, TContext> appliedOperation) throws OperationRejectedException;

    /**
     * Marks operations that undo handling should skip.
     */
    boolean isIgnoredForUndo();

    /**
     * Marks operations raised by the system rather than a principal.
     */
    boolean isSystemOperation();

    /**
     * Returns an operation which effects the inverse of this operation.
     * 
     * @return the operation that undoes this operation.
     * @throws OperationNotInvertableException if not possible to invert
     */
    Operation<TTarget, TContext> inverse() throws OperationNotInvertableException;

    /**
     * OperationProcessor resolves each id through the context. An unknown id rejects the whole
     * operation.
     */
    Iterable<UUID> getTargetIds();

    /**
     * Gets the initial <code>StateNo</code> this operation will be applied to generate the input.
     * @param target the target for which the state number is requested.
     * @return the <code>StateNo</code> upon which we will be called.
     */
    StateNo getInitialStateNo(TTarget target);
}
