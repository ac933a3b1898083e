/*
 * Runs the login flow against the hub on loopback. A user with email and password is put on the
 * hub, a login redirect is made with a push action waiting on it, and a wrong and then a right
 * password are submitted. The wrong one must show the error text and leave the user
 * unauthenticated. The right one must finish the screen and start an intent carrying the waiting
 * action's URL.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.StartTestData;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationPostAction;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneSignsInAndRunsTheWaitingAction() throws Exception {
        HubServer hub = TestSupport.startHub();
        try {
            // The hub's user record holds the email and password that the login request is checked
            // against.
            hub.put("users", new JSONObject().put("oid", "U1").put("email", "ann@example.org").put("password", "pw-1"));
            // E1 must be held locally, so that findFirstByOid below finds the event passed to the
            // push action.
            StartTestData.holdEvent("E1", "Harbour Expo", true, false);
            // The redirect records a started activity; the next line takes that intent and
            // LoginActivity is launched from it.
            AuthenticationHelper.redirectToLoginPage("E1",
                    new PushNotificationPostAction(SyncObject.findFirstByOid(Event.class, "E1"), "E1", "nx://detail?oid=S1"), true);
            Intent login = StartTestData.nextStartedActivity();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            TextView error = activity.findViewById(R.id.login_error);
            ((TextView) activity.findViewById(R.id.login_email)).setText("ann@example.org");
            ((TextView) activity.findViewById(R.id.login_password)).setText("wrong");
            activity.findViewById(R.id.login_button).performClick();
            // The login request completes asynchronously, so the test waits until the error view
            // is shown.
            TestSupport.await(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("The email or password is not right.", error.getText().toString());
            assertFalse(AuthenticationHelper.isAuthenticated());

            ((TextView) activity.findViewById(R.id.login_password)).setText("pw-1");
            activity.findViewById(R.id.login_button).performClick();
            // The screen finishing is taken as the sign that sign-in succeeded.
            TestSupport.await(activity::isFinishing);
            assertTrue(AuthenticationHelper.isAuthenticated());
            // The next started intent must carry the push action's URL in NX_URL_TO_OPEN_NEXT,
            // showing that the waiting action ran after sign-in.
            assertEquals("nx://detail?oid=S1", StartTestData.nextStartedActivity().getStringExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT));
        } finally {
            // Stops the hub even if an assertion above failed.
            hub.stop();
        }
    }
}
