package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

import java.lang.ref.WeakReference;

/** The app's Application: hands out the application context and tracks the activity in front. */
public class ApplicationDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    private static ApplicationDelegate instance;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        // a device registered for push takes its pushes in every later process, unless in screenshot mode
        if (!TextUtils.isEmpty(PreferencesHelper.getPushToken()) && !PreferencesHelper.getIsScreenshotMode()) {
            NotificationSyncHelper.enablePushNotifications(true);
        }
    }

    public static Context getContext() {
        return instance;
    }

    /** True for a white-label build, as its resources say. */
    public static boolean isCustomApp() {
        return instance != null && instance.getResources().getBoolean(R.bool.is_custom_app);
    }

    /** The activity last resumed and not yet paused, or null. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
