package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

/** One step of a chain that carries out a request; a step passes the request on to the next one. */
public abstract class RequestHandler implements Parcelable {

    private RequestHandler nextRequestHandler;

    public RequestHandler() {
    }

    /** @return this, to build chains */
    public RequestHandler setNextRequestHandler(RequestHandler next) {
        nextRequestHandler = next;
        return this;
    }

    protected void readFromParcel(Parcel in) {
        nextRequestHandler = in.readParcelable(RequestHandler.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(nextRequestHandler, flags);
    }

    public abstract void executeRequest(Request request);

    /** The chain ends after the last step. */
    protected void runNextRequestHandler(Request request) {
        if (nextRequestHandler != null) {
            nextRequestHandler.executeRequest(request);
        }
    }
}
