package com.pelnenix.bearing.client.notifications.push;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Date;

/**
 * Class for managing push notification interaction, handling
 * registration, token updates and incoming pushes in one place.
 *
 */
public class PushNotificationManager implements PushTokenCallback {
    private static final String TAG = PushNotificationManager.class.getSimpleName();
    
    private PushProvider pushProvider;
	private EventPushSubscription eventPushSubscription;

    /**
     * Create a PushNotificationManager
     */
    public PushNotificationManager(PushProvider pushProvider, EventPushSubscription eventPushSubscription) {
        this.pushProvider = pushProvider;
        this.eventPushSubscription = eventPushSubscription;
    }
    
    /**
     * Enable push notifications on this device. Starts listening if
     * already registered, otherwise registers with the provider.
     */
    public void enablePushNotifications() {
        // Registration reports back through this object's onTokenReady, which starts listening
        // once the token is stored, if push is enabled.
        if(pushProvider.isRegistered())
            pushProvider.startListening();
        else
            pushProvider.register(this);
    }
    
    /**
     * Disable push notifications on this device. Note: This depends
     * on the push notification provider to handle this.
     */
    public void disablePushNotifications() {
        pushProvider.stopListening();
    }
    
    /**
     * Handle the incoming push notification
     *
     * @param msg
     */
    public void onPushReceived(Bundle msg) {
    	// A missing event_oid becomes the empty string, so the subscription check never receives
    	// null.
    	String eventOid = msg.getString("event_oid", "");
    	
    	// A push is dropped unless push is enabled and this device is subscribed to that event.
    	if (pushProvider.isPushEnabled() && eventPushSubscription.hasEventSubscription(eventOid)) {
			// The push is saved before it is shown, keyed by event oid. It is stamped with the
			// time it was received, not when it was sent.
			saveLastPush(eventOid, msg.getString("message", ""), new Date());
			new ShowPushNotificationAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
    	}
    }

    /**
     * Save the last push notification
     *
     * @param eventOid	the event oid to associate with this push notification
     * @param msg		the actual push message
     * @param created	the created date at
     */ 
    private void saveLastPush(String eventOid, String msg, Date created) {
        PushNotification pushNotification = new PushNotification(msg, created);
        PreferencesHelper.setLastPushNotification(eventOid, pushNotification);
    }

    /**
     * Notify interested parties that the push token has been updated
     */
    public void onTokenRefreshed() {
    	// Unlike onTokenReady, this callback does not compare the new token with the stored one.
    	// It always re-subscribes.
    	if (pushProvider.isPushEnabled()) {
    		pushProvider.register(new PushTokenCallback() {
				@Override public void onTokenReady(String pushToken) {
		    		PreferencesHelper.setPushToken(pushToken);
					 
					// Check all subscriptions with Server 
					eventPushSubscription.unsubscribeAll();
					// This runs after unsubscribeAll, so every subscription is sent again under
					// the new token.
					eventPushSubscription.subscribeAll();
		    	}
			});
    	}
    }
    
    // Implement push notification request callback

	@Override public void onTokenReady(String pushToken) {
    	boolean pushTokenUpdated;
		String previousPushToken = PreferencesHelper.getPushToken();
		// A missing or empty stored token counts as changed, so the first token always leads to
		// subscribeAll.
		if (!TextUtils.isEmpty(previousPushToken) && previousPushToken.equals(pushToken)) {
			pushTokenUpdated = false;
		} else {
			pushTokenUpdated = true;
		}
		
		// Store push token locally, independent of event/server
        PreferencesHelper.setPushToken(pushToken);
        
        // Inform server of token
        if (eventPushSubscription.isFirstOpen() || pushTokenUpdated) {
        	// We have a newly registered push token. or the push token has been refreshed.
			eventPushSubscription.subscribeAll();
		}
        
        // Listening starts only after the token is stored and the subscriptions are sent.
        if(pushProvider.isPushEnabled())
            pushProvider.startListening();
	}
}
