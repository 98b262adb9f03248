/*
 * A serialized continuation that re-enables the buttons of the chooser activity passed as its
 * environment.
 */
package com.prilarex.cards.app.gametypechooser;

import com.prilarex.util.android.continuations.Context;
import com.prilarex.utils.SerializableCallback;

class EnableButtons implements SerializableCallback<Context> {
    private static final long serialVersionUID = 1L;

    @Override
    public void call(Context context) {
        ((GameTypeChooserActivity)context.environment).setButtonsEnabled(true);
    }
}
