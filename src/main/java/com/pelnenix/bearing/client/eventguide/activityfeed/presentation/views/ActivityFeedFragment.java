/*
 * Shows the selected event's own feed posts and lets the user add one. getSelection narrows the
 * inherited loader to rows whose network is null. post opens a dialog whose send button passes the
 * trimmed text to send. send posts it to the hub asynchronously, and on success inserts the post
 * the hub returns into the event's feed-posts content URI.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentValues;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/** The event's own feed; the user posts to it through the hub (POST v3/feed_posts). */
public class ActivityFeedFragment extends FeedPostsFragment implements ActivityFeedPostHandler {

    private static final String TAG = ActivityFeedFragment.class.getSimpleName();

    @Override
    protected String getSelection() {
        // Only rows with no network value belong to this feed.
        return "network IS NULL";
    }

    @Override
    protected int getEmptyTitle() {
        return R.string.activity_feed_empty_title;
    }

    @Override
    public void post() {
        // A new EditText is made for each dialog, and send reads it only when the send button is
        // pressed.
        final EditText input = new EditText(requireContext());
        input.setId(R.id.activity_feed_post_input);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.activity_feed_post_title)
                .setView(input)
                .setPositiveButton(R.string.activity_feed_post_send, (dialog, which) -> send(input.getText().toString().trim()))
                .setNegativeButton(R.string.universal_cancel, null)
                .show();
    }

    /** Sends the text; the hub's stored post is kept in the feed. An empty text is not sent. */
    void send(String body) {
        // The application context outlives the fragment, so the callback can still show toasts and
        // insert after the dialog and fragment are gone.
        final Context context = ApplicationDelegate.getContext();
        final String eventOid = Event.getSelectedEventOid();
        // A text that was all spaces is empty after the trim; it gets the same toast as having no
        // selected event.
        if (body.isEmpty() || eventOid == null) {
            Toast.makeText(context, R.string.activity_feed_post_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject post = new JSONObject();
        try {
            User user = User.getInstance();
            // Missing names become "" and the trim removes the stray space, so a first name "Ada"
            // with a null last name gives "Ada".
            String first = user.getFirstName() == null ? "" : user.getFirstName();
            String last = user.getLastName() == null ? "" : user.getLastName();
            post.put("feed_post", new JSONObject().put("event_oid", eventOid).put("body", body).put("author_name", (first + " " + last).trim()));
        } catch (JSONException e) {
            CCLogger.error(TAG, "send", "cannot build the post", e);
            return;
        }
        // post is asynchronous; its outcome arrives in one of the two finish callbacks below.
        CompassHttpClient.getInstance().post(new CompassUriBuilder().appendEncodedPath("v3/feed_posts").toString(), post, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any result that is not a JSON object with a "feed_post" object is handled as an
                // error with a null HubError, so the log then reads "null".
                JSONObject stored = result instanceof JSONObject ? ((JSONObject) result).optJSONObject("feed_post") : null;
                if (stored == null) {
                    didFinishWithError(null);
                    return;
                }
                ContentValues row = new ContentValues();
                // Only these four columns are written; any one absent from the reply is stored as
                // null.
                for (String column : new String[]{"oid", "author_name", "body", "published_at"}) {
                    row.put(column, stored.optString(column, null));
                }
                // The insert goes to the event captured when send ran, even if another event has
                // been selected since.
                context.getContentResolver().insert(EventContentProvider.buildEntityUri(eventOid, "feed-posts").build(), row);
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "send", "the post was not stored: " + error);
                Toast.makeText(context, R.string.activity_feed_post_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
