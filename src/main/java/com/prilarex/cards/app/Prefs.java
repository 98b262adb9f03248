/*
 * Static helpers that wrap Android SharedPreferences, each taking the preferences instance from
 * the caller, reading typed values with fallbacks and writing changes with apply(). Plain values
 * are stored directly, and Intents are stored as URI strings in string sets. Card lists and avatar
 * settings are stored as XML produced through one XmlBindProvider, marshaller and unmarshaller,
 * created lazily and cached in static fields. Several one-time messages store the last version
 * string handled and compare it as a Version to choose a MessageDisplayedStatus. The rating nag
 * combines a victory count, a last-shown time and a rated flag.
 */
package com.prilarex.cards.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.prilarex.android.util.compat.URICompat;
import com.prilarex.cards.R;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.client.ClientConfiguration;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.DeckCustomisationDTO;
import com.prilarex.utils.StandardCharsets;
import com.prilarex.utils.Version;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Provides type-safe access to application preferences.
 */
public class Prefs
{
    public static final String PREF_SERVER_PORT = "server_port";
    public static final int DEFAULT_SERVER_PORT = 8080;
    public static final String PREF_CARD_BACK = "card_back";
    public static final String PREF_BACKGROUND = "background";
    public static final String PREF_LOG_LEVEL = "log_level";
    public static final String PREF_JMDNS_LOG_LEVEL = "jmdns_log_level";
    public static final String PREF_SERVICE_INSTANCE_NAME = "instance_name";
    public static final String PREF_WIFI_HIGH_PERFORMANCE = "wifi_high_performance";
    public static final String PREF_SHOW_CORNER_INDEX_LABELS = "showCornerIndexLabels";
    public static final String PREF_REMOTE_SERVER = "remote_server";
    /**
     * Holds a single URI; the recent-game methods below read and write only the string-set key
     * PREF_PAUSED_GAME_URIS, which keeps one Intent URI per paused game.
     */
    public static final String PREF_LEGACY_PAUSED_GAME_URI = "suspendedGameUri";
    public static final String PREF_PAUSED_GAME_URIS = "suspendedGameUris";
    public static final String PREF_REQUEST_LOG_LEVEL = "request_log_level";
    public static final String PREF_SERVERBROWSER_LOG_LEVEL = "serverbrowser_log_level";
    public static final String PREF_P2P_LOG_LEVEL = "p2p_log_level";
    public static final String PREF_CACHE_HOSTNAMES = "cache_hostnames";
    public static final String PREF_AUTH_PROVIDER = "auth_provider";
    public static final String PREF_ACCOUNT_CATEGORY = "account_category";
    public static final String PREF_ERASE_ACHIEVEMENTS = "erase_achievements";
    public static final String PREF_EXPIRE_SESSION_TOKEN = "expire_session_token";
    public static final String PREF_CLEAR_ACTIVATION = "clear_activation";
    public static final String PREF_TCP_NODELAY = "tcp_nodelay";
    public static final String PREF_ENABLE_CHEATS = "enable_cheats";
    public static final String PREF_DEBUG_DISABLE_WIFI_CHECK = "debug_disable_wifi_check";
    /**
     * These three keys hold the version string recorded when the matching message was last
     * handled, and are compared as Version objects rather than as text.
     */
    public static final String PREF_WHATS_NEW_MESSAGE_VERSION = "whats_new_message_version";
    public static final String PREF_WIFI_MESSAGE_VERSION = "wifi_message_version";
    public static final String PREF_SANDBOX_MESSAGE_VERSION = "sandbox_message_version";
    public static final String PREF_DISPLAYED_RATING_NAG = "rating_nag";
    /**
     * Epoch milliseconds written by didShowRatingNag; when absent it reads as 0, which
     * shouldShowRatingNag treats as never shown.
     */
    public static final String PREF_RATING_NAG_LAST_SHOWN = "rating_nag_last_shown";
    public static final String PREF_VICTORY_COUNT = "victory_count";
    public static final String PREF_RATING_NAG_ALREADY_RATED = "rating_nag_already_rated";
    public static final String PREF_RESET_NAG = "reset_nag";
    public static final String PREF_DEBUG_WEBVIEW = "debug_webview";
    public static final String PREF_SEND_ANONYMOUS_USAGE_STATS = "anonymous_usage_stats";
    public static final String PREF_MUTE_AUDIO = "mute_audio";
    public static final String PREF_DEBUG_RENDERING = "debug_rendering";
    public static final String PREF_MODS_INFO_DIALOG_SHOWN = "mods_info_dialog_shown";
    public static final String PREF_PRIVACY_MESSAGE_VERSION = "privacy_message_version";
    public static final String PREF_ALLOW_SELF_SIGNED_CERTS = "allow_self_signed_certs";
    public static final String PREF_TABLE_MODE_BLURB_SHOWN = "table_mode_blurb_shown";
    public static final String PREF_TEST_SKUS = "debug_test_skus";
    public static final String PREF_GROUP_OWNER_INTENT = "group_owner_intent";
    public static final String PREF_RECOVERY_INTENT = "recovery_intent";
    public static final String PREF_LICENSE_SESSION_ID = "session_id";
    public static final String PREF_LICENSE_SESSION_TOKEN = "session_token";
    public static final String PREF_LICENSE_SESSION_TOKEN_LAST_VALIDATION = "session_token_last_validation";
    public static final String PREF_LICENSE_SESSION_TOKEN_EXPIRY = "session_token_expiry";
    public static final String PREF_LICENSE_ID = "licence_id";
    public static final String PREF_PENDING_IAP_REGISTRATIONS = "iap_registrations";
    public static final String PREF_CONTACTS_PERMISSION_FIRST_REQUEST = "contacts_perm_first_request";
    public static final String PREF_PLAYER_ID = "player_id";
    /**
     * Private, so the name is written only through setPlayerName, which also drops the stored
     * player id and password.
     */
    private static final String PREF_PLAYER_NAME = "player_name";
    public static final String PREF_PLAYER_PASSWORD = "player_password";
    /**
     * These three caches start null and are filled on first use by unmarshaller, marshaller and
     * xmlProvider, then reused by every later call.
     */
    private static XmlMarshaller marshaller;
    private static XmlUnmarshaller unmarshaller;
    private static XmlBindProvider provider;

