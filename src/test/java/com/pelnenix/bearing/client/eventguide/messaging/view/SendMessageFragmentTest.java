/*
 * Opens a conversation between u1 and u2 through MyMessagesActivity and checks the
 * SendMessageFragment inside it. setUp signs in u1, adds attendee names for both users and creates
 * their hub channel; open starts the activity on the conversation link and returns the fragment's
 * view. The tests cover history shown on open, sending to and receiving from another service
 * instance, blocking and unblocking, offline display of a locally written history, and leaving the
 * screen while background work is held. text renders one list row as sender and text joined by a
 * colon.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFixture;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SendMessageFragmentTest {

    private MessagingFixture fixture;
    private String channel;
    private MyMessagesActivity activity;

    @Before
    public void setUp() throws Exception {
        fixture = new MessagingFixture("u1");
        fixture.attendee("u1", "Ann", "Lee");
        fixture.attendee("u2", "Bo", "Lind");
        channel = fixture.channel("u1", "u2");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private View open() {
        activity = Robolectric.buildActivity(MyMessagesActivity.class, MessagingFixture.conversation(channel, "u2")).setup().get();
        return activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag").requireView();
    }

    private static ListView list(View view) {
        return view.findViewById(android.R.id.list);
    }

    /**
     * Rows are built straight from the adapter, not from laid-out children, so no measure or
     * layout pass is needed.
     */
    private static String text(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.message_sender)).getText() + ": " + ((TextView) view.findViewById(R.id.message_text)).getText();
    }

    @Test
    public void showsTheHistorySendsAndReceives() throws Exception {
        // This message is published before the screen opens, so it can only reach the list through
        // the history.
        fixture.publish(channel, "u2", "Welcome to the event!", 1000, "u1");
        // A separate service instance with its own client registers on the channel and receives
        // what the screen sends.
        MessagingFixture.Client otherSide = new MessagingFixture.Client(fixture.newService());
        otherSide.connection.registerClient(channel);
        otherSide.connection.directMessageOpen(channel);
        otherSide.connection.startReceivingMessages(channel);
        otherSide.connection.startPubnub();
        View view = open();
        ListView list = list(view);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Bo Lind: Welcome to the event!", text(list, 0));
        // The activity title is the other user's full name.
        assertEquals("Bo Lind", activity.getTitle().toString());

        // The message is sent only after the other service's PubNub has started, so that its
        // client can receive it.
        TestSupport.await(() -> otherSide.replies.contains(116));
        ((TextView) view.findViewById(R.id.message_content)).setText("Thanks, see you there");
        view.findViewById(R.id.send_button).performClick();
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        // The signed-in user's own messages show Me as the sender.
        assertEquals("Me: Thanks, see you there", text(list, 1));
        TestSupport.await(() -> otherSide.received.size() == 1);
        assertEquals("Thanks, see you there", ((Message) otherSide.received.get(0)).getText());
        // The sent message lists only u2 as receiver.
        assertEquals(Arrays.asList("u2"), ((Message) otherSide.received.get(0)).getReceiverOids());

        // The screen's own service needs PubNub started before a live message can reach the list.
        MessagingFixture.Client app = new MessagingFixture.Client(fixture.appService);
        app.connection.startPubnub();
        TestSupport.await(() -> app.replies.contains(116));
        fixture.publish(channel, "u2", "Great!", System.currentTimeMillis(), "u1");
        TestSupport.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Bo Lind: Great!", text(list, 2));
    }

    @Test
    public void blockingHidesTheInputAndUnblockingShowsIt() throws Exception {
        View view = open();
        SendMessageFragment fragment = (SendMessageFragment) activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag");
        TestSupport.await(() -> list(view).getAdapter() != null);
        // Passing false blocks the channel and passing true unblocks it, as the assertions show;
        // blocking adds u1 to blocked_by on the hub channel.
        fragment.blockChannel(false);
        TestSupport.await(() -> view.findViewById(R.id.input).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.messaging_unavailable_view).getVisibility());
        assertTrue(fixture.hub.get("messaging_channels", channel).getJSONArray("blocked_by").toString().contains("u1"));

        fragment.blockChannel(true);
        TestSupport.await(() -> view.findViewById(R.id.input).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.messaging_unavailable_view).getVisibility());
    }

    @Test
    public void offlineHidesTheInputAndShowsTheLocalHistory() throws Exception {
        // The history is written on the device before the screen opens, so the list can show it
        // without the network.
        MessageHistory local = MessageHistory.emptyHistory(channel);
        local.add(new Message("u2", "Kept on the phone", channel, Arrays.asList("u1"), 1000, "ev1"));
        local.write();
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen hide the input at once, during setup and before
        // the list loads.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        View view = open();
        ListView list = list(view);
        assertEquals(View.GONE, view.findViewById(R.id.input).getVisibility());
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Bo Lind: Kept on the phone", text(list, 0));
    }

    @Test
    public void leavingBeforeTheTitleLookupEndsIsNoCrash() throws Exception {
        // A task waiting on the latch occupies the serial AsyncTask executor, so tasks the screen
        // queues on it wait behind this one.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The activity runs its whole lifecycle to destroy while its queued tasks are still held.
        MyMessagesActivity left = Robolectric.buildActivity(MyMessagesActivity.class, MessagingFixture.conversation(channel, "u2"))
                .setup().pause().stop().destroy().get();
        // Releasing the latch lets the held tasks finish after destruction; the test passes only
        // if none of them throws.
        hold.countDown();
        TestSupport.awaitBackgroundTasks();
        assertTrue(left.isDestroyed());
    }
}
