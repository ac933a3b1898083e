/*
 * Lists the user's note items as plain text rows, each the note's message over the name of the
 * record it belongs to. The list reloads on every resume and after a deletion. The query runs on a
 * worker thread, and the rows and the notes behind them are swapped in together on the main
 * thread, one row per note, so a list position indexes the same note. A long press opens a confirm
 * dialog for that note, which calls back here once it is deleted.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/** My Notes (nx://my-notes): the user's notes, newest first, each with the record it belongs to; a long press offers to delete one. */
public class MyNotesFragment extends ListFragment implements MyNoteDeletionConfirmDialog.OnDeletedListener {

    /**
     * The notes in row order; maps a long-pressed position back to its note.
     */
    private final List<CompassItem> notes = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener((list, row, position, id) -> {
            MyNoteDeletionConfirmDialog dialog = MyNoteDeletionConfirmDialog.newInstance(notes.get(position));
            dialog.setOnDeletedListener(this);
            dialog.show(getParentFragmentManager(), MyNoteDeletionConfirmDialog.TAG);
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onMyNoteDeleted() {
        load();
    }

    private void load() {
        new AsyncTask<Void, Void, List<String>>() {
            private List<CompassItem> found;

            @Override
            protected List<String> doInBackground(Void... params) {
                // Items of type "note", newest created first.
                found = CompassItem.findByCriteria(CompassItem.class, "item_type = ?", "created_at DESC", "note");
                List<String> rows = new ArrayList<>();
                for (CompassItem note : found) {
                    rows.add(note.getMessage() + "\n" + recordName(note.getEntityTableName(), note.getEntityRecordOid()));
                }
                return rows;
            }

            @Override
            protected void onPostExecute(List<String> rows) {
                // A fragment that lost its context meanwhile drops the result.
                if (getContext() != null) {
                    notes.clear();
                    notes.addAll(found);
                    setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The name of the record in that table; the table and oid when it has none. */
    private static String recordName(String table, String oid) {
        // Only a table name made of word characters is put into the query; any other name, or a
        // missing table or oid, falls back to "table oid".
        if (table != null && oid != null && table.matches("\\w+")) {
            try (Cursor row = StorageManager.getInstance().getWritableDatabase().query(table, new String[]{"name"}, "oid = ?",
                    new String[]{oid}, null, null, null)) {
                if (row.moveToFirst() && row.getString(0) != null) {
                    return row.getString(0);
                }
            } catch (SQLException e) {
                // a table without names
            }
        }
        // E.g. table "sessions" and oid "42" give "sessions 42"; a null part is printed as "null".
        return table + " " + oid;
    }
}
