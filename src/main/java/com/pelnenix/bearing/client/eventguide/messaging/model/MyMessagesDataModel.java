package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The inbox: the collected last-message histories and one item per conversation built from them. */
public class MyMessagesDataModel {

    /** One conversation of the inbox: who takes part (but the user), its last message and unread count. */
    public static class InboxItem {
        public final String channel;
        public final List<String> receivers;
        public final String title;
        public final Message lastMessage;
        public final int unreadCount;

        InboxItem(String channel, List<String> receivers, String title, Message lastMessage, int unreadCount) {
            this.channel = channel;
            this.receivers = receivers;
            this.title = title;
            this.lastMessage = lastMessage;
            this.unreadCount = unreadCount;
        }
    }

    private final List<MessageHistory> histories = new ArrayList<>();
    private List<InboxItem> inboxItems = new ArrayList<>();

    public synchronized void addHistory(MessageHistory history) {
        histories.add(history);
    }

    /** Builds the items, newest conversation first; names come from the attendee list. */
    public synchronized void loadInboxItems() {
        String self = User.getInstance().getOid();
        List<InboxItem> items = new ArrayList<>();
        for (MessageHistory history : histories) {
            List<Message> messages = history.getMessages();
            if (messages.isEmpty()) {
                continue;
            }
            Message last = messages.get(messages.size() - 1);
            Set<String> people = new LinkedHashSet<>();
            people.add(last.getSenderOid());
            if (last.getReceiverOids() != null) {
                people.addAll(last.getReceiverOids());
            }
            people.remove(self);
            List<String> receivers = new ArrayList<>(people);
            List<String> names = new ArrayList<>();
            for (Attendee attendee : SyncObject.findByCriteria(Attendee.class, "messaging_id", receivers)) {
                names.add(attendee.fullNameWithSuffix());
            }
            String title = names.isEmpty() ? android.text.TextUtils.join(", ", receivers) : android.text.TextUtils.join(", ", names);
            items.add(new InboxItem(history.getChannel(), receivers, title, last,
                    PendingNotificationsCount.getInstance().getCount(history.getChannel())));
        }
        Collections.sort(items, (a, b) -> Long.compare(b.lastMessage.getSendDate(), a.lastMessage.getSendDate()));
        inboxItems = items;
    }

    public synchronized List<InboxItem> getInboxItems() {
        return new ArrayList<>(inboxItems);
    }

    public synchronized void clearData() {
        histories.clear();
        inboxItems = new ArrayList<>();
    }
}
