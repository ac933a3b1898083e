/*
 * Shows the user's own schedule as a multi-day list, adds an export action to the options menu,
 * and reacts to appointment-creation broadcasts. The export item's visibility is worked out again
 * off the main thread each time the menu is prepared or a load finishes. That check looks for any
 * named schedule item that is neither deleted nor pending registration. While the fragment is
 * started, a local broadcast receiver listens for appointment-create intents from the my-schedule
 * source. An item returned by appointment creation then decides which day the spinner selects and
 * where the list scrolls.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleListViewModel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.util.MenuStyleHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class MyScheduleListFragment extends MultiDaysScheduleListFragment {

    /**
     * Request code that onActivityResult checks to recognise a result from appointment creation.
     */
    private static final int ADD_APPOINTMENT_REQUEST_CODE = 1234;

    private BroadcastReceiver receiver;

    private Menu menu;
    /**
     * Set in onActivityResult and read by setupSelectedSpinnerPosition and
     * handleAutoScrolledPosition. It is reset to null only after the list has scrolled to it, so
     * one returned item steers one selection and one scroll.
     */
    private ScheduleItem addedScheduleItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.myschedule_fragment_tabs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is kept so that showExportButton and its later async callback can still reach
        // the export item, for example when postOnLoadFinished runs after the menu was prepared.
        this.menu = menu;
        showExportButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_export:
                exportSchedule();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        if (getActivity() == null) {
            return;
        }

        // The receiver is created lazily and reused while the field holds it;
        // unregisterBroadcastReceiver nulls the field, so the next onStart builds a new one.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Only broadcasts whose "source" extra equals the my-schedule link, compared
                    // ignoring case, open appointment creation; other intents on the same action
                    // are ignored.
                    if ("nx://mySchedule".equalsIgnoreCase(intent.getStringExtra("source"))) {
                        AppointmentRequirements.handleOpenCreateAppointment(MyScheduleListFragment.this);
                    }
                }
            };
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver,
                new IntentFilter("com.pelnenix.appointment.create")
        );
    }

    private void unregisterBroadcastReceiver() {
        // The field is copied and cleared first, so the following onStart always registers a
        // freshly built receiver.
        final BroadcastReceiver receiver = this.receiver;
        this.receiver = null;

        if (getActivity() == null) {
            return;
        }

        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(receiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results carrying this request code are handled. With no data, creation
        // is treated as pending and a toast says so instead of remembering an item.
        if (resultCode == Activity.RESULT_OK && requestCode == ADD_APPOINTMENT_REQUEST_CODE) {
            if (data != null) {
                addedScheduleItem = data.getParcelableExtra("addedScheduleItem");
            } else {
                AppointmentRequirements.handleActivityResultToast(getContext(), R.string.appointment_create_pending);
            }
        }
    }

    @Override
    protected int getListEmptyViewMode() {
        Event currentEvent = ActiveEventHelper.getActiveEvent(this);
        // Chooses empty-view mode 3 only when an active event exists and has session scheduling
        // enabled; otherwise it chooses 4, including when there is no active event.
        return (currentEvent != null && currentEvent.isSessionSchedulingEnabled()) ?
                3 :
                4;
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event activeEvent) {
        // The spinner watches the event's my-schedule list URI for changes, while its dates come
        // from the my-schedule dates URI returned below.
        return EventContentProvider.buildListUri(activeEvent, "my-schedule")
                .build();
    }

    @Override
    protected Uri getSpinnerContentUri(Event activeEvent) {
        return EventContentProvider.buildMyScheduleDatesUri(activeEvent);
    }

    @Override
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return MyScheduleListViewModel.class;
    }

    @Override
    protected Uri getObservedUri() {
        // This uses the selected event, not the active event that the spinner methods receive.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule")
                .build();
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_my_schedule_page_view_title);
    }

    private void showExportButton() {
        if (menu == null) return;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Excludes rows whose status is deleted or whose registration_status is pending
                // registration. ifnull maps NULL to an empty string so such rows still pass: a
                // NULL status becomes '' and '' != 'deleted' is true.
                String where = String.format(" ( ifnull(%s, '') != '%s' AND ifnull(%s, '') != '%s')",
                        "status",
                        ScheduleItem.Status.deleted,
                        "registration_status",
                        ScheduleItem.RegistrationStatus.pending_registration);
                // Runs on a background thread and yields true when at least one named item passes
                // the filter.
                return ScheduleItem.findFirstByCriteria(ScheduleItem.class, "name NOT NULL AND " + where) != null;
            }

            @Override
            protected void onPostExecute(Boolean hasItems) {
                super.onPostExecute(hasItems);
                if (menu == null) {
                    return;
                }

                MenuItem item = menu.findItem(R.id.action_export);
                if (item != null) {
                    item.setVisible(hasItems);
                    // The icon is tinted to the action bar title colour only when the item is
                    // shown and the host activity is an AViewController.
                    if (getActivity() instanceof AViewController && hasItems) {
                        int navbarTextColor = ((AViewController) getActivity()).getActionBarTitleColor();
                        MenuStyleHelper.tintIcon(item.getIcon(), navbarTextColor);
                    }
                }
            }
        }.execute();
    }

    private void exportSchedule() {
        ExportCalendarDialogFragment fragment = new ExportCalendarDialogFragment();
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "export_calendar_dialog")
                .commit();
    }

    @Override
    protected void setupSelectedSpinnerPosition(Event activeEvent) {
        // When an item was just added, the spinner selects the day closest to its start time,
        // computed in the event's time zone; -1 (no match) falls back to the first day.
        if (this.addedScheduleItem != null) {
            Calendar startDatetime = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
            startDatetime.setTime(addedScheduleItem.getStartDatetime());
            int position = dateSpinnerAdapter.getClosestPositionToDate(activeEvent, startDatetime);
            daySpinner.setSelection(position == -1 ? 0 : position);
        } else {
            super.setupSelectedSpinnerPosition(activeEvent);
        }
    }

    @Override
    protected void handleAutoScrolledPosition(boolean isTodayInEventDays) {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // With no active event or no recycler view, nothing happens and addedScheduleItem stays
        // set for a later call.
        if (activeEvent != null && getRecyclerView() != null) {
            if (this.addedScheduleItem != null) {
                Calendar startDatetime = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
                startDatetime.setTime(addedScheduleItem.getStartDatetime());

                // Looks up the added item's row by oid and start time; -1 scrolls to the top. The
                // field is cleared afterwards so later loads use the default scroll.
                int position = adapter.getPositionByOidAndStartDate(addedScheduleItem.getOid(), startDatetime);
                getRecyclerView().scrollToPosition(position == -1 ? 0 : position);
                this.addedScheduleItem = null;
            } else {
                super.handleAutoScrolledPosition(isTodayInEventDays);
            }
        }
    }

    @Override
    protected void postOnLoadFinished() {
        // The export item is checked again after each load, since the list contents may have
        // changed.
        showExportButton();
    }

}
