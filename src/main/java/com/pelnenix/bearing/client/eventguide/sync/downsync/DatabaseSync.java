package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the hub for the version of the event's database file (GET v3/sync/database/&lt;eventOid&gt;: {"version",
 * "big_sync_url"}, 404 when it has none). A version above the open database's "database_version" setting
 * means the database must be downloaded anew: the task asks for a big sync from "big_sync_url", once per version.
 */
public class DatabaseSync extends HubSyncTask {

    /** The event and version last asked for ("oid@version"), so a failed download is not asked for again at once. */
    private static volatile String asked;

    public DatabaseSync() {
        super(new AtomicBoolean());
    }

    @Override
    protected int syncTables(String eventOid, Messenger replyTo, List<String> changed) {
        CompassUriBuilder uri = new CompassUriBuilder().appendEncodedPath("v3/sync/database/" + eventOid);
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousRequest("GET", uri.toString(), null);
        if (result.getStatusCode() == 404) {
            return SyncTaskHelper.STATUS_OK;
        }
        JSONObject reply = json(uri, result);
        if (reply == null) {
            return SyncTaskHelper.STATUS_ERROR;
        }
        long version = reply.optLong("version");
        if (version <= longSetting("database_version")) {
            asked = null;
        } else if (!(eventOid + "@" + version).equals(asked)) {
            asked = eventOid + "@" + version;
            SyncTaskHelper.sendBigSyncMessage(replyTo, reply.optString("big_sync_url"));
        }
        return SyncTaskHelper.STATUS_OK;
    }
}
