/*
 * Checks that ListBitmapHandler returns a real image only when a local file exists and loading is
 * not paused, and falls back to its default bitmap otherwise. The image is a 40×30 PNG written to
 * a temporary folder, and results are told apart by bitmap width.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ListBitmapHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Load results are drawables; their width is compared because the default's width differs from
     * 40.
     */
    private static int width(Object drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void loadsLocalImagesElseTheDefault() throws Exception {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ListBitmapHandler handler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
        // Local files are resolved through this provider, which uses the activity's shared bitmap
        // cache.
        handler.addProvider(new LocalLoadableProvider(activity, activity.getSharedBitmapsCache()));
        File png = tmp.newFile("photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        SizedLoadable photo = new SizedLoadable("file://" + png.getPath(), 40, 30);
        ImageView view = new ImageView(activity);

        assertEquals(40, width(handler.load(photo, view, null)));
        int defaultWidth = handler.getDefaultBitmap(activity, null).getWidth();
        assertNotEquals(40, defaultWidth);
        assertEquals(defaultWidth, width(handler.load(new SizedLoadable(tmp.getRoot() + "/missing.png", 40, 30), null)));
        // Setting the paused flag makes even the existing photo load as the default.
        handler._paused.set(true);
        assertEquals(defaultWidth, width(handler.load(photo, view, null)));

        // A ResLoadable of 0 and a non-resource loadable both yield the same bitmap object. A
        // PendingLoadable wrapping the default resource yields a separate, non-null one.
        Bitmap plain = handler.getDefaultBitmap(activity, new ResLoadable(0));
        assertSame(plain, handler.getDefaultBitmap(activity, photo));
        Bitmap fallback = handler.getDefaultBitmap(activity, new PendingLoadable(new ResLoadable(R.drawable.ic_default)));
        assertNotNull(fallback);
        assertNotSame(plain, fallback);
    }
}
