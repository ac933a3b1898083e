/*
 * Lists the stored contacts whose state is not "ignored", sorted by last and then first name. The
 * list reloads whenever the contacts URI of the event database reports a change. The observer is
 * registered in onStart and removed in onStop, so reloads happen only while the fragment is
 * started. Each load queries in the background and replaces the adapter. Each row and click builds
 * a view model from the contact's oid, and that model carries out accept, ignore and opening the
 * detail.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view;

import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.List;

/**
 * Contacts (nx://contacts): the event's contacts but the ignored requests; a pending request's row offers
 * Accept and Ignore, a tap opens the contact. The list follows changes of the stored contacts.
 */
public class ContactsFragment extends ListFragment {

    /**
     * The main looper handler makes onChange run on the main thread; each change starts a fresh
     * load.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };

    /**
     * Only the oid is set, so a model is cheap to build per row or per click.
     */
    private static PendingContactItemViewModel modelOf(Contact contact) {
        PendingContactItemViewModel model = new PendingContactItemViewModel();
        model.setContactOid(contact.getOid());
        return model;
    }

    @Override
    public void onStart() {
        super.onStart();
        // false: changes to descendant URIs of the contacts URI are not observed.
        requireContext().getContentResolver().registerContentObserver(
                EventContentProvider.buildEntityUri(StorageManager.getEventDatabaseOid(), "contacts").build(), false, observer);
        // An initial load is needed because changes made while the fragment was stopped were not
        // observed.
        load();
    }

    @Override
    public void onStop() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        modelOf((Contact) list.getItemAtPosition(position)).viewContactDetail(row);
    }

    private void load() {
        new AsyncTask<Void, Void, List<Contact>>() {
            @Override
            protected List<Contact> doInBackground(Void... params) {
                // ifnull maps a null state to '' so contacts without a state are kept; in SQL,
                // NULL != 'ignored' is not true, so a plain comparison would drop them.
                return Contact.findByCriteria(Contact.class, "ifnull(state, '') != ?", "last_name, first_name", "ignored");
            }

            @Override
            protected void onPostExecute(List<Contact> contacts) {
                // The fragment may have been detached while loading; the result is then dropped.
                if (getContext() != null) {
                    // super.getView fills text1 with the contact's toString, and the next lines
                    // overwrite it with the full name.
                    setListAdapter(new ArrayAdapter<Contact>(getContext(), R.layout.view_contact_row, android.R.id.text1, contacts) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View row = super.getView(position, convertView, parent);
                            Contact contact = getItem(position);
                            PendingContactItemViewModel model = modelOf(contact);
                            ((TextView) row.findViewById(android.R.id.text1)).setText(contact.fullNameWithSuffix());
                            for (int button : new int[]{R.id.contact_accept, R.id.contact_ignore}) {
                                // Accept and Ignore appear only for state "pending"; visibility is
                                // set on every row because rows are recycled.
                                row.findViewById(button).setVisibility("pending".equals(contact.getState()) ? View.VISIBLE : View.GONE);
                            }
                            // Listeners are reset on each bind so a recycled row acts on its
                            // current contact.
                            row.findViewById(R.id.contact_accept).setOnClickListener(v -> model.acceptContact());
                            row.findViewById(R.id.contact_ignore).setOnClickListener(v -> model.ignoreContact());
                            return row;
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
