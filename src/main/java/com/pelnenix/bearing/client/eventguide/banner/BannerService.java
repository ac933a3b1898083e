/*
 * Rotates through the selected event's banners in a bound service and reports each change to a
 * delegate. Banners are loaded off the main thread with the group-restriction query. When a load
 * finishes and rotation is not paused, prepareAndTriggerBannerRotation picks the banner at the
 * stored index, calls the delegate and posts the timer task for that banner's interval, and the
 * task calls the same method again. Each reschedule first clears the handler, so one timer is
 * pending at a time. Banner or group-restriction changes, a user update or an event switch reload
 * the list, and the rotation index is saved per event in preferences.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class BannerService extends Service {
    private static final String TAG = BannerService.class.getSimpleName();

    /**
     * Returned from onBind; clients call getService on it to reach this instance.
     */
    private IBinder binder = new BannerServiceBinder();
    private IBannerServiceDelegate bannerServiceDelegate;
    private BannerContentObserver contentObserver;
    private BannerTimerTask task;
    private Handler handler = new Handler();
    private BroadcastReceiver receiver;

    /**
     * Starts false, so the first finished load starts rotation; pauseBannerRotation and onDestroy
     * set it, and a finished load checks it before starting the timer.
     */
    private boolean isPaused;
    private String eventOid;
    /**
     * When the current banner was shown; pauseBannerRotation subtracts it from now to find the
     * time left.
     */
    private long bannerStartedTime;
    private long lastBannerDurationLeft;

    private List<Banner> banners = new ArrayList<>();
    private Banner nextBanner;
    /**
     * Index the next rotation will show; it is reduced modulo the list size only when used, so it
     * may exceed a list that a reload has shrunk.
     */
    private int nextBannerIndex;
    /**
     * Index of the banner shown now, and the value saved per event in preferences.
     */
    private int currentBannerIndex;

    public class BannerServiceBinder extends Binder {
        BannerService getService() {
            return BannerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before registerDataUpdateEvent, which builds its observer URIs from the
        // eventOid set here.
        restoreCurrentBannerIndexForEvent();
        registerDataUpdateEvent();
        task = new BannerTimerTask();
        handler.removeCallbacksAndMessages(null);
        registerBroadcastListener();
        reloadBanners();
    }

    private void restoreCurrentBannerIndexForEvent() {
        eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            currentBannerIndex = PreferencesHelper.getCurrentBannerIndexForEvent(eventOid);
            nextBannerIndex = currentBannerIndex;
        }
    }

    private void saveCurrentBannerIndexForEvent() {
        if (eventOid != null) {
            PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, currentBannerIndex);
        }
    }

    @Override
    public void onDestroy() {
        saveCurrentBannerIndexForEvent();
        unregisterDataUpdateEvent();
        handler.removeCallbacksAndMessages(null);
        unregisterBroadcastListener();
        bannerServiceDelegate = null;
        // A banner query still running stores its list but starts no timer.
        isPaused = true;
        super.onDestroy();
    }

	/* **************************************************************************************************
	 * Public Interface
     ****************************************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setDelegate(IBannerServiceDelegate bannerServiceDelegate) {
        this.bannerServiceDelegate = bannerServiceDelegate;
    }

    public void reloadBanners() {
        // Cancels the pending timer so the old list does not advance while the new one loads;
        // onPostExecute posts the next timer.
        handler.removeCallbacksAndMessages(null);
        (new AsyncTask<Void, Void, List<Banner>>() {
            @Override
            protected List<Banner> doInBackground(Void... params) {
                return SyncObject.findByRawQuery(Banner.class, GroupRestriction.getRawQueryForEntity("banners"));
            }

            @Override
            protected void onPostExecute(List<Banner> newBanners) {
                super.onPostExecute(newBanners);
                // Replaced even while paused, so a later resume rotates through the new list.
                banners = newBanners;
                if (!isPaused) {
                    prepareAndTriggerBannerRotation();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Banner getNextBanner() {
        return nextBanner;
    }

    private void registerDataUpdateEvent() {
        try {
            contentObserver = new BannerContentObserver(handler);
            Uri bannerListUri = EventContentProvider.buildEntityUri(eventOid, "banners").build();
            if (bannerListUri != null && !TextUtils.isEmpty(bannerListUri.toString())) {
                this.getContentResolver().registerContentObserver(bannerListUri, true, contentObserver);
            }

            Uri groupRestrictionListUri = EventContentProvider.buildEntityUri(eventOid, "group-restrictions").build();
            if (groupRestrictionListUri != null && !TextUtils.isEmpty(groupRestrictionListUri.toString())) {
                this.getContentResolver().registerContentObserver(groupRestrictionListUri, true, contentObserver);
            }
        } catch (IllegalArgumentException e){
            CCLogger.warn(TAG, "registerDataUpdateEvent", "The url for observer is empty or invalid - " + e.getMessage());
        }
    }

    private void unregisterDataUpdateEvent() {
        if (contentObserver != null) {
            this.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private void registerBroadcastListener() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pelnenix.userUpdated".equals(action)) {
                    reloadBanners();
                } else if ("com.pelnenix.eventDidChange".equals(action)) {
                    // Prefixing an empty string turns a null oid into the text "null", so two null
                    // oids compare equal without a separate null check.
                    if (!("" + Event.getSelectedEventOid()).equals("" + eventOid)) {
                        // Saves under the old oid before the restore overwrites eventOid with the
                        // new event.
                        saveCurrentBannerIndexForEvent();
                        restoreCurrentBannerIndexForEvent();
                        // The observers follow the new event's URIs.
                        unregisterDataUpdateEvent();
                        registerDataUpdateEvent();
                        reloadBanners();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.eventDidChange");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

	/* **************************************************************************************************
	 * Timer Task Rotation
 	 ****************************************************************************************************/

    void prepareAndTriggerBannerRotation() {
        isPaused = false;
        bannerStartedTime = System.currentTimeMillis();
        lastBannerDurationLeft = 0;

        if (!banners.isEmpty()){
            // For example, a stored index of 5 with 3 banners gives 5 % 3 = 2, and the next index
            // becomes 3, which wraps to 0 on the next tick.
            currentBannerIndex = nextBannerIndex % banners.size();
            nextBanner = banners.get(currentBannerIndex);
            nextBannerIndex = currentBannerIndex + 1;
        } else {
            // With no banners the delegate is still called and getNextBanner returns null, and the
            // timer retries after one minute.
            currentBannerIndex = 0;
            nextBanner = null;
        }

        if (bannerServiceDelegate != null) {
            bannerServiceDelegate.bannerTimerFired();
        }

        // Converts the banner's interval from seconds to milliseconds, so 8 seconds becomes 8000
        // ms; without a banner it waits one minute.
        long interval = nextBanner != null ? nextBanner.getBannerIntervalSeconds() * 1000 : DateUtils.MINUTE_IN_MILLIS;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, interval);
    }

    public void pauseBannerRotation() {
        if (isPaused) {
            return;
        }

        isPaused = true;
        long totalInterval = nextBanner != null ? nextBanner.getBannerIntervalSeconds() * 1000 : DateUtils.MINUTE_IN_MILLIS;
        // For example, a 10-second banner paused 4 seconds after it started leaves 10000 - 4000 =
        // 6000 ms.
        lastBannerDurationLeft = totalInterval - (System.currentTimeMillis() - bannerStartedTime);
        handler.removeCallbacksAndMessages(null);
    }

    public void resumeBannerRotation() {
        if (!isPaused) {
            return;
        }

        isPaused = false;
        // A negative remainder, from a pause after the timer was already due, becomes 0, so resume
        // rotates at once.
        long interval = lastBannerDurationLeft > 0 ? lastBannerDurationLeft : 0;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, interval);
    }

    private class BannerTimerTask implements Runnable {

        @Override
        public void run() {
            prepareAndTriggerBannerRotation();
        }
    }

    private class BannerContentObserver extends ContentObserver {

        public BannerContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback forwards to the two-argument form, so both signatures reload.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
           // A change to any watched URI, including its descendants, reloads the whole banner
           // list.
           reloadBanners();
        }
    }
}
