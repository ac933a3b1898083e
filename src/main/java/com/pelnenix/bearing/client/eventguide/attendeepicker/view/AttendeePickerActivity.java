/*
 * Lets the user check several stored attendees and, for the MESSAGE type, turns the checked ones
 * into a messaging channel and opens it. buildAttendeePickerIntent packs the type name, the
 * preselected attendees' messaging ids and the excluded ids into extras. onCreate reads those
 * extras back, loads the candidates in the background and checks the preselected rows once the
 * list is filled. The attendees field holds the shown rows in list order, so openConversation can
 * map a checked position straight back to an attendee before it fetches the channel bundle off the
 * main thread.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks attendees of the open event (those with a messaging id, but the user and the excluded ones) in the
 * synced attendee order and, for a message, opens the conversation with them (nx://send-message with its
 * "channel_bundle").
 */
public class AttendeePickerActivity extends AViewController {

    /**
     * Extra keys shared by buildAttendeePickerIntent and onCreate; the type travels as the enum's
     * name() and is compared by name in openConversation.
     */
    private static final String TYPE = "attendee_picker_type";
    private static final String PRESELECTED = "attendee_picker_preselected";
    private static final String EXCLUDED = "attendee_picker_excluded";

    /**
     * Filled once, in onPostExecute, in the same order as the adapter's names, so list position i
     * is attendees.get(i); it stays empty until the background load ends, so Done does nothing
     * before then.
     */
    private final List<Attendee> attendees = new ArrayList<>();
    private ListView list;

    public static Intent buildAttendeePickerIntent(Context context, AttendeePickerViewModel.Type type, Attendee[] preselected,
                                                   ArrayList<String> excludedMessagingIds) {
        // Only messaging ids are passed, not the attendees, so preselection is matched by id
        // later; preselected must be non-null because its length is read here.
        String[] ids = new String[preselected.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = preselected[i].getMessagingId();
        }
        return new Intent(context, AttendeePickerActivity.class).putExtra(TYPE, type.name())
                .putExtra(PRESELECTED, ids).putStringArrayListExtra(EXCLUDED, excludedMessagingIds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendee_picker);
        setTitle(R.string.attendee_picker_title);
        list = findViewById(R.id.attendee_picker_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.attendee_picker_done).setOnClickListener(view -> openConversation());
        // A new list of the excluded ids, with a missing extra treated as empty; the user's oid is
        // added to it and is compared with each attendee's messaging id like the others.
        final List<String> excluded = new ArrayList<>();
        if (getIntent().getStringArrayListExtra(EXCLUDED) != null) {
            excluded.addAll(getIntent().getStringArrayListExtra(EXCLUDED));
        }
        excluded.add(User.getInstance().getOid());
        final String[] preselected = getIntent().getStringArrayExtra(PRESELECTED);
        // The query runs off the main thread; excluded and preselected are final locals captured
        // before the task starts.
        new AsyncTask<Void, Void, List<Attendee>>() {
            @Override
            protected List<Attendee> doInBackground(Void... params) {
                List<Attendee> found = new ArrayList<>();
                // Only attendees with a messaging id are read; "sort_index IS NULL" is 0 for
                // indexed rows and 1 for the rest, so indexed rows come first, then by index, then
                // by the chosen sort order's terms.
                for (Attendee attendee : SyncObject.findByCriteria(Attendee.class, "messaging_id IS NOT NULL",
                        "sort_index IS NULL, sort_index, " + Attendee.AttendeeSortOrder.get().getOrderBy())) {
                    // An attendee is kept only when its id matches none of the excluded ids;
                    // duplicate excluded ids change nothing.
                    if (!excluded.contains(attendee.getMessagingId())) {
                        found.add(attendee);
                    }
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<Attendee> found) {
                // Runs on the main thread; the rows are stored before the adapter is set so that
                // the field and the list positions line up.
                attendees.addAll(found);
                List<String> names = new ArrayList<>();
                for (Attendee attendee : found) {
                    names.add(attendee.fullNameWithSuffix());
                }
                list.setAdapter(new ArrayAdapter<>(AttendeePickerActivity.this, android.R.layout.simple_list_item_multiple_choice, names));
                // With no preselection extra nothing is checked; otherwise each row is checked
                // exactly when its id is preselected, e.g. ids {a, c} over rows a, b, c check
                // positions 0 and 2.
                for (int i = 0; preselected != null && i < found.size(); i++) {
                    list.setItemChecked(i, Arrays.asList(preselected).contains(found.get(i).getMessagingId()));
                }
            }
        }.execute();
    }

    /** Asks the hub for the channel of the picked attendees and the user, then opens it. */
    private void openConversation() {
        final ArrayList<String> receivers = new ArrayList<>();
        // Positions missing from the sparse array read as false in get(i), so rows never toggled
        // count as unchecked.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < attendees.size(); i++) {
            if (checked.get(i)) {
                receivers.add(attendees.get(i).getMessagingId());
            }
        }
        // Nothing happens when no one is checked or the type extra is not MESSAGE, a missing type
        // included.
        if (receivers.isEmpty() || !AttendeePickerViewModel.Type.MESSAGE.name().equals(getIntent().getStringExtra(TYPE))) {
            return;
        }
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // The request runs off the main thread with only the checked attendees' messaging
                // ids.
                return MessagingAPI.channelBundle(receivers);
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                // A null bundle is taken as a failed request: a short toast is shown, and the
                // picker stays open so the user can try again.
                if (bundle == null) {
                    Toast.makeText(AttendeePickerActivity.this, R.string.messaging_errors_request_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The send-message screen is reached through an nx URL whose host comes from a
                // string resource, with the bundle as "channel_bundle"; the picker then finishes
                // so Back skips it.
                startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(AttendeePickerActivity.this,
                        "nx://" + getString(R.string.cc_data_host_send_message)).putExtra("channel_bundle", bundle));
                finish();
            }
        }.execute();
    }
}
