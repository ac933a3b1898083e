/*
 * Shows one message thread, with one recipient or several, and lets the user send text and block
 * or unblock a single partner. onCreate loads the channel, recipient ids and block flags from
 * saved state or arguments. onAttach binds to MessagingService. onStart builds a new model and
 * adapter, then registers the channel once the connection is up. SendMessageListener then opens
 * the channel, asks for history, loads it into the model and starts live delivery. Incoming
 * messages and history refresh the list through updateAdapter. Block changes run in the nested
 * progress dialog, which reports back through onActivityResult.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MessagingAdapter;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendMessageFragment extends ListViewFragment {

    private static final String TAG = SendMessageFragment.class.getSimpleName();

    /**
     * Holds the saved state or the arguments, whichever onCreate picked. setupFromBundle reads
     * only this field.
     */
    private Bundle configBundle;
    private EditText messageText;
    private MessagingServiceConnection conn;
    /**
     * isBlocking is toggled only after a block or unblock request succeeds. isBlocked comes from
     * the bundle and is cleared when a new message arrives. setupFromBundle reads both only for a
     * single-recipient thread.
     */
    private boolean isBlocking, isBlocked;
    /**
     * These three are static, so every instance of this fragment shares them. The static nested
     * dialog also reads channel and attendeeMessagingIds from its background task. onStart
     * replaces model each time it runs.
     */
    private static MessagingModel model;
    private static String channel;
    private static List<String> attendeeMessagingIds;
    /**
     * Created in onCreate and handed to the connection in setupPubnub, so every service callback
     * for this fragment goes through this one object.
     */
    private SendMessageListener listener;
    /**
     * Created on first use in blockChannel and reused after that, so repeated taps never stack a
     * second dialog.
     */
    private BlockIndeterminateProgressDialogFragment blockDialogFragment;

    // metric
    private int sentCount = 0;// number of messages sent in the message-detail view
    /**
     * Set by handlePubnubNotReady. While it is true, each handlePubnubStarted repeats setupPubnub;
     * nothing in this class sets it back to false.
     */
    private boolean waitingForPubnub;

    // ================================================================================================================================
    // Metric
    // ================================================================================================================================

    private void increaseMessageSentCount() {
        // Incremented once for each non-blank send from the button listener. onDestroyView reports
        // the total and resets it.
        this.sentCount++;
    }

    private void logEventMessageEnd() {
        // Reports the texts sent since the last view destruction together with the recipient
        // count. For example, 3 sends in a thread with 2 ids logs (3, 2).
        int textCount = sentCount;// number of text-messages sent
        int recipientCnt = attendeeMessagingIds.size();// number of recipients

        // log metric
        AnalyticsEngine.logEventMessageSent(textCount, recipientCnt);
    }

    // ================================================================================================================================
    // Input View
    // ================================================================================================================================

    private void initMessageText() {
        // Before the view exists, or after it is gone, messageText keeps its old value. On the
        // first run that value is null, and the send listener then ignores taps.
        final View contentView = getView();
        if (null != contentView) {
            this.messageText = contentView.findViewById(R.id.message_content);
        }
    }

    /**
     * Toggles the whole input row (R.id.input) rather than single widgets, so the text field and
     * the send button appear and disappear together.
     */
    private void setInputVisibility(final int visibility) {
        View contentView = getView();

        // the view may already be destroyed
        if (contentView == null) {
            return;
        }

        LinearLayout inputLayout = contentView.findViewById(R.id.input);

        if (null != inputLayout) {
            inputLayout.setVisibility(visibility);
        }
    }

    private void dismissKeyboard() {
        Activity activity = getActivity();
        if (null != activity) {
            AndroidUtility.dismissKeyboard(activity);
        }
    }

    /**
     * Dismisses the keyboard as well, so the keyboard doesn't stay open over an input row that is
     * now gone.
     */
    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();
    }

    private void showInput() {
        // A blocked thread never shows the input. Callers that want it back must clear isBlocked
        // first, which is what handleReceiveMessage does.
        if (isBlocked) {
            return;
        }
        setInputVisibility(View.VISIBLE);
    }

    /**
     * Changes the whole activity window, not just this fragment. For that reason onStart sets
     * ADJUST_RESIZE and onStop sets the window back to ADJUST_PAN.
     */
    private void setSoftInputMode(final int softInputMode) {
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        final Window window = activity.getWindow();
        if (null != window) {
            window.setSoftInputMode(softInputMode);
        }
    }

    /**
     * The network is checked once per view creation. If the view starts offline, the input is
     * hidden and no click listener is set for the rest of that view's life.
     */
    private void initSendButton() {
        final View contentView = getView();
        if (null == contentView) {
            return;
        }

        // When there is no activity the offline branch is skipped and the listener is set anyway.
        // The check runs only when attached.
        if (null != getActivity() && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            // offline: hide buttons
            hideInput();
        } else {
            // online: set listener for send button
            final ImageButton sendButton = contentView.findViewById(R.id.send_button);
            if (null != sendButton) {
                // The text is read at click time, not when the listener is set, so it always sends
                // what is currently in the field.
                sendButton.setOnClickListener(view -> {
                    if (null != messageText) {
                        final String message = messageText.getText().toString();
                        // Text that is only whitespace is ignored. Other text is sent untrimmed,
                        // so "  hi " goes out exactly as typed.
                        if (!message.trim().isEmpty()) {
                            if(getActivity() instanceof GuideActivity) {
                                //GameSupport
                                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.SEND_MESSAGE);
                            }
                            // The order is send, count, set the activity result, then clear the
                            // field. The count and the result happen even when sendMessage shows
                            // its failure toast.
                            sendMessage(message);
                            increaseMessageSentCount();
                            getActivity().setResult(902);
                            // Clearing the field afterwards means a second tap finds it empty and
                            // sends nothing.
                            messageText.setText(null);
                        }
                    }
                });
            }
        }
    }

    // ================================================================================================================================
    // Send Message / Local History
    // ================================================================================================================================

    protected void sendMessage(final String msg) {
        // When offline this only shows a toast. When online it passes the sender oid, the text,
        // the channel, the recipient ids and the selected event oid to the connection. A false
        // return shows the send-failed toast. The model is not changed here.
        if (null != getActivity() && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            showToast(R.string.messaging_errors_device_offline);
        } else {
            final String eventOid = Event.getSelectedEventOid();
            final String userOid = User.getInstance().getOid();
            if (!conn.sendMessage(userOid, msg, channel, attendeeMessagingIds, eventOid))
                showSendFailedError();
        }
    }

    private void showSendFailedError() {
        showToast(R.string.messaging_errors_send_failed);
    }

    /**
     * Loads the channel's stored history into the model on a background thread. If read() returns
     * false the model stays as it was. Exceptions are logged. The adapter is refreshed on the UI
     * thread either way.
     */
    private void readLocalHistory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    if (null != model) {
                        MessageHistory mh = new MessageHistory(channel);
                        if (mh.read()) {
                            model.setHistory(mh);
                            model.loadWithMore(false);
                        }
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "readLocalHistory", "Unable to read local message history.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                updateAdapter();
            }

        }.execute();
    }

    /**
     * Persists whatever history the model holds at this moment. It is called from onPause, so the
     * latest history is written each time the screen leaves the foreground. Failures are only
     * logged.
     */
    private void writeLocalHistory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    if (null != model) {
                        MessageHistory mh = model.getHistory();
                        if (null != mh) {
                            mh.write();
                        }
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "writeLocalHistory", "Unable to write local message history.", e);
                }
                return null;
            }

        }.execute();
    }

    // ================================================================================================================================
    // Messaging Service
    // ================================================================================================================================

    private void configureMessagingService() {
        // Without a channel or a recipient list there is nothing to configure, so it logs and
        // returns.
        if (null == channel || null == attendeeMessagingIds) {
            CCLogger.error(TAG, "configureMessagingService", "Unable to configure messaging service - channel = " + channel
                    + " and/or attendeeMessagingIds = " + attendeeMessagingIds + " is invalid");
            return;
        }

        // only proceed if the user is on the attendee list
        if (NavigationAccessController.isUserOnAttendeeList()) {

            // The adapter task calls this after it finishes, and by then the activity may be gone.
            if (getActivity() == null) {
                CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
                return;
            }

            // The stored history is used only when offline. When online, history arrives through
            // SendMessageListener.handleFetchHistory instead.
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {// offline
                // read the local history
                readLocalHistory();
            }
        }
    }

    // ================================================================================================================================
    // View Lifecycle
    // ================================================================================================================================

    @Override
    public void setupFastScroll() {
    }

    /**
     * Left empty because onStart sets up the list's data source itself, through the adapter task.
     */
    @Override
    protected void setupDataSource(Bundle bundle) {
    }

    @Override
    protected int specifyContentViewId() {
        // This layout must contain message_content, send_button, input and
        // messaging_unavailable_view, because the lookups in this class use those ids.
        return R.layout.view_send_message_layout;
    }

    // ================================================================================================================================
    // Fragment Lifecycle
    // ================================================================================================================================

    @Override
    public void onCreate(Bundle config) {
        // With setRetainInstance(true) this instance survives configuration changes, so onCreate
        // does not run again for a rotation. A non-null config here means the fragment is being
        // recreated from saved state.
        super.onCreate(config);

        // retain this fragment across configuration changes.
        setRetainInstance(true);

        // is this onSavedInstanceState?
        if (null != config) {

            // Saved state takes priority over the arguments. onSaveInstanceState writes the same
            // keys that setupFromBundle reads.
            this.configBundle = config;

            // setup variables from bundle
            setupFromBundle(false);
        } else {

            this.configBundle = getArguments();

            // setup variables from bundle
            setupFromBundle(true);
        }

        // we have options menu
        setHasOptionsMenu(true);

        // create listener
        this.listener = new SendMessageListener();
    }

    @Override
    public void onAttach(final Activity activity) {
        // Each attach creates a new connection and binds with BIND_AUTO_CREATE, which starts the
        // service if it isn't running.
        super.onAttach(activity);

        // bind to messaging service
        this.conn = new MessagingServiceConnection();
        // A failed bind is only logged. conn is still assigned, so later calls go to a connection
        // that never connected.
        if (!activity.bindService(new Intent(activity, MessagingService.class), conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    @Override
    public void onDetach() {
        // This reverses onAttach: it unregisters the channel, then unbinds the connection.
        super.onDetach();

        // unbind from messaging service
        this.conn.unregisterClient(channel);
        getActivity().unbindService(conn);
    }

    @Override
    public void onStart() {

        // create new messaging model
        model = new MessagingModel();

        // create new messaging adapter
        // * run in async thread because of the DB call
        new AsyncTask<Context, Void, MessagingAdapter>() {

            @Override
            protected MessagingAdapter doInBackground(Context... contexts) {
                // Produces a map from messaging id to a bundle holding the avatar URL and the full
                // name. If two attendees share a messaging id, the later one overwrites the
                // earlier.
                final List<Attendee> attendees = Attendee.findByCriteria(Attendee.class, "messaging_id", attendeeMessagingIds);
                final Map<String, Bundle> userInfo = new HashMap<String, Bundle>();

                if (null != attendees) {
                    for (Attendee attendee : attendees) {
                        final Bundle args = new Bundle();
                        args.putString("attendee_avatar_image_url", attendee.getAvatarUrl());
                        args.putString("attendee_full_name", attendee.fullNameWithSuffix());

                        userInfo.put(attendee.getMessagingId(), args);
                    }
                }

                // contexts[0] is the activity passed to execute() below.
                return new MessagingAdapter(contexts[0], userInfo);
            }

            @Override
            protected void onPostExecute(MessagingAdapter adapter) {
                // The model is attached only now, after the adapter exists.
                // configureMessagingService runs last, so a local history read afterwards finds an
                // adapter to refresh.
                super.onPostExecute(adapter);

                // set messaging model on messaging adapter
                adapter.setModel(model);

                // set messaging adapter on list view
                setListAdapter(adapter);

                // configure messaging service
                configureMessagingService();
            }
        }.execute(getActivity());

        final AccessHandler accessHandler = getAccessHandler();
        // The redirect is requested only when the superclass supplies an access handler.
        if (null != accessHandler) {
            accessHandler.redirectToLoginPage(false, null, null, null);
        }

        // make sure the layout gets shifted for the keyboard
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // hide input if blocking or blocked
        if(isBlocking || isBlocked) {
            // A thread that is blocked in either direction shows no input.
            // showMessagingUnavailable then shows the notice panel in its place.
            hideInput();
        }

        showMessagingUnavailable();

        // super
        super.onStart();

        // set title
        setTitle();

        // setup pubnub
        setupPubnub();

        // log metric
        logMetricPageView();
    }

    // ================================================================================================================================
    // Setup Pubnub
    // ================================================================================================================================

    protected void setupPubnub() {
        // set listener
        this.conn.setListener(listener);

        // setup runnable
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Registering starts the chain of service callbacks: handleRegisterSuccess, then
                // the history request, then handleFetchHistory.
                conn.registerClient(channel);
            }
        };

        // check if connected
        if (!conn.isConnected()) {
            // set runnable on connection
            conn.setDoAfterConnect(runnable);
        } else {
            runnable.run();
        }
    }

    public void logMetricPageView() {
        // This tag is written into the shared metrics map before every page view, so each report
        // carries the same view title.
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null,
                getArguments(), getMetricsStringValues());
    }

    protected void setTitle() {
        new AsyncTask<Void, Void, List<Attendee>>() {
            @Override
            protected List<Attendee> doInBackground(Void... params) {
                // This is the same attendee lookup as the adapter task, run again on its own
                // background thread.
                return SyncObject.findByCriteria(Attendee.class, "messaging_id", attendeeMessagingIds);
            }

            @Override
            protected void onPostExecute(List<Attendee> attendees) {
                super.onPostExecute(attendees);

                // The fragment may have been detached while the lookup ran.
                if (getActivity() != null && attendees != null && !attendees.isEmpty()) {
                    // The title depends on how many attendees were found, not how many ids were
                    // given. One attendee gives that name. Three gives "3 Recipients". None, or a
                    // null result, leaves the title unchanged.
                    if (attendees.size() == 1)
                        getActivity().setTitle(attendees.get(0).fullNameWithSuffix());
                    else
                        getActivity().setTitle(attendees.size() + " Recipients");
                }
            }
        }.execute();
    }

    @Override
    public void onViewCreated(final View rootView, final Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // initialize message text
        initMessageText();

        // Runs after initMessageText, because the send listener reads messageText.
        initSendButton();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The bottom navigation is hidden while the thread is in front, and onPause shows it
        // again.
        if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // History is saved on every pause, before the bottom navigation comes back.
        writeLocalHistory();
        if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes what handleRegisterSuccess and setupPubnub set up. The next onStart
        // registers the channel again.
        this.conn.closeDirectMessage();
        this.conn.unregisterClient(channel);

        // reset soft input mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The metric is logged before the counter is reset, so each view reports only its own
        // sends.
        logEventMessageEnd();
        this.sentCount = 0;
    }

    // ================================================================================================================================
    // Options Menu
    // ================================================================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // do nothing if group messaging
        if (isGroupChat()) {
            // Group threads get no block item, because blocking targets only the first recipient
            // id.
            return;
        }

        // The label shows the action a tap will take: Unblock when the user already blocks the
        // partner, Block otherwise.
        MenuItem item = menu.add(isBlocking ? R.string.messaging_unblock : R.string.messaging_block);

        // If no action view can be built, the item stays a plain menu entry with no click handler
        // in this class.
        TextView actionView = buildBlockMenuActionView();
        if (actionView != null) {
            item.setActionView(actionView);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ((TextView) item.getActionView()).setText(isBlocking ? R.string.messaging_unblock : R.string.messaging_block);
        }
    }

    protected TextView buildBlockMenuActionView() {
        // Returns null when the fragment isn't attached, because the resources and the activity
        // are both needed below.
        if (getActivity() == null || !isAdded())
            return null;

        int textColor = ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);
        return ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColor, android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current state. true asks the dialog for UNBLOCK_USER, and false asks
                // for BLOCK_USER.
                blockChannel(isBlocking);
            }
        });
    }

    // ================================================================================================================================
    // Bundle Arguments
    // ================================================================================================================================

    private void setupFromBundle(boolean fromArguments) {

        // Nothing changes unless the bundle holds the extraData key. Otherwise the static fields
        // keep whatever an earlier instance set.
        if (null != configBundle) {
            // get extra data
            Bundle extraData = null;

            if (configBundle.containsKey("com.pelnenix.extraData")) {

                // attendeeMessagingIds must be set before isGroupChat() runs below, because that
                // check reads its size.
                extraData = configBundle.getBundle("com.pelnenix.extraData");

                // unpack messaging bundle
                channel = extraData.getString("messaging_channel");

                // unpack messaging users bundle
                attendeeMessagingIds = Arrays.asList(extraData.getStringArray("messaging_users"));

                // unpack blocking and blocked bundle
                if(!isGroupChat()) {
                    isBlocking = extraData.getBoolean("messaging_blocking");
                    isBlocked = extraData.getBoolean("messaging_blocked");
                }
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Writes exactly the keys that setupFromBundle reads, so restored state comes back through
        // the same path as arguments.
        super.onSaveInstanceState(outBundle);

        // create bundle
        final Bundle extraData = new Bundle();

        // add messaging bundle
        extraData.putString("messaging_channel", channel);
        // The list is turned back into the String array that setupFromBundle expects under
        // "messaging_users".
        extraData.putStringArray("messaging_users", attendeeMessagingIds.toArray(new String[] {}));

        if (!isGroupChat()) {
            extraData.putBoolean("messaging_blocking", isBlocking);
            extraData.putBoolean("messaging_blocked", isBlocked);
        }

        outBundle.putBundle("com.pelnenix.extraData", extraData);
    }

    // ================================================================================================================================
    // Pubnub Listener
    // ================================================================================================================================

    private class SendMessageListener implements MessagingServiceConnection.MessagingListener {

        /**
         * Runs after the channel registers. It opens the direct message so the channel can be
         * subscribed to, then requests the latest history. The reply comes to handleFetchHistory.
         */
        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {

            // open the channel direct message (to allow us to subscribe to channel)
            conn.directMessageOpen(channel);

            // create message
            FilterMessage filterMessage = new FilterMessage();

            // send to service - get latest history
            filterMessage.channel = channel;
            // filterType 0 is the value this class uses for the history request that fills the
            // view.
            filterMessage.filterType = 0;

            conn.requestHistory(filterMessage);
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
            // Only re-registers if an earlier handlePubnubNotReady call marked this fragment as
            // waiting.
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
            waitingForPubnub = true;
        }

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {
            // also handle anything with an object
            if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message) {

                final com.pelnenix.bearing.client.eventguide.messaging.model.Message message = (com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj;

                new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... params) {
                        // Reads the static model when the task runs. A false result from add means
                        // the message was not added, which is logged below as a duplicate.
                        return model.add(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // check for duplicate messages
                        if (result) {
                            updateAdapter();

                            // A new message in a blocked thread lifts the block locally. isBlocked
                            // is cleared before showInput, which refuses while it is set. The
                            // notice stays up if isBlocking is still true.
                            if (isBlocked) {
                                isBlocked = false;
                                showInput();
                                showMessagingUnavailable();
                            }
                        } else {
                            CCLogger.warn(TAG, "handleReceiveMessage", "Ignoring duplicate message.");
                        }
                    }

                }.execute(message);
            }
        }

        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, Message msg) {
            // A success whose obj is not a HistoryMessage loads nothing, but the channel still
            // starts receiving below.
            if (success) {// success
                if (msg.obj instanceof HistoryMessage) {
                    // get message history from message
                    final MessageHistory history = ((HistoryMessage) msg.obj).history;

                    new AsyncTask<MessageHistory, Void, Void>() {

                        @Override
                        protected Void doInBackground(MessageHistory... args) {
                            final MessageHistory mh = args[0];// get the message history from the array

                            // The model is replaced and loaded on a background thread. The adapter
                            // is refreshed only afterwards, in onPostExecute.
                            model.setHistory(mh);
                            model.loadWithMore(false);

                            // A failed write is only logged. The loaded history is still shown.
                            try {
                                // persist message history
                                mh.write();
                            } catch (Exception e) {
                                CCLogger.error(TAG, "handleFetchHistory", "Unable to persist history.", e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);

                            // The channel's pending count is reset only after the history is on
                            // screen.
                            updateAdapter();

                            // reset pending count
                            conn.resetPendingCountForChannel(channel);
                        }

                    }.execute(history);
                }
            } else {// failure
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);

                // This local shadows the static field only inside the failure branch. The
                // startReceivingMessages call after the branch still uses the field.
                String channel = null;
                if (msg.obj instanceof String) {
                    channel = (String) msg.obj;
                }

                // set empty local history
                if (null != channel) {
                    // The model gets an empty history only when the failure message names a
                    // channel.
                    model.setHistory(MessageHistory.emptyHistory(channel));
                    model.loadWithMore(false);
                }
            }

            // start receiving messages for channel
            conn.startReceivingMessages(channel);
        }
    }

    // ================================================================================================================================
    // Main UI Helpers
    // ================================================================================================================================

    private void showMessagingUnavailable() {
        View view = getView();
        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
        } else {
            // The notice shows when either flag is set and is hidden only when both are false.
            view.findViewById(R.id.messaging_unavailable_view).setVisibility(isBlocked || isBlocking ? View.VISIBLE : View.GONE);
        }
    }

    private void updateAdapter() {
        // The adapter is null until the onStart task sets it, so early history callbacks refresh
        // nothing.
        final MessagingAdapter adapter = (MessagingAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Scrolls to the bottom after each refresh so the newest message stays in view.
            this.scrollToBottom();

            // The activity result 902 is set once the list holds at least one message. It is also
            // set after each send. A detached fragment has no activity to set it on.
            if (adapter.getCount() >= 1 && getActivity() != null) {
                getActivity().setResult(902);
            }
        }
    }

    public void blockChannel(boolean currentlyBlocking) {
        FragmentActivity activity = getActivity();

        // A tap while a request is running finds the dialog already added, so no second request
        // starts.
        if (null == blockDialogFragment) {
            blockDialogFragment = new BlockIndeterminateProgressDialogFragment();
        }

        // The request code tells the dialog which operation to run, and it comes back unchanged in
        // onActivityResult.
        blockDialogFragment.setTargetFragment(this, currentlyBlocking ? BlockIndeterminateProgressDialogFragment.UNBLOCK_USER : BlockIndeterminateProgressDialogFragment.BLOCK_USER);

        if (!blockDialogFragment.isAdded())
            blockDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == BlockIndeterminateProgressDialogFragment.BLOCK_USER || requestCode == BlockIndeterminateProgressDialogFragment.UNBLOCK_USER) {
            // The branch reads isBlocking before it is flipped. Unblocking shows the input and
            // resumes delivery. Blocking hides the input and stops delivery. If isBlocked is set,
            // showInput still keeps the input hidden.
            if (100 == resultCode) {

                if (isBlocking) {
                    showInput();
                    conn.startReceivingMessages(channel);
                } else {
                    hideInput();
                    conn.stopReceivingMessages(channel);
                }

                isBlocking = !isBlocking;
                showMessagingUnavailable();

                // invalidate
                if (getActivity() != null) {
                    // The menu is rebuilt so its label follows the flipped isBlocking.
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            } else {
                showToast(R.string.messaging_errors_request_failed);
            }
        }
    }

    private void showToast(int stringId) {
        // Shown centered on the screen. It uses the current activity as its context.
        Toast toast = Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private boolean isGroupChat() {
        // A thread counts as a group chat only with two or more ids. A single id, or an empty
        // list, counts as one-to-one.
        return attendeeMessagingIds.size() > 1;
    }

    // ================================================================================================================================
    // BlockIndeterminateProgressDialogFragment
    // ================================================================================================================================

    public static class BlockIndeterminateProgressDialogFragment extends ThemedProgressDialogFragment {

        /**
         * These serve both as the target request codes and as the operation switch in
         * processRequest.
         */
        public final static int BLOCK_USER = 300;
        public final static int UNBLOCK_USER = 301;

        /**
         * True from the start of a request until its result arrives, so onStart does not send the
         * request again.
         */
        private boolean requestPending;

        @Override
        public void onStart() {
            super.onStart();
            // The request starts from onStart, unless one is still running: a return to the screen
            // while it runs sends it no second time.
            if (!requestPending) {
                requestPending = true;
                processRequest();
            }
        }

        private void processRequest() {
            // Uses the thread pool executor, so this request does not queue behind the fragment's
            // other AsyncTasks, which use execute() and share the default serial executor.
            new AsyncTask<Integer, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... args) {
                    // Any code other than BLOCK_USER, which in practice means UNBLOCK_USER, sends
                    // block = false.
                    boolean block = (args[0] == BLOCK_USER);

                    // get results
                    final MessagingAPI api = new MessagingAPI();

                    // Reads the static fields of the outer class, and always targets the first
                    // recipient id.
                    return api.block(SendMessageFragment.channel, SendMessageFragment.attendeeMessagingIds.get(0), block);
                }

                @Override
                protected void onPostExecute(Boolean blockSuccessful) {
                    // Cleared before dismissing, so a later show of the same dialog sends a new
                    // request.
                    requestPending = false;
                    // dismiss
                    dismissAllowingStateLoss();

                    // The target can be missing, for example if it was never set. The result is
                    // then dropped.
                    Fragment fragment = getTargetFragment();
                    if (fragment == null) {
                        return;
                    }

                    // report the result to the target fragment (100 = success, 101 = failure)
                    fragment.onActivityResult(getTargetRequestCode(), blockSuccessful ? 100 : 101, null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTargetRequestCode());
        }
    }
}