    /**
     * Holds an AvatarSettingsDTO serialised to XML by putAvatarSettings.
     */
    public static final String PREF_AVATAR_SETTINGS = "avatarSettings";

    /**
     * The host comes from remote_server, or from the default_server string resource when the key
     * is unset, and is always paired with scheme https, port 8443 and no path. If the stored host
     * makes the URI invalid, the default server is used instead, and that fallback ends in a
     * trailing slash.
     */
    public static URI getDefaultRemoteServerRootURI(SharedPreferences prefs) {
        URI remoteServerURI;
        String defaultServer = CardsApplication.getContext().getResources().getString(R.string.default_server);
        String remoteServer = prefs.getString(Prefs.PREF_REMOTE_SERVER, defaultServer);
        try {
            remoteServerURI = new URI("https", null, remoteServer, 8443, null, null, null);
        }
        catch(URISyntaxException ex) {
            remoteServerURI = URI.create("https://" + defaultServer + ":8443/");
        }
        return remoteServerURI;
    }

    public static URI getDefaultRemoteServerAppRootURI(SharedPreferences prefs) {
        // Resolving cards-server/ against the root places the application root one path segment
        // below the server root.
        return URICompat.resolve(getDefaultRemoteServerRootURI(prefs), "cards-server/");
    }

    public static Uri getInviteUri(SharedPreferences prefs, UUID gameId) {
        // The result is the server root plus the path segment invite.html and a gameId query
        // parameter holding the UUID's string form.
        return Uri.parse(getDefaultRemoteServerRootURI(prefs).toASCIIString()).buildUpon().appendPath("invite.html").appendQueryParameter("gameId", gameId.toString()).build();
    }

