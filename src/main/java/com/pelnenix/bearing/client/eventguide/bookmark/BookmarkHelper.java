/*
 * Binds a bookmark toggle inside a list row. bind finds the button by id and shows it selected
 * when the record is bookmarked in the given table. A tap flips the stored bookmark and the
 * selected state together and announces the change for accessibility.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.model.Bookmark;

/** A row's bookmark button: selected while the row's record is bookmarked; a tap adds or removes the bookmark. */
public class BookmarkHelper {

    private final FragmentActivity activity;
    private final String tableName;
    private final int bookmarkButtonId;

    public BookmarkHelper(FragmentActivity activity, String tableName, int bookmarkButtonId) {
        this.activity = activity;
        this.tableName = tableName;
        this.bookmarkButtonId = bookmarkButtonId;
    }

    public void bind(View row, final String recordOid) {
        View button = row.findViewById(bookmarkButtonId);
        // Row layouts without the button are skipped.
        if (button == null) {
            return;
        }
        if (TextUtils.isEmpty(recordOid) || tableName == null) {
            // a recycled row must not keep the previous record's button
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
            return;
        }
        button.setVisibility(View.VISIBLE);
        // The stored state is read on every bind, so a recycled row shows its current record's
        // state.
        button.setSelected(Bookmark.isBookmarked(tableName, recordOid));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of what the button shows; the store is written
                // before the button is updated.
                boolean bookmarked = !v.isSelected();
                Bookmark.setBookmarked(tableName, recordOid, bookmarked);
                v.setSelected(bookmarked);
                v.announceForAccessibility(activity.getString(bookmarked
                        ? com.pelnenix.bearing.R.string.multi_level_list_bookmarked : com.pelnenix.bearing.R.string.multi_level_list_bookmark_removed));
            }
        });
    }
}
