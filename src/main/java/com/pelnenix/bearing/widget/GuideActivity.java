package com.pelnenix.bearing.widget;

import android.os.Bundle;

import com.pelnenix.bearing.R;

/** A screen of the event guide: its content goes into R.id.container. */
public class GuideActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    /** Records a game trigger of the player on this screen. */
    public void registerPlayerAction(com.pelnenix.bearing.game.model.PlayerAction.TriggerName trigger) {
        com.pelnenix.util.CCLogger.log(getClass().getSimpleName(), "registerPlayerAction", String.valueOf(trigger));
    }
}
