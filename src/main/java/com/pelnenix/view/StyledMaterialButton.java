/*
 * A Material button that, when inflated from layout XML, takes its background tint from
 * action_bar_background and its text colour from action_bar_title.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.pelnenix.bearing.R;

/** A button in the app's action bar colours. */
public class StyledMaterialButton extends MaterialButton {

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single-colour state list gives the background the same tint in every state.
        setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.action_bar_background)));
        // The text colour is set after super returns, so it replaces any text colour given in the
        // layout attributes.
        setTextColor(ContextCompat.getColor(context, R.color.action_bar_title));
    }
}
