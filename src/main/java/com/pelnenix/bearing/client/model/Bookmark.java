package com.pelnenix.bearing.client.model;

import java.util.HashMap;
import java.util.Map;

/** The user's bookmark of an entity record (the event database's bookmarks table). */
public class Bookmark extends SyncObject {

    private static final String WHERE = "entity_table_name = ? AND entity_record_oid = ?";
    private static final Map<String, Integer> seenVersions = new HashMap<>();
    private static int version;

    @Override
    public String getTableName() {
        return "bookmarks";
    }

    public static boolean isBookmarked(String table, String recordOid) {
        return getCount(Bookmark.class, WHERE, new String[]{table, recordOid}) > 0;
    }

    /** Adds or removes the record's bookmark. */
    public static void setBookmarked(String table, String recordOid, boolean bookmarked) {
        if (bookmarked == isBookmarked(table, recordOid)) {
            return;
        }
        if (bookmarked) {
            Bookmark bookmark = new Bookmark();
            bookmark.setString("entity_table_name", table);
            bookmark.setString("entity_record_oid", recordOid);
            bookmark.save();
        } else {
            for (Bookmark bookmark : findByCriteria(Bookmark.class, WHERE, null, table, recordOid)) {
                bookmark.delete();
            }
        }
        synchronized (Bookmark.class) {
            version++;
        }
    }

    /**
     * Whether bookmarks changed since the holder of this key last asked; the first question of a key
     * only records the present state.
     */
    public static synchronized boolean hasChanged(String key) {
        Integer seen = seenVersions.put(key, version);
        return seen != null && seen != version;
    }
}
