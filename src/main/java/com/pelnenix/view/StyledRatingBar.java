/*
 * A rating bar that, when inflated from layout XML, tints its progress with the colour resource
 * action_bar_background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

/** A rating bar in the app's accent colour. */
public class StyledRatingBar extends AppCompatRatingBar {

    public StyledRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the progress tint is set, so the bar's background keeps its default look.
        setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.action_bar_background)));
    }
}
