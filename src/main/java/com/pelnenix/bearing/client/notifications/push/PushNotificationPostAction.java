package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/** What opening a push does: the screen of its nx URL, or the directory when its event is not on the device. */
public class PushNotificationPostAction {

    private final Event event;
    private final String eventOid;
    private final String nxUrl;

    public PushNotificationPostAction(Event event, String eventOid, String nxUrl) {
        this.event = event;
        this.eventOid = eventOid;
        this.nxUrl = nxUrl;
    }

    public String getEventOid() {
        return eventOid;
    }

    public void openURLContent(Context context) {
        Intent intent = event == null || !event.isDownloaded() ? new Intent(context, EventDirectoryController.class)
                : new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
