/*
 * Builds a dialog whose only content is an indeterminate progress bar, titled with the "message"
 * string argument when one is given.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** A dialog with a spinning progress indicator and the optional "message" argument. */
public class ThemedProgressDialogFragment extends DialogFragment {

    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bar is created in code, so no layout resource is needed.
        ProgressBar progress = new ProgressBar(requireActivity());
        progress.setIndeterminate(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setView(progress);
        // A missing bundle or message string leaves the dialog without a title.
        if (getArguments() != null && getArguments().getString(MESSAGE) != null) {
            builder.setTitle(getArguments().getString(MESSAGE));
        }
        return builder.create();
    }
}
