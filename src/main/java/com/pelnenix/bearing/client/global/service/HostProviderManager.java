package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

/**
 * Which hub the app talks to. The default base URL is the stored setting {@code hub_base_url}, else the
 * string resource {@code hub_base_url}; while a data center is chosen (an event served elsewhere), its
 * setting {@code hub_base_url_<dataCenter>} wins if stored.
 */
public final class HostProviderManager {

    private static volatile String currentDataCenter;

    private HostProviderManager() {
    }

    /** The base URL for the current data center. */
    public static String getBaseUrl() {
        String dataCenter = currentDataCenter;
        String url = TextUtils.isEmpty(dataCenter) ? null : PreferencesHelper.getHubBaseUrl(dataCenter);
        if (TextUtils.isEmpty(url)) {
            url = PreferencesHelper.getHubBaseUrl();
        }
        return TextUtils.isEmpty(url) ? ApplicationDelegate.getContext().getString(R.string.hub_base_url) : url;
    }

    /** Sends later requests to the data center (null or empty: the default). */
    public static void setCurrentDataCenter(String dataCenter) {
        currentDataCenter = dataCenter;
    }

    public static void resetDataCenterToDefault() {
        currentDataCenter = null;
    }
}
