/*
 * Compresses an image found at a path on a background thread and uploads the bytes to the "target"
 * URL in a server-supplied form. upload returns quietly for a null form or empty path, without
 * calling the delegate. Otherwise doInBackground decodes the bitmap, compresses it with
 * compressBitmap and reads the target. onPostExecute, on the main thread, either reports a
 * HubError to the delegate or passes the bytes, target and form to the shared HTTP client.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadHandler {
    private static final String TAG = ImageUploadHandler.class.getSimpleName();
    
    /**
     * Resize and upload the specified image from the given path to the url
     * specified in the given uploadForm
     * 
     * @param uploadForm
     * @param pathToImage
     * @param delegate
     */
    public static void upload(final JSONObject uploadForm, String pathToImage, final HttpClientResultCallback delegate) {
        if (uploadForm == null || TextUtils.isEmpty(pathToImage)) {
            return;
        }
        
        AsyncTask<String, Void, byte[]> task = new AsyncTask<String, Void, byte[]>() {
            // Task fields are written in doInBackground and read in onPostExecute. targetURL is
            // used only when data is non-null, which means the target was read.
            byte[] data;
            String targetURL = null;
            
            @Override
            protected byte[] doInBackground(String... params) {
                String uri = params[0];
                Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(Uri.parse(uri));
                if (bitmap == null) {
                    CCLogger.error(TAG, "upload", String.format("Unable to get sized bitmap for %s", uri));
                    return null;
                }
                
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // If compression returns false, data is never set and stays null, so the upload is
                // reported as an error.
                if (compressBitmap(bitmap, stream)) {
                    data = stream.toByteArray();
                    
                    try {
                        targetURL = uploadForm.getString("target");
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "upload", String.format("Exception when parse uploadForm to requestParams. uploadForm=%s, exceptionMessage=%s", uploadForm, e.getMessage()), e);
                        // Clearing data makes a form without "target" report an error instead of
                        // uploading to a null URL.
                        data = null;
                    }
                }
                
                // data is null when the bitmap cannot be read or compressed or the form has no target,
                // so onPostExecute reports the error instead of uploading.
                return data;
            }
            
            @Override
            protected void onPostExecute(byte[] imageData) {
                if (imageData == null) {
                    // With a null delegate the failure is only visible in the log.
                    if (delegate != null) {
                        delegate.didFinishWithError(new HubError(HubError.HubErrorCode.UNKNOWN, "Unable to upload image " + pathToImage));
                    }
                    return;
                }
                
                CompassHttpClient.getInstance().uploadJpeg(targetURL, imageData, uploadForm, delegate);
            }
        };
        
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathToImage);
    }
    
    /**
     * Compress the given bitmap
     * 
     * @param bitmap
     * @param stream
     */
    private static boolean compressBitmap(Bitmap bitmap, ByteArrayOutputStream stream) {
        // Example: a 600x600 ARGB_8888 bitmap is 1,440,000 bytes, which is over 1,048,576, so it
        // becomes JPEG at quality 70. A 400x400 one is 640,000 bytes and is saved as lossless PNG.
        if (bitmap.getByteCount() > (1024 * 1024)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        } else {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
