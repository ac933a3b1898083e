/*
 * Keeps the last delivered value and a list of observers, and tracks change signals from two
 * sources: a content uri set by the subclass and local broadcasts matching the subclass's filter.
 * A content change only raises the contentChanged flag, and a broadcast goes to
 * onBroadcastReceived; reloading and calling deliverResult are left to subclasses. The broadcast
 * receiver is registered in the constructor and the content observer by setObservedUri, and
 * onCleared drops both along with the observers.
 */
package com.pelnenix.arch.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A view model holding data that observers receive (on the main thread). It watches a content uri and
 * the local broadcasts of {@link #getBroadcastIntentFilter()}, and marks its data changed when they fire.
 */
public abstract class ObservedViewModel<T> extends ViewModel {

    public interface Observer<T> {
        void onChanged(T data);
    }

    protected T data;
    /**
     * Set by onContentChanged and never reset in this class; subclasses read and clear it.
     */
    protected boolean contentChanged;

    /**
     * A copy-on-write list lets an observer add or remove observers from inside onChanged;
     * deliverResult iterates a snapshot, so such a change takes effect on the next delivery.
     */
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    private ContentObserver contentObserver;
    private BroadcastReceiver receiver;

    public ObservedViewModel() {
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers and must not depend on them.
        IntentFilter filter = getBroadcastIntentFilter();
        if (filter != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceived(context, intent);
                }
            };
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
        }
    }

    /** Watches the uri (and its descendants) instead of the one before; null watches nothing. */
    protected void setObservedUri(Uri uri) {
        if (contentObserver != null) {
            ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (uri != null) {
            // The handler on the main looper makes onChange, and so onContentChanged, run on the
            // main thread; the true passed below also reports changes to uris under this one.
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            ApplicationDelegate.getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    public void addObserver(Observer<T> observer) {
        // An observer already present (by equals) is not added twice, so it is called once per
        // delivery.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    protected void deliverResult(T result) {
        // Stored before notifying, so an observer reading data sees the new value; observers are
        // called on whichever thread calls this method.
        data = result;
        for (Observer<T> observer : observers) {
            observer.onChanged(result);
        }
    }

    public void onContentChanged() {
        contentChanged = true;
    }

    /** The local broadcasts that concern the data; none by default. */
    protected IntentFilter getBroadcastIntentFilter() {
        return null;
    }

    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    @Override
    public void onCleared() {
        setObservedUri(null);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        observers.clear();
    }
}
