package com.pelnenix.bearing.client.navigation;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

/** Who may reach which parts of the guide. */
public final class NavigationAccessController {

    private NavigationAccessController() {
    }

    /** True when the signed-in user is an attendee of the open event (an attendee row with the user's messaging id). */
    public static boolean isUserOnAttendeeList() {
        return AuthenticationHelper.isAuthenticated()
                && SyncObject.findFirstByField(Attendee.class, "messaging_id", User.getInstance().getOid()) != null;
    }
}
