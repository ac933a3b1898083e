package com.pelnenix.bearing.client.eventguide.messaging.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conversation behind the message list: its history and the messages shown, the latest page of it
 * ({@link #PAGE} messages), one more page each time older ones are asked for.
 */
public class MessagingModel {

    public static final int PAGE = 50;

    private MessageHistory history;
    private volatile List<Message> messages = Collections.emptyList();
    private int shown = PAGE;

    public synchronized void setHistory(MessageHistory history) {
        this.history = history;
    }

    public synchronized MessageHistory getHistory() {
        return history;
    }

    /** Rebuilds the shown messages from the history: the latest page, or one page more with older = true. */
    public synchronized void loadWithMore(boolean older) {
        List<Message> all = history == null ? new ArrayList<Message>() : history.getMessages();
        shown = older ? shown + PAGE : PAGE;
        messages = Collections.unmodifiableList(new ArrayList<>(all.subList(Math.max(0, all.size() - shown), all.size())));
    }

    /** Adds a new message to the history and the list; false when it is held already or dated in the future (as on reload). */
    public synchronized boolean add(Message message) {
        if (history == null) {
            history = MessageHistory.emptyHistory(message.getChannel());
        }
        if (history.contains(message) || MessageHistory.delayedMessages.delay(message)) {
            return false;
        }
        history.add(message);
        List<Message> next = new ArrayList<>(messages);
        next.add(message);
        messages = Collections.unmodifiableList(next);
        return true;
    }

    /** The messages shown, oldest first. */
    public List<Message> getMessages() {
        return messages;
    }
}
