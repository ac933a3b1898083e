package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * This class is a DialogFragment which presents the reminder intervals from the R.array.reminder_intervals resource
 * as list item options. The title shows the currently set interval (60, 30, 15 or 5 minutes before).
 * <p>
 * Once the user makes a selection the ReminderManager is called to update the state of the reminders depending on the
 * option the user selected. Once the manager finishes, the target fragment is notified through onActivityResult.
 */
public class SessionDetailReminderDialogFrag extends DialogFragment {
    /**
     * Null until setRemindable is called or the saved state is restored in onCreateDialog. The
     * list handlers pass it to the manager as is.
     */
    private IRemindable remindable;

    /**
     * Creates the dialog interface and provides listeners for item selection and cancel actions
     *
     * @param savedInstanceState a Bundle potentially containing data necessary to create this dialog
     * @return the created Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The same array supplies the list items, so the selected index "which" refers to a
        // position in it and is handed to the manager unchanged.
        final String[] reminderIntervals = getResources().getStringArray(R.array.reminder_intervals);

        /** Retrieve our Remindable */
        if (savedInstanceState != null) {
            // Only restored when the dialog is recreated. On first creation the value must already
            // have come from setRemindable. The key must match the one written in
            // onSaveInstanceState.
            remindable = savedInstanceState.getParcelable("REMINDABLE");
        }

        /** Builds a straight string. We will use this to see if our current reminder for this remindable matches any interval options */
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        StringBuilder title = new StringBuilder();

        /** Creates a base title */
        title.append( getText(R.string.reminder_set_reminder) );
        title.append(" - ");

        /**
         * Determine the current interval from the reminder's start date and fire date.
         */
        if (reminder != null) {

            /** We have a reminder, so figure out how far apart start and fire dates are */
            final Date start = reminder.getStartDatetime(),
                       end   = reminder.getFireDate();
            int        interval = DateUtility.differenceInMinutes(start, end);

            /** Based on the minutes apart, find which interval matches and append it to the title */
            if (interval == 60) {
                title.append( getString(R.string.reminder_1_hour_before) );
            } else if (interval == 30) {
                title.append( getString(R.string.reminder_30_minutes_before) );
            } else if (interval == 15) {
                title.append( getString(R.string.reminder_15_minutes_before) );
            } else if (interval == 5) {
                title.append( getString(R.string.reminder_5_minutes_before) );
            }
        } else {

            /** No reminder for this item, use the first interval */
            String[] intervals = getResources().getStringArray(R.array.reminder_intervals);
            // With no reminder, the title shows the first list entry, so the array must not be
            // empty.
            title.append( intervals[0] );
        }

        /** Setup the alert builder which will display on our dialog fragment */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        /** Create a reference so we can access in anonymous classes */
        final SessionDetailReminderDialogFrag dialogFragment = this;

        /** Setup our dialog and list of options to display */
        builder.setTitle(title.toString())
                .setItems(reminderIntervals, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is handled off the main thread. It runs on the thread
                        // pool, so it does not queue behind tasks started with plain execute().
                        new AsyncTask<Integer, Void, Void>() {
                            private Exception e = null;
                            private boolean reminderCreatedOrUpdated = false;

                            @Override
                            protected Void doInBackground(Integer... params) {
                                // Without an index there is nothing to apply. A cancelled task
                                // skips onPostExecute, so the target fragment is not notified.
                                if (params.length < 1) {
                                    cancel(true);
                                    return null;
                                }
                                int which = params[0];
                                try {
                                    // If the manager throws, the flag stays false and the
                                    // exception is kept for onPostExecute.
                                    reminderCreatedOrUpdated = (new ReminderManager(ApplicationDelegate.getContext())).dialogSelectedOptionAtIndexWithRemindable(which, remindable, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                                } catch (Exception e) {
                                    this.e = e;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The activity is null once the fragment is detached, and the
                                // failure toast is then skipped.
                                if (e != null && dialogFragment.getActivity() != null) {
                                    showFailureToastInContext(dialogFragment.getActivity());
                                }
                                // The target is notified even after a failure, with the flag
                                // false. The receiver reads the request code 9001 and the
                                // "CREATED_OR_UPDATED" extra.
                                if (getTargetFragment() != null) {
                                    Intent data = new Intent();
                                    data.putExtra("CREATED_OR_UPDATED", reminderCreatedOrUpdated);
                                    getTargetFragment().onActivityResult(9001, Activity.RESULT_OK, data);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, which);

                    }

                }).setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                /** Cancel button was selected, dismiss this dialog fragment. */
                dialogFragment.dismiss();
            }
        });

        /** Return our AlertDialogBuilder in the form of an android.app.Dialog */
        return builder.create();
    }

    public void setRemindable(IRemindable remindable) {
        this.remindable = remindable;
    }

    /* ********************************************************/
    /** Saves the state of our Dialog Fragment */

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Kept so onCreateDialog can rebuild the title and handlers after recreation.
        bundle.putParcelable("REMINDABLE", remindable);
    }

    private static void showFailureToastInContext(Context context) {
        if (context == null) return;
        Toast.makeText(context, R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT).show();
    }
    /* ********************************************************/

}
