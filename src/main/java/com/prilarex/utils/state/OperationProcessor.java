/*
 * Runs one operation at a time against targets looked up from a context, then notifies listeners
 * in the order they were added. performOperation resolves each target id and rejects the operation
 * if a target is missing or its StateNo differs from the operation's expected initial state. It
 * then hands the targets to Operation.perform. Because of isProcessing, a call made while another
 * is running, including one from a listener or from perform, gets IllegalStateException.
 */
package com.prilarex.utils.state;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OperationProcessor<TTarget extends State, TContext extends Context<TTarget>>
{
    private final List<OperationProcessorListener<TTarget, TContext>> listeners = Lists.newArrayList();
    private boolean isProcessing = false;

    public OperationProcessor()
    {
    }

    public void addListener(OperationProcessorListener<TTarget, TContext> listener)
    {
        listeners.add(listener);
    }

    public void removeListener(OperationProcessorListener<TTarget, TContext> listener)
    {
        listeners.remove(listener);
    }

    public void performOperation(UUID principal,
                                 TContext context,
                                 Operation<TTarget, TContext> operation) throws OperationRejectedException
    {
        if (isProcessing) throw new IllegalStateException("Attempted to perform a nested operation.");
        isProcessing = true;
        try
        {
            List<TTarget> targets = Lists.newArrayList();
            for (UUID id : operation.getTargetIds())
            {
                final TTarget target = context.getTarget(id);
                if (target == null)
                {
                    // Rejection happens before perform is called, so no target has changed yet.
                    throw new OperationRejectedException("Target does not exist. Operation " + operation + " rejected.");
                }
                if (!target.getSeqNo().equals(operation.getInitialStateNo(target)))
                {
                    throw new OperationRejectedException(MessageFormat.format(
                            "Target {0} initial state {1} does not match expected state {2} when attempting {3}:\n{4}",
                            target.getId(),
                            target.getSeqNo(),
                            operation.getInitialStateNo(target),
                            operation,
                            dumpTargets(operation, context)));
                }
                targets.add(target);
            }
            operation.perform(principal, context, targets);

            Logger.getLogger(OperationProcessor.class.getName()).log(Level.FINE, "Performed operation {0}", operation);

            // Iterating over a copy lets listeners add or remove listeners during notification. A
            // listener that throws stops the remaining listeners from being notified.
            for (OperationProcessorListener<TTarget, TContext> l : Lists.newArrayList(listeners))
            {
                l.operationProcessed(operation);
            }
        }
        finally
        {
            // Reset in finally so that a rejection or any other exception still allows the next
            // operation to run.
            isProcessing = false;
        }
    }

    public String dumpTargets(final Operation<TTarget, TContext> operation, final TContext context)
    {
        StringBuilder sb = new StringBuilder();
        for (final UUID id : operation.getTargetIds())
        {
            sb.append(", {").append(context.getTarget(id)).append("}");
        }
        // Each target appends ", {target}", and substring(2) drops the first leading ", ", so
        // targets a and b give "{a}, {b}". With no target ids, the builder is empty and substring
        // throws StringIndexOutOfBoundsException.
        return sb.substring(2);
    }
}
