/*
 * Backs an appointment detail screen: loadData fetches the Appointment for oid from the data model
 * on a background thread and publishes it through the observable appointment field, setting
 * dataLoading around the fetch. After each load or restore, a callback is attached to the
 * appointment's state so that any change to it goes through updateAppointmentState, which copies
 * the state onto the user's own attendee entry and sends it through MyScheduleHandler.
 * saveInstanceState and restoreState carry the loaded appointment across recreation under the
 * "data" key. deleteAppointment removes the schedule item, then refreshes the my-schedule list and
 * closes the activity.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class AppointmentViewModel {

    private String TAG = AppointmentViewModel.class.getSimpleName();

    private final String oid;
    private final AppointmentDataModel dataModel;

    /**
     * Bound by the view; it stays null until a load or restore succeeds, and loadData treats null
     * as not yet loaded.
     */
    public ObservableField<Appointment> appointment = new ObservableField<>();
    public ObservableBoolean dataLoading = new ObservableBoolean(false);
    private MyScheduleHandler handler;

    public AppointmentViewModel(String oid, AppointmentDataModel dataModel) {
        this.handler = new MyScheduleHandler();
        this.oid = oid;
        this.dataModel = dataModel;
    }

    /**
     * Each call builds a new callback; when the appointment's state changes, it reads the new
     * value and hands it to updateAppointmentState, so the change reaches the attendee entry and
     * the schedule handler.
     */
    private Observable.OnPropertyChangedCallback getAppointmentStateChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int propertyId) {
                updateAppointmentState(appointment.get().appointmentState.get());
            }
        };
    }

    /**
     * Runs only when nothing is loaded yet or forceReload is true, so repeat calls on a loaded
     * model do nothing.
     */
    public void loadData(boolean forceReload) {
        if (appointment.get() == null || forceReload) {
            // Uses the thread pool executor so the fetch does not wait behind other AsyncTasks on
            // the default serial executor.
            new AsyncTask<Void, Void, Appointment>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dataLoading.set(true);
                }

                @Override
                protected Appointment doInBackground(Void... voids) {
                    return dataModel.createAppointment(oid);
                }

                @Override
                protected void onPostExecute(Appointment appointment) {
                    dataLoading.set(false);
                    AppointmentViewModel.this.appointment.set(appointment);
                    // ObservableField.set fires no change when the value is the same, so a null
                    // result over an already null field would go unnoticed; notifyChange makes
                    // observers see the failed load.
                    if (appointment == null) {
                        AppointmentViewModel.this.appointment.notifyChange();
                    }

                    if (AppointmentViewModel.this.appointment.get() != null) {
                        AppointmentViewModel.this.appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Appointment appointment = savedInstanceState.getParcelable("data");
            this.appointment.set(appointment);
            if (this.appointment.get() != null) {
                this.appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
            }
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putParcelable("data", this.getData());
    }

    /**
     * Needs a loaded appointment. The same state is written to the appointment and, when present,
     * to the current user's attendee entry, then sent with the user's ident in the detail action
     * context.
     */
    public void updateAppointmentState(ScheduleItemInvitee.State state) {
        appointment.get().appointmentState.set(state);
        AppointmentAttendee attendee = appointment.get().getSelf();
        if (attendee != null) {
            attendee.appointmentState.set(state);
        }
        this.handler.updateInviteeAsync(oid, User.getInstance().getIdent(), state, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    }


    public Appointment getData() {
        return appointment != null ? appointment.get() : null;
    }

    /**
     * oid is passed to execute and arrives as objects[0]; with plain execute this task runs on the
     * default serial executor.
     */
    public void deleteAppointment(final Activity activity) {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String[] objects) {
                ScheduleItem scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, objects[0]);
                if (scheduleItem != null) {
                    ReminderManager reminderManager = new ReminderManager(ApplicationDelegate.getContext());
                    // A failure in the reminder step is only logged, so the item is still removed
                    // from the schedule.
                    try {
                        reminderManager.dialogSelectedOptionAtIndexWithRemindable(0, scheduleItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "deleteAppointment", String.format("Error removing reminder for custom schedule item = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
                    }
                    MyScheduleHandler.removeFromSchedule(scheduleItem);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //show Toast for success delete
                Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_schedule_item_delete_success, Toast.LENGTH_SHORT).show();

                //notify my schedule
                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                // Notifies on the my-schedule list URI of the selected event, so observers of that
                // list reload.
                contentResolver.notifyChange(EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build(), null);

                //close view
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }.execute(oid);

    }
}
