package com.pelnenix.bearing.client.navigation.access;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;

/** Sends the user of a screen that needs a signed-in user to the login page (nx://login). */
public class AccessHandler {

    private final Fragment fragment;

    public AccessHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the login page when forced or when nobody is signed in, then runs onRedirect. Returns whether it
     * redirected. The login page reads no extras, so nxUrlAfterLogin and extras are not passed on.
     */
    public boolean redirectToLoginPage(boolean force, String nxUrlAfterLogin, Bundle extras, Runnable onRedirect) {
        if (fragment.getActivity() == null || (!force && AuthenticationHelper.isAuthenticated())) {
            return false;
        }
        AuthenticationHelper.openLoginPage(fragment.getActivity(), null);
        if (onRedirect != null) {
            onRedirect.run();
        }
        return true;
    }
}
