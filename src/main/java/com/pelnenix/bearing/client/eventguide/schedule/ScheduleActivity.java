/*
 * Hosts one schedule fragment, chosen by the host of the launching URI, compared
 * case-insensitively: My Schedule for "mySchedule", and the sessions list otherwise, including
 * when there is no URI. On My Schedule the menu gets two actions. One hands appointment creation
 * to a local broadcast, and the other opens the hourly view for the day the fragment shows.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;

/** The sessions list (nx://schedule) or My Schedule (nx://mySchedule, with add-appointment and hourly-view actions). */
public class ScheduleActivity extends GuideActivity {

    private boolean isMySchedule() {
        return getIntent().getData() != null && "mySchedule".equalsIgnoreCase(getIntent().getData().getHost());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(isMySchedule() ? R.string.my_schedule_title : R.string.schedule_title);
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment already in the container, so adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, isMySchedule() ? new MyScheduleListFragment() : new ScheduleListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMySchedule()) {
            menu.add(Menu.NONE, R.id.action_add_appointment, Menu.NONE, R.string.appointment_add)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, R.id.action_hourly_view, Menu.NONE, R.string.my_schedule_hourly_view);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Adding an appointment is asked of My Schedule, which opens the form. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_appointment) {
            // The broadcast stays inside this process, and the source extra names the screen the
            // request came from.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.appointment.create").putExtra("source", "nx://mySchedule"));
            return true;
        } else if (item.getItemId() == R.id.action_hourly_view) {
            // Reads the selected day key straight from the shown fragment's view model, so the
            // hourly view opens on the same day.
            String day = ((MultiDaysScheduleListFragment) getSupportFragmentManager().findFragmentById(R.id.container)).listViewModel.getSelectedDate();
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://hourly-schedule?day=" + day));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
