package com.pelnenix.bearing.client.model;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

/** Work on the user's items that runs in the background. */
public final class CompassItemKt {

    private static final String TAG = CompassItemKt.class.getSimpleName();

    private CompassItemKt() {
    }

    /** Deletes the item: it is removed here at once, and the hub is told it is deleted. */
    public static void deleteWork(final CompassItem item) {
        item.setBoolean("is_deleted", true);
        item.delete();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CompassUriBuilder uri = new CompassUriBuilder();
                uri.appendEncodedPath("v3/compass_items/" + Uri.encode(item.getOid()));
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(uri.toString(), item.getSyncable());
                if (result.getError() != null) {
                    CCLogger.warn(TAG, "deleteWork", "the hub was not told of the deletion of " + item.getOid());
                }
            }
        });
    }
}
