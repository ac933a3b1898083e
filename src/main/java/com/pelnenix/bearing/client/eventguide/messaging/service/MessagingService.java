package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The in-process messaging service behind MessagingServiceConnection. It runs the PubNub client of the
 * signed-in user (origin from settings) and answers the connection's requests over a Messenger:
 * 100 publish, 101 history (→ 105 HistoryMessage / 107 channel), 102/103 (un)register a client for a
 * channel or all (→ 115, or 125 while nobody is signed in or the device is offline), 110/117 start/stop delivering a channel's
 * messages (109), 112 start (→ 116 once every channel asked for is subscribed), 121 suspend, 122/123 open/close a conversation,
 * 124 last message of every channel of the user (105/107 per channel, a bare 105 when there is none),
 * 126 reset a channel's unread count. Messages of conversations that are not open count as unread
 * ("com.pelnenix.unreadMessages" broadcast). The user's own channel (named by the user oid) carries
 * targeted messages; a "new channel" one adds that channel.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();
    public static final String UNREAD_MESSAGES = "com.pelnenix.unreadMessages";
    private static final String ALL_CHANNELS = "";
    private static final int HISTORY_COUNT = 100;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::handle);
    private final Messenger messenger = new Messenger(handler);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Set<Messenger>> clients = new HashMap<>();
    private final Set<String> receiving = new HashSet<>();
    private final Set<Messenger> startWaiters = new HashSet<>();
    private final Map<String, MessagingChannel> channels = new ConcurrentHashMap<>();
    private PubNub pubnub;
    private String userOid;
    private String openChannel;
    private boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        suspend();
        worker.shutdown();
        super.onDestroy();
    }

    private boolean handle(android.os.Message msg) {
        String channel = msg.obj instanceof String ? (String) msg.obj : null;
        switch (msg.what) {
            case 100: send((Message) msg.obj); break;
            case 101: history((FilterMessage) msg.obj, msg.replyTo); break;
            case 102: register(channel, msg.replyTo); break;
            case 103: unregister(channel, msg.replyTo); break;
            case 110: receiving.add(channel); subscribe(channel); break;
            case 112: start(msg.replyTo); break;
            case 117: receiving.remove(channel); break;
            case 121: suspend(); break;
            case 122: openChannel = channel; subscribe(channel); resetCount(channel); break;
            case 123: openChannel = null; break;
            case 124: fetchLastMessages(msg.replyTo); break;
            case 126: resetCount(channel); break;
            default: return false;
        }
        return true;
    }

    /** The user's PubNub client, made on first use; null while nobody is signed in or the device is offline. */
    private PubNub pubnub() {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null;
        }
        if (pubnub == null && AuthenticationHelper.isAuthenticated()) {
            try {
                userOid = User.getInstance().getOid();
                String origin = PreferencesHelper.getPubnubOrigin();
                PNConfiguration config = new PNConfiguration(new UserId(userOid));
                config.setSubscribeKey(getString(R.string.pubnub_subscribe_key));
                config.setPublishKey(getString(R.string.pubnub_publish_key));
                config.setOrigin(TextUtils.isEmpty(origin) ? getString(R.string.pubnub_origin) : origin);
                config.setSecure(false);
                pubnub = new PubNub(config);
                pubnub.addListener(new Listener());
                subscribe(userOid);
            } catch (PubNubException e) {
                CCLogger.error(TAG, "pubnub", "cannot configure messaging", e);
            }
        }
        return pubnub;
    }

    private void subscribe(String channel) {
        if (channel != null && pubnub() != null && !pubnub.getSubscribedChannels().contains(channel)) {
            connected = false;
            pubnub.subscribe().channels(Arrays.asList(channel)).execute();
        }
    }

    private void start(Messenger replyTo) {
        if (pubnub() == null) {
            reply(replyTo, 125, null);
            return;
        }
        if (connected) {
            reply(replyTo, 116, null);
        } else if (replyTo != null) {
            startWaiters.add(replyTo);
        }
        final String oid = userOid;
        if (channels.isEmpty()) {
            background(() -> addChannels(new MessagingAPI().getChannels(oid)));
        }
    }

    private void suspend() {
        if (pubnub != null) {
            final PubNub client = pubnub;
            pubnub = null;
            connected = false;
            channels.clear();
            background(() -> {
                client.unsubscribeAll();
                client.destroy();
            });
        }
    }

    private void register(String channel, Messenger replyTo) {
        if (pubnub() == null) {
            startWaiters.add(replyTo);
            reply(replyTo, 125, channel);
            return;
        }
        String key = channel == null ? ALL_CHANNELS : channel;
        Set<Messenger> set = clients.get(key);
        if (set == null) {
            clients.put(key, set = new HashSet<>());
        }
        set.add(replyTo);
        reply(replyTo, 115, channel);
    }

    private void unregister(String channel, Messenger replyTo) {
        for (Map.Entry<String, Set<Messenger>> entry : clients.entrySet()) {
            if (channel == null || channel.equals(entry.getKey())) {
                entry.getValue().remove(replyTo);
            }
        }
    }

    private void send(final Message message) {
        final PubNub client = pubnub();
        if (client == null) {
            CCLogger.warn(TAG, "send", "not signed in; message dropped");
            return;
        }
        background(() -> {
            try {
                client.publish().channel(message.getChannel()).message(JsonParser.parseString(message.toString())).sync();
                if (!client.getSubscribedChannels().contains(message.getChannel())) {
                    handler.post(() -> deliver(message)); // a subscribed channel echoes it back
                }
            } catch (PubNubException e) {
                CCLogger.error(TAG, "send", "publish failed on " + message.getChannel(), e);
            }
        });
    }

    private void history(final FilterMessage filter, final Messenger replyTo) {
        final PubNub client = pubnub();
        if (client == null) {
            reply(replyTo, 107, filter.channel);
            return;
        }
        background(() -> {
            try {
                reply(replyTo, 105, historyMessage(client, filter.channel, filter.filterType, HISTORY_COUNT, 1));
            } catch (PubNubException e) {
                CCLogger.error(TAG, "history", "no history for " + filter.channel, e);
                reply(replyTo, 107, filter.channel);
            }
        });
    }

    private HistoryMessage historyMessage(PubNub client, String channel, int filterType, int count, int total)
            throws PubNubException {
        HistoryMessage answer = new HistoryMessage();
        answer.filterType = filterType;
        answer.history = new MessageHistory(channel, client.history().channel(channel).count(count).sync());
        answer.messageChannel = channels.get(channel);
        answer.totalChannels = total;
        return answer;
    }

    private void fetchLastMessages(final Messenger replyTo) {
        final PubNub client = pubnub();
        if (client == null) {
            reply(replyTo, 125, null);
            return;
        }
        final String oid = userOid;
        background(() -> {
            List<MessagingChannel> found = new MessagingAPI().getChannels(oid);
            addChannels(found);
            if (found.isEmpty()) {
                reply(replyTo, 105, null);
            }
            for (MessagingChannel channel : found) {
                try {
                    HistoryMessage answer = historyMessage(client, channel.getName(), 2, 1, found.size());
                    reply(replyTo, answer.history.getMessages().isEmpty() ? 107 : 105, answer);
                } catch (PubNubException e) {
                    CCLogger.error(TAG, "fetchLastMessages", "no history for " + channel.getName(), e);
                    HistoryMessage answer = new HistoryMessage();
                    answer.filterType = 2;
                    answer.history = MessageHistory.emptyHistory(channel.getName());
                    answer.messageChannel = channel;
                    answer.totalChannels = found.size();
                    reply(replyTo, 107, answer);
                }
            }
        });
    }

    /** Keeps the channels and subscribes to them (on the main thread). */
    private void addChannels(final List<MessagingChannel> found) {
        for (MessagingChannel channel : found) {
            channels.put(channel.getName(), channel);
        }
        handler.post(() -> {
            for (MessagingChannel channel : found) {
                subscribe(channel.getName());
            }
        });
    }

    private void resetCount(String channel) {
        if (channel != null && PendingNotificationsCount.getInstance().getCount(channel) > 0) {
            PendingNotificationsCount.getInstance().reset(channel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UNREAD_MESSAGES));
        }
    }

    private void received(String channel, JsonElement payload) {
        if (!payload.isJsonObject()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(payload.toString());
            if (json.has("nameValuePairs")) {
                json = json.getJSONObject("nameValuePairs");
            }
            if (channel.equals(userOid)) {
                targeted(new TargetedMessage(json));
                return;
            }
            Message message = new Message(channel, json);
            if (!TextUtils.equals(userOid, message.getSenderOid()) && !channel.equals(openChannel)) {
                PendingNotificationsCount.getInstance().increment(channel);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UNREAD_MESSAGES));
            }
            deliver(message);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "received", "unreadable message on " + channel + ": " + payload);
        }
    }

    /** A "new channel" message: the channel of its two users is asked for and added. */
    private void targeted(TargetedMessage message) throws JSONException {
        if (message.getMessageType() != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
            return;
        }
        TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) message.getMetadata();
        final List<String> users = Arrays.asList(metadata.getSenderOid(), metadata.getReceiverOid());
        background(() -> {
            MessagingChannel channel = new MessagingAPI().requestChannel(users);
            if (channel != null) {
                addChannels(Arrays.asList(channel));
            }
        });
    }

    /** 109 to the channel's clients while it is being received, and to the clients of all channels. */
    private void deliver(Message message) {
        List<Messenger> to = new ArrayList<>();
        if (receiving.contains(message.getChannel()) && clients.containsKey(message.getChannel())) {
            to.addAll(clients.get(message.getChannel()));
        }
        if (clients.containsKey(ALL_CHANNELS)) {
            to.addAll(clients.get(ALL_CHANNELS));
        }
        for (Messenger client : to) {
            reply(client, 109, message);
        }
    }

    private void connected() {
        connected = pubnub != null;
        for (Messenger waiter : startWaiters) {
            reply(waiter, 116, null);
        }
        startWaiters.clear();
    }

    /** Runs the task on the worker thread, unless the service is gone. */
    private void background(Runnable task) {
        if (!worker.isShutdown()) {
            worker.execute(task);
        }
    }

    private static void reply(Messenger to, int what, Object obj) {
        if (to == null) {
            return;
        }
        try {
            to.send(android.os.Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            CCLogger.warn(TAG, "reply", "client gone: " + e.getMessage());
        }
    }

    /** PubNub calls back on its own threads; everything is handed to the main thread. */
    private class Listener extends SubscribeCallback.BaseSubscribeCallback {
        @Override
        public void status(PubNub client, PNStatus status) {
            PNStatusCategory category = status.getCategory();
            if (category == PNStatusCategory.PNConnectedCategory || category == PNStatusCategory.PNReconnectedCategory) {
                handler.post(MessagingService.this::connected);
            }
        }

        @Override
        public void message(PubNub client, final PNMessageResult result) {
            handler.post(() -> received(result.getChannel(), result.getMessage()));
        }
    }
}
