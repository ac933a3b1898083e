package com.pelnenix.bearing.client;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's feature switches: the open event's "features" setting where it names the feature, else
 * the shipped settings (res/raw/app_settings.json).
 */
public final class ApplicationSettings {

    private static final String TAG = ApplicationSettings.class.getSimpleName();
    private static JSONObject settings;

    private ApplicationSettings() {
    }

    private static synchronized JSONObject settings() {
        if (settings == null) {
            try (InputStream in = ApplicationDelegate.getContext().getResources().openRawResource(R.raw.app_settings);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                settings = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            } catch (Exception e) {
                CCLogger.error(TAG, "settings", "cannot read the shipped settings", e);
                settings = new JSONObject();
            }
        }
        return settings;
    }

    /** Whether the named feature is on; a feature that is listed nowhere is off. */
    public static boolean isFeatureEnabled(String name) {
        if (StorageManager.getEventDatabaseOid() != null) {
            Object eventFeatures = SettingsHelper.settingJSONForName("features", DBContext.DBContextType.EVENT);
            if (eventFeatures instanceof JSONObject && ((JSONObject) eventFeatures).has(name)) {
                return ((JSONObject) eventFeatures).optBoolean(name, false);
            }
        }
        JSONObject features = settings().optJSONObject("features");
        return features != null && features.optBoolean(name, false);
    }
}
