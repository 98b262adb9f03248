/*
 * Serializable callback that, when invoked with a continuations context, suspends that context's
 * continuations.
 */
package com.prilarex.cards.app.gametypechooser;

import com.prilarex.util.android.continuations.Context;
import com.prilarex.utils.SerializableCallback;

public class Suspend implements SerializableCallback<Context> {
    private static final long serialVersionUID = 1L;

    @Override
    public void call(Context context) {
        context.continuations.suspend();
    }
}
