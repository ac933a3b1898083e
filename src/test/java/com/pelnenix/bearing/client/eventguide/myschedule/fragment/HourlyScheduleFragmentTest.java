/*
 * Checks the hourly view of the personal schedule. It lists one header row per hour, puts the
 * day's items under their hour in time order, and opens an item's detail by oid when tapped. A
 * second test checks that the backing model still counts as non-empty with no schedule items
 * added. The device time zone is changed during the first test and put back afterwards.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import static com.pelnenix.bearing.ScheduleTestData.row;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.GuideFragmentActivity;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HourlyScheduleFragmentTest {

    /**
     * Captured when the test instance is constructed, so the default zone a test changes can be
     * restored.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    /**
     * TimeZone.setDefault affects the whole JVM, so without this reset later tests would run in
     * the changed zone.
     */
    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void theHourlyViewShowsTheDaysItemsUnderTheirHoursAndOpensOne() throws Exception {
        // A zone with a half-hour offset would expose any conversion of stored times. The expected
        // rows show the stored wall-clock times unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ScheduleTestData.openEvent();
        row("schedule_items", "oid", "a", "name", "Stand-up", "start_datetime", "2030-05-01 09:40:00");
        row("schedule_items", "oid", "e", "name", "Doors", "start_datetime", "2030-05-01 09:10:00");
        row("schedule_items", "oid", "b", "name", "Lunch", "start_datetime", "2030-05-01 13:05:00");
        row("schedule_items", "oid", "d", "name", "Demo", "start_datetime", "2030-05-01 16:30:00");
        // Only c falls on the next day, so the day list counts four items.
        row("schedule_items", "oid", "c", "name", "Dinner", "start_datetime", "2030-05-02 19:00:00");
        ScheduleActivity mySchedule = TestSupport.openSection("My Schedule", ScheduleActivity.class);
        RecyclerView day = mySchedule.findViewById(R.id.schedule_list);
        await(() -> day.getAdapter().getItemCount() == 4);
        // The hourly view opens as a separate activity, which the test builds from the started
        // intent.
        shadowOf(mySchedule).clickMenuItem(R.id.action_hourly_view);
        GuideFragmentActivity hourly = Robolectric.buildActivity(GuideFragmentActivity.class, shadowOf(mySchedule).getNextStartedActivity()).setup().get();
        ListView list = hourly.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        // Twenty-four hour rows plus the day's four items give 28.
        assertEquals(28, rows.size());
        // Hours 0 to 8 take rows 0 to 8, so 9 AM is row 9. Doors comes before Stand-up even though
        // it was inserted later, so items are ordered by start time.
        assertEquals(List.of("9 AM", "9:10 AM  Doors", "9:40 AM  Stand-up", "10 AM"), rows.subList(9, 13));
        assertEquals(List.of("1 PM", "1:05 PM  Lunch", "2 PM"), rows.subList(15, 18));
        assertEquals(List.of("4 PM", "4:30 PM  Demo", "5 PM"), rows.subList(19, 22));

        // Row 15 is 1 PM and row 16 is Lunch, so the started intent carries oid b.
        list.performItemClick(null, 16, 0);
        assertEquals("b", shadowOf(hourly).getNextStartedActivity().getData().getQueryParameter("oid"));
    }

    @Test
    public void aLoadedModelWithItsHourlyRowsIsNotEmpty() throws Exception {
        ScheduleTestData.openEvent();
        HourlyScheduleItemModel model = new HourlyScheduleItemModel();
        model.refreshData();
        await(() -> model.getState() == Model.ModelState.loaded);
        // With no schedule items added, the model still reports 48 rows, so isEmpty is false.
        assertEquals(48, model.getCount());
        assertFalse(model.isEmpty());
    }
}
