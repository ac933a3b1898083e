package com.pelnenix.bearing.client.model;

import java.util.regex.Pattern;

/**
 * A restriction of an entity record to a group (the event database's group_restrictions table): a
 * restricted record is visible only while the user is in one of its groups (user_groups).
 */
public class GroupRestriction extends SyncObject {

    private static final Pattern TABLE_NAME = Pattern.compile("[a-z_][a-z0-9_]*");

    @Override
    public String getTableName() {
        return "group_restrictions";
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
