package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.exception.OutOfMemoryException;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A bitmap handler for use with Adapters.
 *
 * While paused, or when nothing could be loaded, load() returns the default image.
 */
public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {

    private static final String TAG = ListBitmapHandler.class.getSimpleName();

    /**
     * Decoded on the first getDefaultBitmap call that reaches the default path, then reused. It is
     * cleared in close().
     */
    Bitmap _defaultBitmap;
    /**
     * Atomic so the paused state is read consistently from whichever thread calls load().
     */
    AtomicBoolean _paused = new AtomicBoolean();

    public ListBitmapHandler(ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    public boolean isPaused() {
        return _paused.get();
    }

    public void addProvider(ILoadableProvider provider) {
        super.addProvider(provider);
        // Registers this handler as the provider's callback, so the provider reports back here.
        provider.setCallback(this);
    }

    @Override
    public Drawable load(ILoadable loadable, View target, IDrawableProcessor processor) {
        if (processor == null) {
            // Fall back to the default processor.
            processor = getDefaultProcessor();
        }

        // While paused the requested loadable and target are not used at all. Only the default is
        // loaded.
        if (_paused.get()) {
            // In paused state - just return default
            return super.load(getDefault(), processor);
        } else {
            Drawable drawable = super.load(loadable, target, processor);

            // if no drawable was returned, then return the default.
            return drawable == null ? super.load(getDefault(), processor) : drawable;
        }
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        if (processor == null) {
            // Fall back to the default processor.
            processor = getDefaultProcessor();
        }

        if (_paused.get()) {
            // In paused state - just return default
            return super.load(getDefault(), processor);
        } else {
            Drawable drawable = super.load(loadable, processor);

            // if no drawable was returned, then return the default.
            return drawable == null ? super.load(getDefault(), processor) : drawable;
        }
    }



    @Override
    public void close() throws IOException {
        super.close();
        _defaultBitmap = null;
    }

    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable fallbackImage) {

        // --- Attempt to acquire the resource id - so we may decode a bitmap ---
        int fallbackId = 0;
        // Lookup order: a ResLoadable fallback inside a PendingLoadable is decoded fresh on every
        // call and not cached. Any other fallback is loaded through this handler. Everything else
        // gets the cached default bitmap.
        if (fallbackImage instanceof PendingLoadable) {
            PendingLoadable pendingFallback = ((PendingLoadable) fallbackImage);
            // Here, check if we have a ResLoadable as the fallback - check to see if it has a resource id for decoding later
            if (pendingFallback.getFallback() instanceof ResLoadable) {
                fallbackId = pendingFallback.getFallback().getId();
                // An id of 0 or less skips this decode and falls through to the cached default.
                if ((fallbackId > 0) ) {
                    // --- Decode the image ---
                    try {
                        return BitmapFactory.decodeResource(context.getResources(), fallbackId);
                    } catch (final OutOfMemoryError e) {

                        CCLogger.error(
                                TAG,
                                "getDefaultBitmap decode ResLoadable fallbackId = " + fallbackId,
                                " Skipping decode resource - out of memory.",
                                new OutOfMemoryException(e));
                        // Request garbage collection and continue without a bitmap.
                        System.gc();
                        return null;
                    }
                }
            }
            else {
                // A nested fallback is only usable if it loads as a bitmap drawable.
                if (pendingFallback.getFallback() == null || !pendingFallback.getFallback().exists()) {
                    return null;
                }
                // The null processor falls back to the default processor. If paused, this yields
                // the default image rather than the fallback.
                Drawable fallbackDrawable = load(pendingFallback.getFallback(), null);
                if (!(fallbackDrawable instanceof BitmapDrawable)) {
                    return null;
                }
                return ((BitmapDrawable) fallbackDrawable).getBitmap();
            }
        }



        // --- Return the resource ---
        if (getDefault() != null) {
            // Without a default, fallbackId keeps its earlier value, which is 0 or the
            // non-positive fallback id.
            fallbackId = getDefault().getId();
        }
        // A null result from a failed decode or out-of-memory is not cached, so the next call
        // tries again.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactory.decodeResource(context.getResources(), fallbackId);
            } catch (final OutOfMemoryError e) {

                CCLogger.error(
                        TAG,
                        "getDefaultBitmap decode defaultBitmap fallbackId = " + fallbackId,
                        "Skipping decode resource - out of memory.",
                        new OutOfMemoryException(e));
                // Request garbage collection and continue without a bitmap.
                System.gc();
                _defaultBitmap = null;
            }
        }
        return _defaultBitmap;
    }
}
