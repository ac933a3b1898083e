/*
 * Shows the selected event's notifications in a recycler list and marks them read when the user
 * leaves the screen. A cursor loader queries the event's notifications URI newest first. Each
 * finished load hands its cursor to the adapter and records the newest row's published_at value.
 * On pause, unless the activity is being recreated, markAsRead uses that value in a background
 * update that sets every notification published at or before it to read, then notifies observers
 * and signals a change on the list URI.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

public class NotificationsFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays empty until a load returns at least one row, and while it is empty markAsRead does
     * nothing.
     */
    String lastPublishedAt = "";
    NotificationsAdapter adapter;

	@Override
	protected int getContentId() {
		return R.layout.notification_layout;
	}


    @Override
    protected Uri getListUri() {
        // The URI depends on the event selected at call time, so the loader and markAsRead each
        // rebuild it.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "notifications").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // Starts with no cursor; onLoadFinished supplies one by swapping it in.
        adapter = new NotificationsAdapter(null);

        getRecyclerView().setAdapter(adapter);
        return fragmentView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		EmptyListViewHolder emptyViewHolder = new EmptyListViewHolder(view);
		emptyViewHolder.setIconDrawableRes(R.drawable.icon_notifications);
		emptyViewHolder.setTitleText(getResources().getString(R.string.activity_feed_notifications_empty_set_title));
		emptyViewHolder.setDescriptionText(getResources().getString(R.string.activity_feed_notifications_empty_set_body));
		emptyViewHolder.actionButton.setVisibility(View.GONE);

        // Started only after onCreateView has set up the adapter, so onLoadFinished finds an
        // adapter to swap the cursor into.
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, this);
	}

    public void markAsRead() {
        if (TextUtils.isEmpty(lastPublishedAt)) {
            return;
        }

        // The timestamp and URI are passed in as task parameters, so the background thread works
        // on the values read when markAsRead was called rather than on fields a later load could
        // reassign.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                ContentValues values = new ContentValues();
                String lastVisiblePublishedAt = params[0];
                String listUri = params[1];

                values.put("notification_state", Notification.NotificationState.READ.toString());
                // Wrapping both sides in SQLite datetime() compares them as times rather than as
                // text, so the newest recorded row and every older row match while rows published
                // after it stay unread.
                String updateCondition = String.format("datetime(%s) <= datetime(?)", "published_at");

                StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT,
                        "notifications", values, updateCondition, new String[]{lastVisiblePublishedAt});
                Notification.forceNotifyObservers();

                if (!TextUtils.isEmpty(listUri)) {
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(Uri.parse(listUri), null);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublishedAt, getListUri().toString());
    }

    @Override
    public void onStart() {
        super.onStart();

        TrackedParameterMap viewParams = new TrackedParameterMap();
        viewParams.put(TrackedParameterType.VIEW_TITLE, getString(R.string.activity_feed_notifications_title));
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), viewParams);
    }

    @Override
    public void onPause() {
        // Skipped during a configuration change and when the fragment is not visible, so a
        // rotation or a hidden list does not mark anything read.
        if (!getActivity().isChangingConfigurations() && isVisible()) {
            markAsRead();
        }

        super.onPause();
    }

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Newest first, so the first row holds the timestamp that onLoadFinished records for
		// markAsRead.
		String orderByString = String.format("%s DESC",  "published_at");
        return new CursorLoader(getContext(), getListUri(), null, null, null, orderByString);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor keeps the previous lastPublishedAt, so an earlier value can still
        // drive markAsRead.
        if (cursor != null && cursor.getCount() > 0) {
            // Get the first items(most recent) time
            cursor.moveToFirst();
            lastPublishedAt = cursor.getString(cursor.getColumnIndex("published_at"));
        }

        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

}
