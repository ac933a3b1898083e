package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * This class manages a table in our SQLiteDatabase which keeps a history of the regions we've entered/exited/been notified for and at what time. <br>
 * Changes to the table are announced through a local broadcast.
 */
public class BeaconHistoryTable {

  /**
   * Action of the local broadcast we send when the table has changed. <br>
   * {@link BeaconHistoryActivity Activities} {@link #registerOnChangedReceiver(Context, BroadcastReceiver) receive} it and restart their loaders.
   */
  private static String CHANGED = "BeaconHistoryChanged";
  /**
   * One shared intent and filter built from the same action, so senders and receivers always
   * match.
   */
  private static Intent changedIntent = new Intent(CHANGED);
  private static IntentFilter changedFilter = new IntentFilter(CHANGED);

  public static void registerOnChangedReceiver(Context context, BroadcastReceiver receiver) {
    // Local broadcasts are delivered only within this app's process.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, changedFilter);
  }

  public static void unregisterOnChangedReceiver(Context context, BroadcastReceiver receiver) {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  public static void notifyChanged(Context context) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
  }

  /**
   * Called when our {@link BeaconsDatabase database} is created.
   */
  public static void onCreate(SQLiteDatabase db) {
    // region is unique, so the table holds at most one row per region; timestamps are stored as
    // epoch millis and _id serves cursor adapters.
    db.execSQL("create table history(_id integer primary key autoincrement, region string unique, entered long, exited long, notified long, event_oid varchar(255));");
  }

  /**
   * Called if our {@link BeaconsDatabase database} is ever upgraded; drops and recreates the table.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(BeaconHistoryTable.class.getSimpleName(), "erasing history table during upgrade from version " + oldVersion + " to " + newVersion);
    // An upgrade discards all stored history; there is no migration of existing rows.
    db.execSQL("DROP TABLE IF EXISTS history");
    onCreate(db);
  }
}
