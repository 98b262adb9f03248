package com.prilarex.util.android.continuations;

import com.prilarex.utils.SerializableFunction;

import java.io.Serializable;

/**
 * Represents a continuation context. A Continuation object represents the execution state of the next execution
 * and also provides a unified way of serializing execution state in the form of a {@link android.os.Bundle} to allow
 * execution to resume after the OS has been through suspend-resume life cycle or re-spawned the task.
 */
public interface Continuation extends SerializableFunction<Context,Continuation>, Serializable {
    Continuation execute(Context context);
    Continuation finallyDo(Context context);
}
