package com.pelnenix.bearing.widget;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;

/** A screen of the event guide: its content goes into R.id.container. */
public class GuideActivity extends BaseToolbarActivity {

    private ResourceProxy resourceProxy;
    private boolean created;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        setContentView(R.layout.activity_guide);
    }

    /**
     * The screen's resources as a ResourceProxy (made again when the configuration changes) once it is
     * created; until then (while its theme is made) the base resources.
     */
    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        if (!created) {
            return base;
        }
        if (resourceProxy == null || !resourceProxy.getConfiguration().equals(base.getConfiguration())) {
            resourceProxy = new ResourceProxy(base);
        }
        return resourceProxy;
    }

    /** Opens the login screen (nx://login). */
    public void logIn() {
        AuthenticationHelper.openLoginPage(this, null);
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
