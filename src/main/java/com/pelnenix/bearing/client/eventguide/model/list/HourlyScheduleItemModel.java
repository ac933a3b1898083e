/*
 * Backs an hour-by-hour schedule list. The visible rows are a fixed list of 48 entries, a section
 * header and a list row for each hour from 12 AM to 11 PM, shared by every instance through a
 * static field. refreshData fetches schedule items for the search string from MyScheduleHandler on
 * a background thread. It sorts them into groupedScheduleItems, keyed by a day-and-hour string and
 * then by start interval, which getGroupedScheduleItems reads back under the shared lock. Beyond
 * the base Model's state, the static expandedScheduleItems list is all this class writes to a
 * Parcel.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements Parcelable, ISectionedModel {
    // Expanded schedule items are kept across parceling so the hourly
    // list does not reload back to collapsed.
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<ScheduleItem>();
    private String search;
    private MyScheduleHandler handler = new MyScheduleHandler();

    private List<ListItem<ScheduleItem>> data;

    /**
     * Built on first use by getHourlySections and reused afterwards; data points at this same list
     * object.
     */
    private static List<ListItem<ScheduleItem>> defaultScheduleListData;

    // Groups schedule items by day and hour, then by start time interval.
    private Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
    /**
     * Static and public, so one monitor guards the grouped maps of all instances.
     */
    public final static Object lock = new Object();

    public HourlyScheduleItemModel() {
        // The default hour-by-hour sections on start.
        // Created once and reused.
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    /**
     * Field initializers have already run, so handler and groupedScheduleItems exist. The base
     * state and expanded items come from the parcel, while the hourly rows are rebuilt locally
     * rather than parceled.
     */
    private HourlyScheduleItemModel(Parcel in) {
        readFromParcel(in);
        defaultScheduleListData = getHourlySections();
        data = getHourlySections();
    }

    @Override
    public int getCount() {
        int count = 0;
        // With the hourly sections loaded this is 48: two rows for each of 24 hours.
        if (data != null) {
            count = data.size();
        }
        return count;
    }

    @Override
    public ListItem<ScheduleItem> getItem(int position) {
        ListItem<ScheduleItem> item = null;
        if (data != null) {
            item = data.get(position);
        }
        return item;
    }

    @Override
    public void loadWithMore(boolean forceFirstPage) {
        // The flag is ignored; the whole schedule is always reloaded.
        refreshData();
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // True while the base state is needsReload, or when the row list is empty.
        return this.getState() == ModelState.needsReload || data.size() == 0;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        // Both rows of an hour carry the same heading, so a header and its list row report the
        // same string.
        return data.get(position).getSectionHeader();
    }

    public synchronized void refreshData() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // didStartLoad runs on the background thread, before the schedule is fetched.
                didStartLoad();
                List<ScheduleItem> scheduleItemList = handler.getMySchedule(search);
                // data is reset to the shared hourly list, so the visible rows do not depend on
                // the loaded items; those go only into the grouped map.
                data = getHourlySections();
                initGroupedScheduleItems(scheduleItemList);

                return null;
            }

            @Override
            protected void onPostExecute(Void value) {
                // Runs on the main thread after grouping completes, so the load is reported
                // finished only once the grouped map is rebuilt.
                didFinishLoad();
            }

        };
        task.execute();
    }

    private List<ListItem<ScheduleItem>> getHourlySections() {
        final int hoursInDay = 24;
        final Resources resrcs = ApplicationDelegate.getContext().getResources();

        // Test to see if the hourly sections exist or not. Create them once
        // if they don't exist yet.
        if (defaultScheduleListData == null) {
            defaultScheduleListData = new ArrayList<ListItem<ScheduleItem>>();

            for (int i = 0; i < hoursInDay; i++) {
                String meridian = resrcs.getString(R.string.my_schedule_meridian_am);
                // Hours 12 to 23 use the PM string.
                if (i > 11) {
                    meridian = resrcs.getString(R.string.my_schedule_meridian_pm);
                }

                // Converts 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM
                // and 23 becomes 11 PM.
                int hour = i > 12 ? i - 12 : i;
                hour = hour == 0 ? 12 : hour;
                String hourHeading = resrcs.getString(R.string.my_schedule_hour_format, hour, meridian);

                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.SECTION_HEADER, hourHeading, null));
                // Each hour adds a header and one list row with the same heading and no item,
                // giving 48 entries.
                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.LIST_ITEM, hourHeading, null));
            }
        }

        return defaultScheduleListData;
    }

    public String getQuery() {
        return search;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Remove whatever values before setting it a new ArrayList of parcel elements
        // Both the model and this list should match and this prevents that from occuring.
        expandedScheduleItems.clear();
        // Reads the typed list after the base Model's fields, matching the order writeToParcel
        // writes them.
        expandedScheduleItems = in.createTypedArrayList(ScheduleItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(expandedScheduleItems);
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>() {
        public HourlyScheduleItemModel createFromParcel(Parcel in) {
            return new HourlyScheduleItemModel(in);
        }

        public HourlyScheduleItemModel[] newArray(int size) {
            return new HourlyScheduleItemModel[size];
        }
    };

    private void initGroupedScheduleItems(List<ScheduleItem> scheduleItems) {
        // A null list leaves the previous groups in place.
        if(scheduleItems == null) {
            return;
        }
        if(groupedScheduleItems == null) {
            groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
        }
        // Clearing and refilling happen under one lock, so getGroupedScheduleItems cannot read a
        // half-built map.
        synchronized (lock) {
            groupedScheduleItems.clear();

            for (ScheduleItem scheduleItem : scheduleItems) {
                if(scheduleItem == null) continue;
                Date startDateTime = scheduleItem.getStartDatetime();
                // The key is the date formatted "yyyy-MM-dd" followed directly by the hour
                // formatted "h a", with no separator; getGroupedScheduleItems must receive the
                // same two strings to find it.
                String dayAndHour = DateUtility.formattedTimestamp("yyyy-MM-dd", startDateTime)+DateUtility.formattedTimestamp("h a", startDateTime);
                Map<ScheduleItem.TimeInterval, List<ScheduleItem>> intervals = groupedScheduleItems.get(dayAndHour);
                if(intervals == null) {
                    intervals = new HashMap<ScheduleItem.TimeInterval, List<ScheduleItem>>();
                    groupedScheduleItems.put(dayAndHour, intervals);
                }

                ScheduleItem.TimeInterval key = scheduleItem.getStartTimeInterval();
                // An item with no start interval still creates its day-and-hour entry but joins no
                // interval list.
                if(key != null) {
                    if (intervals.get(key) == null) {
                        intervals.put(key, new ArrayList<ScheduleItem>());
                    }
                    intervals.get(key).add(scheduleItem);
                }
            }
        }
    }

    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String day, String hour) {
        synchronized (lock) {
            // Concatenates day and hour the same way initGroupedScheduleItems builds keys; returns
            // null when no item starts in that hour.
            return groupedScheduleItems.get(day+hour);
        }
    }
}
