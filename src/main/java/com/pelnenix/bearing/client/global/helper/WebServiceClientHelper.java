/*
 * Singleton that builds the User-Agent once and caches it under the instance lock, while the
 * device id is read from system settings on every call. Both take the application context from
 * ApplicationDelegate.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/** What the app tells the hub about itself on every request: its User-Agent and the device id. */
public final class WebServiceClientHelper {

    private static final String TAG = WebServiceClientHelper.class.getSimpleName();
    /**
     * Created when the class loads; the constructor does no work, so no context is needed yet.
     */
    private static final WebServiceClientHelper INSTANCE = new WebServiceClientHelper();

    private String userAgent;

    private WebServiceClientHelper() {
    }

    public static WebServiceClientHelper getInstance() {
        return INSTANCE;
    }

    /** "<package>/<version> (Android <release>; <model>)". */
    public synchronized String userAgent() {
        // Built on the first call and cached; the method is synchronized so concurrent first calls
        // build it only once.
        if (userAgent == null) {
            Context context = ApplicationDelegate.getContext();
            String version = "unknown";
            // When the package lookup fails, the version stays "unknown" and the header is still
            // built.
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                CCLogger.error(TAG, "userAgent", "package not found", e);
            }
            // Example: package com.example.app at version 2.1 on Android 13 gives
            // "com.example.app/2.1 (Android 13; <model>)".
            userAgent = String.format("%s/%s (Android %s; %s)", context.getPackageName(), version,
                    Build.VERSION.RELEASE, Build.MODEL);
        }
        return userAgent;
    }

    /** The device's ANDROID_ID, or null when it is not known. */
    public String getDeviceUdid() {
        // Not cached: each call queries the content resolver.
        Context context = ApplicationDelegate.getContext();
        return context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
