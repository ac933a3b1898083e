package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

/** Names the hub gives the app's tables. */
public final class EntityMetadata {

    private EntityMetadata() {
    }

    /** The model class of a table: "schedule_items" gives "ScheduleItem", "activities" "Activity". */
    public static String modelClassNameForTableName(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return tableName;
        }
        StringBuilder name = new StringBuilder();
        for (String word : tableName.split("_")) {
            if (!word.isEmpty()) {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        if (name.toString().endsWith("ies")) {
            name.setLength(name.length() - 3);
            name.append('y');
        } else if (name.toString().endsWith("s")) {
            name.setLength(name.length() - 1);
        }
        return name.toString();
    }
}
