/*
 * Lets callers send integer-coded requests to a bound messaging service over an Android Messenger
 * and get the service's replies back through a listener. onServiceConnected stores the service
 * Messenger and runs an optional one-shot callback. Each request method builds a Message and sends
 * it only while that Messenger is non-null; otherwise it skips silently or logs a warning.
 * Requests that want answers set replyTo to a local Messenger, whose handler routes reply codes to
 * MessagingListener callbacks. The listener is held weakly, so replies arriving when it is unset
 * or collected are logged and dropped.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * One instance carries both directions of the link: the outgoing service Messenger received on
 * connect and the incoming reply Messenger created with the object.
 */
public class MessagingServiceConnection implements ServiceConnection {
    private static final String TAG = MessagingServiceConnection.class.getSimpleName();
    /**
     * Gates the verbose logging blocks below; while false those blocks do nothing.
     */
    private static final Boolean DEBUG = false;

    /**
     * Listener which is automatically notified for messaging events, e.g. receiving messages
     * from the messaging service.
     */
    public interface MessagingListener {
        /**
         * Invoked by DirectMessageHandler for reply code 109, with the service's reply Message
         * passed through unchanged.
         */
        void handleReceiveMessage(MessagingServiceConnection connection, Message msg);

        /**
         * Invoked for reply code 115.
         */
        void handleRegisterSuccess(MessagingServiceConnection connection, Message msg);

        /**
         * Invoked with success true for reply code 105, and with false for code 107 after the
         * failure has been logged.
         */
        void handleFetchHistory(boolean success, MessagingServiceConnection connection, Message msg);

        /**
         * Invoked for reply code 125.
         */
        void handlePubnubNotReady(MessagingServiceConnection connection);

        /**
         * Invoked for reply code 116.
         */
        void handlePubnubStarted(MessagingServiceConnection connection);
    }

    /**
     * Outgoing link to the service: null before onServiceConnected and again after
     * onServiceDisconnected, which is exactly what isConnected reports.
     */
    private Messenger messenger;
    /**
     * A weak reference, so this connection does not keep the listener alive; replies may find it
     * already cleared.
     */
    private WeakReference<MessagingListener> listenerRef;
    /**
     * One-shot callback consumed by the next onServiceConnected.
     */
    private Runnable doAfterConnect;
    /**
     * Built when the connection object is constructed, so its Handler binds to that thread's
     * Looper. Listener callbacks therefore run on that thread, and it must have a Looper.
     */
    private Messenger directMessageHandler = new Messenger(new DirectMessageHandler());

    protected MessagingListener getListener() {
        // Returns null both when no listener was ever set and when the referent has been
        // collected; the handler treats the two cases alike.
        return listenerRef != null ? listenerRef.get() : null;
    }

    // listener
    public void setListener(MessagingListener l) {
        // Replaces any earlier listener. Passing null leaves a reference to nothing, which has the
        // same effect as clearing it.
        listenerRef = new WeakReference<MessagingListener>(l);
    }

    public void setDoAfterConnect(Runnable doAfterConnect) {
        // Runs only on the next onServiceConnected. If the service is already connected, it waits
        // for a reconnect.
        this.doAfterConnect = doAfterConnect;
    }

    public boolean isConnected() {
        // Becomes false after onServiceDisconnected even while the binding itself still exists.
        return messenger != null;
    }

