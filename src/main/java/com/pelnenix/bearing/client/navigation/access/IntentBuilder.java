package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Map;

/**
 * Turns the app's URLs into intents. An nx://HOST?… URL opens the screen whose manifest entry views
 * that host; its query parameters become extras, with the selected event as "com.pelnenix.activeEvent".
 */
public class IntentBuilder {

    public static final String ACTIVE_EVENT = "com.pelnenix.activeEvent";
    public static final String NX_URL_TO_OPEN_NEXT = "nx_url_to_open_next";

    /** Whether a screen of the app views the nx URL's host. */
    public static boolean canOpen(Context context, String nxUrl) {
        return !TextUtils.isEmpty(nxUrl) && new Intent(Intent.ACTION_VIEW, Uri.parse(nxUrl))
                .setPackage(context.getPackageName()).resolveActivity(context.getPackageManager()) != null;
    }

    /** The screen of an nx URL; the event guide when no screen views its host. */
    public Intent buildBaseActivityIntentFromNxUrl(Context context, String nxUrl) {
        if (!canOpen(context, nxUrl)) {
            return buildEventGuideReturnIntent(context);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nxUrl)).setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> parameter : NavigatorUrl.parseQueryParameters(nxUrl).entrySet()) {
            extras.putString(parameter.getKey(), parameter.getValue());
        }
        if (Event.getSelectedEvent() != null) {
            extras.putParcelable(ACTIVE_EVENT, Event.getSelectedEvent());
        }
        return intent.putExtras(extras);
    }

    /** A web URL opens in the browser, an nx URL in its screen; anything else has no intent. */
    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (url != null && url.startsWith("nx://")) {
            return buildBaseActivityIntentFromNxUrl(context, url);
        }
        throw new NullIntentException(url);
    }

    /** Back to the selected event's guide, above whatever screens it had opened. */
    public Intent buildEventGuideReturnIntent(Context context) {
        Intent intent = new Intent(context, EventGuideController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Event.getSelectedEvent() != null) {
            intent.putExtra(ACTIVE_EVENT, Event.getSelectedEvent());
        }
        return intent;
    }
}
