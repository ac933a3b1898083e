/*
 * Lists the rows of the beacon history table, newest first, as one line of text each. onCreate
 * opens the database and sets an adapter that formats each row. It also registers a
 * local-broadcast receiver, so every BeaconHistoryTable.notifyChanged call re-runs the loader
 * query. The Clear menu item deletes all rows off the main thread and then sends that same
 * broadcast, so the list refreshes through the same path. onDestroy unregisters the receiver
 * before closing the database.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.text.DateFormat;

/**
 * This {@link android.app.ListActivity} displays the entries of the beacon region history table. <br>
 *
 * @see BeaconHistoryTable
 */
public class BeaconHistoryActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  private BroadcastReceiver changedReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Opened once here, shared by the loader query and the clear task, and closed in onDestroy.
    db = new BeaconsDatabase(this).getWritableDatabase();
    setListAdapter(new CursorAdapter(this, null, 0) {

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        // The region is always shown, while each timestamp below is appended only when its column
        // is not null. For example, a row with region A and only entered set reads "Region A
        // entered " followed by the formatted date.
        sb.append("Region " + cursor.getString(cursor.getColumnIndex("region")));
        if (!cursor.isNull(cursor.getColumnIndex("entered")))
          sb.append(" entered " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("entered"))));
        if (!cursor.isNull(cursor.getColumnIndex("exited")))
          sb.append(" exited " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("exited"))));
        if (!cursor.isNull(cursor.getColumnIndex("notified")))
          sb.append(" notified " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("notified"))));
        ((TextView) view.findViewById(android.R.id.text1)).setText(sb.toString());
      }
    });
    BeaconHistoryTable.registerOnChangedReceiver(this, changedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the activity is finishing are ignored, so no query is
        // started against a database that onDestroy is about to close.
        if (BeaconHistoryActivity.this.isFinishing()) return;
        // restartLoader drops the old loader's result and queries again, which is what picks up
        // the changed rows.
        getLoaderManager().restartLoader(0, null, BeaconHistoryActivity.this);
      }
    });
    // The first load uses the same restart path as later refreshes.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    BeaconHistoryTable.unregisterOnChangedReceiver(this, changedReceiver);
    db.close();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, R.id.button_clear, Menu.NONE, "Clear").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.button_clear) {
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          // A null where clause deletes every row of the table.
          db.delete("history", null, null);
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          super.onPostExecute(result);
          // onPostExecute runs on the main thread after the delete. The broadcast reaches this
          // activity's own receiver, which reloads the now-empty list.
          BeaconHistoryTable.notifyChanged(BeaconHistoryActivity.this);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    return super.onOptionsItemSelected(item);
  }

  // BEGIN Loader
  private SQLiteDatabase db;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // No loader is built once the activity is finishing.
    if (BeaconHistoryActivity.this.isFinishing()) return null;
    return new CursorLoader(this) {
      @Override
      public Cursor loadInBackground() {
        // The query runs on the loader's background thread against the shared db handle. Ordering
        // by the autoincrement _id puts the most recently inserted rows first.
        return db.query("history", null, null, null, null, null, "_id DESC");
      }
    };
  }

  /**
   * swapCursor hands the old cursor back without closing it, leaving cursor closing to the loader.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    ((CursorAdapter) getListAdapter()).swapCursor(data);
  }

  /**
   * The adapter releases its cursor before the loader closes it.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
  }
  // END Loader
}
