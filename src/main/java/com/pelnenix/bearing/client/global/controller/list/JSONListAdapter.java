/*
 * Binds a list of JSON objects to inflated row views for a ListView. For each row, the paired
 * entries of from and to copy a key's string into a text view, then an optional RemoteImageBinder
 * and BookmarkHelper fill the image and the bookmark. setRows swaps the data and notifies the
 * list; the bitmap handler and bookmark helper are set after construction and take effect from the
 * next getView.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Rows of JSON objects: the values of the "from" keys go into the "to" text views, plus image and bookmark. */
public class JSONListAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private final int layoutId;
    private final String[] from;
    private final int[] to;
    private final RemoteImageBinder imageBinder;
    /**
     * Never null: a null list becomes an empty one, here and in setRows.
     */
    private List<JSONObject> rows;
    private ListBitmapHandler bitmapHandler;
    private BookmarkHelper bookmarkHelper;

    public JSONListAdapter(FragmentActivity activity, List<JSONObject> rows, int layoutId, String[] from, int[] to, RemoteImageBinder imageBinder) {
        this.activity = activity;
        this.rows = rows == null ? new ArrayList<JSONObject>() : rows;
        this.layoutId = layoutId;
        this.from = from;
        this.to = to;
        this.imageBinder = imageBinder;
    }

    public void setRows(List<JSONObject> rows) {
        this.rows = rows == null ? new ArrayList<JSONObject>() : rows;
        notifyDataSetChanged();
    }

    public void setBitmapHandler(ListBitmapHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    public void setBookmarkHelper(BookmarkHelper bookmarkHelper) {
        this.bookmarkHelper = bookmarkHelper;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when setRows replaces the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old values, so every field below is set or hidden on each call.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layoutId, parent, false);
        JSONObject row = getItem(position);
        // from and to are parallel; to must be at least as long as from. Example: from
        // {"name","title"} with two text ids: a row lacking "title" shows the name and hides the
        // second text view.
        for (int i = 0; i < from.length; i++) {
            TextView text = view.findViewById(to[i]);
            String value = row.optString(from[i], "");
            text.setText(value);
            text.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (imageBinder != null) {
            imageBinder.bind(view, row, bitmapHandler);
        }
        if (bookmarkHelper != null) {
            // A row without "oid" passes null to the helper.
            bookmarkHelper.bind(view, row.optString("oid", null));
        }
        return view;
    }
}
