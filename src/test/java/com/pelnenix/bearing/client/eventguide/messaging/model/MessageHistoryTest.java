/*
 * Checks how MessageHistory stores messages and moves its tokens. A history for channel ch1 is
 * written to a file named ch1 in the app files directory, along with a row in the message_history
 * table of the app database. The tests check that the file does not hold message text as plain
 * text and that a corrupt file is removed with its row. They also check how add moves the end
 * token and that an invalid history stays empty. message builds messages from u2 to u1 in channel
 * ch1 of event ev1.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest {

    private static Message message(String text, long sendDate) throws Exception {
        return new Message("u2", text, "ch1", Arrays.asList("u1"), sendDate, "ev1");
    }

    /**
     * Counts every row in message_history; writing one history gives one row.
     */
    private static long keys() {
        return StorageManager.getInstance().getAppDatabase().rawQuery("SELECT * FROM message_history", null).getCount();
    }

    @Test
    public void writtenHistoryReadsBackItsMessages() throws Exception {
        TestSupport.signIn("u1");
        MessageHistory history = MessageHistory.emptyHistory("ch1");
        history.add(message("Hello there", 1000));
        history.add(message("See you at the keynote", 2000));
        history.write();
        // The raw bytes of the file must not contain the message text, so the stored form is not
        // plain text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(file().toPath()), "UTF-8").contains("Hello"));

        MessageHistory read = new MessageHistory("ch1");
        assertTrue(read.read());
        List<Message> messages = read.getMessages();
        // Comparing whole lists checks both the fields and the order, 1000 before 2000, after the
        // round trip.
        assertEquals(Arrays.asList(message("Hello there", 1000), message("See you at the keynote", 2000)), messages);
        assertEquals(2, (int) read.getReceivedMessagesCount());
    }

    @Test
    public void corruptFileIsRemovedWithItsKey() throws Exception {
        MessageHistory history = MessageHistory.emptyHistory("ch1");
        history.write();
        assertEquals(1, keys());
        // Overwriting the file with text that is not a history makes the next read fail.
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write("not a history".getBytes("UTF-8"));
        }
        assertFalse(new MessageHistory("ch1").read());
        // A failed read deletes both the file and its key row, and a later read then also returns
        // false.
        assertFalse(file().exists());
        assertEquals(0, keys());
        assertFalse("a missing file reads nothing", new MessageHistory("ch1").read());
    }

    @Test
    public void addMovesTheEndToken() throws Exception {
        // The history string holds an empty message list and the tokens 5 and 6.
        MessageHistory history = new MessageHistory("ch1", "[[],5,6]");
        history.add(message("Hi", 1234));
        assertEquals(5, history.getStartToken().getValue());
        // The end token becomes the send date times 10,000, so 1234 gives 12,340,000, while the
        // start token keeps its 5.
        assertEquals(12340000, history.getEndToken().getValue());
        assertTrue(history.contains(message("Hi", 1234)));
    }

    @Test
    public void invalidHistoryHasNoMessages() throws Exception {
        // A message object with only a text field makes the history invalid, and an invalid
        // history ignores later calls to add.
        MessageHistory history = new MessageHistory("ch1", "[[{\"text\":\"Hi\"}], 1, 2]");
        assertFalse(history.isValid());
        assertTrue(history.getMessages().isEmpty());
        history.add(message("Hi", 1));
        assertTrue(history.getMessages().isEmpty());
    }

    private static File file() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "ch1");
    }
}
