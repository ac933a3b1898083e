/*
 * Runs the app's event directory screen, which lists the downloaded events, gates the list behind
 * a startup task and drives a search landing flow. onCreate restores the search state, wires the
 * landing views, forwards any "nx_url_to_open_next" extra and starts background services. onStart
 * either shows a progress dialog, registers a local receiver and enqueues StartupService, or goes
 * straight to onAppStartupTaskFinished, which the receiver also calls on the finished broadcast.
 * That handler shows the list fragment, sets the title, starts a once-a-minute user refresh and
 * opens a deep-linked event. Search state lives in a SearchParcel saved across recreation, and
 * checkShowingSearchScreen chooses the landing or hint screen from it.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.NewRelic;

import org.json.JSONObject;

/**
 * Single Activity which encompasses the App Directory which lists all events downloaded to
 * the device.
 *
    If the application wants to designate a Base URL to open next, then make sure that the NX URL is attached
    as a string extra using the name _"nx_url_to_open_next"_ and pass the extras using _"com.pelnenix.extraData"_ of Bundle
    type.
 */
public class EventDirectoryController extends BaseDrawerOrBottomNavActivity implements ManagedPermissionActivity, Runnable {
    /**
     * Logging tag passed to CCLogger.error in onCreate and showEventDirectoryFragment.
     */
    private static final String TAG = EventDirectoryController.class.getSimpleName();

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }

    @Override
    protected boolean isBadgeable() {
        return false;
    }

    @Override
    protected void onDrawerOpen() {
    }

    @Override
    protected void onDrawerClose() {
        // dismiss keyboard on any close transaction
        AndroidUtility.dismissKeyboard(this);
    }

    /**
     * The parcel is marked expanded before checkShowingSearchScreen runs, because that method
     * branches on isSearchExpanded; in the other order it would take the collapsed branch and
     * start the downloaded-events count instead of showing the landing or hint screen.
     */
    @Override
    public void onExpandSearchView(MenuItem item) {
        super.onExpandSearchView(item);
        getSearchParcel().setSearchExpanded(true);
        checkShowingSearchScreen();
        item.getActionView().requestFocus();
        // Explicitly toggle the soft input, as the automatic behavior for search view is not good enough.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Show flags 0 and hide flag HIDE_NOT_ALWAYS: the keyboard is shown if hidden, and hidden
        // if it is showing.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Both the ongoing and the submitted text are cleared, so checkShowingSearchScreen takes the
     * collapsed branch and a later submit cannot rerun the old query.
     */
    @Override
    public void onCollapseSearchView(MenuItem item) {
        super.onCollapseSearchView(item);
        getSearchParcel().setSearchExpanded(false);
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        // Refresh the list based on the empty filter
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (fragment instanceof EventDirectoryFragment) {
            ((EventDirectoryFragment) fragment).resetList();
        }
        checkShowingSearchScreen();
    }

    /**
     * Does nothing until onCreate has looked up the views; only searchHintScreen is checked for
     * null, and the body is toggled together with it.
     */
    public void showSearchHintScreen() {
        if (searchHintScreen != null) {
            searchHintScreen.setVisibility(View.VISIBLE);
            searchHintBody.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchHintScreen() {
        if (searchHintScreen != null) {
            searchHintScreen.setVisibility(View.GONE);
            searchHintBody.setVisibility(View.GONE);
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main looper; run() uses it,
     * with this activity as the Runnable, to repeat the user refresh.
     */
    private Handler userUpdateHandler = new Handler();
    private PermissionManager permissionManager;
    private LinearLayout searchHintScreen;
    private LinearLayout searchLandingBtn;
    private TextView searchHintBody;
    /**
     * Restored in onCreate and written out in onSaveInstanceState; read through getSearchParcel,
     * because the field stays null until restored or first requested.
     */
    private SearchParcel searchParcel;
    /**
     * Assigned in onCreateOptionsMenu, so it is null before the menu exists; expandSearchView and
     * checkShowingSearchScreen check for that.
     */
    private MenuItem searchMenuItem;
    private RelativeLayout searchLandingScreen;
    private TextView searchLandingHeader;
    private TextView searchLandingBody;
    private ImageView searchLandingBg;

    /**
     * Picks one of three states. Expanded with no submitted query: the landing screen on phones,
     * the hint screen on tablets. Expanded with a submitted query: both are hidden so results
     * show. Collapsed: a background count of downloaded events decides between the plain list and
     * the empty landing screen.
     */
    public void checkShowingSearchScreen() {
        if (getSearchParcel().isSearchExpanded()) {
            if (TextUtils.isEmpty(getSearchParcel().getSubmittedSearch())) {
                ElevationUtility.setToolbarElevation(this, true);
                if (!isTablet()) {
                    searchLandingScreen.setVisibility(View.VISIBLE);
                    // Header, button, body and background are hidden first so that only the body
                    // and, outside custom apps, the background fade back in; header and button
                    // stay invisible while search is open.
                    searchLandingHeader.setVisibility(View.INVISIBLE);
                    searchLandingBtn.setVisibility(View.INVISIBLE);
                    searchLandingBody.setVisibility(View.INVISIBLE);
                    searchLandingBg.setVisibility(View.INVISIBLE);
                    // The same animation instance is started on the body and on the background, so
                    // both fade in together.
                    Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_300);
                    searchLandingBody.startAnimation(fadeInAnim);
                    searchLandingBody.setVisibility(View.VISIBLE);
                    if (!ApplicationDelegate.isCustomApp()) {
                        // setTranslationY is in pixels, so the background sits 300 px lower while
                        // search is open; the collapsed branch sets it back to 0 when its
                        // animation starts.
                        searchLandingBg.setTranslationY(300);
                        searchLandingBg.startAnimation(fadeInAnim);
                        searchLandingBg.setVisibility(View.VISIBLE);
                    }
                } else {
                    showSearchHintScreen();
                }
            } else {
                searchLandingScreen.setVisibility(View.GONE);
                hideSearchHintScreen();
            }
        } else {
            // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so it is not
            // queued behind other serial AsyncTasks; onPostExecute then updates views on the main
            // thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // True when at least one Event row has is_downloaded equal to "1", for example
                    // 3 matching rows gives true and 0 gives false.
                    return Event.getCount(Event.class, "is_downloaded = ?", new String[]{"1"}) > 0;
                }

                @Override
                protected void onPostExecute(final Boolean hasEventDownloaded) {
                    super.onPostExecute(hasEventDownloaded);
                    hideSearchHintScreen();
                    // A custom app always gets the plain list with search available, even when
                    // nothing has been downloaded yet.
                    if (hasEventDownloaded || ApplicationDelegate.isCustomApp()) {
                        searchLandingScreen.setVisibility(View.GONE);
                        ElevationUtility.setToolbarElevation(EventDirectoryController.this, false);
                        if (searchMenuItem != null) {
                            searchMenuItem.setVisible(true);
                        }
                    } else {
                        // With no downloads the search menu item is hidden below, so the landing
                        // button is the way into search.
                        searchLandingBg.setVisibility(View.VISIBLE);
                        searchLandingScreen.setVisibility(View.VISIBLE);
                        ElevationUtility.setToolbarElevation(EventDirectoryController.this, true);
                        if (!isTablet()) {
                            // On phones the button slides in first; its start callback hides the
                            // other views and clears the 300 px offset, and its end callback fades
                            // header, body and background in and reveals the button.
                            Animation searchBoxInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.search_box_in);
                            searchBoxInAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    searchLandingHeader.setVisibility(View.INVISIBLE);
                                    searchLandingBody.setVisibility(View.INVISIBLE);
                                    searchLandingBg.setVisibility(View.INVISIBLE);
                                    searchLandingBg.setTranslationY(0);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Animation fadeInAnim =
                                            AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_300);
                                    searchLandingHeader.startAnimation(fadeInAnim);
                                    searchLandingBody.startAnimation(fadeInAnim);
                                    searchLandingBg.startAnimation(fadeInAnim);
                                    searchLandingHeader.setVisibility(View.VISIBLE);
                                    searchLandingBody.setVisibility(View.VISIBLE);
                                    searchLandingBg.setVisibility(View.VISIBLE);
                                    searchLandingBtn.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            searchLandingBtn.startAnimation(searchBoxInAnim);
                        } else {
                            // Tablets skip the animation; the button's visibility is not changed
                            // here.
                            searchLandingHeader.setVisibility(View.VISIBLE);
                            searchLandingBody.setVisibility(View.VISIBLE);
                        }

                        if (searchMenuItem != null) {
                            searchMenuItem.setVisible(false);
                        }

                    }


                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The parcel is restored before the menu is built, because onCreateOptionsMenu reads it to
        // re-expand search and refill the query.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            searchParcel = savedInstanceState.getParcelable("search_parcel");

        permissionManager = new PermissionManager(this);

        // remember whether this is a screenshot process
        boolean screenshotMode = getIntent().getBooleanExtra("screenshot_mode", false);
        // Stored in preferences so that onAppStartupTaskFinished can turn push notifications off
        // for this run.
        PreferencesHelper.setIsScreenshotMode(screenshotMode);

        searchHintScreen = findViewById(R.id.event_directory_search_background);
        searchHintBody = findViewById(R.id.event_directory_search_hint_body);
        searchLandingScreen = findViewById(R.id.directory_search_landing);
        searchLandingBtn = findViewById(R.id.directory_search_landing_btn);
        searchLandingBg = findViewById(R.id.directory_search_landing_bg);
        searchLandingHeader = findViewById(R.id.directory_search_landing_header);
        searchLandingBody = findViewById(R.id.directory_search_landing_body);

        // Custom apps never show the landing background image; checkShowingSearchScreen also skips
        // it for them when search is open.
        if (ApplicationDelegate.isCustomApp()) {
            searchLandingBg.setVisibility(View.INVISIBLE);
        }

        setupSearchLanding();


        // This test runs after setupSearchLanding, and the early return skips the nx url,
        // analytics, beacon and fragment steps for the copy being finished.
        if ((!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN))
         ) {
            // This covers the case where the user (accidentally) launches into app directory when the app is already running
            // we finish this activity so there isn't an active event directory in the App.
              finish();
              return;
        }

        // Open the nx url passed in the "nx_url_to_open_next" extra, if any
        Bundle bundle = getIntent().getExtras();
        // The nx url is only followed when present and non-empty; the "com.pelnenix.extraData"
        // bundle is copied onto the built intent, and any exception from building or starting it
        // is logged while onCreate carries on.
        if (bundle != null) {

            String nxUrl = bundle.getString("nx_url_to_open_next");

            if (!TextUtils.isEmpty(nxUrl)) {

                Bundle extras = bundle.getBundle("com.pelnenix.extraData");

                try {
                    Intent nxIntent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nxUrl);
                    // A null result from the builder means nothing is launched.
                    if (nxIntent != null) {
                        nxIntent.putExtras(extras);
                        startActivity(nxIntent);
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. Error message = %s", nxUrl, e.getLocalizedMessage()), e);
                }
            }
        }

        // start analytics engine
        startService(new Intent(this, AnalyticsEngine.class));

        // Start the Beacon Monitoring service
        BeaconMonitoringService.startService(this, "event-directory-opened");
        
        // Show the directory right away if no startup task is needed
        if (!StartupService.startupTaskNeeded()) {
            // Otherwise the fragment is shown by onAppStartupTaskFinished once the startup work
            // reports completion.
            showEventDirectoryFragment();
        }

        // Clear the event oid attribute from NewRelic
        NewRelic.removeAttribute(TrackedParameterType.EVENT_OID.toString());
    }

    /**
     * Sets the initial landing state (landing visible, toolbar elevated, hint hidden) that
     * checkShowingSearchScreen later adjusts, and wires the landing button to open the search
     * action view.
     */
    private void setupSearchLanding() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This call replaces the previous one: the keyboard stays hidden on entry and the window
        // resizes when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        searchLandingScreen.setVisibility(View.VISIBLE);
        ElevationUtility.setToolbarElevation(this, true);
        searchHintScreen.setVisibility(View.GONE);
        // The tablet hint screen reuses the landing body text.
        searchHintBody.setText(R.string.directory_search_landing_body);


        searchLandingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phones animate the button out and expand search only when the animation ends,
                // hiding the button then; tablets expand at once.
                if (!isTablet()) {
                    Animation searchBoxOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.search_box_out);
                    searchBoxOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            searchLandingHeader.setVisibility(View.INVISIBLE);
                            searchLandingBody.setVisibility(View.INVISIBLE);
                            searchLandingBg.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            searchMenuItem.expandActionView();
                            searchLandingBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    searchLandingBtn.startAnimation(searchBoxOutAnim);
                } else {
                    searchMenuItem.expandActionView();
                }
            }
        });
    }

    /**
     * Caches the search item, rebuilds the search widget from the saved parcel after recreation,
     * sets the hint screen, installs the query listeners and finally calls
     * checkShowingSearchScreen so the landing state matches the restored search state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.directory_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchMenuItem = searchItem;
        // The menu's action view must be the androidx SearchView, or this cast throws
        // ClassCastException.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.directory_search_landing_hint));

        // if the ongoing search was restored from orientation change (or process death, etc)
        //  we need to repopulate it after the widget was re-created.
        String searchValue = getSearchParcel().getOngoingSearch().toString();

        // Handle the search views correctly
        final boolean searchExpanded = getSearchParcel().isSearchExpanded();
        if (searchExpanded && TextUtils.isEmpty(getSearchParcel().getSubmittedSearch())) {
            showSearchHintScreen();
        } else {
            hideSearchHintScreen();
        }
        if (searchExpanded) {
            // The restored query is set with submit false, so no search fires again; the keyboard
            // is then closed and focus cleared so recreation does not pop it up.
            searchItem.expandActionView();
            searchView.setQuery(searchValue, false);
            // we need to dismiss keyboard if it happens to be open
            AndroidUtility.dismissKeyboard(EventDirectoryController.this);
            searchView.clearFocus();
        } else {
            searchItem.collapseActionView();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // hide the keyboard (doesn't actually collapse the search view)
                AndroidUtility.dismissKeyboard(EventDirectoryController.this);
                // The query is stored before submitSearch, which reads it back from the parcel.
                getSearchParcel().setSubmittedSearch(query);
                submitSearch();
                hideSearchHintScreen();

                searchLandingScreen.setVisibility(View.GONE);
                ElevationUtility.setToolbarElevation(EventDirectoryController.this, false);
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke is kept so the text survives recreation; nothing is searched
                // until submit.
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });

        if (ApplicationDelegate.isCustomApp()) {
            // Only when the field gains focus is the fragment's event search hint turned off;
            // losing focus leaves it as it is.
            searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                Fragment displayedFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
                if (displayedFragment instanceof EventDirectoryFragment && hasFocus) {
                    EventDirectoryFragment edf = (EventDirectoryFragment) displayedFragment;
                    edf.toggleEventSearchHint(false);
                }
            });
        }
        checkShowingSearchScreen();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putParcelable("search_parcel", searchParcel);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // All permission results go to the PermissionManager created in onCreate.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear out any push notification events
        PendingNotificationsCount.getInstance().clear();

        // The receiver is registered before the work is enqueued so its progress and finished
        // broadcasts reach this activity; onStop unregisters it, so each start repeats this check.
        if (StartupService.startupTaskNeeded()) {
            // Display or reset the Progress Dialog
            showProgressDialog();
            registerLocalBroadcastListener();
            StartupService.enqueueWork(this, new Intent(this, StartupService.class));
        } else {
            onAppStartupTaskFinished();
        }
    }

    /**
     * Removing before posting keeps a single refresh chain: repeated calls restart it now instead
     * of adding a second one.
     */
    private void updateUserInfo() {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    /**
     * Reschedules itself a minute ahead even when offline, so a call at time t is followed by one
     * near t + 60000 ms; the removeCallbacks at the top drops any other pending copy.
     */
    @Override
    public void run() {
        userUpdateHandler.removeCallbacks(this);
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            new NamedAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doNamedInBackground() {
                    // The user update runs off the main thread, and handleUserUpdate runs on it
                    // afterwards.
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    handleUserUpdate();
                }
            }.execute();
        }
        // Re-do the update in a minute
        userUpdateHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Unauthenticated users and app-level admins are skipped; otherwise, if any dissociated
     * preview events exist, they are deleted and the submitted search is rerun so the list drops
     * them.
     */
    private void handleUserUpdate() {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        // If the user is an admin then he definitely didn't get kicked
        if (User.getInstance().isAdminAtAppLevel()) {
            return;
        }
        // Clean out kicked events if there are any
        if (User.getInstance().getDissociatedPreviewEventsCount() > 0) {
            User.getInstance().deleteDissociatedPreviewEvents();
            submitSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This will set the selected event to null, as we're on the event directory
        Event.setSelectedEvent((JSONObject) null);
        SynchronizationClient.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also stops the minute refresh; onStart restarts it through onAppStartupTaskFinished.
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this);
    }

    public SearchParcel getSearchParcel() {
        // Lazily created so callers never receive null.
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    // Receiver of the startup task's progress broadcasts
    BroadcastReceiver receiver;

    /**
     * Each call builds a new receiver and overwrites the field; the same application-context
     * manager is used here and in unregisterLocalBroadcastListener.
     */
    private void registerLocalBroadcastListener() {
        // Create the broadcast receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(action)) {
                    showProgressDialog();
                } else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(action)) {
                    // A text message takes precedence over a numeric progress; -1 marks a missing
                    // "progress" extra, and other values are clamped by setBarProgress.
                    String message = intent.getStringExtra("message");
                    if (message != null) {
                        setDialogMessage(message);
                    } else {
                        int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1) {
                            setBarProgress(progress);
                        }
                    }

                } else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(action)) {
                    // Figure out what to do based on the state of the Directory
                    onAppStartupTaskFinished();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    private void unregisterLocalBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
    }

    /**
     * Adds a new list fragment only when none is tagged "centerFragment"; returns false only if
     * exchangeFragmentByTag throws IllegalStateException, and true when the fragment already
     * exists or was added.
     */
    private boolean showEventDirectoryFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (f == null) {
            EventDirectoryFragment eventDirectoryFragment = new EventDirectoryFragment();
            try {
                exchangeFragmentByTag(eventDirectoryFragment, "centerFragment", R.id.container);
            } catch (IllegalStateException e) {
                CCLogger.error(TAG, "showEventDirectoryFragment", "illegal state exception in exchangeFragmentByTag", e);
                return false;
            }

        }
        return true;
    }


    /**
     * Dismisses the dialog and refreshes the search screens first; if the fragment cannot be
     * shown, the push setting, Play services check, title, user refresh and deep link are all
     * skipped.
     */
    private void onAppStartupTaskFinished() {
        updateTheme();
        dismissProgressDialog();
        checkShowingSearchScreen();

        if (!showEventDirectoryFragment()) {
            return;
        }

        if (PreferencesHelper.getIsScreenshotMode()) {
            //disable push notifications if this is a screenshot process
            NotificationSyncHelper.enablePushNotifications(false);
        }

        checkPlayServices();

        // The "appDisplayName" setting wins; the default title string is used only when it is
        // null.
        String appDisplayName = AppSetting.settingValueForName("appDisplayName");
        if (appDisplayName != null) {
            setTitle(appDisplayName);
        } else {
            setTitle(getString(R.string.directory_title_default));
        }

        updateUserInfo();

        //also handle deep link event open here
        if (getIntent() != null) {
            // A data Uri with a non-empty event_oid query parameter opens that event: it is looked
            // up by oid in the background, made the selected event, passed to SplashController
            // under "com.pelnenix.activeEvent", and this activity finishes.
            Uri data = getIntent().getData();
            if (data != null) {
                Uri uri = Uri.parse(data.toString());
                String eventOid = uri.getQueryParameter("event_oid");
                if (!TextUtils.isEmpty(eventOid)) {
                    //open magic link event in background if we have one
                    new CustomAsyncTask<String, Void, Event>(this) {

                        @Override
                        protected void onActivityDetached() {
                            // The task is cancelled when the activity detaches, and onPostExecute
                            // returns early once cancelled, so it does not start the splash screen
                            // or finish.
                            super.onActivityDetached();
                            this.cancel(true);
                        }

                        @Override
                        protected Event doInBackground(String... eventOids) {
                            return SyncObject.findFirstByOid(Event.class, eventOids[0]);
                        }

                        @Override
                        protected void onPostExecute(Event event) {
                            super.onPostExecute(event);
                            if (isCancelled()) {
                                return;
                            }

                            Event.setSelectedEvent(event);

                            Intent splashLaunchIntent = new Intent(EventDirectoryController.this, SplashController.class);
                            splashLaunchIntent.putExtra("com.pelnenix.activeEvent", event);
                            EventDirectoryController.this.startActivity(splashLaunchIntent);
                            EventDirectoryController.this.finish();

                        }
                    }.execute(eventOid);
                }
            }
        }
    }

    /**
     * Clamps to 0..100, for example 130 becomes 100 and -5 becomes 0, then updates the dialog only
     * if one is showing under "progressDialogTag".
     */
    public void setBarProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }

        Fragment prevFrag = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (prevFrag != null) {
            ProgressDialogFragment dialogFragment = (ProgressDialogFragment) prevFrag;
            dialogFragment.setProgress(progress);
        }
    }

    /**
     * Returns early when the fragment manager is destroyed, and shows a dialog only when none is
     * tagged, so repeated SPLASH_TASK_STARTED broadcasts do not stack dialogs; the new fragment is
     * dropped otherwise.
     */
    private void showProgressDialog() {
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null || fm.isDestroyed()) {
            return;
        }

        Fragment prevFrag = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (prevFrag == null) {
            newFragment.show(fm, "progressDialogTag");
        }
    }

    private void dismissProgressDialog() {
        Fragment prevFrag = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (prevFrag != null) {
            ((DialogFragment)prevFrag).dismissAllowingStateLoss();
        }
    }

    // May be called from a background thread, so must run on UI
    public void setDialogMessage(final String message) {
        // The lookup runs on the UI thread; if no dialog is showing, the message is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment prevFrag = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
                if (prevFrag != null) {
                    ProgressDialogFragment dialogFragment = (ProgressDialogFragment) prevFrag;
                    dialogFragment.setMessage(message);
                }
            }
        });
    }

    /**
     * Asks Play services to update the security provider asynchronously; on failure an error
     * dialog with request code 9000 is shown only for user-resolvable errors, and other failures
     * are ignored.
     */
    private void checkPlayServices() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                //nothing to do on provider install
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                boolean userRecoverable = googleAPI.isUserResolvableError(errorCode);
                if (userRecoverable) {
                    googleAPI.getErrorDialog(EventDirectoryController.this, errorCode, 9000).show();
                }
            }
        });
    }

    /**
     * Does nothing until onCreateOptionsMenu has cached the item.
     */
    public void expandSearchView() {
        if (searchMenuItem == null) {
            return;
        }
        searchMenuItem.expandActionView();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent reads, such as the deep link check in
        // onAppStartupTaskFinished, see the new data.
        setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    public void submitSearch() {
        // Refresh the list based on the submitted search.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        // Does nothing unless the center fragment is an EventDirectoryFragment.
        if (fragment instanceof EventDirectoryFragment) {
            ((EventDirectoryFragment) fragment).doSearch(getSearchParcel().getSubmittedSearch().toString());
        }
    }

    /**
     * Shows the progress of the startup task
     */
    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * Cached so a dialog rebuilt by onCreateDialog starts at the last progress value.
         */
        private int percentage = 0;
        /**
         * Read from the application context when the fragment is constructed, and shown until
         * setMessage replaces it.
         */
        private String message = ApplicationDelegate.getContext().getString(R.string.directory_initialize_message);
        /**
         * Null until onCreateDialog runs; the setters then only store values for later.
         */
        private ProgressDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The local variable shadows the field and is assigned to it below; setCancelable
            // false keeps back presses from closing it, so only dismissProgressDialog does.
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            dialog.setCancelable(false);
            this.dialog = dialog;
            return dialog;
        }

        /**
         * Stores the text for a later rebuild and updates the live dialog if there is one.
         */
        public void setMessage(String message) {
            this.message = message;
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }

        /**
         * Takes the value as given; clamping happens in setBarProgress.
         */
        public void setProgress(int progress) {
            this.percentage = progress;
            if (dialog != null) {
                dialog.setProgress(progress);
            }
        }
    }
}
