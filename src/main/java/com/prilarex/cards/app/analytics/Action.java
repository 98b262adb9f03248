/*
 * Declares the fixed set of analytics action names the app can report. They are singleton
 * instances made only through the private constructor, so no other action can be created. Each
 * instance's name is the text sent as the event action; for example, sendMessage in
 * GoogleAnalyticsImpl sends MESSAGE. The two label constants are plain strings for event labels
 * rather than actions.
 */
package com.prilarex.cards.app.analytics;

import com.prilarex.utils.analytics.AbstractAction;

/**
 * Defines the {@link AbstractAction} names for the Cards application.
 */
public class Action extends AbstractAction {
    /**
     * Private, so the constants below are the only instances.
     */
    private Action(String name) {
        super(name);
    }

    public static final Action CLICKED = new Action("Clicked");
    public static final Action NET_TYPE_INTERENET = new Action("Internet");
    public static final Action NET_TYPE_P2P = new Action("P2P");
    public static final Action NET_TYPE_SINGLE_PLAYER = new Action("Single Player");
    public static final Action RECEIVE_INVITE = new Action("Receive Invite");
    public static final Action START_GAME = new Action("Start Game");
    public static final Action RESTART_GAME = new Action("Restart Game");
    public static final Action SHOW_OBJECTIVE_HELP = new Action("Show Objective Help");
    public static final Action SHOW_WHATS_NEXT_HELP = new Action("Show Whats Next Help");
    public static final Action P2P_RETRY_CLICKED = new Action("Retry clicked");
    public static final Action P2P_FAILED = new Action("Failed Event");
    public static final Action RATING_RATE = new Action("Rate");

    public static final Action RATING_SHOWN = new Action("Rating Shown");
    public static final Action VICTORY_SHOWN = new Action("Victory Shown");
    public static final Action COMPLETED = new Action("Completed");
    public static final Action STARTED = new Action("Started");
    public static final Action OK = new Action("OK");
    public static final Action CANCEL = new Action("Cancel");
    public static final Action SHOWN = new Action("Shown");
    public static final Action GRANTED = new Action("Granted");
    public static final Action DENIED = new Action("Denied");
    public static final Action MESSAGE = new Action("Message");
    /**
     * Plain strings rather than Action instances; they go into an event's label field.
     */
    public static final String LABEL_CONTACT_PERMISSIONS = "contactPermissions";
    public static final String LABEL_DIALOG_CONTACT_PERMISSIONS_RATIONALE = "contactPermissionsRationale";
}
