package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/** The event whose database is open. */
public class OpenedEvent {

    /** Its oid, or null when no event is open. */
    public String getOid() {
        return StorageManager.getEventDatabaseOid();
    }

    /** Whether the feature is on: the opened event's "features" setting where it names it, else the app's switch. */
    public boolean isFeatureEnabled(Event.Feature feature) {
        Boolean ofEvent = getOid() == null ? null
                : ApplicationSettings.featureIn(SettingsHelper.settingJSONForName("features", DBContext.DBContextType.EVENT), feature.getFeatureName());
        return ofEvent != null ? ofEvent : ApplicationSettings.isFeatureEnabled(feature.getFeatureName());
    }

    public boolean isMyStuffEnabled() {
        return isFeatureEnabled(Event.Feature.MY_STUFF);
    }
}
