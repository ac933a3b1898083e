/*
 * Shows every row of the beacon_triggers table in a pull-to-refresh list. onCreate moves
 * ListActivity's own list view into a SwipeRefreshLayout, makes that layout the content view, and
 * sets an adapter that renders each row as multi-line text. Both a swipe and the initial call
 * restart the loader. Each load result or reset then stops the refresh indicator.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

public class BeaconRegionsActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  private SwipeRefreshLayout swipe;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The database comes from the StorageManager singleton, and this activity never closes it.
    db = StorageManager.getInstance().getWritableDatabase();
    swipe = new SwipeRefreshLayout(this);
    swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        getLoaderManager().restartLoader(0, null, BeaconRegionsActivity.this);
      }
    });
    ((ViewGroup) getListView().getParent()).removeView(getListView());
    // The list view is detached from its original parent on the line above, because a view can
    // have only one parent.
    swipe.addView(getListView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    swipe.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // setContentView makes ListActivity look up android.R.id.list again, and it finds the moved
    // list view inside the swipe layout.
    setContentView(swipe);
    setListAdapter(new CursorAdapter(this, null, 0) {

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        String oid = cursor.getString(cursor.getColumnIndex("oid"));
        String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
        String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
        String notify_when = cursor.getString(cursor.getColumnIndex("notify_when"));
        String beacon_id_uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
        // A null major or minor column reads back as 0, while null string columns print as "null"
        // in the text.
        Integer beacon_id_major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
        Integer beacon_id_minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        ((TextView) view.findViewById(android.R.id.text1)).setText(name + "\n    Region: " + oid + "\n    Beacon ID: " + beacon_id_uuid + ":" + beacon_id_major + ":" + beacon_id_minor + "\n    Start: " + start_at
            + "\n    End: " + end_at + "\n    Proximity: " + proximity + "\n    Notify: " + notify_when + "\n    URL: " + url);
      }
    });
    getLoaderManager().restartLoader(0, null, this);
  }

  // BEGIN Loader
  private SQLiteDatabaseHolder db;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(this) {

      @Override
      public Cursor loadInBackground() {
        // isFinishing here is the activity's method, so no query is made once the activity is
        // closing.
        if (isFinishing()) return null;
        // Aliasing SQLite's rowid as _id provides the _id column that CursorAdapter requires; "*"
        // then adds all the table's own columns.
        return db.query("beacon_triggers", new String[]{"rowid _id", "*"}, null, null, null, null, null, null);
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    ((CursorAdapter) getListAdapter()).swapCursor(data);
    // Clears the spinner a swipe started. On the first load it was not showing, so the call has no
    // visible effect.
    swipe.setRefreshing(false);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
    // A reset also clears the spinner, so it cannot stay visible without a load.
    swipe.setRefreshing(false);
  }
  // END Loader
}
