package com.pelnenix.bearing.client.model;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;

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

    public String getIdent() {
        return getString("ident");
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
}