    public static String getServiceInstanceName(SharedPreferences prefs)
    {
        // BRAND is preferred, and MANUFACTURER is used only when BRAND is null or empty. For brand
        // B, model M and player name P the result is "B M (P)"; an unset name gives "B M ()".
        String mfr = Build.BRAND;
        if (Strings.isNullOrEmpty(mfr)) {
            mfr = Build.MANUFACTURER;
        }
        String model = Build.MODEL;
        String userName = getPlayerName(prefs);
        return Joiner.on(" ").join(mfr, model, "(" + userName + ")");
    }

    /**
     * The stored string is parsed and clamped to the range -1..15. For example "20" gives 15, "-5"
     * gives -1, and an empty or non-numeric value keeps the initial -1.
     */
    public static int getGroupOwnerIntent(SharedPreferences prefs) {
        int ownerIntent = -1;
        String intentString = prefs.getString(PREF_GROUP_OWNER_INTENT, "");
        try {
            ownerIntent = Math.max(-1, Integer.parseInt(intentString));
            ownerIntent = Math.min(ownerIntent, 15);
        }
        catch (NumberFormatException ex) {

        }
        return ownerIntent;
    }

    /**
     * The three outcomes of the version and rating checks. Callers can tell a first showing
     * (NEVER_DISPLAYED) from a repeat after a change (UPDATED_SINCE_LAST_DISPLAYED).
     */
    public enum MessageDisplayedStatus {
        NEVER_DISPLAYED, UPDATED_SINCE_LAST_DISPLAYED, ALREADY_DISPLAYED
    }

    public static MessageDisplayedStatus shouldShowPrivacyMessage(SharedPreferences prefs) {
        String displayedVersionString = prefs.getString(PREF_PRIVACY_MESSAGE_VERSION, "");
        Version lastPrivacyVersion = new Version(CardsApplication.get().getResources().getString(R.string.last_license_update_version));
        // A stored version older than the last_license_update_version resource gives
        // UPDATED_SINCE_LAST_DISPLAYED. With nothing stored, the result is NEVER_DISPLAYED only
        // when that resource version is 0.4.0 or lower; every other case gives ALREADY_DISPLAYED.
        return (!Strings.isNullOrEmpty(displayedVersionString)) && lastPrivacyVersion.compareTo(new Version(displayedVersionString)) > 0 ? MessageDisplayedStatus.UPDATED_SINCE_LAST_DISPLAYED :
                Strings.isNullOrEmpty(displayedVersionString) && lastPrivacyVersion.compareTo(new Version(0, 4, 0)) <= 0 ? MessageDisplayedStatus.NEVER_DISPLAYED :
                        MessageDisplayedStatus.ALREADY_DISPLAYED;
    }

    public static void didShowPrivacyMessage(SharedPreferences prefs) {
        // Records 0.7.15 as the shown version, so shouldShowPrivacyMessage later reports an update
        // only while the resource version is above 0.7.15.
        String clientVersionString = "0.7.15";
        Version clientVersion = new Version(clientVersionString);
        prefs.edit().putString(PREF_PRIVACY_MESSAGE_VERSION, clientVersion.toString()).apply();
    }

    /**
     * Decides whether the sandbox message should be displayed, recording the current client version
     * when it is.
     * @param prefs the application preferences
     * @return true if this message should be displayed, false otherwise.
     */
    public static boolean shouldShowSandboxMessage(SharedPreferences prefs) {
        String displayedVersionString = prefs.getString(PREF_SANDBOX_MESSAGE_VERSION, "");
        Version clientVersion = ClientConfiguration.get().getVersion();
        boolean showMessage;
        // The check itself records the current client version, so a second call for the same
        // version returns false without any separate "did show" call.
        if (Strings.isNullOrEmpty(displayedVersionString) || clientVersion.compareTo(new Version(displayedVersionString)) > 0) {
            prefs.edit().putString(PREF_SANDBOX_MESSAGE_VERSION, clientVersion.toString()).apply();
            showMessage = true;
        } else {
            showMessage = false;
        }
        return showMessage;
    }

