/*
 * Maps the app setting to a requested orientation for the given activity; unknown or missing
 * values give SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.model.AppSetting;

/** Applies the app setting "lockScreenOrientation" ("portrait" or "landscape"; anything else: free). */
public final class ScreenLocker {

    private ScreenLocker() {
    }

    public static void updateLockState(Activity activity) {
        String lock = AppSetting.settingValueForName("lockScreenOrientation");
        int orientation = "portrait".equals(lock) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : "landscape".equals(lock) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // The call is skipped when the requested orientation already matches.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
