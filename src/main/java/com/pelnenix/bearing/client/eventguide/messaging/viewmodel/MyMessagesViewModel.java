/*
 * View model for an inbox screen that lists message channels. onAttach binds to MessagingService,
 * and setupPubnub must come after it because both use the connection it creates. setupPubnub
 * clears the previous load, then starts the messaging connection, either at once or after binding.
 * Per-channel history replies reach InboxListener, and every counted reply bumps a shared counter.
 * Once the counter equals the channel total, the model builds its inbox items and the adapter is
 * swapped in a single step. The class also fills the empty-list view according to login state,
 * opens the attendee picker, and opens SendMessageFragment for a channel fetched from the API or,
 * offline, taken from the cache.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MyMessagesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMessagesViewModel {
    private static final String TAG = MyMessagesViewModel.class.getSimpleName();
    /**
     * Maps each channel name to the MessagingChannel that came with its history.
     * openSendMessageFragment reads it when there is no network, and clearModel empties it.
     */
    private Map<String, MessagingChannel> channels = new HashMap<>();
    /**
     * The adapter is built with this view model. It is only replaced through swapData, once all
     * channel replies have been counted.
     */
    private MyMessagesRecyclerAdapter adapter = new MyMessagesRecyclerAdapter(MyMessagesViewModel.this);
    private final MyMessagesDataModel model = new MyMessagesDataModel();
    private EmptyListViewHolder emptyListViewHolder;
    private MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback;
    private MessagingServiceConnection conn;
    /**
     * Counts channel replies, with or without history, in the current load. addHistory and the
     * no-history task compare it with totalChannels, and clearModel resets it to zero.
     */
    private int retrievedCount;
    private InboxListener inboxListener;

    public MyMessagesViewModel(MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback) {
        this.myMessagesCallback = myMessagesCallback;
    }

    public MyMessagesRecyclerAdapter getAdapter() {
        return this.adapter;
    }

    public void onAttach(Context context) {
      // The connection is created here and nowhere else, so onDetach and setupPubnub need onAttach
      // to have run first.
      this.conn = new MessagingServiceConnection();

      // If binding fails, only a warning is logged. The connection then never reports itself
      // connected, so setupPubnub keeps its work deferred.
      if (!context.bindService(new Intent(context, MessagingService.class), this.conn, Context.BIND_AUTO_CREATE)) {
        CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
      }
    }

    public void onDetach(FragmentActivity fragmentActivity) {
        // The client is unregistered from every channel before the service is unbound, while the
        // connection is still usable.
        this.conn.unregisterClientAllChannels();
        fragmentActivity.unbindService(this.conn);
    }

    public EmptyListViewHolder getEmptyListViewHolder() {
        return emptyListViewHolder;
    }

    public void setEmptyListViewHolder(View view) {
        this.emptyListViewHolder = new EmptyListViewHolder(view);
    }

    public boolean isPageEmpty() {
        // True when there is no adapter or it holds no rows.
        return this.adapter == null || this.adapter.getItemCount() == 0;
    }

    public void onAddReceivers() {
        String eventOid = Event.getSelectedEventOid();
        // The blocked check runs only when an event is selected. With an empty event oid the
        // picker opens directly.
        if (!TextUtils.isEmpty(eventOid) && User.getInstance().isBlockedFromEvent(eventOid)) {
            AccessDialogBuilder builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS);
            DialogFragment dialog = builder.build();
            if (dialog != null && this.myMessagesCallback.getActivity() != null) {
                dialog.show(this.myMessagesCallback.getActivity().getSupportFragmentManager(), "alertDialog");
            }
        } else {
            // Opens the picker in MESSAGE mode with no preselected attendees and an empty list.
            Intent attendeePickerIntent = AttendeePickerActivity.buildAttendeePickerIntent(this.myMessagesCallback.getActivity().getApplicationContext(), AttendeePickerViewModel.Type.MESSAGE, new Attendee[]{}, new ArrayList<>());
            this.myMessagesCallback.getActivity().startActivity(attendeePickerIntent);
            if (this.myMessagesCallback.getActivity() != null) {
                this.myMessagesCallback.getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }
    }

    public void updateEmptyView() {
        // Requires setEmptyListViewHolder to have been called first, since the holder is used
        // without a null check.
        this.emptyListViewHolder.setIconDrawableRes(R.drawable.icon_messages);

        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        this.emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_messages_empty_set_title));
        this.emptyListViewHolder.title.setVisibility(View.VISIBLE);

        // The group_chat feature flag decides whether the empty screen offers an action button
        // that starts a new message.
        if (ApplicationSettings.isFeatureEnabled("group_chat")) {
            this.emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_group_empty_set_body));
            this.emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.my_messages_empty_set_button));
            this.emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
            this.emptyListViewHolder.setActionButtonOnClickListener(getMessageOnClickListener());
        } else {
            this.emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_empty_set_body));
            this.emptyListViewHolder.actionButton.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener getMessageOnClickListener() {
        // The button follows the same path as adding receivers, including the blocked-from-event
        // dialog.
        return view -> onAddReceivers();
    }

    private void setupNotAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        this.emptyListViewHolder.title.setVisibility(View.GONE);

        this.emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_log_in_prompt));
        this.emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.universal_login_action));
        this.emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        this.emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener() {
        return view -> this.myMessagesCallback.login();
    }

    public void setupPubnub() {
        // Clearing first resets the counter and channel cache, so replies from an earlier load
        // can't count toward this one's total.
        this.clearModel();

        // Without login or network nothing is fetched. The spinner stops and the empty view shows
        // the login prompt or the empty-inbox text.
        if (AuthenticationHelper.isAuthenticated() && NetworkAvailabilityCheck.isNetworkAvailable()) {
            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                // The listener is set before channels are registered and histories fetched, so
                // that every history reply reaches InboxListener.
                conn.startPubnub();
                conn.setListener(getInboxListener());
                conn.registerClientAllChannels();
                conn.fetchLastMessageHistories();
              }
            };

            // If the service isn't bound yet, the work is handed to setDoAfterConnect instead of
            // running now.
            if (!this.conn.isConnected()) {
              this.conn.setDoAfterConnect(runnable);
            } else {
              runnable.run();
            }
        } else {
            this.myMessagesCallback.setLoading(false);
            this.updateEmptyView();
        }
    }

    /**
     * Created lazily and then reused, so waitingForPubnub keeps its value across repeated
     * setupPubnub calls.
     */
    private InboxListener getInboxListener() {
        if (this.inboxListener == null) {
            this.inboxListener = new InboxListener();
        }

        return this.inboxListener;
    }

    /**
     * Receives callbacks from the connection. Only history replies and the not-ready and started
     * signals do anything; received messages and register success are ignored.
     */
    private class InboxListener implements MessagingServiceConnection.MessagingListener {
        private boolean waitingForPubnub;

        public void handleFetchHistory(
            boolean hasHistory,
            final MessagingServiceConnection conn,
            final Message msg) {
            // Replies that arrive while the fragment is hidden are dropped before any counting, so
            // they never add to retrievedCount.
            if (!myMessagesCallback.isFragmentVisible()) {
                return;
            }

            if (hasHistory) {
                // A reply flagged as having history but carrying no HistoryMessage ends the
                // loading and shows the empty view.
                if (msg.obj instanceof HistoryMessage) {
                    final HistoryMessage hm = (HistoryMessage) msg.obj;

                    // only inbox histories (filter type 2) are shown here
                    if (2 != hm.filterType) {
                        return;
                    }

                    final MessageHistory history = hm.history;
                    // Caches the channel so a send can still find it later without network.
                    channels.put(history.getChannel(), hm.messageChannel);
                    // Passes exactly one history, which is the case addHistory counts.
                    addHistory(hm.totalChannels, history);
                } else {
                    myMessagesCallback.setLoading(false);
                    updateEmptyView();
                }
            } else {
                // A channel without history still counts toward totalChannels. The same counter is
                // used by addHistory, so both kinds of reply add up to the total. The reply is read
                // now, as the message is recycled once it has been handled.
                final Object reply = msg.obj;
                // For example, with totalChannels 3, two history replies and then this empty one
                // bring the counter to 1, 2, then 3, so this task returns TRUE.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        myMessagesCallback.setLoading(true);
                    }

                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        // Replies that are not a HistoryMessage are not counted, and the task
                        // returns FALSE.
                        if (reply instanceof HistoryMessage) {
                            final HistoryMessage hm = (HistoryMessage) reply;
                            retrievedCount ++;

                            if (retrievedCount == hm.totalChannels) {
                                // The inbox items are built on the background thread, and
                                // onPostExecute only reads them.
                                model.loadInboxItems();
                                return Boolean.TRUE;
                            }
                        }

                        return Boolean.FALSE;
                    }

                    @Override
                    protected void onPostExecute(final Boolean ready) {
                        super.onPostExecute(ready);

                        // The fragment may have gone while the task ran. As in addHistory, the
                        // adapter is swapped once, after the last channel.
                        if (!ready || !myMessagesCallback.isFragmentVisible()) {
                            return;
                        }

                        adapter.swapData(model.getInboxItems());
                        myMessagesCallback.setLoading(false);
                        updateEmptyView();
                    }
                }.execute();
            }
        }

        public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {
        }

        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {
        }

        /**
         * The flag makes a later started signal rerun setup. Users not on the attendee list get
         * the empty view now; for others the spinner stays on until the start arrives.
         */
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            // Nothing in this class resets the flag, so every later handlePubnubStarted calls
            // setupPubnub again.
            waitingForPubnub = true;

            if (!NavigationAccessController.isUserOnAttendeeList()) {
                myMessagesCallback.setLoading(false);
                updateEmptyView();
            }
        }

        public void handlePubnubStarted(MessagingServiceConnection conn) {
            if (waitingForPubnub) {
                // Reruns the whole setup, which clears the model and counter before fetching
                // again.
                setupPubnub();
            }
        }
    }

    private void clearModel() {
        this.channels.clear();
        this.model.clearData();
        retrievedCount = 0;
        // Tells the adapter its data changed, so the list updates after the reset.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Counts one channel's history reply and, after the last one, builds the inbox and swaps the
     * adapter.
     */
    private void addHistory(final int totalChannels, final MessageHistory... histories) {
        // Hidden-fragment replies are not counted, like in handleFetchHistory.
        if (!myMessagesCallback.isFragmentVisible()) {
            return;
        }

        new AsyncTask<MessageHistory, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                myMessagesCallback.setLoading(true);
            }

            @Override
            protected Boolean doInBackground(final MessageHistory... params) {
                for (final MessageHistory history : params) {
                    // With exactly one history, the body runs once and returns from inside the
                    // loop. A call with several histories skips the body and returns TRUE.
                    if (params.length == 1) {
                        // Empty histories still count toward the total but add no inbox item.
                        if (!history.getMessages().isEmpty()) {
                            model.addHistory(history);
                        }
                        retrievedCount ++;

                        // For example, with totalChannels 2 the first reply makes the count 1 and
                        // returns FALSE; the second makes it 2, builds the inbox and returns TRUE.
                        if (retrievedCount == totalChannels) {
                            model.loadInboxItems();
                            return Boolean.TRUE;
                        } else {
                            return Boolean.FALSE;
                        }
                    }
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(final Boolean ready) {
                super.onPostExecute(ready);

                if (!myMessagesCallback.isFragmentVisible()) {
                    return;
                }

                // Checks the shared counter rather than the task's result, so the swap happens
                // only once the count has reached the total.
                if (retrievedCount == totalChannels) {
                    adapter.swapData(model.getInboxItems());
                    myMessagesCallback.setLoading(false);
                    updateEmptyView();
                }
            }
        }.execute(histories);
    }

    /**
     * Records a list page view with the given title under the view-title parameter, passing the
     * bundle along.
     */
    public void logMyMessagesMetrics(String pageTitle, Bundle data) {
        TrackedParameterMap trackedParameters = new TrackedParameterMap();
        trackedParameters.put(TrackedParameterType.VIEW_TITLE, pageTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null,
            data, trackedParameters);
    }

    /**
     * Puts the channel and receivers in a bundle, resolves the MessagingChannel in the background,
     * adds block flags for a one-to-one chat, then shows SendMessageFragment in the container.
     */
    public void openSendMessageFragment(List<String> receivers, String channel) {
        Bundle data = new Bundle();
        data.putString("messaging_channel", channel);
        data.putStringArray("messaging_users", receivers.toArray(new String[0]));
        this.myMessagesCallback.getActivity().getContentResolver();
        // Runs on the thread pool, so it isn't queued behind the history tasks that use plain
        // execute.
        new AsyncTask<Void, Void, MessagingChannel>() {
            @Override
            protected MessagingChannel doInBackground(Void... params) {
                if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                    // Offline, it falls back to the channel cached from history replies. This
                    // gives null if that channel wasn't seen in the current load.
                    return channels.get(channel);
                } else {
                    MessagingAPI api = new MessagingAPI();
                    // The receivers are copied so that adding the current user's oid doesn't
                    // change the caller's list.
                    List<String> users = new ArrayList<>(receivers);
                    users.add(User.getInstance().getOid());
                    return api.requestChannel(users);
                }
            }

            @Override
            protected void onPostExecute(final MessagingChannel mc) {
                super.onPostExecute(mc);

                // The activity can be gone by the time the channel arrives. In that case nothing
                // is shown.
                if (myMessagesCallback.getActivity() == null) {
                    return;
                }

                // Block flags are set only for a single receiver with a resolved channel:
                // messaging_blocking from isBlockedBy for the current user, and messaging_blocked
                // for that receiver.
                if (mc != null && receivers.size() == 1) {
                    data.putBoolean("messaging_blocking",
                        mc.isBlockedBy(User.getInstance().getOid()));
                    data.putBoolean("messaging_blocked",
                        mc.isBlockedBy(receivers.get(0)));
                }

                FragmentTransaction ft = myMessagesCallback.getActivity()
                                                           .getSupportFragmentManager()
                                                           .beginTransaction();
                Fragment fragment = new SendMessageFragment();
                Bundle args = new Bundle();
                // The fragment reads its data from a nested bundle under this key, not from
                // top-level arguments.
                args.putBundle("com.pelnenix.extraData", data);
                fragment.setArguments(args);
                ft.replace(R.id.container, fragment, "send_message_fragment_tag");
                // Adding the transaction to the back stack lets Back return to the inbox.
                ft.addToBackStack(null);
                ft.commit();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
