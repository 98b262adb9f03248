package com.prilarex.cards.app.gameplay;

import android.os.Parcelable;

import com.prilarex.util.android.button.ButtonModel;
import com.prilarex.utils.name.HasName;

/**
 * The model for an Action button.
 */
public interface ActionButtonModel extends ButtonModel, HasName {

    /**
     * Event carrying the button that was removed.
     */
    class ButtonRemovedEvent {
        ActionButtonModel button;
    }
    int getSortOrder();

    /**
     * Get the name of the parent for this button.
     * @return the name of the parent, or an empty string if there is no parent.
     */
    String getParent();

    Parcelable onSaveInstanceState();

    void onRestoreInstanceState(Parcelable state);

    String getIconPath();

    int getActionType();

    String getIconSymbol();

    void onClick();
}
