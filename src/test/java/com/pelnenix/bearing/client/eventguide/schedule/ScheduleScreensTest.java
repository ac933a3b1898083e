package com.pelnenix.bearing.client.eventguide.schedule;

import static com.pelnenix.bearing.ScheduleTestData.session;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.detail.appointment.CreateAppointmentActivity;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    private HubServer hub;

    /**
     * Only attached child views are read, so the result lists the rows laid out on screen rather
     * than every adapter item. Idling the main looper first lets pending layout and binding
     * finish.
     */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), android.R.id.text1));
        }
        return names;
    }

    /**
     * The view with that id must be a TextView, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionsListShowsTheDayAndNarrowsBySearch() throws Exception {
        ScheduleTestData.openEvent();
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        session("s2", "Design talk", "Design", "2030-05-01 11:00:00", "2030-05-01 12:00:00");
        session("s3", "Closing", "Main", "2030-05-02 16:00:00", "2030-05-02 17:00:00");
        // The plain schedule link opens the sessions list on the first event day, so the session
        // on the second day is left out.
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nx://schedule"))).setup();
        ScheduleActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.schedule_list);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Rows follow start time, so the keynote comes before the design talk.
        assertEquals(List.of("Keynote", "Design talk"), rows(list));

        ScheduleListFragment fragment = (ScheduleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's menu is inflated into a standalone MenuBuilder, so the test can hold the
        // search and filter action views directly.
        MenuBuilder menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The lower-case query still matches the capitalised session, so matching ignores case.
        search.setQuery("design", true);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Design talk"), rows(list));

        // A query that matches nothing shows the empty view with the search-specific title.
        search.setQuery("no such talk", true);
        View empty = activity.findViewById(android.R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.schedule_empty_search), text(empty, R.id.empty_list_title));
        // Closing the search clears the query and brings back both sessions of the day.
        fragment.onCollapseSearchView();
        await(() -> list.getAdapter().getItemCount() == 2);

        menu.findItem(R.id.action_filter).getActionView().performClick();
        Intent filterIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The list activity is paused and stopped, as when the filter screen covers it. It is
        // restarted before the result is delivered and resumed afterwards, which is the order
        // Android uses.
        controller.pause().stop();
        ScheduleFilterActivity filter = Robolectric.buildActivity(ScheduleFilterActivity.class, filterIntent).setup().get();
        ((ListView) filter.findViewById(R.id.schedule_filter_list)).setItemChecked(0, true);
        filter.findViewById(R.id.schedule_filter_apply).performClick();
        controller.start();
        shadowOf(activity).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        controller.resume();
        View banner = activity.findViewById(R.id.filter_banner_container);
        // Checking the first filter entry leaves one session and a visible banner naming the
        // Design track.
        await(() -> banner.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        assertEquals("Showing: Design", text(banner, R.id.filter_banner_text));

        // Clearing the filter restores both sessions and hides the banner.
        activity.findViewById(R.id.filter_banner_clear_button).performClick();
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void myScheduleShowsItemsByDayAddsAppointmentsAndOffersExport() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        session("s3", "Closing", "Main", "2030-05-02 16:00:00", "2030-05-02 17:00:00");
        // The only schedule item falls on the second day, so the first day's view starts empty.
        ScheduleTestData.row("schedule_items", "oid", "i1", "name", "Closing", "entity_table_name", "activities", "entity_record_oid", "s3", "status", "added",
                "start_datetime", "2030-05-02 16:00:00", "end_datetime", "2030-05-02 17:00:00");
        // Resolving the intent confirms that the mySchedule link maps to the same ScheduleActivity
        // used for sessions.
        Intent open = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://mySchedule");
        assertEquals(ScheduleActivity.class.getName(), open.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class, open).setup();
        ScheduleActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.schedule_list);
        View empty = activity.findViewById(android.R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.my_schedule_empty_sessions), text(empty, R.id.empty_list_title));
        ((Spinner) activity.findViewById(R.id.schedule_day_spinner)).setSelection(1);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Closing"), rows(list));

        await(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_export).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_export);
        // Idling runs the fragment transaction, so the export dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("export_calendar_dialog"));

        shadowOf(activity).clickMenuItem(R.id.action_add_appointment);
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        CreateAppointmentActivity form = Robolectric.buildActivity(CreateAppointmentActivity.class, create).setup().get();
        ((EditText) form.findViewById(R.id.appointment_start)).setText("2030-05-03 12:00");
        ((EditText) form.findViewById(R.id.appointment_end)).setText("2030-05-03 13:00");
        // Saving without a name sets an error on the name field and leaves the form open.
        form.findViewById(R.id.appointment_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.appointment_name)).getError());
        ((EditText) form.findViewById(R.id.appointment_name)).setText("Lunch with Bo");
        form.findViewById(R.id.appointment_save).performClick();
        // With a name set, saving finishes the form. Its result intent is then returned to the
        // list in the same way as the filter result.
        await(form::isFinishing);
        controller.start();
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        controller.resume();
        // The list ends up showing only the new appointment, not the second day's item, so it
        // switches to the appointment's own day.
        await(() -> rows(list).equals(List.of("Lunch with Bo")));
    }

    @Test
    public void dateSpinnerViewModelDeliversTheEventDaysAndReloadsOnChange() throws Exception {
        Event event = ScheduleTestData.openEvent();
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        // The view model watches the personal schedule list URI for change notifications, while
        // schedule_dates is the content it queries.
        Uri observed = EventContentProvider.buildListUri(event, "my-schedule").build();
        ScheduleDateSpinnerViewModel model = new ScheduleDateSpinnerViewModel();
        model.setEventAndContentAndObservedUri(event, EventContentProvider.buildListUri(event, "schedule_dates").build(), observed);
        List<Cursor> delivered = new ArrayList<>();
        // Every delivered cursor is kept, so the test can count loads.
        model.addObserver(delivered::add);
        model.loadDateRangeData(false);
        await(() -> delivered.size() == 1);
        // One row is expected for each of the three event days, and each row's label is read from
        // column 1.
        assertEquals(List.of("2030 05 01 3", "2030 05 02 4", "2030 05 03 5"), texts(delivered.get(0)));

        // A session before the event's first day adds a leading entry labelled Before the event.
        session("s0", "Warm-up", "Main", "2030-04-30 09:00:00", "2030-04-30 10:00:00");
        // Notifying the observed URI and idling the looper lets the view model react before the
        // next load.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(observed, null);
        shadowOf(Looper.getMainLooper()).idle();
        model.loadDateRangeData(false);
        await(() -> delivered.size() == 2);
        assertEquals("Before the event", texts(delivered.get(1)).get(0));
        // onCleared is called by hand because no ViewModelStore owns this instance.
        model.onCleared();
    }

    /**
     * Reads column 1 of every row, starting from the first. The cursor is not closed here.
     */
    private static List<String> texts(Cursor cursor) {
        List<String> texts = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            texts.add(cursor.getString(1));
        }
        return texts;
    }

    /**
     * Only the personal schedule test sets hub, so it may be null.
     */
    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }
}
