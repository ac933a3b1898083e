package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The contacts of a user in the event: the given owner, or (null) the signed-in user; skipped when signed out. */
public class ContactSync extends HubSyncTask {

    private final String ownerOid;

    public ContactSync(String ownerOid, AtomicBoolean killState) {
        super(killState, "contacts");
        this.ownerOid = ownerOid;
    }

    @Override
    protected Map<String, String> filters(String eventOid) {
        String owner = ownerOid != null ? ownerOid : AuthenticationHelper.isAuthenticated() ? User.getInstance().getOid() : null;
        if (owner == null) {
            return null;
        }
        Map<String, String> filters = new HashMap<>(super.filters(eventOid));
        filters.put("owner_oid", owner);
        return filters;
    }
}
