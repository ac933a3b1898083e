/*
 * Implements PushProvider over the PushDelivery singleton. Registration means a push token is
 * stored in preferences. The token callback and each incoming push are reposted to the main
 * thread. Listening is keyed by the stored token, so startListening and stopListening use whatever
 * token preferences hold at the time of the call.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.stubs.push.PushDelivery;

import java.util.Map;

/** The app's push provider over the device's push delivery; pushes go to the app's push manager. */
public class DevicePushProvider implements PushProvider {

    @Override
    public boolean isRegistered() {
        return !TextUtils.isEmpty(PreferencesHelper.getPushToken());
    }

    @Override
    public void register(final PushTokenCallback callback) {
        PushDelivery.getInstance().requestToken(token -> new Handler(Looper.getMainLooper()).post(() -> callback.onTokenReady(token)));
    }

    @Override
    public void startListening() {
        // Each push's string map is copied key by key into a Bundle, because the shared push
        // manager takes a Bundle.
        PushDelivery.getInstance().listen(PreferencesHelper.getPushToken(), data -> new Handler(Looper.getMainLooper()).post(() -> {
            Bundle push = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                push.putString(entry.getKey(), entry.getValue());
            }
            NotificationSyncHelper.getPushNotificationManager().onPushReceived(push);
        }));
    }

    @Override
    public void stopListening() {
        PushDelivery.getInstance().stopListening(PreferencesHelper.getPushToken());
    }

    /** Push is on unless the app runs in screenshot mode. */
    @Override
    public boolean isPushEnabled() {
        return !PreferencesHelper.getIsScreenshotMode();
    }
}
