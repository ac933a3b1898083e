/*
 * Lists feed_posts rows for the selected event and leaves each subclass to pick which rows and the
 * empty title. onCreateView creates the adapter with no cursor, and onViewCreated then starts
 * loader 0. The loader queries getListUri with the subclass's selection, and its results are
 * swapped into the adapter.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

/** Posts of the selected event's feed_posts table (those {@link #getSelection()} picks), newest first. */
abstract class FeedPostsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorListAdapter adapter;

    protected abstract String getSelection();

    protected abstract int getEmptyTitle();

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }

    @Override
    protected Uri getListUri() {
        // The event is read when the loader is created, so the URI follows whichever event is
        // selected at that moment.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "feed-posts").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The title line shows the post's body and the subtitle shows its author_name.
        adapter = new CursorListAdapter(null, "body", "author_name");
        getRecyclerView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyListViewHolder empty = new EmptyListViewHolder(view);
        empty.setIconDrawableRes(R.drawable.ic_feed_post);
        empty.setTitleText(getString(getEmptyTitle()));
        empty.actionButton.setVisibility(View.GONE);
        // The loader starts only after onCreateView has made the adapter that onLoadFinished and
        // onLoaderReset use. An existing loader 0 is reused rather than recreated.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(requireContext(), getListUri(), null, getSelection(), null, "published_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; the adapter only shows it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter drops its reference to the cursor and shows no rows.
        adapter.swapCursor(null);
    }
}
