/*
 * Sets the support action bar's elevation either from the toolbar_elevation dimension or to zero.
 * Activities that are not an AppCompatActivity, or that have no support action bar, are left
 * unchanged.
 */
package com.pelnenix.bearing.client.util;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;

public final class ElevationUtility {

    private ElevationUtility() {
    }

    /** Shows or removes the shadow under the screen's action bar. */
    public static void setToolbarElevation(Activity activity, boolean elevated) {
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(elevated ? activity.getResources().getDimension(R.dimen.toolbar_elevation) : 0f);
        }
    }
}
