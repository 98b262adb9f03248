/*
 * Declares the fixed set of analytics category names, each made through the private constructor so
 * these constants are the only categories. A category's name becomes the event category text when
 * GoogleAnalyticsImpl sends an event.
 */
package com.prilarex.cards.app.analytics;

import com.prilarex.utils.analytics.AbstractCategory;

/**
 * Constants for the {@link AbstractCategory}'s used by the Cards application
 */
public class Category extends AbstractCategory {
    /**
     * Private, so no categories exist beyond the constants below.
     */
    private Category(String name) {
        super(name);
    }

    public static final Category GAME_NET_TYPE = new Category("Network type");
    public static final Category SEND_INVITES = new Category("Send Invite");
    public static final Category RECEIVE_INVITES = new Category("Receive Invite");
    public static final Category START_GAME = new Category("Start Game");
    public static final Category GAME_ACTION = new Category("Game Action");
    public static final Category P2P = new Category("P2P");
    public static final Category RATING_DIALOG = new Category("Rating Dialog");
    public static final Category PROMO_BUTTON = new Category("Promo Button");
    public static final Category UPDATE_BUTTON = new Category("Update Button");
    public static final Category GAME_UNLOCK_BUTTON = new Category("Unlock Game Button");
    public static final Category IAP_PURCHASE_OK = new Category("IAP Ok Button");
    public static final Category IAP_PURCHASE = new Category("IAP Purchase");
    public static final Category ACTIVITY = new Category("Activity");
    public static final Category ANALYTICS_DIALOG = new Category("Analytics Dialog");
    public static final Category DIALOG = new Category("Dialog");
    public static final Category PERMISSION = new Category("Permission");
    /**
     * Paired with Action.MESSAGE by GoogleAnalyticsImpl.sendMessage for every logged message.
     */
    public static final Category LOG = new Category("Log");
    public static final Category DECK_INSTALL_BUTTON = new Category("Install Deck");
    public static final Category DECK_REMOVE_BUTTON = new Category("Remove Deck");
    public static final Category MODS_BUTTON = new Category("Mods Button");
}
