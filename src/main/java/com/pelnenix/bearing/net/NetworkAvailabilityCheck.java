/*
 * Reports whether the application context gives a ConnectivityManager whose active network is
 * connected; a missing context, manager or network all mean offline.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/** Whether the device has a connected network, as ConnectivityManager reports it. */
public final class NetworkAvailabilityCheck {

    private NetworkAvailabilityCheck() {
    }

    public static boolean isNetworkAvailable() {
        Context context = ApplicationDelegate.getContext();
        // Without a context there is no manager, which reads as offline.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Gives the same answer as isNetworkAvailable.
     */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }
}
