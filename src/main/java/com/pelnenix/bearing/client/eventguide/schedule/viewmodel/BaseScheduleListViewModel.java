/*
 * Loads the sessions shown for one day key on a background task and hands the list to its
 * observers. load combines the day, filter and search into a key. A new key, a forced call or
 * changed content starts a query, while the same key with a list already loaded delivers that list
 * again. Each query turns the day key into a UTC range of start times, asks for the stored
 * sessions in that range matching the search and tracks, and keeps those the user's groups may
 * view. Subclasses replace query to read other items.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The sessions of one day of the event (a "yyyy-MM-dd" day in the event's zone, or the days before or
 * after it), narrowed by a search of their names and a track filter, that the user's groups may see.
 */
public class BaseScheduleListViewModel extends ObservedViewModel<List<ScheduleItem>> {

    protected Event event;
    private String selectedDate;
    private ScheduleFilter scheduleFilter;
    private String search = "";
    /**
     * loadedKey is the key of the newest load started. dataKey is the key of the list last
     * delivered, and lags behind loadedKey while a load is running.
     */
    private String loadedKey;
    private String dataKey;

    public void setEventAndObservedUri(Event event, Uri observedUri) {
        this.event = event;
        setObservedUri(observedUri);
    }

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    /**
     * Loads the list unless the same one is loaded and unchanged (then it is delivered again).
     *
     * @return whether a filter narrows the list
     */
    public boolean load(String date, ScheduleFilter filter, String search, boolean force) {
        selectedDate = date;
        scheduleFilter = filter;
        this.search = search == null ? "" : search;
        final String query = filter == null ? "" : filter.getFilterQueryString();
        // For example, day key D with tracks A and B and the search "ai" gives the key
        // "D|track=A&track=B|ai".
        final String key = date + "|" + query + "|" + this.search;
        if (force || contentChanged || !key.equals(loadedKey)) {
            loadedKey = key;
            contentChanged = false;
            final String[] range = range(date);
            final String text = this.search;
            new AsyncTask<Void, Void, List<ScheduleItem>>() {
                @Override
                protected List<ScheduleItem> doInBackground(Void... params) {
                    // The filter is rebuilt from its query string, so the background task works on
                    // its own copy, which the caller can no longer change.
                    return query(range[0], range[1], new ScheduleFilter(query), text);
                }

                @Override
                protected void onPostExecute(List<ScheduleItem> items) {
                    // a list asked for since then replaces this one
                    if (key.equals(loadedKey)) {
                        dataKey = key;
                        deliverResult(items);
                    }
                }
            }.execute();
        } else if (data != null && key.equals(dataKey)) {
            deliverResult(data);
        }
        // True only for a filter that has tracks; a null or empty filter gives false.
        return filter != null && !filter.isEmpty();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // When no load has run yet, there is nothing to refresh.
        if (selectedDate != null) {
            // Forced, and with the last date, filter and search, so the changed content is read
            // again.
            load(selectedDate, scheduleFilter, search, true);
        }
    }

    /** The rows starting in [from, to) (UTC "yyyy-MM-dd HH:mm:ss"). */
    protected List<ScheduleItem> query(String from, String to, ScheduleFilter filter, String search) {
        StringBuilder where = new StringBuilder("start_datetime >= ? AND start_datetime < ?");
        List<String> args = new ArrayList<>();
        args.add(from);
        args.add(to);
        if (!TextUtils.isEmpty(search)) {
            where.append(" AND name LIKE ?");
            // A percent sign or underscore in the search still acts as a LIKE wildcard here.
            args.add("%" + search + "%");
        }
        if (!filter.isEmpty()) {
            where.append(" AND track IN (").append(TextUtils.join(",", Collections.nCopies(filter.getTracks().size(), "?"))).append(")");
            args.addAll(filter.getTracks());
        }
        List<ScheduleItem> items = new ArrayList<>();
        for (Session session : SyncObject.findByCriteria(Session.class, where.toString(), "start_datetime, name", args.toArray(new String[0]))) {
            // Rows the user's groups may not view are dropped after the query, so the list can be
            // shorter than the set of matching rows.
            if (GroupRestriction.isUserAllowedToViewEntity(session.getTableName(), session.getOid())) {
                items.add(ScheduleItem.forSession(session));
            }
        }
        return items;
    }

    /** [from, to) of the day key in UTC "yyyy-MM-dd HH:mm:ss"; all times for no day. */
    private String[] range(String date) {
        // The bounds are compared as strings. "" sorts below and "9999" above every stored time
        // with a four-digit year, so each leaves its side open.
        String[] range = {"", "9999"};
        if (event == null || date == null || event.getStartDate() == null) {
            return range;
        }
        // The calendar uses the event's zone, so day boundaries fall at event-local midnights.
        Calendar day = Calendar.getInstance(event.timeZone());
        if (DateSpinnerAdapter.BEFORE.equals(date)) {
            // BEFORE covers everything starting before the event's start date value.
            range[1] = utc(event.getStartDate());
        } else if (DateSpinnerAdapter.AFTER.equals(date)) {
            day.setTime(event.getEndDate());
            // AFTER covers everything from the day after the end date onward.
            day.add(Calendar.DATE, 1);
            range[0] = utc(day.getTime());
        } else {
            try {
                day.setTime(event.getDateFormatter().parse(date));
                range[0] = utc(day.getTime());
                // Adding a calendar day in the event's zone gives 23- or 25-hour days across a
                // daylight-saving change. For example, in a zone two hours ahead of UTC, a day
                // runs from 22:00:00 UTC on the day before to 22:00:00 UTC on that day.
                day.add(Calendar.DATE, 1);
                range[1] = utc(day.getTime());
            } catch (ParseException e) {
                // A key that is neither BEFORE, AFTER nor a day in the event's format is rejected.
                throw new IllegalArgumentException("not a day: " + date, e);
            }
        }
        return range;
    }

    protected static String utc(Date date) {
        return SyncObject.dateFormat().format(date);
    }
}
