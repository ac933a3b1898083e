package com.pelnenix.bearing.client.eventguide.controller.theme;

import androidx.fragment.app.Fragment;

/** A fragment that applies the event's theme each time it comes to the front. */
public abstract class ThemeUpdateableFragment extends Fragment {

    protected abstract void updateTheme();

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
    }
}
