package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationPostAction;

/** The user's sign-in state, and sending the user to the login page (nx://login) when an event needs it. */
public final class AuthenticationHelper {

    private static PushNotificationPostAction pendingPostLoginAction;

    private AuthenticationHelper() {
    }

    /** True when the user holds an access token from the hub. */
    public static boolean isAuthenticated() {
        return !TextUtils.isEmpty(User.getInstance().getAccessToken());
    }

    /** The selected event asks for a signed-in user and nobody is signed in. */
    public static boolean isUserRequiredToLogInForSelectedEvent() {
        Event event = Event.getSelectedEvent();
        return event != null && event.requiresLogin() && !isAuthenticated();
    }

    /** Opens the login page for the event; after signing in, postAction (may be null) runs. */
    public static void redirectToLoginPage(String eventOid, PushNotificationPostAction postAction, boolean newTask) {
        Activity current = ApplicationDelegate.getCurrentActivity();
        startLogin(newTask || current == null ? ApplicationDelegate.getContext() : current, eventOid, postAction);
    }

    /** Sends the user to the login page when the selected event needs a signed-in user. */
    public static void checkUserAccess(Activity activity) {
        if (isUserRequiredToLogInForSelectedEvent()) {
            startLogin(activity, Event.getSelectedEventOid(), null);
        }
    }

    /** Opens the login page for the event (eventOid may be null); no earlier post-login action runs after it. */
    public static void openLoginPage(Context context, String eventOid) {
        startLogin(context, eventOid, null);
    }

    private static void startLogin(Context context, String eventOid, PushNotificationPostAction postAction) {
        synchronized (AuthenticationHelper.class) {
            pendingPostLoginAction = postAction;
        }
        Intent login = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context,
                "nx://login" + (TextUtils.isEmpty(eventOid) ? "" : "?eventOid=" + eventOid));
        if (!(context instanceof Activity)) {
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(login);
    }

    /** The user signed in: runs the action that waited for it, if any. */
    public static void onSignedIn(Context context) {
        PushNotificationPostAction action;
        synchronized (AuthenticationHelper.class) {
            action = pendingPostLoginAction;
            pendingPostLoginAction = null;
        }
        if (action != null) {
            action.openURLContent(context);
        }
    }
}
