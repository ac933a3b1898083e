/*
 * Stand-in for the push messaging service (a cloud push delivery, which cannot be had here): it issues
 * device tokens and delivers data messages sent to a token to the app that listens under it, in process.
 */
package com.pelnenix.stubs.push;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Tokens and delivery of data messages ("key" → "value") to the listening device. */
public final class PushDelivery {

    private static final PushDelivery INSTANCE = new PushDelivery();
    private final Map<String, Consumer<Map<String, String>>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static PushDelivery getInstance() {
        return INSTANCE;
    }

    /** Issues a new token, answered on the service's thread. */
    public void requestToken(Consumer<String> callback) {
        worker.execute(() -> callback.accept("push-" + UUID.randomUUID()));
    }

    public void listen(String token, Consumer<Map<String, String>> listener) {
        if (token != null) {
            listeners.put(token, listener);
        }
    }

    public void stopListening(String token) {
        if (token != null) {
            listeners.remove(token);
        }
    }

    /** Delivers the message to the device listening under the token; false when none listens. */
    public boolean send(String token, Map<String, String> data) {
        Consumer<Map<String, String>> listener = token == null ? null : listeners.get(token);
        if (listener != null) {
            listener.accept(data);
        }
        return listener != null;
    }
}
