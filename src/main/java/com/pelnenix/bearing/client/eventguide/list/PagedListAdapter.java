/*
 * Flattens the rows of a JSONListAdapter into one list and serves it to a ListView, with a header
 * item inserted wherever the section value changes. setRows first hands the rows to the wrapped
 * adapter, then rebuilds items: Strings for headers, and Integer positions into the wrapped
 * adapter for rows. Every other method reads items, so counts, view types and views all follow the
 * last setRows. Row views come from the wrapped adapter, and header views are inflated from the
 * header layout.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a JSON adapter in sections: a header row (its text the row's section value) starts each
 * run of rows with the same section. Items are header Strings and row JSONObjects.
 */
public class PagedListAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private final JSONListAdapter rowsAdapter;
    private final String sectionKey;
    private final int headerLayoutId;
    private final int headerTitleId;
    /**
     * Holds indexes into the wrapped adapter instead of the rows themselves, so getItem and
     * getView can delegate by position.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * False until set, and then setRows rebuilds items without telling the list.
     */
    private boolean notifyDataSetChanged;

    /** sectionKey: the row key naming its section; null for "header". */
    public PagedListAdapter(FragmentActivity activity, JSONListAdapter rowsAdapter, String sectionKey, int headerLayoutId, int headerTitleId) {
        this.activity = activity;
        this.rowsAdapter = rowsAdapter;
        this.sectionKey = sectionKey == null ? "header" : sectionKey;
        this.headerLayoutId = headerLayoutId;
        this.headerTitleId = headerTitleId;
    }

    /** Whether new rows are shown at once. */
    public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
    }

    public void setRows(List<JSONObject> rows) {
        rowsAdapter.setRows(rows);
        items.clear();
        String section = null;
        // Reads the rows back through the wrapped adapter, so each Integer stored is a valid index
        // into it.
        for (int i = 0; i < rowsAdapter.getCount(); i++) {
            String rowSection = rowsAdapter.getItem(i).optString(sectionKey, "");
            // A header is added only for a non-empty value that differs from the previous row's.
            // Sections A, A, "", A give header A, two rows, the empty row, then header A again,
            // because section became "" in between.
            if (!rowSection.isEmpty() && !rowSection.equals(section)) {
                items.add(rowSection);
            }
            section = rowSection;
            items.add(i);
        }
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        Object item = items.get(position);
        return item instanceof Integer ? rowsAdapter.getItem((Integer) item) : item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is for rows and 1 for headers, within getViewTypeCount's 2, so a recycled header view
        // is only offered to another header.
        return items.get(position) instanceof Integer ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be tapped, which is why areAllItemsEnabled returns false.
        return items.get(position) instanceof Integer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof Integer) {
            return rowsAdapter.getView((Integer) item, convertView, parent);
        }
        // A recycled header view is reused as it is, and only its title text is replaced.
        View header = convertView != null ? convertView : LayoutInflater.from(activity).inflate(headerLayoutId, parent, false);
        ((TextView) header.findViewById(headerTitleId)).setText((String) item);
        return header;
    }
}
