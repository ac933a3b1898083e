/*
 * Helpers for the start area's Robolectric tests. They seed event rows in the app database, launch
 * the event directory with notification permission already granted, mark the startup task as done,
 * read the next started activity, and search a view tree. Every member is static and none keeps
 * state. Seeding and settings only reach a launched screen when they are made before
 * launchDirectory, because that call runs setup right away.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

/** Events held on the device, and what the start area's tests read from the screen. */
public final class StartTestData {

    private StartTestData() {
    }

    /**
     * Inserts one row into the app database's events table, storing each boolean as 1 or 0 and
     * deriving the location from the oid: holdEvent("E1", ...) stores location "Hall E1".
     */
    public static void holdEvent(String oid, String name, boolean downloaded, boolean isPrivate) {
        ContentValues event = new ContentValues();
        event.put("oid", oid);
        event.put("name", name);
        event.put("location", "Hall " + oid);
        event.put("is_downloaded", downloaded ? 1 : 0);
        event.put("is_private", isPrivate ? 1 : 0);
        StorageManager.getInstance().getAppDatabase().insert("events", null, event);
    }

    /** The directory as launched, with notifications already allowed (so it asks nothing). */
    public static EventDirectoryController launchDirectory(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start and resume before get() returns it, so
        // the screen is live when the test receives it.
        return org.robolectric.Robolectric.buildActivity(EventDirectoryController.class, intent).setup().get();
    }

    /** Marks the startup task as run for this app version. */
    public static void startupDone() {
        SettingsHelper.saveAppSettingValueForName("1", "startupTaskVersion");
    }

    public static Intent nextStartedActivity() {
        // Robolectric removes the intent it returns from the application's queue, so repeated
        // calls give each started activity in turn, then null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first search in child index order that tests the root before its children and returns
     * the first view of the given type that passes the predicate, or null if none does.
     */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int rows(View root) {
        ListView list = find(root, ListView.class, v -> v.getId() == android.R.id.list);
        // Returns -1 when the list or its adapter is missing, so a test can tell that case apart
        // from an empty list, which gives 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}
