package com.pelnenix.bearing.client.navigation.access;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/** Builds the dialog that tells the user why a part of the guide is closed to them. */
public abstract class AccessDialogBuilder {

    /** Why access is refused. */
    public enum Type {
        ACCESS_REVOKED_RESTRICTED_ACCESS(R.string.access_revoked_title, R.string.access_revoked_message);

        final int title;
        final int message;

        Type(int title, int message) {
            this.title = title;
            this.message = message;
        }
    }

    public abstract DialogFragment build();

    /** An alert with the type's title and message and an OK button. */
    public static class Simple extends AccessDialogBuilder {
        private final Type type;

        public Simple(Type type) {
            this.type = type;
        }

        @Override
        public DialogFragment build() {
            Bundle args = new Bundle();
            args.putInt(AlertDialogFragment.TITLE, type.title);
            args.putInt(AlertDialogFragment.MESSAGE, type.message);
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
