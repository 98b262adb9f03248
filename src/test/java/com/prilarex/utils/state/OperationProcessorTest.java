/*
 * Checks that the operation processor applies an operation whose starting state number matches its
 * target and rejects one built against an older number. Counter is the target state and Add the
 * operation. Each Add records the target's number when it is built, and performing one moves the
 * counter's number on in place, which is what makes an earlier Add stale.
 */
package com.prilarex.utils.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import org.junit.Test;

import java.util.UUID;

public class OperationProcessorTest
{
    static class Counter implements State
    {
        final UUID id = UUID.randomUUID();
        final StateNo seqNo = new StateNo();
        int value;

        @Override public StateNo getSeqNo() { return seqNo; }
        @Override public UUID getId() { return id; }
    }

    static class Add extends AbstractOperation<Counter, Context<Counter>>
    {
        final UUID id = UUID.randomUUID();
        final Counter target;
        final StateNo expected;
        final int amount;

        Add(Counter target, int amount)
        {
            this.target = target;
            // Cloned because the counter's StateNo object itself changes when an operation is
            // performed; a shared reference would always match, and nothing could look stale.
            this.expected = target.getSeqNo().clone();
            this.amount = amount;
        }

        @Override protected void performImpl(Context<Counter> context, Iterable<? extends Counter> targets)
        {
            for (Counter c : targets) c.value += amount;
        }
        @Override protected void postPerformImpl(Context<Counter> context, Iterable<? extends Counter> targets) { }
        @Override public Operation<Counter, Context<Counter>> transform(Operation<Counter, Context<Counter>> applied) { return this; }
        @Override public boolean isIgnoredForUndo() { return false; }
        @Override public boolean isSystemOperation() { return false; }
        /**
         * The inverse undoes the change by adding the negated amount to the same counter.
         */
        @Override public Operation<Counter, Context<Counter>> inverse() { return new Add(target, -amount); }
        @Override public Iterable<UUID> getTargetIds() { return ImmutableList.of(target.getId()); }
        @Override public StateNo getInitialStateNo(Counter t) { return expected; }
        @Override public UUID getId() { return id; }
    }

    @Test
    public void performsThenRejectsAStaleOperation() throws Exception
    {
        final Counter counter = new Counter();
        Context<Counter> context = new Context<Counter>()
        {
            // A fresh bus on every call, so any event posted reaches no subscriber.
            @Override public EventBus getEventBus() { return new EventBus(); }
            // Unknown ids give null; only the one counter can be resolved.
            @Override public Counter getTarget(UUID id) { return counter.getId().equals(id) ? counter : null; }
        };
        OperationProcessor<Counter, Context<Counter>> processor = new OperationProcessor<>();
        // Built before anything is performed, so it expects the counter's first state number.
        Add stale = new Add(counter, 5);
        StateNo before = counter.getSeqNo().clone();
        processor.performOperation(UUID.randomUUID(), context, new Add(counter, 3));
        assertEquals(3, counter.value);
        assertNotEquals(before, counter.getSeqNo());
        try
        {
            // The stale Add still expects the number from before the first Add; rejection must
            // leave the value at 3, not 8.
            processor.performOperation(UUID.randomUUID(), context, stale);
            fail("an operation made against an older state must be rejected");
        }
        catch (OperationRejectedException expected)
        {
            assertEquals(3, counter.value);
        }
    }
}
