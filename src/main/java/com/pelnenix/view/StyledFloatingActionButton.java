/*
 * A floating action button that, when inflated from layout XML, sets its background tint to the
 * colour resource action_bar_background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnenix.bearing.R;

/** A floating action button in the app's action bar colour. */
public class StyledFloatingActionButton extends FloatingActionButton {

    public StyledFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ColorStateList.valueOf builds a list holding one colour for every state, so the tint
        // does not change between states.
        setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.action_bar_background)));
    }
}
