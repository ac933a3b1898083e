/*
 * A DialogFragment that builds an AlertDialog from its argument bundle, reading the title,
 * message, positive-button label and an optional content layout as resource ids.
 * buildAndShowDialog fills the bundle, attaches the click listener and shows the fragment under
 * its class's simple name. The positive button passes this fragment to the listener, so a caller
 * can read rootView from a custom layout.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import android.view.View;

/**
 * An alert built from its arguments: "title", "message" and "positiveButton" string resources and an
 * optional "layout" shown as its content ({@link #rootView}).
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_BUTTON = "positiveButton";
    public static final String LAYOUT = "layout";

    public interface DialogOnClickListener {
        void doPositiveClick(AlertDialogFragment dialogFragment);
    }

    protected View rootView;
    /**
     * Kept in a field, not in the arguments; while it is null the button only closes the dialog.
     */
    private DialogOnClickListener listener;

    public void setDialogOnClickListener(DialogOnClickListener listener) {
        this.listener = listener;
    }

    /** Shows an alert with one button that calls the listener. */
    public static AlertDialogFragment buildAndShowDialog(int titleRes, int messageRes, int positiveButtonRes,
                                                         FragmentActivity activity, DialogOnClickListener listener) {
        Bundle args = new Bundle();
        args.putInt(TITLE, titleRes);
        args.putInt(MESSAGE, messageRes);
        args.putInt(POSITIVE_BUTTON, positiveButtonRes);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.setDialogOnClickListener(listener);
        fragment.show(activity.getSupportFragmentManager(), AlertDialogFragment.class.getSimpleName());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle, so every getInt yields 0 and the dialog has no
        // title, no message and an OK button.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A resource id of 0 means absent, because getInt returns 0 for a missing key.
        if (args.getInt(TITLE) != 0) {
            builder.setTitle(args.getInt(TITLE));
        }
        if (args.getInt(MESSAGE) != 0) {
            builder.setMessage(args.getInt(MESSAGE));
        }
        if (args.getInt(LAYOUT) != 0) {
            // Inflated with no parent because the dialog supplies the container; rootView stays
            // null when no layout is given.
            rootView = requireActivity().getLayoutInflater().inflate(args.getInt(LAYOUT), null);
            builder.setView(rootView);
        }
        // Without a label argument the button shows the platform's OK text.
        builder.setPositiveButton(args.getInt(POSITIVE_BUTTON) != 0 ? args.getInt(POSITIVE_BUTTON) : android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.doPositiveClick(AlertDialogFragment.this);
                        }
                    }
                });
        return builder.create();
    }
}
