package com.pelnenix.bearing.game;

import androidx.fragment.app.Fragment;

/** A tab of the game screen ({@link GameActivity}). */
public abstract class BaseGameFragment extends Fragment {

    /** The tab's title. */
    abstract String getTitle();
}
