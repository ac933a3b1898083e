/*
 * Lists the directory's events and acts on taps on them. onResume, resetList and doSearch each set
 * or keep the query and then call load. load queries the events on a pool thread and refills the
 * adapter on the main thread. A tap goes to open, which picks one of three outcomes: the access
 * dialog, opening the event, or a background download. While a download runs, EventCache holds a
 * "downloading" entry for that event, and the entry stays until the download ends.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventContentDownloader;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The events of the directory: without a search, those downloaded to the device; with one, every event
 * the app holds whose name, short name or place contains the search. A tap opens a downloaded event,
 * downloads a public one first (once: a tap during its download does nothing), and asks a private one's access code.
 */
public class EventDirectoryFragment extends Fragment {

    private static final String TAG = EventDirectoryFragment.class.getSimpleName();

    /**
     * Null until onCreateView runs, which is why the result of load checks it before touching it.
     */
    private ArrayAdapter<Event> adapter;
    private TextView searchHint;
    /**
     * Null or empty means no search, which load turns into "downloaded events only".
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The request below is made only on a fresh creation, not when the fragment is recreated
        // from saved state.
        super.onCreate(savedInstanceState);
        // the events' push notifications can only show once the user allows notifications (Android 13+)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 && getActivity() instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) getActivity()).getPermissionManager().requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    granted -> CCLogger.log(TAG, "onCreate", "notifications allowed: " + granted));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_directory, container, false);
        searchHint = root.findViewById(R.id.event_directory_fragment_search_hint);
        ListView list = root.findViewById(android.R.id.list);
        list.setEmptyView(root.findViewById(android.R.id.empty));
        // getView replaces both lines of the row, so ArrayAdapter's toString text never shows. The
        // second line's resource is chosen in this order: downloaded, then private, then
        // available. Each is formatted with the location, or "" when there is none.
        adapter = new ArrayAdapter<Event>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Event event = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(event.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(
                        event.isDownloaded() ? R.string.directory_event_item_downloaded
                                : event.isPrivate() ? R.string.directory_event_item_private : R.string.directory_event_item_available,
                        event.getLocation() == null ? "" : event.getLocation()));
                return row;
            }
        };
        list.setAdapter(adapter);
        // The event is looked up by position at tap time, so a tap always acts on the adapter's
        // current contents.
        list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a download that finished while the fragment was away is
        // shown.
        load();
    }

    /**
     * Clearing the query makes load fall back to the downloaded events.
     */
    public void resetList() {
        query = null;
        load();
    }

    public void doSearch(String query) {
        this.query = query;
        load();
    }

    /**
     * Before onCreateView the hint view is null, and the call is then ignored.
     */
    public void toggleEventSearchHint(boolean show) {
        if (searchHint != null) {
            searchHint.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void load() {
        // The query is lowercased once with Locale.ROOT, and matches lowercases each candidate the
        // same way, so the comparison ignores case on any device locale. For example, "BER"
        // becomes "ber" and matches the location "Berlin".
        final String search = TextUtils.isEmpty(query) ? null : query.toLowerCase(Locale.ROOT);
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... voids) {
                List<Event> found = new ArrayList<>();
                // Without a search, the database itself keeps only the downloaded rows. With a
                // search, the selection is null, every event is loaded and matches filters them
                // here. Both cases come back sorted by name, ignoring case.
                for (Event event : SyncObject.findByCriteria(Event.class, search == null ? "is_downloaded = 1" : null, "name COLLATE NOCASE")) {
                    if (search == null || matches(event, search)) {
                        found.add(event);
                    }
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                // The fragment may have been detached by the time results arrive, and the results
                // are then dropped.
                if (adapter != null && isAdded()) {
                    // clear then addAll replaces the whole list rather than merging into it.
                    adapter.clear();
                    adapter.addAll(events);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean matches(Event event, String search) {
        // The name, short name and location are checked in turn: a null field is skipped and the
        // first hit returns true.
        for (String text : new String[]{event.getName(), event.getShortName(), event.getLocation()}) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(search)) {
                return true;
            }
        }
        return false;
    }

    private void open(final Event event) {
        // A private event without a stored secret always gets the dialog, even when it is
        // downloaded. Its downloaded state is passed on as the last argument.
        if (event.isPrivate() && TextUtils.isEmpty(event.getEventSecret())) {
            CheckEventAccessDialog.Companion.newInstance(new LightWeightEvent(event),
                    TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE, event.isDownloaded())
                    .show(getParentFragmentManager(), CheckEventAccessDialog.class.getSimpleName());
        } else if (event.isDownloaded()) {
            startActivity(EventOpeningActivity.buildEventOpeningIntent(requireContext(), event.getOid(), event.getName(), null));
        } else if (EventCache.getInstance().getCachedEvent(event.getOid()) == null) {
            // The entry is added on the main thread before the task starts, so a second tap
            // already finds the event cached and falls through every branch.
            EventCache.getInstance().addEventToCache(new JSONObject(Map.of("oid", event.getOid())), "downloading");
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // download returns null on success, so true here means the event is now
                    // downloaded.
                    return EventContentDownloader.download(event) == null;
                }

                @Override
                protected void onPostExecute(Boolean downloaded) {
                    // The entry is cleared before the isAdded check, so it is removed even when
                    // the fragment is gone. A leftover entry would make every later tap on the
                    // event do nothing.
                    EventCache.getInstance().removeEventFromCache(event.getOid());
                    if (!isAdded()) {
                        return;
                    }
                    // This branch is reached only after isAdded, which lets requireContext return
                    // the attached context.
                    if (downloaded) {
                        startActivity(EventOpeningActivity.buildEventOpeningIntent(requireContext(), event.getOid(), event.getName(), null));
                    } else {
                        Toast.makeText(requireContext(), R.string.directory_event_item_download_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
