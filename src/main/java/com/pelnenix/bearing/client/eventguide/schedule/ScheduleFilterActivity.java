/*
 * Lists every distinct non-empty track of the stored activities as a checkable row and pre-checks
 * those in the incoming filter. On Apply it returns the checked tracks as a new filter query
 * string. The screen is built in code, with the list filling the space above the Apply button.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.ArrayList;
import java.util.List;

/** Picks the tracks the sessions list shows; in and out as the extra "filterQueryString". */
public class ScheduleFilterActivity extends AViewController {

    public static final String EXTRA_FILTER = "filterQueryString";

    private final List<String> tracks = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.schedule_schedule_filter_button);
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // Without a database the list is empty and Apply returns "".
        if (db != null) {
            // Rows come sorted by track and the list positions follow that order, so position i of
            // the ListView stands for tracks.get(i).
            try (Cursor cursor = db.rawQuery("SELECT DISTINCT track FROM activities WHERE ifnull(track, '') != '' ORDER BY track", null)) {
                while (cursor.moveToNext()) {
                    tracks.add(cursor.getString(0));
                }
            }
        }
        list = new ListView(this);
        // With an id set, the ListView's checked rows are saved and restored with the activity's
        // view state.
        list.setId(R.id.schedule_filter_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, tracks));
        // Tracks in the incoming filter that no longer exist in the data are not shown, and Apply
        // drops them.
        List<String> chosen = new ScheduleFilter(getIntent().getStringExtra(EXTRA_FILTER)).getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            list.setItemChecked(i, chosen.contains(tracks.get(i)));
        }
        Button apply = new Button(this);
        apply.setId(R.id.schedule_filter_apply);
        apply.setText(R.string.schedule_filter_apply);
        apply.setOnClickListener(v -> apply());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the list fill whatever space the button leaves.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(apply);
        setContentView(layout);
    }

    private void apply() {
        List<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < tracks.size(); i++) {
            // A position that was never set reads as false.
            if (checked.get(i)) {
                chosen.add(tracks.get(i));
            }
        }
        // No checked rows give an empty filter, whose query string is "".
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILTER, new ScheduleFilter(chosen).getFilterQueryString()));
        finish();
    }
}
