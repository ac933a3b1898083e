package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * What opening a push does: the splash of its event (which opens the event's database, then the guide,
 * then the push's nx URL), or the directory when its event is not on the device.
 */
public class PushNotificationPostAction {

    private final Event event;
    private final String nxUrl;

    public PushNotificationPostAction(Event event, String eventOid, String nxUrl) {
        this.event = event;
        this.nxUrl = nxUrl;
    }

    public void openURLContent(Context context) {
        Intent intent = event == null || !event.isDownloaded() ? new Intent(context, EventDirectoryController.class)
                : new Intent(context, SplashController.class).putExtra(IntentBuilder.ACTIVE_EVENT, event)
                        .putExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT, nxUrl);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
