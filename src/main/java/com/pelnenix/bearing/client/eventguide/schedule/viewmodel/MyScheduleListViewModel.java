/*
 * Narrows the user's whole schedule to one day by start time, ignoring the filter and search
 * arguments.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.ArrayList;
import java.util.List;

/** The user's schedule items (sessions and appointments) of one day. */
public class MyScheduleListViewModel extends BaseScheduleListViewModel {

    @Override
    protected List<ScheduleItem> query(String from, String to, ScheduleFilter filter, String search) {
        List<ScheduleItem> items = new ArrayList<>();
        for (ScheduleItem item : new MyScheduleHandler().getMySchedule(null)) {
            String start = item.getStartDatetime() == null ? null : utc(item.getStartDatetime());
            // The UTC strings share one fixed-width format, so comparing them as text orders them
            // the same way as the times. Items without a start are left out.
            if (start != null && start.compareTo(from) >= 0 && start.compareTo(to) < 0) {
                items.add(item);
            }
        }
        return items;
    }
}
