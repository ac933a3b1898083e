package com.pelnenix.bearing.client.notifications.push;

/** The push service as the app uses it: a device token, and listening for the pushes sent to it. */
public interface PushProvider {

    /** A token was issued to this device. */
    boolean isRegistered();

    /** Asks the service for a token; the callback gets it on the main thread. */
    void register(PushTokenCallback callback);

    void startListening();

    void stopListening();

    /** The user's setting. */
    boolean isPushEnabled();
}
