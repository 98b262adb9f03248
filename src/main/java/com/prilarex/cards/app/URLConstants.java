package com.prilarex.cards.app;

public class URLConstants {
    /**
     * Each constant is a file URL for a static HTML page bundled in the app's assets, for loading
     * into a WebView.
     */
    public static final String WIFI_NEEDED_FOR_PLAYERS_TO_JOIN_MESSAGE = "file:///android_asset/static/wifiNeededForPlayersToJoin.html";
    public static final String WIFI_NEEDED_TO_JOIN_MESSAGE = "file:///android_asset/static/wifiNeededToJoin.html";
    public static final String WIFI_NOT_ENABLED_MESSAGE = "file:///android_asset/static/wifiNotEnabledMessage.html";
    public static final String INFORMATION_NOT_AVAILABLE_MESSAGE = "file:///android_asset/static/informationNotAvailable.html";
    public static final String MOBILE_DATA_WARNING_MESSAGE = "file:///android_asset/static/mobileDataWarning.html";
    public static final String HELP_CONNECTING_MESSAGE = "file:///android_asset/static/helpConnecting.html";
}
