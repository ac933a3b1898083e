/*
 * Inserts asset rows straight into event database E1, shows GalleryGridFragment for session S1 in
 * a GuideActivity and checks how the assets are split between the organizer grid and the user
 * grid. Each asset is given as {oid, entity record oid, asset type, position}, and all of them
 * point at one 120x90 PNG. The first test also opens a user image full screen and closes it with a
 * tap; the second checks that the user section is hidden when there are no user images.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryGridFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by showGallery and later used to look up the full-screen dialog fragment.
     */
    private GuideActivity activity;

    private View showGallery(String[]... assets) throws Exception {
        File png = tmp.newFile();
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
        // Rows are inserted with raw ContentValues, so the fragment reads exactly what the test
        // wrote.
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase("E1");
        for (String[] asset : assets) {
            ContentValues row = new ContentValues();
            row.put("oid", asset[0]);
            // The table name must match ARG_TABLE_NAME below for the fragment to find these
            // assets.
            row.put("entity_table_name", "sessions");
            row.put("entity_record_oid", asset[1]);
            row.put("asset_type", asset[2]);
            row.put("asset_url", png.getPath());
            row.put("position", asset[3]);
            db.insert("assets", null, row);
        }
        Bundle args = new Bundle();
        args.putString(BaseGalleryFragment.ARG_TABLE_NAME, "sessions");
        args.putString(BaseGalleryFragment.ARG_OID, "S1");
        GalleryGridFragment fragment = new GalleryGridFragment();
        fragment.setArguments(args);
        activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // commitNow creates the fragment's view synchronously, so requireView can return it at
        // once.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        return fragment.requireView();
    }

    @Test
    public void showsBothGridsAndOpensATappedImageFullScreen() throws Exception {
        // Worked case: S1 has two IMAGE_MAIN assets (A1 at position 2, A2 at 1) and one IMAGE_USER
        // (A3); A4 belongs to S2 and A5 is a DOCUMENT, so the grids hold 2 and 1.
        View view = showGallery(new String[]{"A1", "S1", "IMAGE_MAIN", "2"}, new String[]{"A2", "S1", "IMAGE_MAIN", "1"},
                new String[]{"A3", "S1", "IMAGE_USER", "3"}, new String[]{"A4", "S2", "IMAGE_MAIN", "1"},
                new String[]{"A5", "S1", "DOCUMENT", "1"});
        GridLayout organizer = view.findViewById(R.id.cc_event_guide_detail_photos);
        GridLayout user = view.findViewById(R.id.cc_event_guide_detail_photos_user);
        assertEquals(2, organizer.getChildCount());
        assertEquals(1, user.getChildCount());
        assertEquals(View.VISIBLE, user.getVisibility());
        // A width of 120 matches the source PNG, so the thumbnail holds the decoded bitmap at full
        // width.
        assertEquals(120, ((BitmapDrawable) ((ImageView) user.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        user.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        FullScreenImageLoader.ImageDialog dialog = (FullScreenImageLoader.ImageDialog)
                activity.getSupportFragmentManager().findFragmentByTag("FullScreenImageLoader");
        assertTrue(dialog.getDialog().isShowing());
        ViewPager pager = dialog.getDialog().findViewById(R.id.cc_full_screen_pager);
        // The pager holds all three S1 images, and the tapped user image sits at index 2, after
        // the two organizer images.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The last pager child is taken as the page on screen.
        ImageView shown = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        shown.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the shown image dismisses the viewer and removes its fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FullScreenImageLoader"));
    }

    @Test
    public void hidesTheUserSectionWithoutUserImages() throws Exception {
        View view = showGallery(new String[]{"A1", "S1", "IMAGE_MAIN", "1"});
        assertEquals(1, ((GridLayout) view.findViewById(R.id.cc_event_guide_detail_photos)).getChildCount());
        // With only organizer images, both the event section header and the user grid are GONE.
        assertEquals(View.GONE, view.findViewById(R.id.cc_event_guide_detail_photos_section_header_event).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.cc_event_guide_detail_photos_user).getVisibility());
    }
}
