/*
 * Opens the content behind a push notification the user selected. onReceive reads the bundle
 * stored under "extraPushNotification" and calls goAsync so the broadcast stays pending. A
 * background task then parses the bundle into a Notification. Back on the main thread,
 * onPostExecute logs the push to analytics, marks the event as selected, and either sends the user
 * to login with a post action or opens the URL at once. Each return path in onPostExecute calls
 * pendingResult.finish. A missing bundle does nothing, and goAsync is never called.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Date;

/** This class handles selected push notifications */
public class PushNotificationSelectedReceiver extends BroadcastReceiver {
    /**
     * Instance flag that is always false as written, so the open-time logging below runs only if
     * it is edited to true.
     */
    private boolean DEBUG = false;
    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();

    @Override public void onReceive(Context context, Intent intent) {
    	final Bundle pushMessage = intent.getBundleExtra("extraPushNotification");
    	if (pushMessage != null) {
			// The broadcast stays active until onPostExecute has handled the push, so the process is kept to open it.
			final PendingResult pendingResult = goAsync();
			new NamedAsyncTask<Void, Void, Notification>() {
    	    	@Override protected Notification doNamedInBackground() {    				
    				// Try to parse push message
    				try {
    					// Any parse failure, not just a JSON one, is caught and returned as null,
    					// which sends onPostExecute down its error branch.
    					return Notification.fromBundle(pushMessage);
    				} catch (Exception e) {
    					CCLogger.error(TAG, "openNotification", String.format(
    						"Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", 
    							PushNotificationSelectedReceiver.this, pushMessage.get("message"), e.getLocalizedMessage()
    						), e
    					);
    					return null;
    				}
    			}
    			
    			@Override protected void onPostExecute(Notification notification) {
    				if (notification == null) {
    					CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
						// Finish must come before each early return, or the broadcast would stay
						// pending after handling ends.
						pendingResult.finish();
						return;
					}
    				
	    			// Extract pertinent push details
    				String eventOid = notification.getEventOid();
    				// A null or empty oid stops handling before analytics are logged or anything
    				// is opened.
    				if (TextUtils.isEmpty(eventOid)) {
    					CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
    					pendingResult.finish();
    					return;
    				}
    				
					Date publishedAt = notification.getPublishedAt();
					final String nxUrl = notification.getNxUrl();
					
					// Notify analytics engine of the receipt of a push
					Event eventForPush = SyncObject.findFirstByOid(Event.class, eventOid);
					// If no local Event matches the oid, the push is still logged, with an empty
					// short name.
					AnalyticsEngine.logPushEvent(nxUrl, eventOid, eventForPush != null ? eventForPush.getShortName() : "");
					
					if (DEBUG)
					{
						CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s",
		              	          		notification, publishedAt, new Date()));
						CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
					}
					// The action is built before the login check so the same object can run now or
					// be handed to the login flow to run after sign-in.
					final PushNotificationPostAction postAction = new PushNotificationPostAction(eventForPush, eventOid, nxUrl);
					
					// Set selected event.
					Event.setSelectedEvent(eventOid);
					
					if (AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
						AuthenticationHelper.redirectToLoginPage(eventOid, postAction, true);
		            } else {
		            	postAction.openURLContent(context);
		            }
					pendingResult.finish();
    			}
	    	}.execute();
    	}
	}
}
