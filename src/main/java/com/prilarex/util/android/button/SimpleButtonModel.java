/*
 * Base button model that keeps the selected state on the backing View and the enabled flag in the
 * model; changing either posts a ButtonEvent on the shared bus. A click toggles selection through
 * setSelected, which acts only on a real change and calls the onSelected hook before posting. The
 * selected flag can be saved to a Bundle and restored from one across instance-state cycles.
 */
package com.prilarex.util.android.button;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.app.gameplay.ActionButtonModel;

public abstract class SimpleButtonModel implements ActionButtonModel {
    private static final String STATE_SELECTED = "selected";
    private final EventBus eventBus;
    protected final View button;
    private boolean enabled;
    private final String name;

    public SimpleButtonModel(View button, EventBus eventBus, String name) {
        this.button = button;
        this.eventBus = eventBus;
        this.enabled = true;
        this.name = name;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = null;
        // Without a view there is nothing to save, so null is returned, and restore ignores null
        // because it is not a Bundle.
        if(button != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(STATE_SELECTED, button.isSelected());
            parcelable = bundle;
        }
        return parcelable;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if(parcelable instanceof Bundle && button != null) {
            Bundle bundle = (Bundle)parcelable;
            // A missing key restores as unselected.
            button.setSelected(bundle.getBoolean(STATE_SELECTED, false));
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean newValue) {
        enabled = newValue;
        // Posts even when the value did not change, unlike setSelected.
        eventBus.post(new ButtonModel.ButtonEvent(this));
    }

    @Override
    public boolean isSelected() {
        return button.isSelected();
    }

    @Override
    public void setSelected(boolean newValue) {
        boolean oldValue = isSelected();
        // Only a real change updates the view, runs the hook and posts, so two calls of
        // setSelected(true) post a single event.
        if(oldValue != newValue) {
            button.setSelected(newValue);
            onSelected(newValue);
            eventBus.post(new ButtonEvent(this));
        }
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    public View getButton() {
        return button;
    }


    /**
     * Subclass hook that runs after the view is updated and before the event is posted.
     */
    protected void onSelected(boolean newValue) {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParent() {
        return "";
    }

    @Override
    public String getIconSymbol() {
        return null;
    }

    @Override
    public String getIconPath() {
        return null;
    }


    @Override
    public void onClick() {
        setSelected(!isSelected());
    }
}
