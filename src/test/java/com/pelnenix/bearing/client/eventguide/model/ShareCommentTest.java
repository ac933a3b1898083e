/*
 * Checks that a comment built from a JSON:API resource keeps its identifier, attribute values,
 * flag state and flag link after being written to an Android Parcel and read back. Robolectric
 * supplies the Parcel.
 */
package com.pelnenix.bearing.client.eventguide.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareCommentTest {

    @Test
    public void builtFromJsonApiCommentSurvivesParcel() throws Exception {
        // The identifier comes from the top-level id, the flag link from links, and the other
        // values from attributes, including an extra key that has no getter of its own.
        JSONObject json = new JSONObject("{\"type\":\"comments\",\"id\":\"7\","
                + "\"attributes\":{\"oid\":\"C7\",\"body\":\"Nice talk\",\"contact_name\":\"Ann\",\"flag_includes_you\":true,\"extra\":\"kept\"},"
                + "\"links\":{\"flag\":\"https://hub/comments/7/flag\"}}");
        ShareComment comment = new ShareComment(json);

        Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without rewinding to zero the
        // read would find nothing.
        parcel.setDataPosition(0);
        ShareComment copy = (ShareComment) ShareComment.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("7", copy.getID());
        assertEquals("Nice talk", copy.getBody());
        assertEquals("Ann", copy.getContactName());
        assertTrue(copy.getFlagIncludesYou());
        assertEquals("https://hub/comments/7/flag", copy.getFlagUrl());
        // The unknown attribute is still reachable through the raw attributes object after the
        // round trip.
        assertEquals("kept", copy.getAttributes().getString("extra"));
    }
}
