package com.pelnenix.bearing.client.account;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.User;

/** The user's sign-in state. */
public final class AuthenticationHelper {

    private AuthenticationHelper() {
    }

    /** True when the user holds an access token from the hub. */
    public static boolean isAuthenticated() {
        return !TextUtils.isEmpty(User.getInstance().getAccessToken());
    }
}
