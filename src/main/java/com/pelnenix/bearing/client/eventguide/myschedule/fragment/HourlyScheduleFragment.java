/*
 * Builds text rows for one day from the hourly model. Even model positions become hour header
 * rows; odd ones add that hour's schedule items, grouped by quarter in TimeInterval order, each
 * shown as start time and name. The items list runs parallel to the rows and holds null for
 * headers, so a click maps its position back to an item and opens it through its nx URL. Header
 * clicks do nothing.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The hourly view of a day of My Schedule (nx://hourly-schedule?day=yyyy-MM-dd): the model's rows, each
 * hour's header and then the day's items of that hour by quarter; an item opens its detail.
 */
public class HourlyScheduleFragment extends ListFragment {

    private final HourlyScheduleItemModel model = new HourlyScheduleItemModel();
    /** The item of each row; null for a header. */
    private final List<ScheduleItem> items = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // The model reloads its data first; the task below does nothing in the background and is
        // used only for its onPostExecute.
        model.refreshData();
        // AsyncTask.execute runs one task at a time, so this shows the rows after the model's load
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                show();
            }
        }.execute();
    }

    private void show() {
        // The task can finish after the fragment lost its context; then nothing is shown.
        if (getContext() == null) {
            return;
        }
        List<String> rows = new ArrayList<>();
        items.clear();
        for (int position = 0; position < model.getCount(); position++) {
            String hour = model.getHeaderStringForPosition(position);
            // Positions 0, 2 and 4 become header rows; positions 1, 3 and 5 are filled with the
            // items of the hour string the model gives for that position.
            if (position % 2 == 0) {
                rows.add(hour);
                items.add(null);
                continue;
            }
            Map<ScheduleItem.TimeInterval, List<ScheduleItem>> quarters = model.getGroupedScheduleItems(requireArguments().getString("day"), hour);
            for (ScheduleItem.TimeInterval quarter : ScheduleItem.TimeInterval.values()) {
                // A missing map or a quarter without items adds no rows.
                for (ScheduleItem item : quarters == null || quarters.get(quarter) == null ? new ArrayList<ScheduleItem>() : quarters.get(quarter)) {
                    rows.add(DateUtility.formattedTimestamp("h:mm a", item.getStartDatetime()) + "  " + item.getName());
                    items.add(item);
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        if (items.get(position) != null) {
            String url = new MyScheduleHandler().getNxUrlForScheduleItem(items.get(position));
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(), url));
        }
    }
}
