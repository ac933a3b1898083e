package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads settings as JSON and stores app settings. */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    /** The named setting parsed as a JSON object or array; null when absent or not JSON. */
    public static Object settingJSONForName(String name, DBContext.DBContextType context) {
        String value = context == DBContext.DBContextType.APP
                ? AppSetting.settingValueForName(name) : EventSetting.settingValueForName(name);
        if (value == null) {
            return null;
        }
        try {
            return value.trim().startsWith("[") ? new JSONArray(value) : new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveAppSettingValueForName(String value, String name) {
        AppSetting.saveSettingValueForName(value, name);
    }
}
