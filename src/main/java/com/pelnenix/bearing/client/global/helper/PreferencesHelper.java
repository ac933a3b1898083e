package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.PushNotification;

import java.util.HashSet;
import java.util.Set;

/** The app's stored preferences, one getter and setter per value. */
public final class PreferencesHelper {

    private static final String PREFERENCES = "bearing_preferences";
    private static final String SCREENSHOT_MODE = "screenshot_mode";
    private static final String SCREENSHOT_NX_URL = "screenshot_nx_url";
    private static final String EVENT_OPENED_BEFORE = "event_opened_before_";
    private static final String BANNER_INDEX = "current_banner_index_";
    private static final String EVENT_DATA_CENTER = "event_data_center_";
    private static final String PUSH_TOKEN = "push_token";
    private static final String HUB_BASE_URL = "hub_base_url";
    private static final String PUBNUB_ORIGIN = "pubnub_origin";
    private static final String PLAYER_SETTINGS_UPDATED = "player_settings_updated_";
    private static final String LAST_PUSH = "last_push_notification_";
    private static final String PUSH_SUBSCRIPTIONS = "push_subscribed_events";
    private static final String PUSH_SUBSCRIPTIONS_SENT = "push_subscriptions_sent";

    private PreferencesHelper() {
    }

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setIsScreenshotMode(boolean screenshotMode) {
        preferences().edit().putBoolean(SCREENSHOT_MODE, screenshotMode).apply();
    }

    public static boolean getIsScreenshotMode() {
        return preferences().getBoolean(SCREENSHOT_MODE, false);
    }

    public static void setScreenshotNxUrl(String nxUrl) {
        preferences().edit().putString(SCREENSHOT_NX_URL, nxUrl).apply();
    }

    public static boolean hasEventOpenedBefore(String eventOid) {
        return preferences().getBoolean(EVENT_OPENED_BEFORE + eventOid, false);
    }

    public static void setHasEventOpenedBefore(String eventOid, boolean opened) {
        preferences().edit().putBoolean(EVENT_OPENED_BEFORE + eventOid, opened).apply();
    }

    public static int getCurrentBannerIndexForEvent(String eventOid) {
        return preferences().getInt(BANNER_INDEX + eventOid, 0);
    }

    public static void setCurrentBannerIndexForEvent(String eventOid, int index) {
        preferences().edit().putInt(BANNER_INDEX + eventOid, index).apply();
    }

    /** The data center that serves the event, or null when none is stored. */
    public static String getEventDataCenter(String eventOid) {
        return preferences().getString(EVENT_DATA_CENTER + eventOid, null);
    }

    public static void setEventDataCenter(String eventOid, String dataCenter) {
        preferences().edit().putString(EVENT_DATA_CENTER + eventOid, dataCenter).apply();
    }

    /** Keeps the event's last push as the JSON of {@link PushNotification#toString()}. */
    public static void setLastPushNotification(String eventOid, PushNotification pushNotification) {
        preferences().edit().putString(LAST_PUSH + eventOid, pushNotification.toString()).apply();
    }

    /** The events whose pushes this device asked for. */
    public static Set<String> getPushSubscriptions() {
        return new HashSet<>(preferences().getStringSet(PUSH_SUBSCRIPTIONS, new HashSet<String>()));
    }

    public static void setPushSubscriptions(Set<String> eventOids) {
        preferences().edit().putStringSet(PUSH_SUBSCRIPTIONS, new HashSet<>(eventOids)).apply();
    }

    /** Whether the subscriptions were ever sent to the hub. */
    public static boolean getPushSubscriptionsSent() {
        return preferences().getBoolean(PUSH_SUBSCRIPTIONS_SENT, false);
    }

    public static void setPushSubscriptionsSent(boolean sent) {
        preferences().edit().putBoolean(PUSH_SUBSCRIPTIONS_SENT, sent).apply();
    }

    public static void setPushToken(String token) {
        preferences().edit().putString(PUSH_TOKEN, token).apply();
    }

    public static String getPushToken() {
        return preferences().getString(PUSH_TOKEN, null);
    }

    /** The hub's default base URL, or null when none is stored (the string resource then applies). */
    public static String getHubBaseUrl() {
        return preferences().getString(HUB_BASE_URL, null);
    }

    public static void setHubBaseUrl(String baseUrl) {
        preferences().edit().putString(HUB_BASE_URL, baseUrl).apply();
    }

    /** The host[:port] of the realtime messaging service, or null when none is stored (the string resource then applies). */
    public static String getPubnubOrigin() {
        return preferences().getString(PUBNUB_ORIGIN, null);
    }

    public static void setPubnubOrigin(String origin) {
        preferences().edit().putString(PUBNUB_ORIGIN, origin).apply();
    }

    /** The base URL stored for a data center, or null. */
    public static String getHubBaseUrl(String dataCenter) {
        return preferences().getString(HUB_BASE_URL + "_" + dataCenter, null);
    }

    public static void setHubBaseUrl(String dataCenter, String baseUrl) {
        preferences().edit().putString(HUB_BASE_URL + "_" + dataCenter, baseUrl).apply();
    }

    /** Whether the event's game player settings changed here and the game server does not have them yet. */
    public static boolean havePlayerSettingsBeenUpdated(String eventOid) {
        return preferences().getBoolean(PLAYER_SETTINGS_UPDATED + eventOid, false);
    }

    public static void setPlayerSettingsUpdated(String eventOid, boolean updated) {
        preferences().edit().putBoolean(PLAYER_SETTINGS_UPDATED + eventOid, updated).apply();
    }
}
