package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/** Opening the create-appointment form, and telling how it went. */
public final class AppointmentRequirements {

    /** The form answers this request with the extra "addedScheduleItem", or no data while the hub has not confirmed. */
    public static final int CREATE_APPOINTMENT_REQUEST = 1234;

    private AppointmentRequirements() {
    }

    public static void handleOpenCreateAppointment(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), CreateAppointmentActivity.class), CREATE_APPOINTMENT_REQUEST);
    }

    public static void handleActivityResultToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }
}
