/*
 * Keeps its own copy of a day's schedule items and binds each one to a two-line row. The first
 * line is the name; the second holds the start and end times in the event's zone, followed by the
 * location. The fragment replaces the items through setItems after each load, and reads getItem
 * and getItemCount to choose the scroll position.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows of a day's schedule: the name, then the times (in the event's zone) and the place. A row opens its
 * detail: a stored schedule item its own, a session of the sessions list (no oid) the session's.
 */
public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView details;

        Holder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            details = view.findViewById(android.R.id.text2);
        }
    }

    private final List<ScheduleItem> items = new ArrayList<>();
    /**
     * Until setItems runs, this formatter uses the device's default zone.
     */
    private SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());

    public void setItems(List<ScheduleItem> items, TimeZone zone) {
        // The items are copied, so later changes to the caller's list do not reach the adapter;
        // null clears it.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // A new formatter is built on each call and carries the zone of the event being shown.
        time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        time.setTimeZone(zone);
        notifyDataSetChanged();
    }

    public ScheduleItem getItem(int position) {
        return items.get(position);
    }

    /** The row of the item with that oid starting then (any start when null); -1 when none. */
    public int getPositionByOidAndStartDate(String oid, Calendar start) {
        for (int i = 0; i < items.size(); i++) {
            ScheduleItem item = items.get(i);
            // A null oid matches nothing and so gives -1. The start must be the same instant as
            // the item's start, to the millisecond.
            if (oid != null && oid.equals(item.getOid()) && (start == null || start.getTime().equals(item.getStartDatetime()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ScheduleItem item = items.get(position);
        holder.name.setText(item.getName());
        Date start = item.getStartDatetime();
        Date end = item.getEndDatetime();
        // For example, a start of 9:00 and an end of 10:30 give "9:00 AM - 10:30 AM", no end gives
        // "9:00 AM", and no start gives "".
        String when = start == null ? "" : time.format(start) + (end == null ? "" : " - " + time.format(end));
        holder.details.setText(item.getLocation() == null ? when : when + " · " + item.getLocation());
        // The listener is set on every bind because holders are reused for other items.
        holder.itemView.setOnClickListener(v -> {
            MyScheduleHandler handler = new MyScheduleHandler();
            String url = item.getOid() == null ? handler.getNxUrlForActivity(item) : handler.getNxUrlForScheduleItem(item);
            v.getContext().startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(v.getContext(), url));
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
