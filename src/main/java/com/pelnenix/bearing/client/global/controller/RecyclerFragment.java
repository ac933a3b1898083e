/*
 * Inflates a subclass's layout, gives its RecyclerView a vertical linear layout, and links an
 * optional empty view to the adapter's data changes.
 */
package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;

/** A fragment whose layout ({@link #getContentId()}) holds a vertical list, R.id.recycler_view, of {@link #getListUri()}. */
public abstract class RecyclerFragment extends Fragment {

    private RecyclerView recyclerView;

    protected abstract int getContentId();

    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getContentId(), container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        // The layout must contain R.id.recycler_view, otherwise this throws; the inflater's
        // context lets the layout manager be set before onViewCreated.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return root;
    }

    /** The layout's android.R.id.empty view shows while the list's adapter has no rows. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View empty = view.findViewById(android.R.id.empty);
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Only an adapter already set when onViewCreated runs, for example in a subclass's
        // onCreateView, drives the empty view; one set later is not observed.
        if (empty == null || adapter == null) {
            return;
        }
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        adapter.registerAdapterDataObserver(observer);
        // Runs once now so the empty view matches the current count before any change is notified.
        observer.onChanged();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
