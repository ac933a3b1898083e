package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/** A named app-level setting (the app database's settings table). */
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject {

    @Override
    public String getTableName() {
        return "settings";
    }

    /** The setting's value, or null when there is none. */
    public static String settingValueForName(String name) {
        return valueNamed(AppSetting.class, name);
    }

    public static void saveSettingValueForName(String value, String name) {
        saveValueNamed(AppSetting.class, name, value);
    }
}
