/*
 * Turns a response body into a JSONObject or a JSONArray, choosing by whether the text starts with
 * "[". fromContent returns null for empty bodies or an HTML content type, and wraps any parse
 * failure in ResultException. equals and hashCode rely on the wrapped JSON value's own methods.
 */
package com.pelnenix.net.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**************************************************************************************
 @class: Result
 @description: used to hold the results from the content output.
 **************************************************************************************/
public class Result {
    /**
     * Exactly one of json and array is non-null, and isArray says which one.
     */
    private final boolean isArray;
    private final JSONObject json;
    private final JSONArray array;

    public static Result fromContent(String content, String contentType) throws ResultException {
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // if html is returned, error must have occurred, just skip processing
        if (null != contentType && contentType.contains("text/html")) {
            return null;
        }

        // if JSON array is given, don't cram into a JSON object
        try {
            // Only the first character is tested to pick the parser.
            return content.startsWith("[") ?
                    new Result(new JSONArray(content)) :
                    new Result(new JSONObject(content));
        } catch (Exception e) {
            // Any parse exception, JSONException included, reaches the caller as a
            // ResultException.
            throw new ResultException(e);
        }
    }

    private Result(JSONObject json) {
        super();
        if (null == json) {
            throw new IllegalArgumentException("json object cannot be null");
        }

        this.json = json;
        this.isArray = false;
        this.array = null;
    }

    private Result(JSONArray array) {
        super();
        if (null == array) {
            throw new IllegalArgumentException("json object cannot be null");
        }

        this.json = null;
        this.isArray = true;
        this.array = array;
    }

    @Override
    public int hashCode() {
        return this.isArray ? this.array.hashCode() : this.json.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Result && this.getObject().equals(((Result) o).getObject());
    }

    @Override
    public String toString() {
        try {
            // toString(2) indents nested values by two spaces.
            return this.isArray ? this.array.toString(2) : this.json.toString(2);
        } catch (Exception e) {
            return this.json.toString();
        }
    }

    public Object getObject() {
        // Never null, because both constructors reject a null value.
        return this.array != null ? this.array : this.json;
    }
}
