package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PendingContactItemViewModelTest {

    private HubServer hub;

    @After
    public void stopHub() {
        hub.stop();
    }

    private static String state(String oid) {
        return SyncObject.findFirstByOid(Contact.class, oid).getState();
    }

    @Test
    public void acceptIgnoreAndViewAStoredContact() throws Exception {
        hub = TestSupport.startHub();
        for (String oid : new String[]{"C1", "C2"}) {
            hub.put("contacts", new JSONObject().put("oid", oid).put("state", "pending"));
        }
        StorageManager.getInstance().openEventDatabase("E1")
                .execSQL("INSERT INTO contacts (oid, first_name, last_name, state) VALUES ('C1', 'Ann', 'Lee', 'pending'), ('C2', 'Bo', 'Ray', 'pending')");

        PendingContactItemViewModel model = new PendingContactItemViewModel();
        model.setContactOid("C1");
        model.acceptContact();
        model.setContactOid("C2");
        model.ignoreContact();
        await(() -> "accepted".equals(state("C1")) && "ignored".equals(state("C2")));

        View view = new View(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        model.viewContactDetail(view);
        Intent detail = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("C2", detail.getStringExtra("oid"));
        assertEquals(DetailActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(detail, 0).activityInfo.name);

        model.setContactOid("");
        model.viewContactDetail(view);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
