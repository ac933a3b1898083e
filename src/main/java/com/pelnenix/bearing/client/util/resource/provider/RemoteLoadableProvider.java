/*
 * Handles only http(s) SizedLoadables. getBitmap checks the memory cache, then a cache file named
 * from the URL. Failing both, it starts a DownloadTask on the thread pool and returns the
 * callback's default bitmap, or null when no callback was set. The task downloads to a temp file,
 * renames it into place and decodes it into the memory cache in the background. On the main thread
 * it sets the drawable only if the target is an ImageView still tagged with the same loadable.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.exception.OutOfMemoryException;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Images at http(s) URLs: downloaded in the background into the app's cache folder, then set on the
 * target view if it still shows the same loadable. Until then the callback's default bitmap stands in.
 */
public class RemoteLoadableProvider implements ILoadableProvider {

    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();

    private final FragmentActivity activity;
    private final LruCache<String, Bitmap> cache;
    private IProviderCallback callback;

    public RemoteLoadableProvider(FragmentActivity activity) {
        this.activity = activity;
        // Without an AViewController a private cache of 32 entries is used; LruCache counts
        // entries unless sizeOf is overridden.
        cache = activity instanceof AViewController ? ((AViewController) activity).getSharedBitmapsCache() : new LruCache<String, Bitmap>(32);
    }

    @Override
    public void setCallback(IProviderCallback callback) {
        this.callback = callback;
    }

    @Override
    public Bitmap getBitmap(ILoadable loadable, View target) {
        if (!(loadable instanceof SizedLoadable) || !((SizedLoadable) loadable).isRemote()) {
            return null;
        }
        SizedLoadable sized = (SizedLoadable) loadable;
        // nameUUIDFromBytes gives the same name for every size of one URL, so all sizes share one
        // downloaded file, while the memory-cache keys include the size.
        File file = new File(activity.getCacheDir(), "images/" + UUID.nameUUIDFromBytes(sized.getUrl().getBytes()));
        Bitmap bitmap = cache.get(sized.getKey());
        if (bitmap == null && file.isFile()) {
            bitmap = decode(sized, file);
        }
        if (bitmap != null) {
            return bitmap;
        }
        // While paused no download starts, but the default bitmap is still returned, and a later
        // call tries again. With no callback a download always starts.
        if (callback == null || !callback.isPaused()) {
            new DownloadTask(sized, file, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return callback == null ? null : callback.getDefaultBitmap(activity, loadable);
    }

    private Bitmap decode(SizedLoadable sized, File file) {
        try {
            Bitmap bitmap = LocalLoadableProvider.decodeFile(file, sized.getWidth(), sized.getHeight());
            if (bitmap != null) {
                cache.put(sized.getKey(), bitmap);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            CCLogger.error(TAG, "decode", "Skipping decode of " + sized.getUrl() + " - out of memory.", new OutOfMemoryException(e));
            System.gc();
            return null;
        }
    }

    /**
     * An inner class, so the task reaches the provider's cache, callback, activity and decode.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private final SizedLoadable sized;
        private final File file;
        private final View target;

        DownloadTask(SizedLoadable sized, File file, View target) {
            this.sized = sized;
            this.file = file;
            this.target = target;
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sized.getUrl()).openConnection();
                // 15 seconds to connect and 30 per read; a timeout raises an IOException, which is
                // logged and returns null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200 returns null without writing a file.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    CCLogger.warn(TAG, "download", sized.getUrl() + " answered " + connection.getResponseCode());
                    return null;
                }
                file.getParentFile().mkdirs();
                // Written beside the cache file, then renamed, so that no reader sees half an image.
                File part = File.createTempFile("download", ".part", file.getParentFile());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // If the rename fails the temp file is removed; decode then reads whatever file is
                // at the path, or yields null when there is none.
                if (!part.renameTo(file)) {
                    part.delete();
                }
                // Decoding here, off the main thread, fills the memory cache before onPostExecute
                // runs.
                return decode(sized, file);
            } catch (IOException e) {
                CCLogger.error(TAG, "download", sized.getUrl(), e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Equality compares url and size, so a recycled view that now shows another loadable
            // keeps its image. The callback's default processor is used when a callback is set,
            // otherwise a plain BitmapDrawable.
            if (bitmap != null && target instanceof ImageView && sized.equals(target.getTag(R.id.cc_loadable))) {
                ((ImageView) target).setImageDrawable(callback == null ? new BitmapDrawable(activity.getResources(), bitmap)
                        : callback.getDefaultProcessor().process(activity, bitmap));
            }
        }
    }
}
