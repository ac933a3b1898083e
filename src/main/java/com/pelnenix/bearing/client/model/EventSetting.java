package com.pelnenix.bearing.client.model;

/** A named setting of the open event (the event database's settings table). */
public class EventSetting extends SyncObject {

    @Override
    public String getTableName() {
        return "settings";
    }

    public String getValue() {
        return getString("value");
    }

    /** The setting's value, or null when there is none or no event is open. */
    public static String settingValueForName(String name) {
        EventSetting setting = findFirstByField(EventSetting.class, "name", name);
        return setting == null ? null : setting.getValue();
    }
}
