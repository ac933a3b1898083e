package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultilevelListFragmentTest {

    private SQLiteDatabaseHolder db;

    @Before
    public void seed() throws Exception {
        Event.setSelectedEvent(new JSONObject().put("oid", "E1").put("name", "Expo"));
        db = StorageManager.getInstance().openEventDatabase("E1");
        // These tables exist only for the tests; the templates query them by name.
        db.execSQL("CREATE TABLE tracks (oid TEXT, name TEXT, day TEXT)");
        db.execSQL("CREATE TABLE sessions (oid TEXT, title TEXT, room TEXT, track_oid TEXT)");
        db.execSQL("INSERT INTO tracks VALUES ('T1', 'AI', 'Monday'), ('T2', 'Web', 'Monday'), ('T3', 'Cloud', 'Tuesday')");
        db.execSQL("INSERT INTO sessions VALUES ('S1', 'Agents', 'Room 1', 'T1'), ('S2', 'Browsers', 'Room 2', 'T2')");
        // Level 1 maps day to the header column and sets cellFavoriting in listParams; ordering by
        // day then name fixes the row layout.
        template(1, "Tracks", "tracks", "listParams = {cellFavoriting: 1};"
                + " function rows() { return query('SELECT oid, name AS title, day AS header FROM tracks ORDER BY day, name'); }");
        // Level 2 reads the parent oid passed in the link, so it lists only that track's sessions.
        template(2, "Sessions", "sessions",
                "function rows() { return query('SELECT oid, title, room AS subtitle FROM sessions WHERE track_oid = ?', params.parentOid); }");
    }

    private void template(int level, String title, String table, String query) {
        ContentValues row = new ContentValues();
        row.put("list_name", "guide");
        row.put("list_level", level);
        row.put("title", title);
        row.put("entity_table_name", table);
        row.put("query", query);
        db.insert("multi_level_lists", null, row);
    }

    private GuideFragmentActivity open(String nxUrl) {
        // The link is turned into the intent the IntentBuilder produces, and the fragment reads
        // listName and listLevel from it.
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        return Robolectric.buildActivity(GuideFragmentActivity.class, intent).setup().get();
    }

    private ListView list(GuideFragmentActivity activity, int rows) {
        // The fragment is found by its centerFragment tag, and the wait covers the load until the
        // row count matches.
        MultilevelListFragment fragment = (MultilevelListFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        TestSupport.await(() -> fragment.getListView().getCount() == rows);
        return fragment.getListView();
    }

    private String clickAndGetUrl(GuideFragmentActivity activity, ListView list, int position) {
        // No row view is passed, and the position is also used as the id.
        list.performItemClick(null, position, position);
        // Returns the link of the activity that the tap started.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsTheTemplateRowsUnderHeadersAndOpensTheNextLevelThenTheDetail() throws Exception {
        GuideFragmentActivity tracks = open("nx://list?listName=guide&listLevel=1");
        // Monday header, AI, Web, Tuesday header, Cloud: three rows plus two headers make 5.
        ListView list = list(tracks, 5);
        assertEquals("Tracks", tracks.getTitle());
        assertEquals("Monday", list.getItemAtPosition(0));
        assertEquals("AI", ((JSONObject) list.getItemAtPosition(1)).getString("title"));
        assertEquals("Tuesday", list.getItemAtPosition(3));
        // Position 2 is Web, so the next level opens with parentOid T2.
        String next = clickAndGetUrl(tracks, list, 2);
        assertEquals("nx://list?listName=guide&listLevel=2&parentOid=T2", next);

        GuideFragmentActivity sessions = open(next);
        list = list(sessions, 1);
        assertEquals("Room 2", ((JSONObject) list.getItemAtPosition(0)).getString("subtitle"));
        // At the last level a tap builds a detail link from the table, oid and title.
        assertEquals("nx://detail?tableName=sessions&oid=S2&title=Browsers", clickAndGetUrl(sessions, list, 0));
    }

    @Test
    public void aSearchShowsTheMatchingRecordsOfTheListsTable() throws Exception {
        // Among tracks rows only T3 mentions storage; S9 belongs to sessions, and the list
        // searches only its own table, so one row is expected.
        db.execSQL("INSERT INTO search_index (entity_table_name, entity_record_oid, title, body) VALUES"
                + " ('tracks', 'T3', 'Cloud', 'servers and storage'), ('tracks', 'T1', 'AI', 'models'), ('sessions', 'S9', 'Storage day', '')");
        GuideFragmentActivity activity = open("nx://list?listName=guide&listLevel=1");
        list(activity, 5);
        TestSupport.await(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).isVisible());
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("storage", true);
        ListView list = list(activity, 1);
        // Search results are cursor rows, and column 3 holds the title.
        assertEquals("Cloud", ((Cursor) list.getItemAtPosition(0)).getString(3));
        assertEquals("nx://detail?tableName=tracks&oid=T3&title=Cloud", clickAndGetUrl(activity, list, 0));

        search.setQuery("nowhere", true);
        // A search with no match leaves 0 rows and shows the empty view with its message.
        TextView empty = (TextView) list(activity, 0).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No matches", empty.getText().toString());
    }

    private static View star(ListView list, int position) {
        // populateItems makes the ListView create its child views so their stars can be read; the
        // method returns null when no child exists at that position.
        shadowOf(list).populateItems();
        return list.getChildAt(position) == null ? null : list.getChildAt(position).findViewById(R.id.cc_event_guide_list_bookmark);
    }

    @Test
    public void bookmarkStarsFollowTheStoredBookmarks() throws Exception {
        // The my_stuff feature shows the stars, and T1 is bookmarked before the screen opens.
        EventSetting.saveSettingValueForName("{\"my_stuff\": true}", "features");
        Bookmark.setBookmarked("tracks", "T1", true);
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://list?listName=guide&listLevel=1");
        ActivityController<GuideFragmentActivity> controller = Robolectric.buildActivity(GuideFragmentActivity.class, intent).setup();
        ListView list = list(controller.get(), 5);
        // Position 1 is AI (T1) and position 2 is Web (T2).
        assertEquals(View.VISIBLE, star(list, 1).getVisibility());
        assertTrue(star(list, 1).isSelected());
        assertFalse(star(list, 2).isSelected());
        // Tapping a star stores the bookmark.
        star(list, 2).performClick();
        assertTrue(Bookmark.isBookmarked("tracks", "T2"));

        controller.pause().stop();
        Bookmark.setBookmarked("tracks", "T1", false);
        // T1's bookmark is removed while the screen is stopped, so on return the stars redraw from
        // storage: T1 clear and T2 still set.
        controller.restart().start().resume();
        TestSupport.await(() -> star(list, 1) != null && !star(list, 1).isSelected());
        assertTrue(star(list, 2).isSelected());
    }
}
