package com.pelnenix.bearing.client.model;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The app's user: the one row of the app database's users table (empty when nobody is known). */
@DBContext(DBContext.DBContextType.APP)
public class User extends SyncObject {

    private static User instance;
    private static Context loadedIn;

    @Override
    public String getTableName() {
        return "users";
    }

    public static synchronized User getInstance() {
        if (instance == null || loadedIn != ApplicationDelegate.getContext()) {
            List<User> users = findByCriteria(User.class, null, "pk DESC");
            instance = users.isEmpty() ? new User() : users.get(0);
            loadedIn = ApplicationDelegate.getContext();
        }
        return instance;
    }

    /** The user's identifier; empty when nobody is signed in. */
    public String getIdent() {
        String ident = getString("ident");
        return ident == null ? "" : ident;
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getLastName() {
        return getString("last_name");
    }

    public String getIcon() {
        return getString("icon");
    }

    /** The URL of the user's picture (null or empty when there is none). */
    public String getUserIcon() {
        return getIcon();
    }

    public String getAccessToken() {
        return getString("access_token");
    }

    /** The oids of the user's groups, as last stored for this user (JSON array text in "user_group_oids"). */
    public List<String> getUserGroupOids() {
        User stored = getOid() == null ? null : findFirstByOid(User.class, getOid());
        String text = stored == null ? null : stored.getString("user_group_oids");
        List<String> oids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                oids.add(array.getString(i));
            }
        } catch (JSONException e) {
            CCLogger.warn(User.class.getSimpleName(), "getUserGroupOids", "unreadable group oids: " + text);
        }
        return oids;
    }

    /** True when the event (listed in the JSON array "blocked_event_oids") has shut the user out. */
    public boolean isBlockedFromEvent(String eventOid) {
        String blocked = getString("blocked_event_oids");
        try {
            JSONArray oids = new JSONArray(blocked == null ? "[]" : blocked);
            for (int i = 0; i < oids.length(); i++) {
                if (oids.getString(i).equals(eventOid)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(User.class.getSimpleName(), "isBlockedFromEvent", "unreadable blocked_event_oids: " + blocked);
        }
        return false;
    }
}
