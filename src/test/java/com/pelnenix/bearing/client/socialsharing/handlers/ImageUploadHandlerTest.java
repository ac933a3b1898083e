/*
 * Tests the helper that uploads a picture file to a form target received from the hub. The form
 * comes from a photo upload reservation, and the uploaded bytes are read back from the hub's file
 * store. Native graphics mode gives real bitmap encoding and decoding. Recorder captures the HTTP
 * callbacks so the tests can wait for a result and check which callbacks ran; failures arrive
 * through didFinishWithError.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.stubs.hub.HubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadHandlerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HubServer hub;

    /**
     * Its plain fields are written by the callback and read by the polling await.
     */
    private static class Recorder implements HttpClientResultCallback {
        boolean started;
        boolean finished;
        int status;
        Object result;
        HubError error;

        @Override public void didStartRequest() { started = true; }
        @Override public void didFinishRequest(int statusCode, HttpHeaders headers, Object body) {
            finished = true;
            status = statusCode;
            result = body;
        }
        @Override public void didFinishWithError(HubError e) { finished = true; error = e; }

        /**
         * Waits for either callback, then requires that no error arrived.
         */
        Recorder await() {
            TestSupport.await(() -> finished);
            assertNull(error);
            return this;
        }
    }

    @Before public void startHub() throws Exception {
        hub = TestSupport.startHub();
    }

    @After public void stopHub() { hub.stop(); }

    @Test
    public void uploadsTheCompressedPictureToTheFormTarget() throws Exception {
        Recorder reserve = new Recorder();
        // Posting a photo to the upload URL returns a body whose _upload_form holds the target and
        // key for the file.
        CompassHttpClient.getInstance().post(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL).toString(),
                new JSONObject("{\"photo\":{\"caption\":\"Hall\",\"entity_type\":\"Activity\",\"entity_oid\":\"a1\"}}"), reserve);
        JSONObject form = ((JSONObject) reserve.await().result).getJSONObject("_upload_form");

        // A solid red 1000 by 600 ARGB picture takes 1000 × 600 × 4 = 2,400,000 bytes decoded,
        // above 1,048,576.
        Bitmap picture = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = tmp.newFile("hall.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Recorder none = new Recorder();
        // A null form must lead to no request, so started stays false.
        ImageUploadHandler.upload(null, file.getPath(), none);
        Recorder upload = new Recorder();
        ImageUploadHandler.upload(form, file.getPath(), upload);
        assertEquals(201, upload.await().status);
        assertFalse(none.started);

        // 1000x600 ARGB is over 1 MiB decoded, so it goes up as a JPEG
        byte[] held = hub.getFile(form.getString("key"));
        // FF D8 opens every JPEG stream, showing the PNG was re-encoded.
        assertEquals((byte) 0xFF, held[0]);
        assertEquals((byte) 0xD8, held[1]);
        Bitmap uploaded = BitmapFactory.decodeByteArray(held, 0, held.length);
        // The size is kept, and the centre pixel stays red after lossy encoding, with a little
        // drift below 255 allowed.
        assertEquals(1000, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        assertTrue(Color.red(uploaded.getPixel(500, 300)) > 240);
    }

    @Test
    public void anUnreadablePictureOrAFormWithoutTargetIsReportedToTheDelegate() throws Exception {
        File notes = tmp.newFile("notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        Recorder unreadable = new Recorder();
        // Text bytes can't be decoded as an image, so the delegate gets an UNKNOWN error and
        // nothing is stored under photos/n.
        ImageUploadHandler.upload(new JSONObject().put("target", hub.getBaseUrl() + "/uploads").put("key", "photos/n"), notes.getPath(), unreadable);

        File picture = tmp.newFile("dot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Recorder noTarget = new Recorder();
        // A form with a key but no target fails before any request starts.
        ImageUploadHandler.upload(new JSONObject().put("key", "photos/t"), picture.getPath(), noTarget);

        TestSupport.await(() -> unreadable.finished && noTarget.finished);
        assertEquals(HubError.HubErrorCode.UNKNOWN, unreadable.error.getStatusCode());
        assertEquals(HubError.HubErrorCode.UNKNOWN, noTarget.error.getStatusCode());
        assertFalse(noTarget.started);
        assertNull(hub.getFile("photos/n"));
    }
}
