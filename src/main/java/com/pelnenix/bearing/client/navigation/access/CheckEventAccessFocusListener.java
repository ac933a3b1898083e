/*
 * Keeps the soft keyboard showing while the watched view has focus by setting the input mode of
 * the dialog's window when focus arrives; losing focus changes nothing.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

/** Shows the soft keyboard while the dialog's code field has the focus. */
public class CheckEventAccessFocusListener implements View.OnFocusChangeListener {

    private final AlertDialog dialog;

    public CheckEventAccessFocusListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // If the dialog has no window yet, the focus change is ignored.
        if (hasFocus && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