    // ServiceConnection
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (DEBUG)
            CCLogger.log(TAG, "onServiceConnected",
                    "Bound to service = " + service);
        // Wraps the binder so requests can be sent; this must happen before doAfterConnect runs so
        // the callback can already send.
        messenger = new Messenger(service);
        if (doAfterConnect != null) {
            // The callback runs on whatever thread delivers onServiceConnected.
            doAfterConnect.run();
        }
        // Cleared after running so later reconnects do not repeat it.
        doAfterConnect = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        if (DEBUG)
            CCLogger.log(TAG, "onServiceDisconnected", "Service disconnected.");
        // From here on, every request method skips or warns until the next onServiceConnected;
        // doAfterConnect is not re-armed.
        messenger = null;
    }

    // convenience methods

    /**
     * Start pubnub.
     */
    public void startPubnub() {
        if (DEBUG) CCLogger.log(TAG, "startPubnub", "Starting pubnub.");
        try {
            // Code 112 with replyTo set, so any answer from the service reaches
            // DirectMessageHandler.
            Message requestMsg = Message.obtain(null, 112);
            requestMsg.replyTo = directMessageHandler;
            // When not connected the request is dropped without any log, unlike
            // startReceivingMessages, which warns.
            if (messenger != null) {
                messenger.send(requestMsg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startPubnub",
                    "Unable to start pubnub.", e);
        }
    }

    /**
     * Suspend pubnub and clear the pending notification counts.
     */
    public void stopPubnub() {
        // Counts are cleared and the broadcast sent even when suspendPubnub sent nothing because
        // the service was unbound.
        suspendPubnub();

        PendingNotificationsCount.getInstance().clear();
        // A local broadcast stays inside this app's process, letting in-process receivers refresh
        // the cleared unread counts.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            .sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
    }

    /**
     * Suspend pubnub.
     */
    public void suspendPubnub() {
        try {
            // Code 121 is sent without replyTo, so the service gets no address to answer.
            Message requestMsg = Message.obtain(null, 121);
            if (messenger != null) {
                messenger.send(requestMsg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "suspendPubnub",
                    "Unable to stop pubnub.", e);
        }
    }


    /**
     * Notify messaging that we no longer want messages for a particular channel.
     *
     * @param channel
     */
    public void unregisterClient(String channel) {
        try {
            // Uses the same code 103 as unregisterClientAllChannels; only the channel in obj tells
            // the two apart.
            Message requestMsg = Message.obtain(null, 103,
                    channel);
            requestMsg.replyTo = directMessageHandler;
            if (messenger != null) {
                messenger.send(requestMsg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClient",
                    "Unable to send request to unregister client with service for channel = "
                            + channel, e);
        }
    }

    /**
     * Registers this client with the service to receive messages on subscribed channels
     */
    public void registerClientAllChannels() {
        if (DEBUG) CCLogger.verbose(TAG, "registerClientAllChannels: ", null);
        // Code 102 with a null obj, whereas registerClient sends the same code with a channel.
        Message requestMsg = Message.obtain(null, 102);
        requestMsg.replyTo = directMessageHandler;
        try {
            if (messenger != null) {
                messenger.send(requestMsg);
            }
        } catch (RemoteException e) {
            CCLogger
                    .error(
                            TAG,
                            "registerClientAllChannels",
                            "Unable to send request to register client with service.",
                            e);
        }
    }

    /**
     * Registers this client with the service to receive messages on the given channel
     */
    public void registerClient(String channel) {
        if (DEBUG)
            CCLogger.log(TAG, "registerClient", "Registering client for channel = "
                    + channel);
        // Same code as registerClientAllChannels; the channel travels in obj.
        Message requestMsg = Message.obtain(null, 102,
                channel);
        requestMsg.replyTo = directMessageHandler;
        try {
            if (messenger != null) {
                messenger.send(requestMsg);
            }
        } catch (RemoteException e) {
            CCLogger
                    .error(
                            TAG,
                            "registerClient",
                            "Unable to send request to register client with service.",
                            e);
        }
    }

    public void stopReceivingMessages(String channel) {
        // Unlike the register methods, this warns before returning when unbound.
        if (messenger == null) {
            CCLogger
                    .warn(TAG, "stopReceivingMessages",
                            "Skipping start receiving messages - messaging " +
                                    "service is not initialized.");
            return;
        }
        // Code 117 carries the channel in obj and has no replyTo.
        Message requestMsg = Message.obtain(null,
                117, channel);
        try {
            messenger.send(requestMsg);

        } catch (RemoteException e) {
            CCLogger
                    .error(TAG,
                            "stopReceivingMessages",
                            "Unable to send request to start receiving messages "
                                    + "from service for channel = " + channel);
        }
    }

    /**
     * Tells the messaging service to start receiving messages for this particular channel.
     *
     * @param channel
     */
    public void startReceivingMessages(String channel) {
        if (messenger == null) {
            CCLogger
                    .warn(TAG, "startReceivingMessages",
                            "Skipping start receiving messages - messaging " +
                                    "service is not initialized.");
            return;
        }
        // Code 110 with the channel in obj and no replyTo.
        Message requestMsg = Message.obtain(null,
                110, channel);
        try {
            messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger
                    .error(TAG,
                            "startReceivingMessages",
                            "Unable to send request to start receiving messages "
                                    + "from service for channel = " + channel);
        }
    }

    /**
     * Sends a message using the messaging service
     *
     * @param senderOid
     * @param msgStr
     * @param channel
     * @param receiverOids
     * @return true if successful
     */
    public boolean sendMessage(String senderOid, String msgStr, String channel,
                               List<String> receiverOids, String eventOid) {
        try {
            Message requestMsg;
            // The model message is stamped with the current wall-clock time in milliseconds; the
            // carbon copy later formats that same timestamp.
            com.pelnenix.bearing.client.eventguide.messaging.model.Message message =
                    new com.pelnenix.bearing.client.eventguide.messaging.model.Message(senderOid, msgStr, channel,
                            receiverOids, System.currentTimeMillis(), eventOid);
            // Code 100 carries the model object itself as obj.
            requestMsg = Message.obtain(null, 100, message);

            if (messenger != null) {
                messenger.send(requestMsg);

                // The carbon copy is queued only after a send succeeded, and only when both the
                // app feature flag and the selected event's messaging compliance feature are on.
                if (ApplicationSettings.isFeatureEnabled(
                        "compliance_one_to_one") &&
                        Event.getSelectedEvent()
                                .isComplianceFeatureEnabled(
                                        Event.ComplianceFeature.MESSAGING)) {
                    sendCarbonCopy(message);
                }
            }

            // When unbound, nothing is sent and false is returned.
            return messenger != null;
        } catch (RemoteException | JSONException e) {
            // A RemoteException or a JSONException thrown anywhere in the try block is logged and
            // the method returns false.
            CCLogger.error(TAG, "sendMessage", "Unable to send message = "
                    + msgStr, e);
        }
        return false;
    }

    public void sendCarbonCopy(com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        // Runs on a background thread so the two database lookups and the API call stay off the
        // caller's thread.
        AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void> task =
                new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void>() {
            @Override
            protected Void doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... params) {
                // Only the first argument is used.
                com.pelnenix.bearing.client.eventguide.messaging.model.Message message = params[0];
                if (message == null) return null;

                try {
                    String text = message.getText();
                    String senderId = message.getSenderOid();

                    // The sender is looked up by messaging_id; if none is found, the raw sender
                    // oid is used as the name.
                    Attendee sender = SyncObject.findFirstByField(Attendee.class,
                            "messaging_id", message.getSenderOid());

                    // Only the first matching recipient's name is used; with no match, the first
                    // receiver oid stands in.
                    List<Attendee> recipients = SyncObject.findByCriteria(Attendee.class,
                            "messaging_id", message.getReceiverOids());

                    // No time zone is set, so the send date is written in the device's default
                    // zone with its offset, using US locale digits.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

                    MessagingAPI api = new MessagingAPI();
                    // Arguments in order: text, sender id, sender name, first receiver oid, first
                    // recipient name, and formatted send time.
                    api.carbonCopy(text,
                            senderId,
                            sender != null ? sender.fullNameWithSuffix() : message.getSenderOid(),
                            message.getReceiverOids().get(0),
                            recipients != null && !recipients.isEmpty() ? recipients.get(0).fullNameWithSuffix()
                                    : message.getReceiverOids().get(0),
                            sdf.format(new Date(message.getSendDate())));

                } catch (JSONException e) {
                    // Only JSONException is caught here; it is logged and the task ends without
                    // sending.
                    CCLogger.error(TAG, "sendCarbonCopy",
                            "Failed to get data from message object", e);
                }

                return null;
            }
        };

        // The thread pool lets copies run in parallel instead of queuing on the serial default
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    /**
     * Asks the messaging service for the last message histories.
     */
    public void fetchLastMessageHistories() {
        if (DEBUG) CCLogger.verbose(TAG, "fetchLastMessageHistories: ", null);
        if (messenger == null) {
            CCLogger
                    .warn(TAG, "fetchLastMessageHistories",
                        "Skipping start receiving messages - messaging " +
                                "service is not initialized."
                    );
            return;
        }
        // Code 124 with replyTo set, so any answer comes back through DirectMessageHandler.
        Message requestMsg = Message.obtain(null,
                124);
        requestMsg.replyTo = directMessageHandler;
        try {
            messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger
                .error(TAG, "fetchLastMessageHistories", e.getMessage());
        }
    }

    public void requestHistory(FilterMessage filterMessage) {
        if (messenger == null) {
            CCLogger.warn(TAG, "requestHistory",
                        "Skipping request history - messaging " +
                                "service is not initialized.");
            return;
        }
        // Code 101 sends the filter as obj; reply codes 105 and 107 reach handleFetchHistory.
        Message requestMsg = Message.obtain(null, 101,
                filterMessage);
        requestMsg.replyTo = directMessageHandler;
        try {
            messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "requestHistory", e.getMessage());
        }
    }

    /**
     * Dispatches replies from the messaging service to the current listener.
     */
    class DirectMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG)
                CCLogger.log(TAG, "DirectMessageHandler.handleMessage",
                        "msg = " + msg);
            // The listener is read fresh for every reply, so changing it with setListener takes
            // effect on the next message.
            MessagingListener l = getListener();
            if (l != null) {
                switch (msg.what) {
                case 109:
                    l.handleReceiveMessage(MessagingServiceConnection.this, msg);
                    break;
                case 105:
                    l.handleFetchHistory(true, MessagingServiceConnection.this, msg);
                    break;
                case 115:
                    l.handleRegisterSuccess(MessagingServiceConnection.this, msg);
                    break;
                case 107:
                    CCLogger.error(TAG, "DirectMessageHandler.handleMessage",
                            "Failed to retrieve history. msg = " + msg.obj);
                    l.handleFetchHistory(false, MessagingServiceConnection.this, msg);
                    break;
                case 116:
                    l.handlePubnubStarted(MessagingServiceConnection.this);
                    break;
                case 125:
                    l.handlePubnubNotReady(MessagingServiceConnection.this);
                    break;

                // Unrecognised codes go to the base Handler, whose default handleMessage does
                // nothing.
                default:
                    super.handleMessage(msg);
                    break;
                }
            } else {
                // With no listener, every reply, including unrecognised codes, is dropped with
                // only this warning.
                CCLogger.warn(TAG, "DirectMessageHandler.handleMessage",
                        "received message but listener was null! msg=" + msg.what);
            }
        }
    }

    public void directMessageOpen(String userOid) {
        if (messenger == null) {
            CCLogger.warn(TAG, "directMessageOpen",
                    "Skipping direct message open - messaging " +
                            "service is not initialized.");
            return;
        }
        // Code 122 carries the user oid in obj, with replyTo set.
        Message requestMsg = Message.obtain(null, 122, userOid);
        requestMsg.replyTo = directMessageHandler;
        try {
            messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "directMessageOpen", e.getMessage());
        }
    }

    public void closeDirectMessage() {
        if (messenger == null) {
            CCLogger.warn(TAG, "closeDirectMessage",
                    "Skipping close direct message - messaging " +
                            "service is not initialized.");
            return;
        }
        // Code 123 carries no payload.
        Message requestMsg = Message.obtain(null, 123);
        requestMsg.replyTo = directMessageHandler;
        try {
            messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "closeDirectMessage", e.getMessage());
        }
    }

    /**
     * Call this to unregister ALL channels the user is subscribed to.
     */
    public void unregisterClientAllChannels() {
        // Code 103 with no channel in obj, matching unregisterClient's code.
        Message requestMsg = Message.obtain(null,
                103);
        requestMsg.replyTo = directMessageHandler;
        try {
            if(messenger != null)
                messenger.send(requestMsg);
        } catch (RemoteException e) {
            CCLogger
                    .error(
                            TAG,
                            "unregisterClientAllChannels",
                            "Unable to send request to register client with service.",
                            e);
        }
    }

    /**
     * Reset the count of notifications for a particular channel
     * @param channel the channel where we want to reset notification counts
     */
    public void resetPendingCountForChannel(String channel) {
        // Code 126 carries the channel in obj; no replyTo is set, so no answer is expected.
        Message message = Message.obtain(null, 126);
        message.obj = channel;
        try {
            if(messenger != null)
                messenger.send(message);
        } catch(RemoteException e) {
            CCLogger.error(TAG, "resetPendingCountForChannel",
                    "Unable to send request to register client with service.", e);
        }

    }
}
