package com.pelnenix.bearing.client.eventguide.controller;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.NotificationsFragment;
import com.pelnenix.bearing.client.eventguide.contacts.view.ContactsFragment;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.HourlyScheduleFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Shows the screen of an nx URL's host, with the intent's extras (the URL's parameters) as arguments:
 * nx://list?listName=…&listLevel=… a multi-level list, nx://activity-feed the activity feed,
 * nx://notifications the event's notifications, nx://my-notes the user's notes, nx://contacts the event's contacts,
 * nx://hourly-schedule?day=… the hourly view of a day of My Schedule.
 */
public class GuideFragmentActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Uri data = getIntent().getData();
        Fragment fragment = fragmentFor(data == null ? null : data.getHost());
        if (fragment == null) {
            finish();
            return;
        }
        fragment.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "centerFragment").commit();
    }

    static Fragment fragmentFor(String host) {
        if ("list".equals(host)) {
            return new MultilevelListFragment();
        } else if ("activity-feed".equals(host)) {
            return new ActivityFeedTabsFragment();
        } else if ("notifications".equals(host)) {
            return new NotificationsFragment();
        } else if ("my-notes".equals(host)) {
            return new MyNotesFragment();
        } else if ("contacts".equals(host)) {
            return new ContactsFragment();
        } else if ("hourly-schedule".equals(host)) {
            return new HourlyScheduleFragment();
        }
        return null;
    }
}
