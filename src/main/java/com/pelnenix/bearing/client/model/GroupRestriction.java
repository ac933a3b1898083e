package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.regex.Pattern;

/** Limits an entity to some user groups (group_restrictions); user_groups holds the user's groups. */
public class GroupRestriction extends SyncObject {

    private static final Pattern TABLE_NAME = Pattern.compile("[a-z_][a-z0-9_]*");

    @Override
    public String getTableName() {
        return "group_restrictions";
    }

    /** An entity without restrictions is visible; a restricted one only when a restriction names a group of the user. */
    public static boolean isUserAllowedToViewEntity(String tableName, String recordOid) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (tableName == null || recordOid == null || db == null) {
            return true;
        }
        Cursor cursor = db.rawQuery("SELECT COUNT(gr.oid), COUNT(g.oid) FROM group_restrictions gr LEFT JOIN user_groups g ON gr.group_oid = g.oid"
                + " WHERE gr.entity_table_name = ? AND gr.entity_record_oid = ?", new String[]{tableName, recordOid});
        try {
            return !cursor.moveToFirst() || cursor.getInt(0) == 0 || cursor.getInt(1) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * A SELECT of the table's rows the user may see: rows without a restriction, or with one naming
     * a group the user is in. The table must be a plain table name (it is written into the SQL).
     */
    public static String getRawQueryForEntity(String table) {
        if (table == null || !TABLE_NAME.matcher(table).matches()) {
            throw new IllegalArgumentException("not a table name: " + table);
        }
        return "SELECT t.* FROM " + table + " t WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr"
                + " WHERE gr.entity_table_name = '" + table + "' AND gr.entity_record_oid = t.oid)"
                + " OR EXISTS (SELECT 1 FROM group_restrictions gr JOIN user_groups g ON gr.group_oid = g.oid"
                + " WHERE gr.entity_table_name = '" + table + "' AND gr.entity_record_oid = t.oid)"
                + " ORDER BY t.pk";
    }
}
