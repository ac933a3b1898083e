/*
 * Opens beacons.db at version 1 and hands table creation and upgrades to BeaconHistoryTable.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's beacon database; it holds the region history table. */
public class BeaconsDatabase extends SQLiteOpenHelper {

    private static final String NAME = "beacons.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
     * open of an existing file.
     */
    private static final int VERSION = 1;

    public BeaconsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BeaconHistoryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeaconHistoryTable.onUpgrade(db, oldVersion, newVersion);
    }
}
