/*
 * Serves drawable resources and local files and returns null for anything else, so the handler
 * moves on to its next provider. Bitmaps are looked up in the given LruCache by key, decoded on a
 * miss, and stored only when decoding succeeds. decodeFile is also used by RemoteLoadableProvider
 * for its downloaded files.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;

import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.exception.OutOfMemoryException;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Drawable resources and local files (paths or file: URIs), decoded to about the wanted size and kept in
 * the given cache.
 */
public class LocalLoadableProvider implements ILoadableProvider {

    private static final String TAG = LocalLoadableProvider.class.getSimpleName();

    private final AViewController activity;
    private final LruCache<String, Bitmap> cache;

    public LocalLoadableProvider(AViewController activity, LruCache<String, Bitmap> cache) {
        this.activity = activity;
        this.cache = cache;
    }

    /** Local images load at once: they need no stand-in from the handler. */
    @Override
    public void setCallback(IProviderCallback callback) {
    }

    @Override
    public Bitmap getBitmap(ILoadable loadable, View target) {
        File file = loadable instanceof SizedLoadable ? ((SizedLoadable) loadable).getFile() : null;
        // Returns null for a loadable with neither a resource id nor a file, such as a remote URL,
        // and for a path that is not an existing regular file.
        if ((loadable.getId() <= 0 && file == null) || (file != null && !file.isFile())) {
            return null;
        }
        // Resource keys are "res:<id>"; file keys are url@WxH, so one file wanted at two sizes is
        // cached twice.
        String key = file == null ? "res:" + loadable.getId() : ((SizedLoadable) loadable).getKey();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            try {
                bitmap = file == null ? BitmapFactory.decodeResource(activity.getResources(), loadable.getId())
                        : decodeFile(file, ((SizedLoadable) loadable).getWidth(), ((SizedLoadable) loadable).getHeight());
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the bitmap stays null, so nothing is cached and null is
                // returned; the next call decodes again.
                CCLogger.error(TAG, "getBitmap", "Skipping decode of " + key + " - out of memory.", new OutOfMemoryException(e));
                System.gc();
            }
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** Decodes the file, halving its size while it stays at least the wanted width and height; null if unreadable. */
    static Bitmap decodeFile(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Example: an image of 1000x800 wanted at 200x100. 500>=200 and 400>=100 gives 2; 250>=200
        // and 200>=100 gives 4; 125<200 stops, so the result decodes at about 250x200. A width or
        // height of 0 or less keeps the full size.
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
