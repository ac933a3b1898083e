/*
 * Collects the assets a caller adds and, when one is picked, opens a full-screen dialog that pages
 * through all of them, starting at that asset. show turns each asset into the URL of its thumbnail
 * loadable requested at 0 by 0. It passes the URL list and the start index as arguments, so the
 * dialog rebuilds its pages from the bundle alone. ImageDialog's pager creates one
 * LoadableImageView per page, sized to the screen, and dismisses the dialog when an image is
 * tapped.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

/** Shows a record's images full screen, one page each in the order added; a tap on the image closes it. */
public class FullScreenImageLoader {

    private static final String TAG = FullScreenImageLoader.class.getSimpleName();
    static final String ARG_URLS = "urls";
    static final String ARG_POSITION = "position";

    private final FragmentActivity activity;
    private final String tableName;
    private final String oid;
    /**
     * The order of addAsset calls sets the page order; duplicates are kept, and indexOf in show
     * finds the first one, using Asset.equals.
     */
    private final List<Asset> assets = new ArrayList<>();

    public FullScreenImageLoader(FragmentActivity activity, String tableName, String oid) {
        this.activity = activity;
        this.tableName = tableName;
        this.oid = oid;
    }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    /** Opens the pages at the asset; an asset never added is not shown. */
    public void show(Asset asset) {
        int position = assets.indexOf(asset);
        if (position < 0) {
            CCLogger.warn(TAG, "show", "asset " + asset + " is not in the gallery of " + tableName + " " + oid);
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        for (Asset each : assets) {
            urls.add(each.getThumbnailLoadable(0, 0).getUrl());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_URLS, urls);
        // Example: with three added assets, picking the second gives a list of three URLs and
        // position 1, so the pager opens on its middle page.
        args.putInt(ARG_POSITION, position);
        ImageDialog dialog = new ImageDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    public static class ImageDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final List<String> urls = requireArguments().getStringArrayList(ARG_URLS);
            // One handler is created per dialog and shared by every page.
            final ILoadableHandler handler = new BitmapHandlerFactory(requireActivity()).getBitmapHandler();
            final DisplayMetrics screen = getResources().getDisplayMetrics();
            ViewPager pager = new ViewPager(requireContext());
            // The fixed id lets the pager's view state be saved and restored with the dialog.
            pager.setId(R.id.cc_full_screen_pager);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return urls.size();
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    // Each page is its image view itself, which instantiateItem also returns as
                    // the page's key.
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    LoadableImageView image = new LoadableImageView(container.getContext());
                    image.setContentDescription(getString(R.string.gallery_image));
                    image.setBitmapHandler(handler);
                    // Each image is requested at the screen's pixel size, for example 1080 by 1920
                    // on a display of that size.
                    image.setLoadable(new SizedLoadable(urls.get(position), screen.widthPixels, screen.heightPixels));
                    image.setOnClickListener(v -> dismiss());
                    container.addView(image);
                    return image;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    // Removing the view on destroy keeps only the pages the pager still holds
                    // attached.
                    container.removeView((View) object);
                }
            });
            // Set after the adapter is attached, so the index falls within the adapter's page
            // count.
            pager.setCurrentItem(requireArguments().getInt(ARG_POSITION));
            // A black full-screen theme with no title bar lets the pager fill the display.
            Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(pager);
            return dialog;
        }
    }
}
