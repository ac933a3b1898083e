package com.pelnenix.bearing.client.account;

import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Asks the hub, while online, whether the user's access token still holds; one it refuses is dropped. */
public final class CheckAccessTokenExpiry {

    private static final Executor CHECKS = Executors.newSingleThreadExecutor();

    private CheckAccessTokenExpiry() {
    }

    public static void checkWhileOnline() {
        if (NetworkAvailabilityCheck.isNetworkAvailable() && AuthenticationHelper.isAuthenticated()) {
            CHECKS.execute(() -> User.getInstance().updateSynchronously());
        }
    }
}
