package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The signed-in user's contacts in the event; skipped when signed out. The owner oid passed in is not used (its only caller passes null). */
public class ContactSync extends HubSyncTask {

    public ContactSync(String ownerOid, AtomicBoolean killState) {
        super(killState, "contacts");
    }

    @Override
    protected Map<String, String> filters(String eventOid) {
        if (!AuthenticationHelper.isAuthenticated()) {
            return null;
        }
        Map<String, String> filters = new HashMap<>(super.filters(eventOid));
        filters.put("owner_oid", User.getInstance().getOid());
        return filters;
    }
}