    public static MessageDisplayedStatus shouldShowWhatsNewMessage(SharedPreferences prefs) {
        String displayedVersionString = prefs.getString(PREF_WHATS_NEW_MESSAGE_VERSION, "");
        String clientVersionString = "0.7.15";
        Version clientVersion = new Version(clientVersionString);
        // Empty stored value gives NEVER_DISPLAYED, a stored version below 0.7.15 gives
        // UPDATED_SINCE_LAST_DISPLAYED, and an equal or higher stored version gives
        // ALREADY_DISPLAYED.
        return (!Strings.isNullOrEmpty(displayedVersionString)) && clientVersion.compareTo(new Version(displayedVersionString)) > 0 ? MessageDisplayedStatus.UPDATED_SINCE_LAST_DISPLAYED :
                Strings.isNullOrEmpty(displayedVersionString) ? MessageDisplayedStatus.NEVER_DISPLAYED :
                MessageDisplayedStatus.ALREADY_DISPLAYED;
    }

    public static boolean shouldShowWifiMessageVersion(SharedPreferences prefs) {
        String displayedVersionString = prefs.getString(PREF_WIFI_MESSAGE_VERSION, "");
        String clientVersionString = "0.7.15";
        Version clientVersion = new Version(clientVersionString);
        // True when nothing is stored or the stored version is below 0.7.15; once
        // didShowWifiMessage writes 0.7.15, this returns false.
        return (Strings.isNullOrEmpty(displayedVersionString)) || clientVersion.compareTo(new Version(displayedVersionString)) > 0;
    }

    public static void didShowWifiMessage(SharedPreferences prefs) {
        prefs.edit().putString(PREF_WIFI_MESSAGE_VERSION, "0.7.15").apply();
    }

    public static void didShowWhatsNewMessage(SharedPreferences prefs) {
        prefs.edit().putString(PREF_WHATS_NEW_MESSAGE_VERSION, "0.7.15").apply();
    }

    /**
     * Concatenates every whatsnew asset whose version is newer than the stored what's-new version,
     * or every asset when none is stored. The stored value is read here, so calling
     * didShowWhatsNewMessage first would exclude every asset up to 0.7.15. Returns an empty string
     * when nothing qualifies.
     */
    public static String getWhatsNewMessage(SharedPreferences prefs, Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        String[] whatsNewFiles = assetManager.list("whatsnew");
        // Reverse natural ordering puts the newest version first in the output. Two files that
        // parse to the same version keep only the one read last.
        SortedMap<Version, String> messageMap = new TreeMap<Version, String>(Ordering.natural().reverse());
        String versionString = prefs.getString(PREF_WHATS_NEW_MESSAGE_VERSION, "");
        Version lastVersion = Strings.isNullOrEmpty(versionString) ? null : new Version(versionString);

        for (String whatsNewFile : whatsNewFiles) {
            String versionName = new File(whatsNewFile).getName();
            // Everything before the last dot is parsed as the version, so an asset named
            // 0.7.15.txt yields Version 0.7.15.
            versionName = versionName.substring(0, whatsNewFile.lastIndexOf('.'));
            Version version = new Version(versionName);
            if (lastVersion == null || version.compareTo(lastVersion) > 0) {
                InputStream is = assetManager.open("whatsnew/" + whatsNewFile);
                try {
                    byte[] bytes = ByteStreams.toByteArray(is);
                    String message = new String(bytes, StandardCharsets.UTF_8);
                    messageMap.put(version, message);
                }
                finally {
                    // Closing in finally releases the asset stream even when reading fails and the
                    // IOException propagates.
                    is.close();
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String message: messageMap.values()) {
            // Each message is followed by a newline, including the last one.
            sb.append(message).append("\n");
        }
        return sb.toString();
    }

    public static boolean isDebugRenderingEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_DEBUG_RENDERING, false);
    }

