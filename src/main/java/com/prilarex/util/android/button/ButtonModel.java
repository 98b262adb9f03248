/*
 * Describes a named button with enabled and selected flags that announces changes on its own Guava
 * EventBus. ButtonEvent carries the model that changed, and ButtonClickedEvent is a subtype of it
 * for clicks.
 */
package com.prilarex.util.android.button;

import com.google.common.eventbus.EventBus;
import com.prilarex.utils.name.HasName;

public interface ButtonModel extends HasName {
    boolean isEnabled();
    void setEnabled(boolean newValue);
    boolean isSelected();
    void setSelected(boolean newValue);

    EventBus getEventBus();

    static class ButtonEvent {
        public final ButtonModel source;
        public ButtonEvent(ButtonModel source) {
            this.source = source;
        }
    }

    static class ButtonClickedEvent extends ButtonEvent {
        public ButtonClickedEvent(ButtonModel source) {
            super(source);
        }
    }
}
