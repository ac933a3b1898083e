/*
 * Shows the active event's game leaderboard, or else a log-in prompt, an offline message or a
 * game-disabled message. When the fragment starts it reuses leaderboard JSON restored from saved
 * state if there is any. Otherwise a background task loads the current player and, when allowed,
 * fetches the leaderboard JSON, then hands both back to the main thread. populateTop10List picks
 * what to display from the gameDisabled flag, the privacy feature flag with the login state, and
 * whether JSON is present. Local broadcasts about user or network changes clear the cached JSON
 * and reload; the receiver is registered in onStart and removed in onStop.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.json.LeaderboardJSON;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseGameFragment {
    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Resolved once, when the class is first loaded, from the application context, so the context
     * must exist by then and the title keeps that first string.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_title);

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Cached leaderboard response; null means not yet loaded or cleared by a refresh, and that
     * sends loadLeaderboard down the background path.
     */
    private JSONObject leaderboardJSON;
    /**
     * Fade-in animation, created on first use and reused on later populates.
     */
    private Animation in;
    private BroadcastReceiver receiver;
    /**
     * True when the last background load found no player or an opted-out player; it is saved in
     * the bundle so a recreated fragment keeps the disabled state.
     */
    private Boolean gameDisabled = false;

    private View emptyStateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);

            String leaderboardJSONString = savedInstanceState.getString("leaderboardJSON");

            // A missing, empty or unparsable string leaves leaderboardJSON null, so
            // loadLeaderboard fetches fresh data instead of reusing it.
            if (!TextUtils.isEmpty(leaderboardJSONString)) {
                try {
                    leaderboardJSON = new JSONObject(leaderboardJSONString);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // Built once here so the same instance is registered in onStart and unregistered in
        // onStop.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // showContent returns early until these views are set, so any earlier call shows nothing.
        progressBar = view.findViewById(R.id.leaderboard_progress_bar);
        recyclerView = view.findViewById(R.id.leaderboard_view);
        emptyStateView = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Elevation is turned off while the leaderboard is visible and turned back on in onStop.
        ElevationUtility.setToolbarElevation(getActivity(), false);

        // Loads before the receiver is registered; a broadcast arriving later triggers a full
        // refresh.
        loadLeaderboard();
        registerReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);

        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("gameDisabled", gameDisabled);

        // Nothing is stored when there is no JSON, so a restored fragment starts a new load.
        if (leaderboardJSON != null) {
            savedInstanceState.putString("leaderboardJSON", leaderboardJSON.toString());
        }
    }
    @Override
    String getTitle() {
        return TITLE;
    }

    /**
     * Clearing the cache first forces loadLeaderboard to fetch again instead of redrawing old
     * data; the broadcast receiver calls this.
     */
    public void refreshLeaderboard() {
        leaderboardJSON = null;
        loadLeaderboard();
    }

    private void showContent(ViewType viewType) {
        // The fragment's view or its child views may be gone or not yet bound, for example when a
        // background load finishes after the view is destroyed.
        if (getView() == null || progressBar == null || recyclerView == null || emptyStateView == null) {
            return;
        }

        // Every view is hidden first, then at most one is shown: LOADING and VIEW_LEADERBOARD
        // match no switch case, and each empty-state case fills the shared emptyStateView and
        // makes it visible.
        progressBar.setVisibility(viewType == ViewType.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(viewType == ViewType.VIEW_LEADERBOARD ? View.VISIBLE : View.GONE);
        emptyStateView.setVisibility(View.GONE);

        switch (viewType) {
            case OFFLINE_EMPTY_STATE:
                EmptyListViewHolder offlineViewHolder = new EmptyListViewHolder(emptyStateView);

                offlineViewHolder.setIconDrawableRes(R.drawable.leaderboard_offline_icon);
                offlineViewHolder.setDescriptionText(getString(R.string.leaderboard_offline_message));

                emptyStateView.setVisibility(View.VISIBLE);
                break;
            case LOG_IN_REQUIRED_EMPTY_STATE:
                EmptyListViewHolder logInRequiredEmptyStateHolder = new EmptyListViewHolder(emptyStateView);
                logInRequiredEmptyStateHolder.setIconDrawableRes(R.drawable.ic_leaderboard_login_prompt);
                logInRequiredEmptyStateHolder.setTitleText(getString(R.string.game_login_prompt_header));
                logInRequiredEmptyStateHolder.setDescriptionText(getString(R.string.game_login_prompt_message));
                logInRequiredEmptyStateHolder.setActionButtonText(getString(R.string.game_login_prompt_button));
                // The button starts login only when the view's context is a GuideActivity;
                // otherwise the click does nothing.
                logInRequiredEmptyStateHolder.setActionButtonOnClickListener((view) -> {
                    if (view.getContext() instanceof GuideActivity) { ((GuideActivity) view.getContext()).logIn(); }
                });

                emptyStateView.setVisibility(View.VISIBLE);
                break;
            case GAME_DISABLED_EMPTY_STATE:
                final EmptyListViewHolder gameDisabledEmptyStateHolder = new EmptyListViewHolder(emptyStateView);
                gameDisabledEmptyStateHolder.setIconDrawableRes(R.drawable.sad_icon);
                gameDisabledEmptyStateHolder.setDescriptionText(getString(R.string.game_disabled));

                emptyStateView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadLeaderboard() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        String eid = activeEvent != null ? activeEvent.getOid() : null;

        // With no active event the method returns and the current display stays as it is.
        if (eid == null) {
            return;
        }

        // Cached JSON, whether restored or from an earlier load, is redrawn at once on the main
        // thread.
        if (leaderboardJSON != null) {
            populateTop10List();
        } else {
            // Runs on the thread pool executor, so this load does not queue behind other
            // AsyncTasks that use the default serial executor.
            new AsyncTask<String, Void, Pair<Player, JSONObject>>() {

                @Override
                protected Pair<Player, JSONObject> doInBackground(String... eidArr) {
                    ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
                    // The player is null when the event id is empty or there is no content
                    // resolver, and onPostExecute then shows the game-disabled state.
                    Player currentPlayer = TextUtils.isEmpty(eidArr[0]) || cr == null ? null : Player.loadCurrentPlayer(cr, eidArr[0]);

                    // When the player's settings were changed locally, update is called with the
                    // player's current visibility and opt-out values, and the player is then read
                    // again.
                    if (currentPlayer != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eidArr[0])) {
                        currentPlayer.update(ApplicationDelegate.getContext().getContentResolver(), currentPlayer.isVisible(), currentPlayer.isOptedOut());
                        currentPlayer = Player.getCurrentPlayer();
                    }

                    JSONObject json = null;
                    // JSON is fetched only for a player who exists and has not opted out, and not
                    // while the privacy feature is on and the user is unauthenticated. For
                    // example, feature on and logged out gives a null json with a valid player.
                    if (!(currentPlayer == null || currentPlayer.isOptedOut() || (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && !AuthenticationHelper.isAuthenticated()))) {
                        LeaderboardJSON leaderboard = LeaderboardJSON.getLeaderboardJSON(cr, activeEvent.getOid());
                        if (leaderboard != null) {
                            json = leaderboard.requestJson();
                        }
                    }

                    return new Pair<>(currentPlayer, json);
                }

                @Override
                protected void onPostExecute(Pair<Player, JSONObject> playerDataPair) {
                    super.onPostExecute(playerDataPair);

                    // Only the player decides the outcome. A valid player with null JSON still
                    // reaches populateTop10List, which then shows the login prompt or the offline
                    // state.
                    if (playerDataPair.first != null && !playerDataPair.first.isOptedOut()) {
                        gameDisabled = false;
                        leaderboardJSON = playerDataPair.second;
                        populateTop10List();
                    } else {
                        gameDisabled = true;
                        showContent(ViewType.GAME_DISABLED_EMPTY_STATE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eid);
        }
    }

    private void populateTop10List() {
        if (getView() == null) {
            return;
        }

        // Order matters: disabled wins over the login check, and the login check wins over missing
        // JSON. So a logged-out user with the privacy feature on sees the login prompt, not the
        // offline message, even when no JSON was fetched.
        if (gameDisabled) {
            showContent(ViewType.GAME_DISABLED_EMPTY_STATE);
        } else if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && !AuthenticationHelper.isAuthenticated()) {
            showContent(ViewType.LOG_IN_REQUIRED_EMPTY_STATE);
        } else if (leaderboardJSON == null) {
            showContent(ViewType.OFFLINE_EMPTY_STATE);
        } else {
            try {
                // The response must contain a "players" array and a "me" object; either one
                // missing throws JSONException, which leads to the offline state.
                final List<LeaderboardPlayer> players = LeaderboardPlayer.loadForLeaderboard(leaderboardJSON.getJSONArray("players"));
                final Me me = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));

                if (recyclerView != null) {
                    showContent(ViewType.VIEW_LEADERBOARD);

                    RecyclerView.Adapter adapter = new LeaderboardAdapter(players, me);
                    // The layout manager and adapter are replaced on every populate, so a refresh
                    // rebuilds the whole list.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (in == null) {
                        in = new AlphaAnimation(0.0f, 1.0f);
                        in.setDuration(500);
                    }
                    recyclerView.startAnimation(in);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, e);
                showContent(ViewType.OFFLINE_EMPTY_STATE);
            }
        }
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // These are the two local broadcast actions that trigger refreshLeaderboard.
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.networkChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    enum ViewType {
        LOADING, VIEW_LEADERBOARD, OFFLINE_EMPTY_STATE, GAME_DISABLED_EMPTY_STATE, LOG_IN_REQUIRED_EMPTY_STATE
    }
}
