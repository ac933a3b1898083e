package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/** An AsyncTask whose worker thread carries the task's class name while it runs. */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground();

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground();
        } finally {
            thread.setName(name);
        }
    }
}
