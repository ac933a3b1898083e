package com.pelnenix.bearing.widget;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;

/** A screen of the event guide: its content goes into R.id.container. */
public class GuideActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    /** Opens the login screen (nx://login). */
    public void logIn() {
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://login"));
    }

    /** Stores, in the background, a game action of the active event's player (none without a player). */
    public void registerPlayerAction(final PlayerAction.TriggerName trigger) {
        final Event event = ActiveEventHelper.getActiveEvent(this);
        if (event == null || event.getOid() == null) {
            return;
        }
        final ContentResolver resolver = getApplicationContext().getContentResolver();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> PlayerAction.store(resolver, event.getOid(), trigger));
    }
}
