/*
 * Holds one channel's message history as a compact JSON string of the form
 * [[messages],startTimeToken,endTimeToken], built from a PubNub history result, from raw text, or
 * as an empty history. Each setHistory call reparses the two tokens, while getMessages and add
 * reparse the whole string each time instead of keeping a list. getMessages turns entries into
 * Message objects, leaves out any that the shared static delayedMessages holds back, and counts
 * those addressed to the current user. write and read store the string encrypted in an app file
 * named after the channel, using a cipher keyed by channel, user and selected event.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHistory extends SecureKey {

    private static final String TAG = MessageHistory.class.getSimpleName();
    /**
     * Shared by every instance; getMessages locks on it so that each delay check and the counting
     * that follows happen as one step.
     */
    public static DelayedMessages delayedMessages = new DelayedMessages();
    private String channel;
    private String history;
    private TimeToken startToken;
    private TimeToken endToken;

    /**
     * Set only as a side effect of getMessages, so it is current only after that call;
     * getReceivedMessagesCount runs that call first.
     */
    private int receivedMessagesCount;

    public MessageHistory(String channel) {
        setChannel(channel);
    }

    public MessageHistory(String channel, PNHistoryResult historyResult) {

        List<PNHistoryItemResult> items = historyResult.getMessages();
        Long startTimeToken = historyResult.getStartTimetoken();
        Long endTimeToken = historyResult.getEndTimetoken();

        JSONArray history = new JSONArray();
        JSONArray messages = new JSONArray();

        // try to parse all results from pubnub into correct format
        PNHistoryItemResult historyItem;
        JsonElement entry;
        JSONObject jsonObject;

        // Only entries that are JSON objects are kept, and other entry kinds are dropped without a
        // log; each kept entry is reparsed from its Gson text into an org.json object.
        for (int i = 0; i < items.size(); i++) {
            historyItem = items.get(i);
            entry = historyItem.getEntry();
            jsonObject = null;
            if (entry.isJsonObject()) {
                try {
                    jsonObject = new JSONObject(entry.toString());
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "MessageHistory", "Unable to parse entry - " + history + " - " + e.getMessage());
                }
                messages.put(jsonObject);
            }
        }

        history.put(messages);
        // The tokens go in as the second and third elements, which is the layout isValid and
        // parseTimeTokens expect.
        history.put(startTimeToken);
        history.put(endTimeToken);

        setChannel(channel);
        setHistory(history.toString());
    }

    public MessageHistory(String channel, String history) {
        setChannel(channel);
        setHistory(history);
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setHistory(String history) {
        // The tokens are refreshed on every set; if the new text is not valid, startToken and
        // endToken keep their previous values.
        this.history = history;
        parseTimeTokens();
    }

    public String getHistory() {
        return this.history;
    }

    // [[messages], startTimeToken, endTimeToken]
    public boolean isValid() {
        // JSONArray.toString emits no spaces, and this pattern relies on that: "[[],15,15]"
        // matches, but "[[], 15, 15]" does not, and neither does a negative or null token such as
        // "[[],null,15]".
        return history != null && history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]");
    }


    private void parseTimeTokens() {
        if (!isValid()) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - history is not properly formatted - " + history);
            return;
        }

        JSONArray rawTimeTokens;
        try {
            rawTimeTokens = new JSONArray(history);
            // Index 0 holds the messages; indexes 1 and 2 are read as longs and stored without
            // scaling.
            startToken = new TimeToken(rawTimeTokens.getLong(1));
            endToken = new TimeToken(rawTimeTokens.getLong(2));
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from history - " + history + " - " + e.getMessage());
        }
    }


    public List<Message> getMessages() {
        // Reset first so the count covers only this pass.
        receivedMessagesCount = 0;
        List<Message> messages = new ArrayList<>();

        if (!isValid()) {
            CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel - history is not properly formatted - " + history);
            return messages;
        }

        JSONArray json;
        try {
            json = new JSONArray(history);
            JSONArray messageJson = json.getJSONArray(0);
            JSONObject messageObj;

            for (int i = 0; i < messageJson.length(); i++) {
                Object entry = messageJson.get(i);
                if (entry instanceof JSONObject) {
                    messageObj = (JSONObject) entry;
                    // Some stored entries wrap their fields in a "nameValuePairs" object, which is
                    // unwrapped so Message sees the plain fields.
                    if(messageObj.has("nameValuePairs")) {
                        messageObj = messageObj.getJSONObject("nameValuePairs");
                    }

                    Message msg = new Message(channel, messageObj);
                    synchronized (delayedMessages){
                        // A message the delay set takes is neither returned nor counted; otherwise
                        // it counts as received when the current user's oid is among its
                        // receivers.
                        if (!delayedMessages.delay(msg)) {
                            if(msg.getReceiverOids() != null && msg.getReceiverOids().contains(User.getInstance().getOid())) {
                                receivedMessagesCount++;
                            }
                            messages.add(msg);
                        }
                    }
                } else {
                    CCLogger.warn(TAG, "getMessages", "Unable to process message = " + entry);
                }
            }
        } catch (JSONException e) {
            // A parse error part-way through still returns the messages gathered before it.
            CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history + " - could not parse json", e);
        }

        return messages;
    }

    @Override
    protected String getTableName() {
        return "message_history";
    }

    private void deleteKey(String keyName) {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }
        // escape single quotes so the key stays a plain SQL string literal
        String escapedKeyName = keyName == null ? null : keyName.replace("'", "''");
        // Deletes the row for this key from the table named by getTableName.
        storageManager.getDatabaseQueryHelper().execSQL("DELETE FROM " + getTableName() + " WHERE key_name = '" + escapedKeyName + "'");
    }

    private String getFilePath() {
        // One file per channel in the app's internal files directory; the user and event appear
        // only in the key name, not in the file name.
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + channel;
    }

    public void write() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // If no cipher is available, nothing is written and any existing file is left untouched.
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, getKeyName(channel));
        if (cipher == null) {
            CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");
            return;
        }

        String filePath = getFilePath();

        // Delete file if it exists
        File file = new File(filePath);
        if (file.exists()) {
            // The old file is removed before the new stream opens, so a failure after this point
            // leaves no complete file for the channel.
            file.delete();
        }

        CipherOutputStream ciphOut = new CipherOutputStream(new FileOutputStream(filePath), cipher);
        ciphOut.write(getHistory().getBytes("UTF-8"));
        ciphOut.flush();
        // Closing finishes the cipher and writes any final padded block.
        ciphOut.close();
    }

    private String getKeyName(String channel) {
        // Plain concatenation with no separator, e.g. channel "ab", oid "12" and event "3" give
        // "ab123".
        return channel + User.getInstance().getOid() + Event.getSelectedEventOid();
    }

    /**
     * Returns true once the decrypted text is set, even if that text fails isValid; returns false
     * when no file exists or decryption fails.
     */
    public boolean read() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {

        String keyName = getKeyName(channel);
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, getKeyName(channel));
        String filePath = getFilePath();

        CipherInputStream ciphIn = null;
        try {
            ciphIn = new CipherInputStream(new FileInputStream(filePath), cipher);
            // CharStreams reads the whole stream, and decryption errors surface here as an
            // IOException.
            setHistory(CharStreams.toString(new InputStreamReader(ciphIn, "UTF-8")));
            return true;
        } catch (FileNotFoundException e) {
            // If the file does not exist, do nothing
        } catch (IOException e) {
            // Clean up the history file and key if there was a problem decrypting it
            CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", cleaning up history file and db - " + e.getMessage());
            // A file that cannot be decrypted is deleted along with its key row, so the next read
            // finds no file and returns false.
            cleanUp(filePath, keyName);
        } finally {
            if (ciphIn != null) {
                ciphIn.close();
            }
        }

        return false;
    }

    private void cleanUp(String filePath, String keyName) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        deleteKey(keyName);
    }

    public TimeToken getStartToken() {
        return startToken;
    }

    public TimeToken getEndToken() {
        return endToken;
    }

    public boolean contains(Message message) {
        // Reparses the whole history and compares using Message's equals; a message that the delay
        // set holds back is reported as absent.
        return getMessages().contains(message);
    }

    public void add(Message message) {
        // On an invalid history the message is dropped without a log.
        if (isValid()) {
            try {
                JSONArray oldHistory = new JSONArray(history);
                JSONArray history = new JSONArray();
                JSONArray messages = oldHistory.getJSONArray(0);
                messages.put(message);
                // The start token is kept, and the end token becomes the send date scaled by
                // convertFromSystemTime.
                TimeToken newEndToken = new TimeToken(message.getSendDate());

                history.put(messages);
                history.put(oldHistory.getLong(1));
                history.put(newEndToken.convertFromSystemTime());

                setHistory(history.toString());
            } catch (JSONException e) {
                CCLogger.error(TAG, "add", "Unable to add message = " + message + " to history = " + history, e);
            }
        }
    }

    public Integer getReceivedMessagesCount(){
        // Called only to recount; the returned list is discarded.
        getMessages();
        return receivedMessagesCount;
    }

    public static MessageHistory emptyHistory(String channel) {
        MessageHistory messageHistory = new MessageHistory(channel);
        // Start and end are both the current time in milliseconds times 10000, giving "[[],T,T]",
        // which passes isValid.
        long ts = new TimeToken(System.currentTimeMillis()).convertFromSystemTime();
        String rawTime = String.valueOf(ts);
        messageHistory.setHistory("[[]," + rawTime + "," + rawTime + "]");
        return messageHistory;
    }

    public static class TimeToken {
        private long value;

        public TimeToken(long value) {
            this.value = value;
        }

        public String toString() {
            return Long.toString(value);
        }

        /**
         * Converts a millisecond timestamp to the time token scale by multiplying by 10000.
         */
        public long convertFromSystemTime() {
            // For example, 1500 becomes 15000000.
            return value * 10000;
        }

        public long getValue() {
            return value;
        }
    }
}
