/*
 * Resolves the event a screen works on: an Event parcel in the activity's intent under
 * IntentBuilder.ACTIVE_EVENT wins; otherwise the selected event is returned.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/** The event a screen shows: the one its intent names, else the selected event. */
public final class ActiveEventHelper {

    private ActiveEventHelper() {
    }

    public static Event getActiveEvent(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            Event event = activity.getIntent().getParcelableExtra(IntentBuilder.ACTIVE_EVENT);
            if (event != null) {
                return event;
            }
        }
        return Event.getSelectedEvent();
    }

    public static Event getActiveEvent(Fragment fragment) {
        // A fragment with no activity passes null, so it always gets the selected event.
        return getActiveEvent(fragment.getActivity());
    }
}
