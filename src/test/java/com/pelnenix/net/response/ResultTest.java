/*
 * Checks Result.fromContent. JSON object or array text parses to a JSONObject or JSONArray under a
 * JSON content type or none. Empty text and HTML give null instead of an exception. Malformed JSON
 * throws ResultException with the parse error as its cause.
 */
package com.pelnenix.net.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void parsesObjectsArraysAndRejectsTheRest() throws Exception {
        Result object = Result.fromContent("{\"a\":1}", "application/json");
        assertEquals(1, ((JSONObject) object.getObject()).getInt("a"));
        // toString prints the parsed JSON indented by two spaces, one key per line.
        assertEquals("{\n  \"a\": 1\n}", object.toString());
        Result array = Result.fromContent("[1,2]", null);
        assertEquals(2, ((JSONArray) array.getObject()).length());
        // Empty text with a JSON content type yields null rather than throwing.
        assertNull(Result.fromContent("", "application/json"));
        // HTML typed text/html gives null rather than an exception.
        assertNull(Result.fromContent("<html></html>", "text/html; charset=utf-8"));
        try {
            Result.fromContent("{broken", "application/json");
            fail("malformed content must throw");
        } catch (ResultException expected) {
            // A non-null cause shows that the underlying parse failure is carried inside the
            // ResultException.
            assertTrue(expected.getCause() != null);
        }
    }
}
