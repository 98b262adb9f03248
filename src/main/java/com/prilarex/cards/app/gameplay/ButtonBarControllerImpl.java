/*
 * Keeps every known button by name in buttonMap, while currentButton marks the open submenu. The
 * visible buttons are those whose parent equals the current button's name, or "" at the top level,
 * sorted by sort order. updateActions rebuilds the map from server actions, setCurrentButton
 * changes only the filter, and the three help setters merge their button into the map. Each change
 * posts a ButtonsChangedEvent with snapshots of the old and new visible lists. Button clicks and
 * selection changes are posted on the same bus.
 */
package com.prilarex.cards.app.gameplay;

import android.os.Handler;
import android.os.Parcelable;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.util.android.button.ButtonModel;
import com.prilarex.utils.name.Names;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtonBarControllerImpl implements ButtonBarController {

    private final EventBus eventBus;
    private final Map<String, ActionButtonModel> buttonMap;
    /**
     * Null means the top level; otherwise its name is the parent filter used by getButtons and
     * updateButtons.
     */
    private ActionButtonModel currentButton = null;
    private GameController controller;

    public ButtonBarControllerImpl(EventBus eventBus, GameController controller) {
        this.eventBus = eventBus;
        this.controller = controller;
        buttonMap = new HashMap<>();
    }

    /**
     * Compares parent strings exactly, so a button is shown only at the one level whose name
     * equals its parent.
     */
    private static final Predicate<ActionButtonModel> withParent(final String parent) {
        return new Predicate<ActionButtonModel>() {
            @Override
            public boolean apply(ActionButtonModel input) {
                return parent.equals(input.getParent());
            }
        };
    }

    @Override
    public void updateActions(List<ActionInfoDTO> actions) {
        Map<String,ActionButtonModel> newButtonMap = new HashMap<>();
        // Keyed by full name, so "deal" and "menu/sort" are separate entries; two actions with the
        // same name make uniqueIndex throw IllegalArgumentException.
        newButtonMap.putAll(Maps.uniqueIndex(Iterables.transform(actions, newButton), Names.getName));
        // at the top level, add the help and settings buttons the game type supports
        if (currentButton == null) {
            GameTypeDTO gameType = controller.getGameType();
            if (gameType != null) {
                if (whatsNextButton != null && (gameType.getSupportedFeatures() & 1) != 0)
                    newButtonMap.put(whatsNextButton.getName(), whatsNextButton);
                if (objectivesButton != null && (gameType.getSupportedFeatures() & 2) != 0)
                    newButtonMap.put(objectivesButton.getName(), objectivesButton);
                if (displaySettingsButton != null)
                    newButtonMap.put(displaySettingsButton.getName(), displaySettingsButton);
            }
        }
        final List<ActionButtonModel> newButtons = Lists.newArrayList(newButtonMap.values());
        ChangeType changeType = ChangeType.BUTTONS_CHANGED;
        // Captured before updateButtons clears the map, so the event reports what was on screen
        // before the rebuild.
        List<ActionButtonModel> oldButtons = getButtons();
        // The empty check counts every action, not just those under the open submenu, so any
        // remaining action keeps the submenu open.
        if (currentButton != null)  {
            // an empty submenu closes and returns to the top level
            if (newButtons.isEmpty()) {
                currentButton = null;
                changeType = ChangeType.SUBMENU_CLOSED;
            }
        }
        updateButtons(oldButtons, newButtons, changeType);
    }


    private void updateButtons(Iterable<ActionButtonModel> oldButtons, Iterable<ActionButtonModel> newButtons, ChangeType changeType) {
        // The map keeps buttons of every level; only the subset under the current parent is sent
        // in the event.
        buttonMap.clear();
        String parentName = currentButton == null ? "" : currentButton.getName();
        buttonMap.putAll(Maps.uniqueIndex(newButtons, Names.getName));

        // The filter runs on the new buttons directly, so the event lists exactly what getButtons
        // will return next.
        List<ActionButtonModel> newButtonList = Lists.newArrayList(Iterables.filter(newButtons, withParent(parentName)));
        Collections.sort(newButtonList, sortBySortOrder);
        fireButtonsChanged(oldButtons, newButtonList, changeType);
    }

    @Override
    public List<ActionButtonModel> getButtons() {
        String parentName = currentButton == null ? "" : currentButton.getName();

        List<ActionButtonModel> buttons =
                Lists.newArrayList(Iterables.filter(buttonMap.values(), withParent(parentName)));
        Collections.sort(buttons, sortBySortOrder);
        return buttons;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Adapts each ActionInfoDTO into an ActionButtonModel that reads the DTO on every call. Only
     * the selected flag is held locally. Saving, restoring and setEnabled throw
     * UnsupportedOperationException.
     */
    private final Function<ActionInfoDTO, ActionButtonModel> newButton = new Function<ActionInfoDTO, ActionButtonModel>() {
        @Override
        public ActionButtonModel apply(final ActionInfoDTO input) {
            ActionButtonModel button = new ActionButtonModel() {
                private boolean selected;
                private boolean enabled;

                @Override
                public Parcelable onSaveInstanceState() {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onRestoreInstanceState(Parcelable parcelable) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public int getSortOrder() {
                    return input.getSortOrder();
                }

                @Override
                public String getName() {
                    return input.getName();
                }

                @Override
                public String getParent() {
                    // The parent is everything before the last slash: "menu/sort" gives "menu",
                    // "a/b/c" gives "a/b", and "deal" gives "".
                    String fullName = getName();
                    int i = fullName.lastIndexOf("/");
                    return i == -1 ? "" : fullName.substring(0, i);
                }

                @Override
                public boolean isSelected() {
                    return selected;
                }

                @Override
                public void setSelected(boolean value) {
                    selected = value;
                    // Each change is posted so views can update their selected state;
                    // highlightAction relies on this.
                    eventBus.post(new ButtonEvent(this));
                }

                @Override
                public EventBus getEventBus() {
                    return eventBus;
                }

                @Override
                public boolean isEnabled() {
                    return input.isEnabled();
                }

                @Override
                public void setEnabled(boolean value) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String getIconSymbol() {
                    return input.getIconSymbol();
                }

                @Override
                public String getIconPath() {
                    return input.getIconPath();
                }

                @Override
                public int getActionType() {
                    return input.getType();
                }

                @Override
                public void onClick() {
                    // this action type opens a submenu
                    if (getActionType() == 2) {
                        // Switching levels first means the ButtonsChangedEvent is posted before
                        // the ButtonClickedEvent for the same click.
                        setCurrentButton(this);
                    }
                    eventBus.post(new ButtonClickedEvent(this));

                }
            };
            return button;
        }
    };

    /**
     * Does nothing when the old and new names match. Otherwise it keeps buttonMap and changes only
     * the level filter, posting the visible lists from before and after. The change is
     * SUBMENU_OPENED when the new button's parent is the old name: from the top, "" opening "menu"
     * (parent "") is opened, and "menu" to "menu/sort" is opened. Any other move, such as "menu"
     * back to null, is reported as SUBMENU_CLOSED.
     */
    public void setCurrentButton(ActionButtonModel newButton) {
        // update the current button
        String oldName = currentButton != null ? currentButton.getName() : "";
        String newName = newButton != null ? newButton.getName() : "";
        String oldParent = currentButton != null ? currentButton.getParent() : "";
        String newParent = newButton != null ? newButton.getParent() : "";
        if (!oldName.equals(newName)) {
            List<ActionButtonModel> oldButtons = getButtons();
            currentButton = newButton;
            ChangeType changeType = ChangeType.SUBMENU_CLOSED;
            if (newParent.equals(oldName)) {
                changeType = ChangeType.SUBMENU_OPENED;
            }
            List<ActionButtonModel> newButtons = getButtons();
            fireButtonsChanged(oldButtons, newButtons, changeType);
        }
    }

    private void fireButtonsChanged(Iterable<ActionButtonModel> oldButtons,
                                    Iterable<ActionButtonModel> newButtons,
                                    ChangeType changeType) {
        // Copied into immutable lists so subscribers get snapshots that later changes to the map
        // cannot alter.
        eventBus.post(new ButtonsChangedEvent(ImmutableList.copyOf(oldButtons), ImmutableList.copyOf(newButtons), changeType));
    }

    private final Comparator<ActionButtonModel> sortBySortOrder = new Comparator<ActionButtonModel>() {
        @Override
        public int compare(ActionButtonModel lhs, ActionButtonModel rhs) {
            // Ascending by sort order; Collections.sort is stable, so ties keep their input order,
            // which comes from HashMap iteration.
            return lhs.getSortOrder() - rhs.getSortOrder();
        }
    };

    /**
     * Kept so updateActions can merge them back in after each rebuild at the top level; they stay
     * null until their setters run.
     */
    private ActionButtonModel whatsNextButton;
    private ActionButtonModel objectivesButton;
    private ActionButtonModel displaySettingsButton;
    @Override
    public void highlightAction(String prompt) {
        // The lookup covers buttons of every level, not only the visible ones. The button is
        // selected now and deselected 4000 ms later on the main looper, and each change posts a
        // ButtonEvent.
        final ActionButtonModel button = buttonMap.get(prompt);
        if (button != null) {
            button.setSelected(true);
            new Handler(controller.getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setSelected(false);
                }
            }, 4000);
        }
    }

    @Override
    public void setWhatsNextHelp(ActionButtonModel whatsNextHelp) {
        // Always stored for later rebuilds, but merged into the current map only when feature bit
        // 1 is set. The set drops an equal model that is already present, while a different model
        // with the same name makes updateButtons throw.
        this.whatsNextButton = whatsNextHelp;
        ImmutableSet.Builder<ActionButtonModel> builder = ImmutableSet.<ActionButtonModel>builder()
                .addAll(buttonMap.values());
        if (controller.getGameType() != null &&
                (controller.getGameType().getSupportedFeatures() & 1) != 0) {
            builder.add(whatsNextHelp);
        }
        ImmutableSet<ActionButtonModel> newButtons = builder.build();
        updateButtons(getButtons(), newButtons, ChangeType.BUTTONS_CHANGED);
    }

    @Override
    public void setObjectiveHelp(ActionButtonModel objectiveHelp) {
        // Same pattern as setWhatsNextHelp, gated on feature bit 2 instead.
        this.objectivesButton = objectiveHelp;
        ImmutableSet.Builder<ActionButtonModel> builder = ImmutableSet.<ActionButtonModel>builder()
                .addAll(buttonMap.values());

        if (controller.getGameType() != null &&
                (controller.getGameType().getSupportedFeatures() & 2) != 0) {
            builder.add(objectiveHelp);
        }
        ImmutableSet<ActionButtonModel> newButtons = builder.build();
        updateButtons(getButtons(), newButtons, ChangeType.BUTTONS_CHANGED);
    }

    @Override
    public void setDisplaySettings(ActionButtonModel displaySettings) {
        // Added without any feature or game-type check, unlike the other two built-in buttons.
        this.displaySettingsButton = displaySettings;
        ImmutableSet<ActionButtonModel> newButtons = ImmutableSet.<ActionButtonModel>builder()
                .addAll(buttonMap.values())
                .add(displaySettings)
                .build();
        updateButtons(getButtons(), newButtons, ChangeType.BUTTONS_CHANGED);
    }

    @Override
    public void navigateToRoot() {
        // Reported as SUBMENU_CLOSED unless already at the top level, in which case no event is
        // posted.
        setCurrentButton(null);
    }
}
