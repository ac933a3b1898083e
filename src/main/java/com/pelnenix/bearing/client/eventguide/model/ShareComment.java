/*
 * Holds one shared comment as a flat ContentValues so that it can travel in a Parcel. initFromJson
 * copies a JSON resource object into it. Its type and id are stored as plain strings, while its
 * attributes, relationships and links are each stored as one serialized JSON string. Each
 * attribute or link accessor reparses that string, reads or changes one key and, for setters,
 * writes the whole object back. Parceling writes and reads only the ContentValues, so everything
 * set through the accessors survives it.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareComment implements Parcelable, FlagIncludesYou {
    /**
     * Keys are "type", "id", "attributes", "relationships" and "links"; the three JSON keys stay
     * absent until their setter receives a non-null object.
     */
    private ContentValues contentValues;

    /**
     * Rebuilds a comment through the Parcel constructor, which reads the single ContentValues
     * written by writeToParcel.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public ShareComment createFromParcel(Parcel source) {
            return new ShareComment(source);
        }

        @Override
        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }

    };

    public ShareComment(JSONObject json) {
        initFromJson(json);
    }

    public ShareComment(Parcel source) {
        // Must read exactly what writeToParcel writes: one Parcelable ContentValues, loaded with
        // the framework class loader.
        contentValues = source.readParcelable(ContentValues.class.getClassLoader());
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    /**
     * A null object yields an empty ContentValues, so getType and getID return null, the attribute
     * getters return "" and getFlagUrl returns null.
     */
    private void initFromJson(JSONObject jsonObject) {
        contentValues = new ContentValues();

        if(jsonObject == null) {
            return;
        }

        if (jsonObject.has("type")) {
            setType(jsonObject.optString("type"));
        }
        if(jsonObject.has("id")) {
            setID(jsonObject.optString("id"));
        }
        if(jsonObject.has("attributes")) {
            final JSONObject attributes = jsonObject.optJSONObject("attributes");
            if(attributes != null) {
                // The whole attributes object is stored first, so keys not read below are kept.
                // The setters that follow reparse it and write the same values back, with
                // optString turning a non-string value such as a number into its string form.
                setAttributes(attributes);
                if(attributes.has("oid")) {
                    setOid(attributes.optString("oid"));
                }
                if(attributes.has("body")) {
                    setBody(attributes.optString("body"));
                }
                if(attributes.has("created_at")) {
                    setCreatedAt(attributes.optString("created_at"));
                }
                if(attributes.has("contact_name")) {
                    setContactName(attributes.optString("contact_name"));
                }
                if(attributes.has("contact_avatar")) {
                    setContactAvatar(attributes.optString("contact_avatar"));
                }
                if(attributes.has("contact_oid")) {
                    setContactOid(attributes.optString("contact_oid"));
                }
                if(attributes.has("contact_ident")) {
                    setContactIdent(attributes.optString("contact_ident"));
                }
                if(attributes.has("flag_includes_you")) {
                    // optBoolean gives false for a value it cannot read as a boolean.
                    setFlagIncludesYou(attributes.optBoolean("flag_includes_you"));
                }
            }
        }
        if(jsonObject.has("relationships")) {
            final JSONObject relationships = jsonObject.optJSONObject("relationships");
            if(relationships != null) {
                setRelationships(relationships);
            }
        }
        if(jsonObject.has("links")) {
            final JSONObject links = jsonObject.optJSONObject("links");
            if(links != null) {
                // As with attributes, the whole links object is kept, and only "flag" is read out
                // again.
                setLinks(links);
                if(links.has("flag")) {
                    setFlagUrl(links.optString("flag"));
                }
            }
        }
    }

    public void setType(String type) {
        contentValues.put("type", type);
    }

    public String getType() {
        return contentValues.getAsString("type");
    }

    public void setID(String id) {
        contentValues.put("id", id);
    }

    public String getID() {
        return contentValues.getAsString("id");
    }

    /**
     * A null argument leaves any previously stored attributes in place.
     */
    public void setAttributes(JSONObject attributes) {
        if(attributes != null) {
            contentValues.put("attributes", attributes.toString());
        }
    }

    /**
     * Returns a fresh object on every call, so editing it changes nothing until it is passed back
     * to setAttributes; a missing or unparsable stored string gives an empty object.
     */
    public JSONObject getAttributes() {
        final String attributes = contentValues.getAsString("attributes");
        if(attributes == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(attributes);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Reparses the stored attributes, sets one key and stores the result. If the stored string
     * could not be parsed, the result holds only this key. A null value removes the key, and a
     * JSONException skips the store, leaving the attributes unchanged.
     */
    public void setOid(String oid) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("oid", oid);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }
    
    public String getOid() {
        final JSONObject attrs = getAttributes();
        // Returns "" rather than null when the key is missing, since getAttributes never returns
        // null.
        return attrs != null ? attrs.optString("oid") : null;
    }

    /**
     * For example, with stored attributes {"oid":"7"}, setBody("hi") stores
     * {"oid":"7","body":"hi"}; the other attribute setters work the same way.
     */
    public void setBody(String body) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("body", body);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getBody() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("body") : null;
    }

    public void setCreatedAt(String createdAt) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("created_at", createdAt);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getCreatedAt() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("created_at") : null;
    }

    public void setContactName(String contactName) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("contact_name", contactName);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getContactName() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("contact_name") : null;
    }

    public void setContactAvatar(String contactAvatar) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("contact_avatar", contactAvatar);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getContactAvatar() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("contact_avatar") : null;
    }

    public void setContactOid(String contactOid) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("contact_oid", contactOid);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getContactOid() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("contact_oid") : null;
    }

    public void setContactIdent(String contactIdent) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("contact_ident", contactIdent);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    public String getContactIdent() {
        final JSONObject attrs = getAttributes();
        return attrs != null ? attrs.optString("contact_ident") : null;
    }

    public void setFlagIncludesYou(boolean flagIncludesYou) {
        try {
            final JSONObject attrs = getAttributes();
            attrs.put("flag_includes_you", flagIncludesYou);
            setAttributes(attrs);
        } catch (JSONException e) {}
    }

    @Override
    public boolean getFlagIncludesYou() {
        final JSONObject attrs = getAttributes();
        // A missing key or unreadable value counts as false.
        return attrs != null ? attrs.optBoolean("flag_includes_you", false) : false;
    }

    /**
     * Kept only in the ContentValues for parceling; a null argument keeps the previous value.
     */
    public void setRelationships(JSONObject relationships) {
        if(relationships != null) {
            contentValues.put("relationships", relationships.toString());
        }
    }

    public void setLinks(JSONObject links) {
        if(links != null) {
            contentValues.put("links", links.toString());
        }
    }
    /**
     * Same parsing rules as getAttributes: never null, and empty for a missing or unparsable
     * string.
     */
    public JSONObject getLinks() {
        final String links = contentValues.getAsString("links");
        if(links == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(links);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The same read-modify-write as the attribute setters, applied to the links string.
     */
    public void setFlagUrl(String url) {
        try {
            final JSONObject links = getLinks();
            links.put("flag", url);
            setLinks(links);
        } catch (JSONException e) {}
    }

    public String getFlagUrl() {
        final JSONObject links = getLinks();
        // Unlike the attribute getters, a missing flag link gives null rather than "".
        return links.optString("flag", null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ContentValues; the Parcel constructor reads it back in the same form.
        dest.writeParcelable(contentValues, flags);
    }
}
