package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONArray;
import org.json.JSONObject;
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

    /** The URL of the user's picture (null or empty when there is none). */
    public String getUserIcon() {
        return getString("icon");
    }

    public String getAccessToken() {
        return getString("access_token");
    }

    /**
     * The oids of the user's groups, as stored for this user (JSON array "user_group_oids"); read from the
     * stored row, which the user sync writes behind this instance.
     */
    public List<String> getUserGroupOids() {
        User stored = getOid() == null ? null : findFirstByOid(User.class, getOid());
        return stored == null ? new ArrayList<String>() : stored.stringList("user_group_oids");
    }

    /** True when the event (listed in the JSON array "blocked_event_oids") has shut the user out. */
    public boolean isBlockedFromEvent(String eventOid) {
        return stringList("blocked_event_oids").contains(eventOid);
    }

    /** The strings of a column holding a JSON array; none when it is empty or unreadable. */
    private List<String> stringList(String column) {
        String text = getString(column);
        List<String> strings = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(text) ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
        } catch (JSONException e) {
            CCLogger.warn(User.class.getSimpleName(), "stringList", "unreadable " + column + ": " + text);
        }
        return strings;
    }

    public String getEmail() {
        return getString("email");
    }

    public boolean isAdminAtAppLevel() {
        return getBoolean("is_admin");
    }

    /** Makes the user the hub answered a sign-in with the app's one user, holding the access token. */
    public static synchronized User signIn(JSONObject json, String accessToken) {
        StorageManager.getInstance().getAppDatabase().delete("users", null, null);
        User user = new User();
        user.update(json);
        user.setString("access_token", accessToken);
        user.save();
        instance = user;
        loadedIn = ApplicationDelegate.getContext();
        return user;
    }

    private void update(JSONObject json) {
        setOid(json.optString("oid", getOid()));
        setString("email", json.optString("email", getEmail()));
        setString("ident", json.optString("ident", json.optString("email", getIdent())));
        setString("first_name", json.optString("first_name", getFirstName()));
        setString("last_name", json.optString("last_name", getLastName()));
        setBoolean("is_admin", json.optBoolean("is_admin", false));
        setString("icon", json.optString("icon", getUserIcon()));
        for (String list : new String[]{"preview_event_oids", "user_group_oids", "blocked_event_oids"}) {
            JSONArray strings = json.optJSONArray(list);
            setString(list, (strings == null ? new JSONArray() : strings).toString());
        }
    }

    /**
     * Fetches the signed-in user from the hub (blocking: call it off the main thread) and stores it. A
     * token the hub no longer accepts is dropped, which signs the user out.
     */
    public void updateSynchronously() {
        String token = getAccessToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String url = new CompassUriBuilder().appendEncodedPath("v3/users/me").appendQueryParameter("access_token", token).toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result.getError() != null) {
            CCLogger.warn(User.class.getSimpleName(), "updateSynchronously", String.valueOf(result.getError()));
            if (result.getError().getStatusCode() == HubError.HubErrorCode.UNAUTHORIZED) {
                setString("access_token", null);
                save();
            }
            return;
        }
        JSONObject user = result.getJSONObject() == null ? null : result.getJSONObject().optJSONObject("user");
        if (user != null) {
            synchronized (this) {
                update(user);
                save();
            }
        }
    }

    /** The preview events held on the device that the hub no longer lists for this user. */
    private List<Event> getDissociatedPreviewEvents() {
        List<String> oids = stringList("preview_event_oids");
        List<Event> dissociated = new ArrayList<>();
        for (Event event : findByCriteria(Event.class, "is_preview = 1", (String) null)) {
            if (!oids.contains(event.getOid())) {
                dissociated.add(event);
            }
        }
        return dissociated;
    }

    public int getDissociatedPreviewEventsCount() {
        return getDissociatedPreviewEvents().size();
    }

    /** Removes those preview events and their databases from the device. */
    public void deleteDissociatedPreviewEvents() {
        for (Event event : getDissociatedPreviewEvents()) {
            if (event.getOid().equals(StorageManager.getEventDatabaseOid())) {
                StorageManager.getInstance().closeEventDatabase();
            }
            event.delete();
            ApplicationDelegate.getContext().deleteDatabase(StorageManager.eventDatabaseName(event.getOid()));
        }
    }
}
