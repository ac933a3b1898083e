package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/** Something a reminder can be set for: it names its row and has a start time. */
public interface IRemindable extends Parcelable {

    String getReminderTableName();

    String getReminderOid();

    String getReminderTitle();

    Date getStartDatetime();
}