    public static boolean getSendAnonymousUsageStats(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_SEND_ANONYMOUS_USAGE_STATS, false);
    }

    public static void setSendAnonymousUsageStats(SharedPreferences prefs, boolean newValue) {
        prefs.edit().putBoolean(PREF_SEND_ANONYMOUS_USAGE_STATS, newValue).apply();
    }

    public static int getWifiLockMode(SharedPreferences prefs)
    {
        // With the high-performance preference off or unset, the lock mode is WIFI_MODE_FULL.
        return prefs.getBoolean(PREF_WIFI_HIGH_PERFORMANCE, false) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
    }

    /**
     * 14 days × 86,400,000 ms = 1,209,600,000 ms; casting 14 to long first makes the whole product
     * long arithmetic.
     */
    private static final long RATING_NAG_INTERVAL_MS = (long)14*24*60*60*1000;
    private static final int RATING_NAG_VICTORY_COUNT_THRESHOLD = 7;

    public static void resetRatingNag(SharedPreferences prefs) {
        // Clearing the count, rated flag and last-shown time returns shouldShowRatingNag to its
        // starting state of zero victories and never shown.
        prefs.edit().remove(PREF_RESET_NAG).remove(PREF_VICTORY_COUNT).remove(PREF_RATING_NAG_ALREADY_RATED).remove(PREF_RATING_NAG_LAST_SHOWN).apply();
    }

    public static int bumpVictoryCount(SharedPreferences prefs) {
        int victoryCount = prefs.getInt(PREF_VICTORY_COUNT, 0);
        // Pre-increment stores and returns the new count, so the first victory yields 1.
        prefs.edit().putInt(PREF_VICTORY_COUNT, ++victoryCount).apply();
        return victoryCount;
    }

    /**
     * The nag is suppressed when the user has rated, when fewer than 14 days have passed since it
     * was last shown, or when victories are below 7. It can first appear only when the count is
     * exactly 7; a count already above 7 with no showing sets the rated flag permanently.
     */
    public static MessageDisplayedStatus shouldShowRatingNag(SharedPreferences prefs)
    {
        long lastShownMs = prefs.getLong(PREF_RATING_NAG_LAST_SHOWN, 0);
        // If the victory threshold is already exceeded but the nag has never been shown,
        // treat the nag as already rated.
        int victoryCount = prefs.getInt(PREF_VICTORY_COUNT, 0);
        MessageDisplayedStatus displayStatus;
        // For example 8 victories with last-shown 0 writes the rated flag, and every later call
        // then returns ALREADY_DISPLAYED until resetRatingNag.
        if (victoryCount > RATING_NAG_VICTORY_COUNT_THRESHOLD && lastShownMs == 0) {
            prefs.edit().putBoolean(PREF_RATING_NAG_ALREADY_RATED, true).apply();
            displayStatus = MessageDisplayedStatus.ALREADY_DISPLAYED;
        }
        else {
            if (prefs.getBoolean(PREF_RATING_NAG_ALREADY_RATED, false)) {
                displayStatus = MessageDisplayedStatus.ALREADY_DISPLAYED;
            }
            else {
                long currentMs = new Date().getTime();
                // With lastShownMs 0 the eligibility time is 1,209,600,000 ms after the epoch,
                // already past on any real clock, so a never-shown nag passes this test.
                long nextEligibilityTimeMs = lastShownMs + RATING_NAG_INTERVAL_MS;

                if (nextEligibilityTimeMs > currentMs) {
                    displayStatus = MessageDisplayedStatus.ALREADY_DISPLAYED;
                } else {
                    if (victoryCount < RATING_NAG_VICTORY_COUNT_THRESHOLD) {
                        // The analytics event is sent on every check made below the threshold once
                        // the interval has passed.
                        CardsApplication.getAnalytics().sendEvent(Category.RATING_DIALOG, Action.VICTORY_SHOWN, 1);
                        // Haven't met the threshold yet so don't show a message
                        displayStatus = MessageDisplayedStatus.ALREADY_DISPLAYED;
                    } else {
                        // A never-shown nag (count exactly 7) gives NEVER_DISPLAYED; a repeat
                        // after 14 days with at least 7 victories gives
                        // UPDATED_SINCE_LAST_DISPLAYED.
                        displayStatus = lastShownMs == 0 ? MessageDisplayedStatus.NEVER_DISPLAYED : MessageDisplayedStatus.UPDATED_SINCE_LAST_DISPLAYED;
                    }
                }
            }
        }
        return displayStatus;
    }

    public static void didShowRatingNag(SharedPreferences prefs) {
        // Storing the current time starts the 14-day wait checked in shouldShowRatingNag.
        prefs.edit().putLong(PREF_RATING_NAG_LAST_SHOWN, new Date().getTime()).apply();
    }

    public static void setRatingNagRated(SharedPreferences prefs) {
        prefs.edit().putBoolean(PREF_RATING_NAG_ALREADY_RATED, true).apply();
    }

    /**
     * A random UUID is created and stored on first use, so later calls return the same id until
     * setPlayerName removes it.
     */
    public static UUID getPlayerId(SharedPreferences prefs) {
        String playerId = prefs.getString(PREF_PLAYER_ID, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_PLAYER_ID, playerId).apply();
        }
        return UUID.fromString(playerId);
    }

    public static String getPlayerName(SharedPreferences prefs) {
        return prefs.getString(PREF_PLAYER_NAME, "");
    }

    public static void setPlayerName(SharedPreferences prefs, String playerName) {
        // Changing the name also removes the player id and password, so the next getPlayerId call
        // creates a new UUID.
        prefs.edit().putString(PREF_PLAYER_NAME, playerName).remove(PREF_PLAYER_ID).remove(PREF_PLAYER_PASSWORD).apply();
    }

    public static String getPlayerPassword(SharedPreferences prefs) {
        // Returns null when no password is stored.
        return prefs.getString(PREF_PLAYER_PASSWORD, null);
    }

    public static void setPlayerPassword(SharedPreferences prefs, String playerPassword) {
        prefs.edit().putString(PREF_PLAYER_PASSWORD, playerPassword).apply();
    }

    /**
     * The setting is stored as a string and parsed here; null, empty or non-numeric text gives
     * defaultValue, so "12" yields 12 and "abc" yields the default.
     */
    public static int getIntPref(SharedPreferences prefs, String name, int defaultValue)
    {
        String s = prefs.getString(name, null);
        int v = defaultValue;
        try {
            if (!Strings.isNullOrEmpty(s)) {
                v = Integer.valueOf(s);
            }
        }
        catch (NumberFormatException ex) {
            // Fall back to the default value.
        }
        return v;
    }

    /**
     * Null or empty input, a root element other than DeckCustomisationDTO, or a binding error
     * (which is logged) all give Collections.emptyList(), which cannot be modified.
     */
    public static List<CardDTO> unmarshalCardList(String excludedCards) {
        try {
            if (!Strings.isNullOrEmpty(excludedCards)) {
                Object obj = unmarshaller(CardsApplication.getContext()).unmarshal(new StringReader(excludedCards));
                if (obj instanceof DeckCustomisationDTO) {
                    return ((DeckCustomisationDTO)obj).getExcludedCards();
                }
            }
        } catch (XmlBindException ex) {
            Logger.getLogger(Prefs.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Collections.emptyList();
    }

    /**
     * Wraps the list in a DeckCustomisationDTO so the XML has the root element unmarshalCardList
     * expects. A binding failure returns "", which unmarshalCardList reads back as an empty list.
     */
    public static String marshalCardList(List<CardDTO> cardList) {
        try {
            StringWriter excludeCardSettingWriter = new StringWriter();
            DeckCustomisationDTO deckCustomisation = new DeckCustomisationDTO();
            deckCustomisation.setExcludedCards(cardList);
            marshaller(CardsApplication.getContext()).marshal(deckCustomisation, excludeCardSettingWriter);
            return excludeCardSettingWriter.toString();
        } catch (XmlBindException ex) {
            Logger.getLogger(Prefs.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * The key is chosen by the caller, so several card lists can be stored under different keys in
     * the same XML format.
     */
    public static List<CardDTO> getCardListSetting(SharedPreferences prefs, String pref) {
        String excludedCards = prefs.getString(pref, null);
        return unmarshalCardList(excludedCards);
    }

    public static void putCardListSetting(SharedPreferences prefs, String pref, List<CardDTO> cards) {
        prefs.edit().putString(pref, marshalCardList(cards)).apply();
    }

    /**
     * A missing or empty value, or a binding error (which is logged), yields a freshly constructed
     * AvatarSettingsDTO instead of null.
     */
    public static AvatarSettingsDTO getAvatarSettings(SharedPreferences prefs) {
        AvatarSettingsDTO avatarSettings;
        String avatarSettingsString = prefs.getString(PREF_AVATAR_SETTINGS, null);
        try {
            if (!Strings.isNullOrEmpty(avatarSettingsString)) {
                avatarSettings = (AvatarSettingsDTO) unmarshaller(CardsApplication.getContext()).unmarshal(new StringReader(avatarSettingsString));
            } else {
                avatarSettings = new AvatarSettingsDTO();
            }
        }
        catch (XmlBindException ex) {
            Logger.getLogger(Prefs.class.getName()).log(Level.SEVERE, null, ex);
            avatarSettings = new AvatarSettingsDTO();
        }
        return avatarSettings;
    }

    public static void putAvatarSettings(SharedPreferences prefs, AvatarSettingsDTO avatarSettings) {
        // When marshalling fails, the error is logged and the previously stored value is left in
        // place.
        try {
            StringWriter avatarSettingsWriter = new StringWriter();
            marshaller(CardsApplication.getContext()).marshal(avatarSettings, avatarSettingsWriter);
            prefs.edit().putString(PREF_AVATAR_SETTINGS, avatarSettingsWriter.toString()).apply();
        }
        catch (XmlBindException ex) {
            Logger.getLogger(Prefs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Read-modify-write of the whole set: if any stored entry fails to parse, getIntents throws
     * before setIntents runs, so nothing is written.
     */
    public static void addIntent(SharedPreferences prefs, String prefKey, Intent intentToAdd) throws URISyntaxException {
        Set<Intent> pendingRegistrations = getIntents(prefs, prefKey);
        pendingRegistrations.add(intentToAdd);
        setIntents(prefs, prefKey, pendingRegistrations);
    }

    public static void removeIntent(SharedPreferences prefs, String prefKey, Intent intentToRemove) throws URISyntaxException {
        Set<Intent> pendingRegistrations = getIntents(prefs, prefKey);
        pendingRegistrations.remove(intentToRemove);
        setIntents(prefs, prefKey, pendingRegistrations);
    }

    public static Set<Intent> getIntents(SharedPreferences prefs, String prefKey) throws URISyntaxException {
        // A missing key yields an empty set. Each entry is parsed with the same flags (0) that
        // setIntents uses for toUri, and the result is a new HashSet the caller may change.
        Set<String> intentStringSet = prefs.getStringSet(prefKey, Collections.EMPTY_SET);
        Set<Intent> intentSet = Sets.newHashSet();
        for (String intentString: intentStringSet) {
            intentSet.add(Intent.parseUri(intentString, 0));
        }
        return intentSet;
    }

    private static void setIntents(SharedPreferences prefs, String prefKey, Set<Intent> intents) {
        // A fresh set is built and stored, rather than the set returned by getStringSet being
        // changed in place, which SharedPreferences does not allow.
        Set<String> intentStrings = Sets.newHashSet();
        for (Intent intent: intents) {
            intentStrings.add(intent.toUri(0));
        }
        prefs.edit().putStringSet(prefKey, intentStrings).apply();
    }

    /**
     * Checked exceptions from creating the unmarshaller are wrapped in XmlBindException, so
     * callers handle a single exception type.
     */
    private static XmlUnmarshaller unmarshaller(Context context) throws XmlBindException {
        if (unmarshaller == null) {
            try {
                unmarshaller = xmlProvider(context).createUnmarshaller();
            }
            catch (IOException|ParserConfigurationException|ClassNotFoundException ex) {
                throw new XmlBindException(ex);
            }
        }
        return unmarshaller;
    }

    private static XmlMarshaller marshaller(Context context) throws XmlBindException {
        if (marshaller == null) {
            marshaller = xmlProvider(context).createMarshaller();
        }
        return marshaller;
    }

    /**
     * The first XmlBindProvider found by ServiceLoader with the context's class loader is
     * initialised once with ClientService.CARDS_REST_PACKAGES. The marshaller and unmarshaller are
     * both created from it; if no provider is registered, next() throws NoSuchElementException.
     */
    private static XmlBindProvider xmlProvider(Context context) throws XmlBindException {
        if (provider == null) {
            provider = ServiceLoader.load(XmlBindProvider.class, context.getClassLoader()).iterator().next();
            provider.init(context.getClassLoader(), ClientService.CARDS_REST_PACKAGES);
        }
        return provider;
    }

    public static void removeRecentGame(SharedPreferences prefs, final UUID gameId) {
        Set<String> oldUris = prefs.getStringSet(PREF_PAUSED_GAME_URIS, Collections.<String>emptySet());

        Predicate<String> withId = new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                boolean matches = false;
                try {
                    Intent intent = Intent.parseUri(input, 0);
                    // An entry matches when the game id taken from its parsed Intent equals the
                    // given id.
                    matches = gameId.equals(GamePlayActivity.gameId(intent));
                } catch (URISyntaxException e) {
                    // Invalid URIs are treated as not matching
                }
                return matches;
            }
        };
        // Entries that match are dropped and all others are kept, including ones that fail to
        // parse. A missing key writes an empty set.
        prefs.edit().putStringSet(PREF_PAUSED_GAME_URIS, Sets.filter(oldUris, Predicates.not(withId))).apply();
    }

    /**
     * Rebuilds the stored set as a map keyed by game id, so at most one Intent URI per game
     * survives. Entries that fail to parse are logged and dropped, because the whole set is
     * rewritten.
     */
    public static void addRecentGame(SharedPreferences prefs, Intent intent) {
        Set<String> oldUris = prefs.getStringSet(PREF_PAUSED_GAME_URIS, Collections.<String>emptySet());
        Map<UUID, Intent> gameMap = Maps.newHashMap();
        for (String uri : oldUris) {
            try {
                Intent oldIntent = Intent.parseUri(uri, 0);
                gameMap.put(GamePlayActivity.gameId(oldIntent), oldIntent);
            } catch (URISyntaxException ex) {
                Logger.getLogger(Prefs.class.getName()).log(Level.WARNING, "Invalid game URI", ex);
                // Continue - we will be overwriting the whole set of uris
            }
        }
        UUID gameId = GamePlayActivity.gameId(intent);
        // If there's already an intent for this game, then only store the new one if it has a later timestamp.
        Intent oldIntent = gameMap.get(gameId);
        Date oldTimestamp = oldIntent == null ? null : GamePlayActivity.timestamp(oldIntent);
        Date newTimestamp = GamePlayActivity.timestamp(intent);

        // The new Intent replaces an existing one for the same game unless both timestamps are
        // present and the new one is not later. For example, an old 10:00 with a new 09:00 (or an
        // equal time) keeps the old entry, while a missing timestamp on either side stores the new
        // one.
        if (oldTimestamp == null || newTimestamp == null ||  newTimestamp.compareTo(oldTimestamp) > 0) {
            gameMap.put(gameId, intent);
        }
        ImmutableSet.Builder<String> uriSetBuilder = ImmutableSet.builder();
        for (Intent gameIntent: gameMap.values()) {
            uriSetBuilder.add(gameIntent.toUri(0));
        }
        // The set is rebuilt from the map values with the same toUri(0) flags that parseUri(…, 0)
        // reads above.
        prefs.edit().putStringSet(PREF_PAUSED_GAME_URIS, uriSetBuilder.build()).apply();
    }
}
