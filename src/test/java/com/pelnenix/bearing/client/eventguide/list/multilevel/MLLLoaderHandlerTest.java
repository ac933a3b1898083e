/*
 * Tests the loader handler of the multi-level list. It must survive a Parcel round trip with its
 * Bundle of bind variables and derive its loader id from the list level and the selected event's
 * id. Those variables are fed as params to a JavaScript query template whose rows() result becomes
 * the model's rows; a template that does not parse, or a query matching nothing, yields no rows.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLLLoaderHandlerTest {

    @Before
    public void selectEvent() {
        Event event = new Event();
        event.setOid("E1");
        // The selected event's id 3 enters the loader id.
        event.setId(3);
        Event.setSelectedEvent(event);
        StorageManager.getInstance().openEventDatabase("E1");
    }

    private static ListTemplate template(String query) {
        // Only the query column is set, which is all the handler reads from the template here.
        ListTemplate template = new ListTemplate();
        template.getContentValues().put("query", query);
        return template;
    }

    @Test
    public void survivesAParcelRoundTripWithItsBindVariablesAndTakesItsLoaderIdFromLevelAndEvent() throws Exception {
        Bundle variables = new Bundle();
        variables.putString("listLevel", "2");
        variables.putString("parentOid", "T1");
        variables.putStringArray("days", new String[]{"Mon", "Tue"});
        MLLLoaderHandler handler = new MLLLoaderHandler(RuntimeEnvironment.getApplication(), null, variables, null);
        // Changed after construction; the title assertion below still expects the original "T1".
        variables.putString("parentOid", "changed later");

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(handler, 0);
        parcel.setDataPosition(0);
        MLLLoaderHandler copy = parcel.readParcelable(MLLLoaderHandler.class.getClassLoader());
        parcel.recycle();

        // The model is not restored by the parcel; it stays null until generateModel runs.
        assertNull(copy.getModel());
        // Worked case: level "2", given as a string, counts as 2, plus event id 3 times 10, plus
        // the fixed 2131362033.
        assertEquals(2 + 3 * 10 + 2131362033, copy.getLoaderID());
        // params exposes the bind variables, so days[1] is "Tue" and listLevel keeps its string
        // value "2".
        copy.generateModel(template("function rows() { return [{title: params.parentOid, subtitle: params.days[1], level: params.listLevel}]; }"), false);
        JSONObject row = copy.getModel().loadRows().get(0);
        assertEquals("T1", row.getString("title"));
        assertEquals("Tue", row.getString("subtitle"));
        assertEquals("2", row.getString("level"));

        Bundle numeric = new Bundle();
        numeric.putInt("listLevel", 4);
        // An int level works too: 4 + 30 + 2131362033.
        assertEquals(4 + 30 + 2131362033, new MLLLoaderHandler(RuntimeEnvironment.getApplication(), null, numeric, null).getLoaderID());
    }

    @Test
    public void aQueryThatDoesNotRunGivesNoRows() {
        Bundle none = new Bundle();
        // The template has a syntax error, so there is no query cursor and loadRows returns an
        // empty list.
        MLLLoaderHandler broken = new MLLLoaderHandler(RuntimeEnvironment.getApplication(), null, none, template("function rows( {"));
        assertNull(broken.getModel().getJavaScriptQueryCursor());
        assertTrue(broken.getModel().loadRows().isEmpty());

        // With no bind variables and no rows in tracks, the SQL query returns nothing.
        List<JSONObject> rows = new MLLLoaderHandler(RuntimeEnvironment.getApplication(), null, none,
                template("function rows() { return query('SELECT oid FROM tracks WHERE oid = ?', params.parentOid); }")).getModel().loadRows();
        assertTrue(rows.isEmpty());
    }
}
