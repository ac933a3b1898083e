package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub's messaging calls. Every call blocks, so run them off the main thread:
 * POST v3/messaging/channels (get or create the channel of these users), GET v3/messaging/channels?user_oid=
 * (the user's channels), PUT v3/messaging/channels/&lt;channel&gt;/block, POST v3/messaging/carbon_copies.
 */
public class MessagingAPI {

    private static final String TAG = MessagingAPI.class.getSimpleName();
    private static final String CHANNELS = "v3/messaging/channels";

    /** The channel of these users (created when there is none), or null when the hub cannot be asked. */
    public MessagingChannel requestChannel(List<String> userOids) {
        try {
            JSONObject body = new JSONObject().put("user_oids", new JSONArray(userOids));
            JSONObject channel = answer(CompassHttpClient.getInstance().synchronousPost(url(CHANNELS), body), "channel");
            return channel == null ? null : new MessagingChannel(channel);
        } catch (JSONException e) {
            CCLogger.error(TAG, "requestChannel", "bad request", e);
            return null;
        }
    }

    /**
     * The send-message screen's "channel_bundle" for these receivers: their channel with the user (asked of the
     * hub, so it blocks) and, one-to-one, who blocks whom; null when the hub cannot be asked.
     */
    public static Bundle channelBundle(List<String> receivers) {
        List<String> users = new ArrayList<>(receivers);
        users.add(User.getInstance().getOid());
        MessagingChannel channel = new MessagingAPI().requestChannel(users);
        if (channel == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("messaging_channel", channel.getName());
        bundle.putStringArray("messaging_users", receivers.toArray(new String[0]));
        if (receivers.size() == 1) {
            bundle.putBoolean("messaging_blocking", channel.isBlockedBy(User.getInstance().getOid()));
            bundle.putBoolean("messaging_blocked", channel.isBlockedBy(receivers.get(0)));
        }
        return bundle;
    }

    /** The channels the user takes part in; empty when the hub cannot be asked. */
    public List<MessagingChannel> getChannels(String userOid) {
        List<MessagingChannel> channels = new ArrayList<>();
        String url = new CompassUriBuilder().appendEncodedPath(CHANNELS).appendQueryParameter("user_oid", userOid).toString();
        JSONObject answer = answer(CompassHttpClient.getInstance().synchronousGet(url), null);
        JSONArray list = answer == null ? null : answer.optJSONArray("channels");
        for (int i = 0; list != null && i < list.length(); i++) {
            channels.add(new MessagingChannel(list.optJSONObject(i)));
        }
        return channels;
    }

    /** The current user blocks (or unblocks) the channel with that user; true when the hub took it. */
    public boolean block(String channel, String userMessagingId, boolean block) {
        try {
            JSONObject body = new JSONObject().put("user_oid", User.getInstance().getOid())
                    .put("blocked_user_oid", userMessagingId).put("blocked", block);
            return answer(CompassHttpClient.getInstance().synchronousPut(url(CHANNELS + "/" + Uri.encode(channel) + "/block"), body), "channel") != null;
        } catch (JSONException e) {
            CCLogger.error(TAG, "block", "bad request", e);
            return false;
        }
    }

    /** Files the compliance copy of a one-to-one message; true when the hub took it. */
    public boolean carbonCopy(String text, String senderMessagingId, String senderName, String receiverMessagingId,
                              String receiverName, String sentAt) throws JSONException {
        JSONObject body = new JSONObject().put("text", text).put("sender_id", senderMessagingId).put("sender_name", senderName)
                .put("receiver_id", receiverMessagingId).put("receiver_name", receiverName).put("sent_at", sentAt);
        return answer(CompassHttpClient.getInstance().synchronousPost(url("v3/messaging/carbon_copies"), body), null) != null;
    }

    private static String url(String path) {
        return new CompassUriBuilder().appendEncodedPath(path).toString();
    }

    /** The answer's object (or its member key), or null after an error. */
    private static JSONObject answer(CompassHttpResult result, String key) {
        JSONObject json = result.getJSONObject();
        if (json == null) {
            CCLogger.warn(TAG, "answer", "hub answered " + result.getStatusCode());
            return null;
        }
        return key == null ? json : json.optJSONObject(key);
    }
}
