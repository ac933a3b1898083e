package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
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
     * Opens the login page when forced or when nobody is signed in, with the nx URL to open after it and
     * any extras; then runs onRedirect. Returns whether it redirected.
     */
    public boolean redirectToLoginPage(boolean force, String nxUrlAfterLogin, Bundle extras, Runnable onRedirect) {
        if (fragment.getActivity() == null || (!force && AuthenticationHelper.isAuthenticated())) {
            return false;
        }
        Intent login = new IntentBuilder().buildBaseActivityIntentFromNxUrl(fragment.getActivity(), "nx://login");
        if (nxUrlAfterLogin != null) {
            login.putExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT, nxUrlAfterLogin);
        }
        if (extras != null) {
            login.putExtras(extras);
        }
        fragment.startActivity(login);
        if (onRedirect != null) {
            onRedirect.run();
        }
        return true;
    }
}
