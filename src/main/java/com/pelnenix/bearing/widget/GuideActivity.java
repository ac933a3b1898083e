package com.pelnenix.bearing.widget;

import android.content.res.Resources;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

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

    /** Notes a game action of the player. */
    public void registerPlayerAction(PlayerAction.TriggerName trigger) {
        CCLogger.log(GuideActivity.class.getSimpleName(), "registerPlayerAction", String.valueOf(trigger));
    }
}
