/*
 * Shows the player's game progress for the active event: a profile header with score, rank and
 * achievement and category counts, above an expandable list of categories and their achievements.
 * Three cursor loaders query the game content provider by event oid and feed one
 * ExpandableAchievementsAdapter. Each finished load refreshes the header, reapplies any saved
 * scroll position and resizes the list to its full content height. On start, a background task
 * reloads the player and, when online, syncs settings and stored actions. It then shows either the
 * enabled content or the opted-out screen. A local "userUpdated" broadcast, registered only
 * between onStart and onStop, calls initLoader again for all three loaders.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.icu.text.MessageFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledMaterialButton;

import java.text.NumberFormat;

public class MyProgressFragment extends BaseGameFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Resolved once, when the class is first initialised, from the application context's
     * resources.
     */
    public static final String TITLE;

    static {
        TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_my_progress_title);
    }

    private ExpandableAchievementsAdapter achievementsAdapter;

    private ExpandableListView achievementsList;

    /**
     * Saved list state, first visible position and pixel offset of that row. They are only set
     * when onCreate gets a bundle. A non-null listState stops the first group from auto-expanding
     * and skips the remote refresh in onStart unless the game was disabled.
     */
    private Parcelable listState;
    private int listPosition;
    private int itemPosition;

    /**
     * Null until read from a saved bundle or set by showGameDisabledScreen. listState is only
     * non-null after a bundle restore, which also sets this field, so the unboxing in onStart only
     * sees a restored value.
     */
    private Boolean gameDisabled;
    private View gameEnabledView;
    private View gameDisabledView;

    private BroadcastReceiver userUpdatedReceiver;
    public boolean isLoggedIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.game_my_progress_layout, container, false);

        achievementsList = view.findViewById(R.id.game_progress_achievements_list);
        achievementsList.setAdapter(achievementsAdapter);
        // Resizes the list for the state it will have once this click toggles the group. It
        // returns false so the list still performs the default expand or collapse.
        achievementsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView list, View view, int groupPosition, long id) {
                setListViewHeight(list, groupPosition);
                return false;
            }
        });

        gameDisabledView = view.findViewById(R.id.game_disabled_content);
        gameEnabledView = view.findViewById(R.id.game_enabled_content);

        return view;
    }

    /**
     * Sets the list's layout height to the sum of its measured rows, so all rows get laid out at
     * once. `group` is the group about to be toggled: its children are counted only if it is now
     * collapsed. Children of other groups are counted only if those groups are expanded. Passing
     * -1 matches no group and measures the current state. Example: two groups, group 0 expanded
     * with 3 children, 50px rows, 2px dividers, group -1: 100 + 150 = 250, plus 2 * (2 + 3) = 10,
     * so 260.
     */
    private void setListViewHeight(ExpandableListView expandableListView, int group) {
        ExpandableListAdapter listAdapter = expandableListView.getExpandableListAdapter();
        int totalHeight = 0;
        int itemCount = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(expandableListView.getWidth(), View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // A null convertView makes the adapter build a fresh view that is only measured, never
            // attached.
            View groupItem = listAdapter.getGroupView(i, false, null, expandableListView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();
            // True for groups that will be expanded after the toggle: expanded and not toggled, or
            // collapsed and toggled.
            if ((expandableListView.isGroupExpanded(i) && i != group) || (!expandableListView.isGroupExpanded(i) && i == group)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, expandableListView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                    itemCount++;
                }
            }
        }
        ViewGroup.LayoutParams params = expandableListView.getLayoutParams();
        int height = totalHeight + (expandableListView.getDividerHeight() * (listAdapter.getGroupCount() + itemCount));
        // A result under 10 pixels, such as an empty adapter with no dividers, falls back to a
        // fixed 200 pixels.
        if (height < 10) {
            height = 200;
        }
        params.height = height;
        expandableListView.setLayoutParams(params);
        expandableListView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView runs, so setAdapter there receives a non-null adapter.
        achievementsAdapter = new ExpandableAchievementsAdapter(getActivity());

        // The bundle values are read before the loaders are initialised, so onLoadFinished can see
        // the restored listState.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listState");
            listPosition = savedInstanceState.getInt("listPosition");
            itemPosition = savedInstanceState.getInt("itemPosition");
            gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);
        }

        loadCategories();
        loadAchievements();
        loadPlayerProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        showLoginButton();
        registerUserUpdatedReceiver();
        // Runs on a fresh start, or when the restored state was disabled. That lets an opted-out
        // player be checked again.
        if (listState == null || gameDisabled) {
            loadRemotePlayerProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts only trigger reloads while the
        // fragment is started.
        unregisterUserUpdatedReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (achievementsList != null) {
            // The list's own state plus the first visible position and its top offset.
            // onLoadFinished reapplies these with setSelectionFromTop.
            outState.putParcelable("listState", achievementsList.onSaveInstanceState());
            outState.putInt("listPosition", achievementsList.getFirstVisiblePosition());
            View item = achievementsList.getChildAt(0);
            int top = (item == null) ? 0 : item.getTop();
            outState.putInt("itemPosition", top);
        } else {
            // Without a list no listState is stored, so the next creation behaves like a fresh
            // start.
            outState.putInt("listPosition", 0);
            outState.putInt("itemPosition", 0);
        }
        // Boolean.TRUE.equals turns a null field into false.
        outState.putBoolean("gameDisabled", Boolean.TRUE.equals(gameDisabled));
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void registerUserUpdatedReceiver() {
        // A new receiver is created on each start; unregistering nulls it, so a second unregister
        // does nothing.
        userUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // initLoader reuses loaders that already exist for these ids instead of restarting
                // them.
                loadAchievements();
                loadCategories();
                loadPlayerProgress();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userUpdatedReceiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    private void unregisterUserUpdatedReceiver() {
        if (userUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver = null;
        }
    }

    /**
     * Called from AsyncTask background threads as well as directly.
     */
    private boolean isLoggedIn() {
        return isLoggedIn || AuthenticationHelper.isAuthenticated();
    }

    /**
     * In the background, loads the current player for the active event when its oid is non-empty.
     * The return value is ignored; showStats later reads Player.getCurrentPlayer(). It also checks
     * login off the main thread. Then, on the main thread, it fills the header as a signed-in or
     * default profile.
     */
    private void showProfile() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        final String eventOid = activeEvent != null ? activeEvent.getOid() : null;

        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                if (!TextUtils.isEmpty(params[0]) && resolver != null) {
                    Player.loadCurrentPlayer(resolver, params[0]);
                }
                return isLoggedIn();
            }

            @Override
            protected void onPostExecute(Boolean isLoggedIn) {
                super.onPostExecute(isLoggedIn);
                // The view may be gone by the time the task finishes, for example after
                // onDestroyView.
                if (getView() == null) {
                    return;
                }
                LoadableImageView avatarView = getView().findViewById(R.id.game_progress_avatar);
                TextView nameView = getView().findViewById(R.id.game_progress_name);
                TextView scoreView = getView().findViewById(R.id.game_progress_points);
                TextView achievementView = getView().findViewById(R.id.game_stats_achievements);
                TextView rankView = getView().findViewById(R.id.game_stats_rank);
                TextView categoryView = getView().findViewById(R.id.game_stats_categories);
                if (isLoggedIn) {
                    showUserProfile(avatarView, nameView, scoreView, achievementView, rankView, categoryView);
                } else {
                    showDefaultProfile(avatarView, nameView, scoreView, achievementView, rankView, categoryView);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    private void showUserProfile(LoadableImageView avatarView, TextView nameView, TextView scoreView, TextView achievementView, TextView rankView, TextView categoryView) {
        avatarView.load(User.getInstance().getUserIcon());
        nameView.setText(User.getInstance().getFirstName() + " " + User.getInstance().getLastName());
        nameView.setVisibility(View.VISIBLE);
        showStats(scoreView, achievementView, rankView, categoryView, false);
    }

    private void showDefaultProfile(LoadableImageView avatarView, TextView nameView, TextView scoreView, TextView achievementView, TextView rankView, TextView categoryView) {
        avatarView.setImageResource(R.drawable.no_profile_image);
        nameView.setVisibility(View.GONE);
        showStats(scoreView, achievementView, rankView, categoryView, true);
    }

    /**
     * Does nothing when there is no current player, so the views keep their earlier text. The
     * score is formatted with locale grouping, e.g. 12500 becomes "12,500" in a US locale. Rank is
     * "-" for the default profile or a player not visible on the leaderboard. Counts come from the
     * adapter's stats over whatever cursors it has received.
     */
    private void showStats(TextView scoreView, TextView achievementView, TextView rankView, TextView categoryView, boolean isDefaultProfile) {
        Player player = Player.getCurrentPlayer();
        if (player != null && achievementsAdapter != null) {
            String formattedScore = NumberFormat.getInstance().format(player.getScore());
            scoreView.setText(formattedScore);
            scoreView.setContentDescription(getString(R.string.description_accessibility_points, formattedScore));
            if (isDefaultProfile || !player.isVisibleOnLeaderboard()) {
                rankView.setText("-");
                rankView.setContentDescription(getString(R.string.description_player_summary_unranked));
            } else {
                rankView.setText(NumberFormat.getInstance().format(player.getRank()));
                // The ICU "{0,ordinal}" pattern spells the rank as an ordinal for screen readers,
                // e.g. 3 becomes "3rd" in English.
                rankView.setContentDescription(getString(R.string.description_accessibility_rank, MessageFormat.format("{0,ordinal}", player.getRank())));
            }

            ExpandableAchievementsAdapter.Stats stats = achievementsAdapter.getStats();
            achievementView.setText(stats.getAchievementsStats());
            achievementView.setContentDescription(stats.getAccessibilityAchievments());
            categoryView.setText(stats.getCategoriesStats());
            categoryView.setContentDescription(stats.getAccessibilityCategories());
        }
    }

    /**
     * Checks login off the main thread and shows the login button only when the user is not logged
     * in.
     */
    private void showLoginButton() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return isLoggedIn();
            }

            @Override
            protected void onPostExecute(Boolean isLoggedIn) {
                super.onPostExecute(isLoggedIn);
                if (getView() == null) {
                    return;
                }
                StyledMaterialButton loginButton = getView().findViewById(R.id.game_progress_login_button);
                if (!isLoggedIn) {
                    loginButton.setVisibility(View.VISIBLE);
                } else {
                    loginButton.setVisibility(View.GONE);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadCategories() {
        // Categories, achievements and player progress each use their own loader id. initLoader
        // creates a loader only if none exists for that id. Only showProgress forces a re-query,
        // through restartLoader.
        getLoaderManager().initLoader(R.id.cc_game_categories_loader, null, this);
    }

    private void loadAchievements() {
        getLoaderManager().initLoader(R.id.cc_game_achievements_loader, null, this);
    }

    private void loadPlayerProgress() {
        getLoaderManager().initLoader(R.id.cc_game_player_progress_loader, null, this);
    }

    /**
     * Unlike showProfile and onCreateLoader, the event oid here comes from a new OpenedEvent. If
     * the player loads and the device is online, pending settings are pushed, stored actions are
     * processed with the player's UUID and access token, and the player is reloaded. Offline, the
     * locally loaded player is returned. A null player leaves the screen unchanged. An opted-out
     * player gets the disabled screen; otherwise, if the fragment is still added, the progress
     * content is shown.
     */
    private void loadRemotePlayerProgress() {
        OpenedEvent openedEvent = new OpenedEvent();
        final String eventOid = openedEvent.getOid();

        AsyncTask<String, Void, Player> asyncTask = new AsyncTask<String, Void, Player>() {
            @Override
            protected Player doInBackground(String... params) {
                Player player = null;
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                if (!TextUtils.isEmpty(params[0]) && resolver != null) {
                    player = Player.loadCurrentPlayer(resolver, params[0]);
                    if (player != null && NetworkAvailabilityCheck.isOnline()) {
                        // Settings are only sent when the preferences mark them as changed for
                        // this event. The player is then re-read as the current player.
                        if (PreferencesHelper.havePlayerSettingsBeenUpdated(params[0])) {
                            player.update(resolver, player.isVisible(), player.isOptedOut());
                            player = Player.getCurrentPlayer();
                        }

                        PlayerActions playerActions = new PlayerActions(params[0], player.getUUID(), player.getAccessToken());
                        playerActions.processStoredPlayerActions();
                        player = player.reloadPlayer(resolver, params[0]);
                    }
                }
                return player;
            }

            @Override
            protected void onPostExecute(Player currentPlayer) {
                super.onPostExecute(currentPlayer);
                if (currentPlayer == null) {
                    return;
                }
                if (currentPlayer.isOptedOut()) {
                    showGameDisabledScreen();
                } else if (isAdded()) {
                    showProgress();
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    /**
     * Sets gameDisabled, which is saved in the bundle, so onStart runs the remote check again
     * after a restore. View nulls are tolerated because this can run before the view exists.
     */
    private void showGameDisabledScreen() {
        gameDisabled = true;
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.GONE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.VISIBLE);
        }
        if (getLoaderManager() != null) {
            // Forces a fresh query of progress rows, so data reloaded from the server reaches the
            // adapter.
            getLoaderManager().restartLoader(R.id.cc_game_player_progress_loader, null, this);
        }
    }

    /**
     * Every query filters on the active event's oid, or on an empty string when no event is
     * active. Categories are sorted by position, achievements by uid and progress by
     * achievement_uid. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        String eventOid = activeEvent == null ? "" : activeEvent.getOid();
        String selection = "event_oid = ?";
        String[] selectionArgs = new String[]{eventOid};
        switch (id) {
            case R.id.cc_game_categories_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("categories"),
                        new String[]{"uid", "name", "position"},
                        selection,
                        selectionArgs,
                        "position");
                break;
            case R.id.cc_game_achievements_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("achievements"),
                        new String[]{"uid", "points", "name", "category_uid", "position"},
                        selection,
                        selectionArgs,
                        "uid");
                break;
            case R.id.cc_game_player_progress_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("player_progress"),
                        new String[]{"achievement_uid", "total", "completed"},
                        selection,
                        selectionArgs,
                        "achievement_uid");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands each cursor to the adapter slot for its loader. After the first categories load
        // without saved state, group 0 is expanded.
        if (achievementsAdapter != null && data != null) {
            switch (loader.getId()) {
                case R.id.cc_game_categories_loader:
                    achievementsAdapter.setCategoriesCursor(data);
                    if (listState == null && data != null && data.getCount() > 0) {
                        achievementsList.expandGroup(0);
                    }
                    break;
                case R.id.cc_game_achievements_loader:
                    achievementsAdapter.setAchievementsCursor(data);
                    break;
                case R.id.cc_game_player_progress_loader:
                    achievementsAdapter.setPlayerProgressCursor(data);
                    break;
            }
            // Runs after every delivery, since the header stats depend on all three cursors.
            showProfile();
            // listState is never cleared, so the saved scroll position is reapplied on every load
            // while it is set.
            if (listState != null) {
                achievementsList.onRestoreInstanceState(listState);
                achievementsList.setSelectionFromTop(listPosition, itemPosition);
            }
            // -1 sizes the list for its current expansion state.
            setListViewHeight(achievementsList, -1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
