/*
 * Robolectric test of the contacts list. Two pending requests are held both in the stub hub and in
 * event E1's database; the test accepts one and ignores the other from the list rows. It then
 * checks that the hub and the local table record the new states, that the ignored contact leaves
 * the list, and that tapping the kept contact starts the detail screen with its oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.GuideFragmentActivity;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private HubServer hub;

    @After
    public void stopHub() {
        hub.stop();
    }

    private static View row(ListView list, int position) {
        // Binds a new row view from the adapter on every call, with no recycled view, so each
        // click goes to a view holding the row's current data.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void acceptOneRequestIgnoreAnotherAndOpenTheContact() throws Exception {
        hub = TestSupport.startHub();
        for (String oid : new String[]{"C1", "C2"}) {
            // The hub holds the same pending contacts as the local table, because accepting or
            // ignoring changes their state there.
            hub.put("contacts", new JSONObject().put("oid", oid).put("state", "pending"));
        }
        StorageManager.getInstance().openEventDatabase("E1")
                .execSQL("INSERT INTO contacts (oid, first_name, last_name, state) VALUES ('C1', 'Ann', 'Lee', 'pending'), ('C2', 'Bo', 'Ray', 'pending')");

        GuideFragmentActivity screen = TestSupport.openSection("Contacts", GuideFragmentActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getCount() == 2);
        row(list, 0).findViewById(R.id.contact_accept).performClick();
        row(list, 1).findViewById(R.id.contact_ignore).performClick();
        // Ignoring drops C2 from the list; the accepted C1 stays, with its accept button gone.
        await(() -> list.getCount() == 1 && row(list, 0).findViewById(R.id.contact_accept).getVisibility() == View.GONE);
        assertEquals("accepted", hub.get("contacts", "C1").getString("state"));
        assertEquals("ignored", hub.get("contacts", "C2").getString("state"));
        // The ignored state is also saved in the local contacts table.
        assertEquals("ignored", Contact.findFirstByOid(Contact.class, "C2").getState());

        // Tapping the remaining row starts DetailActivity with C1's oid as an extra.
        list.performItemClick(row(list, 0), 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals("C1", detail.getStringExtra("oid"));
        assertEquals(DetailActivity.class.getName(), detail.resolveActivity(screen.getPackageManager()).getClassName());
    }
}
