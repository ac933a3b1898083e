/*
 * Turns loadables into drawables by asking the registered providers in insertion order and
 * processing the first non-null bitmap. Both load overloads go through loadFromProviders; only the
 * one with a view tags the target. The provider list is a CopyOnWriteArrayList, so addProvider or
 * close may run while a load iterates, and that load keeps the snapshot taken when it started.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loads images through its providers, asked in the order they were added, and makes drawables of them. */
public class BitmapHandler implements ILoadableHandler, Closeable {

    /**
     * Only stored and handed back by getDefault here.
     */
    private final ResLoadable defaultLoadable;
    private final List<ILoadableProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * Wraps the bitmap in a BitmapDrawable using the given context's resources; used whenever load
     * gets a null processor.
     */
    private final IDrawableProcessor defaultProcessor = new IDrawableProcessor() {
        @Override
        public Drawable process(Context context, Bitmap bitmap) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    };

    public BitmapHandler(ResLoadable defaultLoadable) {
        this.defaultLoadable = defaultLoadable;
    }

    public void addProvider(ILoadableProvider provider) {
        providers.add(provider);
    }

    /** Tags the target with the loadable, so that a late image goes only to a view still showing it. */
    @Override
    public Drawable load(ILoadable loadable, View target, IDrawableProcessor processor) {
        return loadFromProviders(loadable, target, processor);
    }

    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        return loadFromProviders(loadable, null, processor);
    }

    /** Null when no provider gives a bitmap. */
    private Drawable loadFromProviders(ILoadable loadable, View target, IDrawableProcessor processor) {
        if (loadable == null) {
            return null;
        }
        if (target != null) {
            // Set before any provider runs, so RemoteLoadableProvider's download task can later
            // compare this tag with its own loadable.
            target.setTag(R.id.cc_loadable, loadable);
        }
        // The first non-null bitmap wins. For example, with local before remote, a resource id
        // never reaches the remote provider.
        for (ILoadableProvider provider : providers) {
            Bitmap bitmap = provider.getBitmap(loadable, target);
            if (bitmap != null) {
                // With no target, the application context's resources build the drawable.
                Context context = target == null ? ApplicationDelegate.getContext() : target.getContext();
                return (processor == null ? defaultProcessor : processor).process(context, bitmap);
            }
        }
        return null;
    }

    /** Drops the providers: nothing loads after closing. */
    @Override
    public void close() throws IOException {
        providers.clear();
    }

    public IDrawableProcessor getDefaultProcessor() {
        return defaultProcessor;
    }

    public ResLoadable getDefault() {
        return defaultLoadable;
    }
}
