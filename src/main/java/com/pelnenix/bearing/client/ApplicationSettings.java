package com.pelnenix.bearing.client;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's feature switches: the app's stored "features" setting where it names the feature, else the
 * shipped settings (res/raw/app_settings.json). An event's own switches are OpenedEvent's.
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
        Boolean stored = featureIn(SettingsHelper.settingJSONForName("features", DBContext.DBContextType.APP), name);
        return stored != null ? stored : Boolean.TRUE.equals(featureIn(settings().optJSONObject("features"), name));
    }

    /** The switch as the "features" JSON names it; null when it does not. */
    public static Boolean featureIn(Object features, String name) {
        return features instanceof JSONObject && ((JSONObject) features).has(name) ? ((JSONObject) features).optBoolean(name, false) : null;
    }
}
