package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;
import com.pelnenix.bearing.client.model.Event;

import java.util.Arrays;
import java.util.List;

/**
 * Serves the entity tables of the open event database: content://AUTHORITY/{eventOid}/{entity}, where
 * the entity is the table name with "-" for "_" (e.g. "group-restrictions").
 */
public class EventContentProvider extends EventBasedContentProvider {

    public static final String AUTHORITY = "com.pelnenix.bearing.event.provider";
    private static final List<String> ENTITY_TABLES = Arrays.asList("group_restrictions", "user_groups", "beacon_triggers",
            "organizations", "locations", "assets", "notifications", "attendees",
            "banners", "feed_posts");

    /** The table of the call running on this thread (a provider call serves one entity). */
    private final ThreadLocal<String> table = new ThreadLocal<>();

    public static Uri.Builder buildEntityUri(String eventOid, String entityPath) {
        if (TextUtils.isEmpty(eventOid)) {
            throw new IllegalArgumentException("an entity uri needs an event");
        }
        return getUri(AUTHORITY, eventOid, entityPath);
    }

    public static Uri.Builder buildEntityUri(Event event, String entityPath) {
        return buildEntityUri(event == null ? null : event.getOid(), entityPath);
    }

    private void useTableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String name = segments.size() > 1 ? segments.get(1).replace('-', '_') : null;
        if (!ENTITY_TABLES.contains(name)) {
            throw new IllegalArgumentException("unknown entity uri " + uri);
        }
        table.set(name);
    }

    @Override
    public String getTableName() {
        return table.get();
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        useTableOf(uri);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        useTableOf(uri);
        return super.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        useTableOf(uri);
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        useTableOf(uri);
        return super.update(uri, values, selection, selectionArgs);
    }
}
