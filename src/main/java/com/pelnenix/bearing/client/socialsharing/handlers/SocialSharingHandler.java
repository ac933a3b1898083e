package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.EventSetting;

/** Whether the user may share and post in the open event. */
public final class SocialSharingHandler {

    private SocialSharingHandler() {
    }

    /**
     * True when sharing is switched off (feature "social_sharing_disabled") or the event blocked this
     * user from sharing (event setting "user_blocked_from_sharing" set to "true").
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        return ApplicationSettings.isFeatureEnabled("social_sharing_disabled")
                || "true".equalsIgnoreCase(EventSetting.settingValueForName("user_blocked_from_sharing"));
    }
}
