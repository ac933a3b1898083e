package com.pelnenix.bearing.client.eventguide.detail;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/** The detail screen of nx://detail?tableName=…&oid=…&title=…: the record's filled fields under its title. */
public class DetailActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        if (extras.getString("title") != null) {
            setTitle(extras.getString("title"));
        }
        ListView fields = new ListView(this);
        fields.setId(R.id.detail_fields);
        fields.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                readFields(extras.getString("tableName"), extras.getString("oid"))));
        ((android.view.ViewGroup) findViewById(R.id.container)).addView(fields);
    }

    /** "column: value" for each filled column of the record; none when the table or record is unknown. */
    static List<String> readFields(String table, String oid) {
        List<String> fields = new ArrayList<>();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null || table == null || oid == null) {
            return fields;
        }
        try (Cursor known = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            if (!known.moveToFirst()) {
                return fields;
            }
        }
        try (Cursor row = db.query(table, null, "oid = ?", new String[]{oid}, null, null, null)) {
            if (row.moveToFirst()) {
                for (int i = 0; i < row.getColumnCount(); i++) {
                    if (!row.isNull(i) && !"pk".equals(row.getColumnName(i))) {
                        fields.add(row.getColumnName(i) + ": " + row.getString(i));
                    }
                }
            }
        }
        return fields;
    }
}
