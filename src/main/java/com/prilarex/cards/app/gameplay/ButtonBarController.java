/*
 * Contract for the action button bar. An implementation publishes ButtonsChangedEvent on its
 * EventBus whenever the visible buttons change, and listeners such as the bar view diff the old
 * and new lists. It also accepts server actions, holds three built-in help and settings buttons,
 * and can highlight an action or return to the top level.
 */
package com.prilarex.cards.app.gameplay;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.util.android.button.ButtonModel;

import java.util.List;

public interface ButtonBarController {
    /**
     * Sort orders for the built-in buttons; because they are large, these buttons sort after any
     * action with a smaller sort order.
     */
    public static final int SORT_ORDER_WHATS_NEXT = 100000;
    public static final int SORT_ORDER_OBJECTIVES = 100001;
    public static final int SORT_ORDER_DISPLAY_SETTINGS = 100002;

    /**
     * SUBMENU_OPENED and SUBMENU_CLOSED mark navigation between levels; BUTTONS_CHANGED marks a
     * rebuild at the same level.
     */
    public static enum ChangeType {
        BUTTONS_CHANGED,
        SUBMENU_OPENED,
        SUBMENU_CLOSED
    }

    /**
     * Carries the visible buttons before and after a change, so a subscriber can work out which
     * buttons to remove, update and add.
     */
    public static class ButtonsChangedEvent {
        public final List<ActionButtonModel> oldButtons;
        public final List<ActionButtonModel> newButtons;
        public final ChangeType changeType;

        public ButtonsChangedEvent(List<ActionButtonModel> oldButtons, List<ActionButtonModel> newButtons, ChangeType changeType) {
            this.oldButtons = oldButtons;
            this.newButtons = newButtons;
            this.changeType = changeType;
        }
    }

    List<? extends ButtonModel> getButtons();
    EventBus getEventBus();

    void updateActions(List<ActionInfoDTO> actions);

    void highlightAction(String objectiveButton);

    void setWhatsNextHelp(ActionButtonModel whatsNextHelp);

    void setObjectiveHelp(ActionButtonModel objectiveHelp);

    void setDisplaySettings(ActionButtonModel displaySettings);

    void navigateToRoot();
}
