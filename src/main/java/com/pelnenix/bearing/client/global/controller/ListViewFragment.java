/*
 * Hosts one ListView and keeps three pieces of state for the fragment's whole life: the adapter,
 * the scroll position and the list view itself. A subclass builds its adapter in setupDataSource,
 * which onCreate calls before any view exists, so setListAdapter may only store the adapter until
 * onCreateView attaches it. The position is captured in onStop and onSaveInstanceState, carried
 * through saved state as two ints, read back in onCreate and applied in onViewCreated. listView is
 * cleared in onDestroyView, so the position and scroll helpers do nothing while no view exists.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * A fragment showing one list (android.R.id.list in {@link #specifyContentViewId()}): it keeps the
 * adapter until the list exists, routes taps to {@link #onListItemClick}, and keeps the scroll position.
 */
public class ListViewFragment extends Fragment {

    private static final String TAG = ListViewFragment.class.getSimpleName();
    /**
     * Bundle key of the saved position, stored as {first visible row, pixel offset of that row's
     * top}.
     */
    private static final String LIST_POSITION = "list_position";

    /** Where the list was scrolled: the first visible row and its offset from the top. */
    public static class ListPosition {
        private int scrollPosition;
        private int top;

        public int getScrollPosition() {
            return scrollPosition;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * Outlives the view, so a list rebuilt from the back stack returns to the same place; it
     * starts at row 0, offset 0.
     */
    protected ListPosition listPosition = new ListPosition();
    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();
    /**
     * Held apart from the list so an adapter set before onCreateView, or while no view exists, is
     * attached when the next view is made.
     */
    private ListAdapter listAdapter;
    private ListView listView;
    private AccessHandler accessHandler;

    protected int specifyContentViewId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state replaces the 0/0 default; a bundle without the key leaves the position
        // unchanged.
        if (savedInstanceState != null) {
            int[] position = savedInstanceState.getIntArray(LIST_POSITION);
            if (position != null) {
                listPosition.scrollPosition = position[0];
                listPosition.top = position[1];
            }
        }
        // Runs on every create, including recreation, so the subclass rebuilds its data from the
        // arguments and not from the saved state.
        setupDataSourceWithParameters();
    }

    /** Prepares the data from the fragment's arguments. */
    public void setupDataSourceWithParameters() {
        setupDataSource(getArguments());
    }

    /** Where a subclass makes its adapter. */
    protected void setupDataSource(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(specifyContentViewId(), container, false);
        // The layout must contain android.R.id.list, otherwise the next line throws a
        // NullPointerException.
        listView = root.findViewById(android.R.id.list);
        listView.setEmptyView(root.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(listView, view, position, id);
            }
        });
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        setupFastScroll();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the position remembered in onStop or restored in onCreate, once the view and any
        // stored adapter are in place.
        restoreListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Captured here as well as in onSaveInstanceState because a fragment moved to the back
        // stack loses its view without saving state.
        rememberListPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the position first; if the view is already gone, the value from the last
        // onStop is written.
        rememberListPosition();
        outState.putIntArray(LIST_POSITION, new int[]{listPosition.scrollPosition, listPosition.top});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helpers below check for null, so they are no-ops until onCreateView runs again.
        listView = null;
    }

    private void rememberListPosition() {
        // With no rows on screen there is no first child, so the previous position is kept rather
        // than reset. Example: row 12 shown with its top 30 px above the list gives scrollPosition
        // 12, top -30.
        if (listView != null && listView.getChildCount() > 0) {
            listPosition.scrollPosition = listView.getFirstVisiblePosition();
            listPosition.top = listView.getChildAt(0).getTop();
        }
    }

    protected void restoreListPosition() {
        if (listView != null) {
            listView.setSelectionFromTop(listPosition.scrollPosition, listPosition.top);
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Called from onCreateView after listView is set; calling it while no view exists throws.
     */
    public void setupFastScroll() {
        listView.setFastScrollEnabled(true);
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public ListView getListView() {
        return listView;
    }

    public void scrollToBottom() {
        // Example: 20 rows selects index 19; an empty adapter or a missing view does nothing.
        if (listView != null && listAdapter != null && listAdapter.getCount() > 0) {
            listView.setSelection(listAdapter.getCount() - 1);
        }
    }

    /** Opens the screen of a web or nx URL; nothing for an empty one. */
    protected void navigateToUrl(String url, FragmentActivity activity) {
        // A detached fragment passes a null activity and is ignored; a URL the builder cannot turn
        // into an intent is logged as a warning instead of being thrown.
        if (TextUtils.isEmpty(url) || activity == null) {
            return;
        }
        try {
            activity.startActivity(new IntentBuilder().buildIntentFromUrl(activity, url));
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "navigateToUrl", e.getMessage());
        }
    }

    protected void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    protected TrackedParameterMap getMetricsStringValues() {
        return metricsStringValues;
    }

    /** Sends the user to login when the screen needs it. */
    public AccessHandler getAccessHandler() {
        // Created on first use and reused for the rest of the fragment's life.
        if (accessHandler == null) {
            accessHandler = new AccessHandler(this);
        }
        return accessHandler;
    }
}
