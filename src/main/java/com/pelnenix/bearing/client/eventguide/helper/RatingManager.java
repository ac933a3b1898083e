/*
 * Stores one user's rating for one entity, identified by table name and object id, then sends it
 * to the hub. saveRating finds or creates the stored rating, sets and saves it on a background
 * thread, and posts it from the main thread. The caller is notified only when the post finishes
 * without error. hasRating and getRating read the stored rating synchronously on the calling
 * thread.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

public class RatingManager {

    String _tableName;
    String _oid;

    public RatingManager(String tableName, String oid) {
        _tableName = tableName;
        _oid = oid;
    }

    public void saveRating(final int value, final RatingManagerCallback callback) {
        // A zero value is ignored: nothing is saved or sent, and the callback never fires.
        if (value == 0)
            return;

        new AsyncTask<Integer, Void, Rating >() {

            @Override
            protected Rating doInBackground(Integer... params) {
                // An existing rating for this table and oid is updated in place, and a new one is
                // created only when none is found.
                Rating rating = fetchRatingForThis();

                if (rating == null) {
                    rating = newRatingForThis();
                }
                rating.setRating(params[0]);

                // A failed local save is only logged. The rating is still returned, and so it is
                // still posted to the hub.
                try {
                    rating.save();
                } catch (Exception ex) {
                    CCLogger.error("Note:toggleBookmark error " + ex.getMessage());
                    CCLogger.trace(ex);
                }
                return rating;
            }

            @Override
            protected void onPostExecute(Rating rating) {
                super.onPostExecute(rating);
                if (rating == null) {
                    return;
                }

                // The callback fires only from didFinishRequest. On error or on request start, the
                // caller hears nothing.
                rating.postToHub(new HttpClientResultCallback() {

                    @Override
                    public void didStartRequest() {

                    }

                    @Override
                    public void didFinishRequest(int responseCode, HttpHeaders headers, Object body) {
                        if (callback != null) {
                            callback.onFinishSendingUserRating();
                        }
                    }

                    @Override
                    public void didFinishWithError(HubError error) {

                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
    }

    public boolean hasRating() {
        return  fetchRatingForThis() != null;
    }

    public int getRating() {
        if (hasRating()) {
            return fetchRatingForThis().getRating();
        } else {
            // A return of -1 means no rating is stored for this entity.
            return -1;
        }
    }

    protected Rating fetchRatingForThis() {
        return Rating.findRatingWithTableNameAndEntityOid(_tableName, _oid);
    }

    protected Rating newRatingForThis() {
        return Rating.createRatingWithTableNameAndEntityOid(_tableName, _oid);
    }

    /**
     * Calls run on the main thread, because they come from the hub callback started in
     * onPostExecute.
     */
    public interface RatingManagerCallback { //Allows for a callback function when the rating is posted
        public void onFinishSendingUserRating(); //Fired when rating is posted
    }
}
