package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.util.CCLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to encapsulate a push notification message and when it was created
 *
 */
public class PushNotification {
    /**
     * Keys are shared by toString and the String constructor; renaming one makes previously stored
     * JSON unreadable.
     */
    private static final String TAG = PushNotification.class.getSimpleName();
    
    private static String MSG_KEY = "msg";
    private static String CREATE_KEY = "create";
    
    private String msg;
    private Date created;
    
    /**
     * Initialze a new {@link PushNotification} with the given message and date
     * 
     * @param msg       the push notification message
     * @param created   the creation date for the push notification message
     */
    public PushNotification(String msg, Date created) {
        this.msg = msg;
        this.created = created;
    }

    /**
     * Initialize a new {@link PushNotification} from a json string from {@link #toString()}
     * 
     * @param jsonString
     */
    public PushNotification(String jsonString) {
        // A parse failure is only logged. msg and created then stay null, and the caller gets no
        // exception.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            msg = jsonObject.getString(MSG_KEY);
            created = new Date(jsonObject.getLong(CREATE_KEY));
        } catch (JSONException e) {
            CCLogger.error(TAG, "Error parsing JSON");
        }
    }
    
    /**
     * Initialize a new {@link PushNotification} from an event notification
     * 
     * @param notification
     */
    public PushNotification(EventNotification notification) {
    	this.msg = notification.getEventMessage();
    	this.created = notification.getCreatedAt();
    }
    
    /**
     * The output is the JSON form that the String constructor reads back.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY, msg);
            // created is stored as epoch milliseconds, which the String constructor reads back
            // with getLong.
            jsonObject.put(CREATE_KEY, created.getTime());
        } catch (JSONException e) {
            CCLogger.error(TAG, "Error creating JSON object");
        }
        return jsonObject.toString();
    }
    
    /**
     * Get the push notification message
     * 
     * @return  the push notification message
     */
    public String getMessage() {
        return msg;
    }
}
