package com.pelnenix.bearing.client.notifications.push;

/** Told the device's push token once the push service has issued it. */
public interface PushTokenCallback {
    void onTokenReady(String pushToken);
}
