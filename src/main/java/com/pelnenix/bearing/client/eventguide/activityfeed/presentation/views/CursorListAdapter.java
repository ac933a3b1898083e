/*
 * Shows a cursor's rows in a RecyclerView by column name. swapCursor replaces the cursor and
 * redraws everything. getItemCount treats a null or closed cursor as empty. onBindViewHolder moves
 * the cursor to the row, fills the title and subtitle, then calls onBind so a subclass can bind
 * more from the same row.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Rows of a cursor, two columns each (title and subtitle). */
public class CursorListAdapter extends RecyclerView.Adapter<CursorListAdapter.RowHolder> {

    private final String titleColumn;
    private final String subtitleColumn;
    /**
     * Not owned here: swapCursor drops the old cursor without closing it.
     */
    private Cursor cursor;

    public CursorListAdapter(Cursor cursor, String titleColumn, String subtitleColumn) {
        this.cursor = cursor;
        this.titleColumn = titleColumn;
        this.subtitleColumn = subtitleColumn;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as zero rows, so no bind runs against it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The cursor stays on this row during onBind, which is why the hook receives it.
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(titleColumn)));
        holder.subtitle.setText(cursor.getString(cursor.getColumnIndexOrThrow(subtitleColumn)));
        onBind(holder, cursor);
    }

    /** More binding of the row the cursor is on. */
    protected void onBind(RowHolder holder, Cursor cursor) {
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            subtitle = row.findViewById(android.R.id.text2);
        }
    }
}
