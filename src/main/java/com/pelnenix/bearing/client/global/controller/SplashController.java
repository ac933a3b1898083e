package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/** The splash of an opened event: it hands over to the event's guide (with any URL to open next) and closes. */
public class SplashController extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = getIntent().getParcelableExtra(IntentBuilder.ACTIVE_EVENT);
        if (event == null) {
            event = Event.getSelectedEvent();
        } else if (Event.getSelectedEvent() == null) {
            Event.setSelectedEvent(event);
        }
        Intent guide = new Intent(this, EventGuideController.class);
        if (event != null) {
            guide.putExtra(IntentBuilder.ACTIVE_EVENT, event);
        }
        String next = getIntent().getStringExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT);
        if (next != null) {
            guide.putExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT, next);
        }
        startActivity(guide);
        finish();
    }
}
