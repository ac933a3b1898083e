package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel;

/** What the attendees are picked for. */
public class AttendeePickerViewModel {

    public enum Type {
        MESSAGE
    }
}
