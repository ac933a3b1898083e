/*
 * Builds a plain TextView for use as a custom action bar item, setting its colour states,
 * background, padding, centring and click handling in code.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

public final class ActionBarMenuItemStyler {

    private ActionBarMenuItemStyler() {
    }

    /** A clickable text for an action bar item, in the given colour and the pressed colour while pressed. */
    public static TextView getStyledTextActionView(Context context, int textColor, int pressedColorRes, int backgroundColorRes,
                                                   View.OnClickListener listener) {
        TextView view = new TextView(context);
        int pressed = ContextCompat.getColor(context, pressedColorRes);
        // A state list uses the first matching row, so the pressed row must come before the empty
        // catch-all row. textColor is a colour value, while the pressed and background arguments
        // are resource ids resolved here.
        view.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, textColor}));
        view.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_standard);
        view.setPadding(padding, 0, padding, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }
}
