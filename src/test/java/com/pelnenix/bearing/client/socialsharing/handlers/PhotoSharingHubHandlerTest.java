/*
 * Tests sharing a photo item through the hub handler. photoItem writes a small PNG, stores a
 * compass item that points at it in E1's database, and loads it back. When a user is signed in,
 * the handler runs three requests that end in a photo record for the entity, a stored thumbnail
 * and an analytics action. When no one is signed in, it marks the item's attachment as failed
 * without starting any request. Recorder counts starts and keeps the last body or error.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSharingHubHandlerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HubServer hub;

    @After
    public void stopHub() {
        hub.stop();
    }

    private static class Recorder implements HttpClientResultCallback {
        int starts;
        Object result;
        HubError error;

        @Override public void didStartRequest() { starts++; }
        @Override public void didFinishRequest(int statusCode, HttpHeaders headers, Object body) { result = body; }
        @Override public void didFinishWithError(HubError e) { error = e; }
    }

    private CompassItem photoItem() throws Exception {
        File image = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE, Color.GREEN, Color.BLACK}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // attachment_path holds the file's URI, and the row is tied to entity S1, which the
        // returned photo record is expected to echo.
        StorageManager.getInstance().openEventDatabase("E1").execSQL("INSERT INTO compass_items (oid, message, entity_table_name, entity_record_oid, attachment_path) "
                + "VALUES ('P1', 'Stage', 'sessions', 'S1', '" + image.toURI() + "')");
        return SyncObject.findFirstByOid(CompassItem.class, "P1");
    }

    @Test
    public void sharesAPhotoThroughEveryStage() throws Exception {
        hub = TestSupport.startHub();
        TestSupport.signIn("U1");
        Recorder recorder = new Recorder();
        new PhotoSharingHubHandler().add(photoItem(), recorder, "detail");
        // Polls until the chain reports a body or an error.
        await(() -> recorder.result != null || recorder.error != null);
        assertNull(recorder.error);
        // Each of the three stages reports a start to the same recorder.
        assertEquals(3, recorder.starts);
        JSONObject photo = ((JSONObject) recorder.result).getJSONObject("photo");
        assertEquals("S1", photo.getString("entity_oid"));
        // The thumbnail is stored under the new photo's oid.
        assertTrue(hub.getFile("thumbs/" + photo.getString("oid") + ".jpg") != null);
        // Analytics may land after the result, so it is awaited separately.
        await(() -> !hub.all("analytics").isEmpty());
        assertEquals("Event Social Action", hub.all("analytics").get(0).getString("action"));
    }

    @Test
    public void signedOutMarksTheItemFailedWithoutARequest() throws Exception {
        hub = TestSupport.startHub();
        CompassItem item = photoItem();
        Recorder recorder = new Recorder();
        new PhotoSharingHubHandler().add(item, recorder, "detail");
        // Checked right after add returns, with no waiting, so the failed status must be set
        // before add returns.
        assertEquals(CompassItem.AttachmentStatus.UPLOADING_FAILED, SyncObject.findFirstByOid(CompassItem.class, "P1").getAttachmentStatus());
        assertEquals(0, recorder.starts);
    }
}
