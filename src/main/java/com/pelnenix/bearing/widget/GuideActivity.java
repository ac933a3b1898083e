package com.pelnenix.bearing.widget;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

/** A screen of the event guide: its content goes into R.id.container. */
public class GuideActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    /** Notes a game action of the player. */
    public void registerPlayerAction(PlayerAction.TriggerName trigger) {
        CCLogger.log(GuideActivity.class.getSimpleName(), "registerPlayerAction", String.valueOf(trigger));
    }
}
