/*
 * Registers itself for activity lifecycle callbacks when built and unregisters when it finishes,
 * is cancelled or sees its activity destroyed, calling onActivityDetached in that last case.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** An AsyncTask tied to an activity: {@link #onActivityDetached()} runs when that activity is destroyed first. */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so a running task does not keep a destroyed activity in memory.
     */
    private final WeakReference<Activity> activity;
    private final Application application;

    public CustomAsyncTask(Activity activity) {
        this.activity = new WeakReference<>(activity);
        // The activity must be non-null; the application is held to unregister later.
        this.application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The owning activity went away; the task stops watching it. */
    protected void onActivityDetached() {
        // Subclasses overriding this, onPostExecute or onCancelled must call super, or the
        // callbacks stay registered with the application.
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onPostExecute(Result result) {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onCancelled() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Callbacks arrive for every activity of the app; only the owning one's destruction
        // counts.
        if (destroyed == activity.get()) {
            onActivityDetached();
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle state) {
    }
}
