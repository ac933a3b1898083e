package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;

import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.util.analytics.TrackedParameterContext;

/** Told how checking an event's access code goes. */
public interface CheckPasswordDelegate {

    TrackedParameterContext getMetricContext();

    void startProgress();

    void stopProgress();

    void onError(ErrorHttpResult response);

    /** The code was right: the intent opens (or downloads and opens) the event. */
    void onSucess(Intent returningIntent);
}
