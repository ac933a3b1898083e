package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/** A named app-level setting (the app database's settings table). */
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject {

    @Override
    public String getTableName() {
        return "settings";
    }

    public String getValue() {
        return getString("value");
    }

    /** The setting's value, or null when there is none. */
    public static String settingValueForName(String name) {
        AppSetting setting = findFirstByField(AppSetting.class, "name", name);
        return setting == null ? null : setting.getValue();
    }
}
