package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** The user's rating (1 to 5) of an entity, kept in the event database's ratings table and sent to the hub. */
public class Rating extends SyncObject {

    @Override
    public String getTableName() {
        return "ratings";
    }

    public static Rating findRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        return findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?", tableName, entityOid);
    }

    /** A new, not yet stored rating of the entity. */
    public static Rating createRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        Rating rating = new Rating();
        rating.setOid(UUID.randomUUID().toString());
        rating.setString("entity_table_name", tableName);
        rating.setString("entity_record_oid", entityOid);
        return rating;
    }

    public int getRating() {
        return getInt("rating");
    }

    public void setRating(int rating) {
        values.put("rating", rating);
    }

    /** Sends the rating to the hub; the callback hears the outcome on the main thread. */
    public void postToHub(HttpClientResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("rating", new JSONObject()
                    .put("oid", getOid())
                    .put("entity_table_name", getString("entity_table_name"))
                    .put("entity_record_oid", getString("entity_record_oid"))
                    .put("rating", getRating()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        CompassUriBuilder uri = new CompassUriBuilder();
        uri.appendEncodedPath("v3/ratings");
        CompassHttpClient.getInstance().post(uri.toString(), body, callback);
    }
}
