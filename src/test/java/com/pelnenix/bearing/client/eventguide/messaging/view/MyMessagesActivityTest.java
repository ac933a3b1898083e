package com.pelnenix.bearing.client.eventguide.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFixture;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyMessagesActivityTest {

    private MessagingFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static View inbox() {
        MyMessagesActivity activity = Robolectric.buildActivity(MyMessagesActivity.class, view("nx://inbox")).setup().get();
        // requireView throws if the fragment has no view, so setup must already have created it.
        return activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag").requireView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxShowsEachConversationWithItsLastMessage() throws Exception {
        fixture = new MessagingFixture("u1");
        // The attendee rows supply the names shown as conversation titles, first and last name
        // joined.
        fixture.attendee("u2", "Bo", "Lind");
        fixture.attendee("u3", "Cy", "Moe");
        String withBo = fixture.channel("u1", "u2");
        String withCy = fixture.channel("u3", "u1");
        // This channel does not include u1, so it is never listed; the count stays at two.
        fixture.channel("u2", "u3");
        // Send dates decide the rows: the u1 message at 3000 is the newest in the u2 channel, so
        // it is that row's last message and the row comes before the u3 channel, whose newest
        // message is at 2000.
        fixture.publish(withBo, "u2", "Hello", 1000, "u1");
        fixture.publish(withBo, "u1", "Lunch at noon?", 3000, "u2");
        fixture.publish(withCy, "u3", "The slides are up", 2000, "u1");

        View view = inbox();
        RecyclerView list = view.findViewById(R.id.my_messages_list);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2 && list.getVisibility() == View.VISIBLE);
        // The RecyclerView has no child views until it is measured and laid out; 480 by 800 pixels
        // gives room for the two rows read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Bo Lind", text(list.getChildAt(0), R.id.inbox_item_title));
        assertEquals("Lunch at noon?", text(list.getChildAt(0), R.id.inbox_item_last_message));
        assertEquals("Cy Moe", text(list.getChildAt(1), R.id.inbox_item_title));
        assertEquals("The slides are up", text(list.getChildAt(1), R.id.inbox_item_last_message));
        assertEquals(View.GONE, view.findViewById(R.id.my_messages_empty).getVisibility());
    }

    /**
     * Builds a reply payload carrying the history and a total of 2 channels, so the inbox waits
     * for two answers.
     */
    private static HistoryMessage lastMessageOf(MessageHistory history) {
        HistoryMessage answer = new HistoryMessage();
        answer.filterType = 2;
        answer.history = history;
        answer.totalChannels = 2;
        return answer;
    }

    @Test
    public void inboxKeepsLoadingUntilEveryChannelHasReplied() throws Exception {
        fixture = new MessagingFixture("u1");
        fixture.attendee("u2", "Bo", "Lind");
        List<Messenger> askers = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // The app's binding now gets a Messenger on the main looper that stores the replyTo of
        // each message whose what is 124; the handler returns the result of add, which is true.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class),
                new Messenger(new Handler(Looper.getMainLooper(), msg -> msg.what == 124 && askers.add(msg.replyTo))).getBinder());
        View view = inbox();
        TestSupport.await(() -> askers.size() == 1);
        // The first answer, code 107 with an empty history for c1, leaves one of the two channels
        // outstanding, so the progress bar must still be visible.
        askers.get(0).send(Message.obtain(null, 107, lastMessageOf(MessageHistory.emptyHistory("c1"))));
        TestSupport.awaitBackgroundTasks();
        assertEquals(View.VISIBLE, view.findViewById(R.id.my_messages_progress).getVisibility());

        // The second answer, code 105 with a message from u2 in c2, completes both channels; only
        // c2 holds a message, so one row is listed.
        MessageHistory withBo = MessageHistory.emptyHistory("c2");
        withBo.add(new com.pelnenix.bearing.client.eventguide.messaging.model.Message("u2", "Hi", "c2", Arrays.asList("u1"), 1000, "ev1"));
        askers.get(0).send(Message.obtain(null, 105, lastMessageOf(withBo)));
        RecyclerView list = view.findViewById(R.id.my_messages_list);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void signedOutInboxAsksToLogIn() throws Exception {
        fixture = new MessagingFixture(null);
        View view = inbox();
        // With nobody signed in, the empty view asks the user to log in and hides its title.
        TestSupport.await(() -> view.findViewById(R.id.my_messages_empty).getVisibility() == View.VISIBLE);
        assertEquals("Log in to see your messages.", text(view, R.id.empty_list_description));
        assertEquals("Log in", text(view, R.id.empty_list_action));
        assertEquals(View.GONE, view.findViewById(R.id.empty_list_title).getVisibility());
    }

    @Test
    public void inboxWithoutConversationsShowsTheEmptyView() throws Exception {
        fixture = new MessagingFixture("u1");
        // The only channel leaves out u1, so the inbox shows the empty view and no progress bar.
        fixture.channel("u2", "u3");
        View view = inbox();
        TestSupport.await(() -> view.findViewById(R.id.my_messages_empty).getVisibility() == View.VISIBLE);
        assertEquals("No messages yet", text(view, R.id.empty_list_title));
        assertEquals(View.GONE, view.findViewById(R.id.my_messages_progress).getVisibility());
    }

    @Test
    public void routesTheInboxAndSendMessageHostsAndIgnoresOthers() throws Exception {
        fixture = new MessagingFixture("u1");
        String channel = fixture.channel("u1", "u2");
        ActivityController<MyMessagesActivity> controller = Robolectric.buildActivity(MyMessagesActivity.class, view("nx://agenda")).setup();
        MyMessagesActivity activity = controller.get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag"));

        // newIntent delivers the conversation link to the running activity, which shows a
        // SendMessageFragment carrying the channel bundle under the extra-data key.
        controller.newIntent(MessagingFixture.conversation(channel, "u2"));
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag") != null);
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag");
        assertTrue(shown instanceof SendMessageFragment);
        assertEquals(channel, shown.getArguments().getBundle("com.pelnenix.extraData").getString("messaging_channel"));

        controller.newIntent(view("nx://inbox"));
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag") instanceof MyMessagesRecyclerFragment);
        // A later unhandled link leaves the inbox in place; the looper is idled once instead of
        // polling, because nothing should change.
        controller.newIntent(view("nx://agenda"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("my_messages_fragment_tag") instanceof MyMessagesRecyclerFragment);
    }
}
