package com.pelnenix.bearing.client.model;

/** A named setting of the open event (the event database's settings table). */
public class EventSetting extends SyncObject {

    @Override
    public String getTableName() {
        return "settings";
    }

    /** Stores the value under the name in the open event's settings. */
    public static void saveSettingValueForName(String value, String name) {
        saveValueNamed(EventSetting.class, name, value);
    }

    /** Stores a number; when onlyIfChanged, an unchanged value is not written again. */
    public static void saveSettingValueForName(int value, String name, boolean onlyIfChanged) {
        if (!onlyIfChanged || !String.valueOf(value).equals(settingValueForName(name))) {
            saveSettingValueForName(String.valueOf(value), name);
        }
    }

    /** The setting's value, or null when there is none or no event is open. */
    public static String settingValueForName(String name) {
        return valueNamed(EventSetting.class, name);
    }
}
