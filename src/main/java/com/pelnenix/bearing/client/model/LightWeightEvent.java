/*
 * Carries an event's oid and name between screens as a Parcelable, taken from a full Event or
 * given directly. The parcel holds just these two strings, oid first.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The few facts of a directory event that screens pass around: its oid and name. */
public class LightWeightEvent implements Parcelable {

    private final String oid;
    private final String name;

    public LightWeightEvent(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public LightWeightEvent(Event event) {
        this(event.getOid(), event.getName());
    }

    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes, oid then name; changing the order on one
            // side only would swap the fields.
            return new LightWeightEvent(in.readString(), in.readString());
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
    }
}
