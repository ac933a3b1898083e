package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something the user asked for, passed along a chain of request handlers (and through dialogs, hence
 * Parcelable). It records the dialog answer chosen for it and whether it failed or was cancelled.
 */
public class Request implements Parcelable {

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            return new Request(source);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    private int dialogResponse = Integer.MIN_VALUE;
    private boolean failed;
    private boolean cancelled;

    public Request() {
    }

    protected Request(Parcel in) {
        dialogResponse = in.readInt();
        failed = in.readInt() == 1;
        cancelled = in.readInt() == 1;
    }

    /** A dialog button constant or a list index; Integer.MIN_VALUE while none was chosen. */
    public void setDialogResponse(int response) {
        dialogResponse = response;
    }

    public void onRequestFailed() {
        failed = true;
    }

    public void onRequestCancelled() {
        cancelled = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dialogResponse);
        dest.writeInt(failed ? 1 : 0);
        dest.writeInt(cancelled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
