package com.pelnenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads pictures taken with the camera or picked from the device. */
public final class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();

    /** Longest side, in pixels, of a bitmap handed out; larger pictures are subsampled. */
    private static final int MAX_SIDE = 1280;

    private CameraHandler() {
    }

    /**
     * Decodes the picture at a file path, file: Uri or content: Uri, subsampled by powers of two until its
     * longest side is at most {@link #MAX_SIDE}. Runs off the main thread.
     *
     * @return the bitmap, or null when the picture cannot be read
     */
    public static Bitmap openCameraFileAsBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                CCLogger.error(TAG, "openCameraFileAsBitmap", "not a picture: " + uri);
                return null;
            }
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = open(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            CCLogger.error(TAG, "openCameraFileAsBitmap", "cannot read " + uri, e);
            return null;
        }
    }

    private static InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        Context context = ApplicationDelegate.getContext();
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return in;
    }
}
