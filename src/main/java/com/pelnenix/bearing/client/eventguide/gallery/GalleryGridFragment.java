/*
 * Shows an event's detail images as two thumbnail grids, one for user images and one for all other
 * images, and opens a full-screen viewer when a thumbnail is tapped. onCreate sorts the images
 * into the two lists once. onViewCreated then creates one full-screen loader and fills each grid,
 * registering every thumbnail's asset with that shared loader. The user section is hidden when
 * there are no user images.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;

public class GalleryGridFragment extends BaseGalleryFragment {

    private static final String TAG = GalleryGridFragment.class.getSimpleName();

    private BitmapHandlerFactory bitmapHandlerFactory;

    private FullScreenImageLoader loader;

    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();

    /**
     * The factory is built on first use and then reused, so every thumbnail takes its handler from
     * the same factory.
     */
    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The split runs once per fragment instance, in onCreate before any view exists. The two
        // lists are final and never cleared, so running it again would add every asset twice.
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loader must exist before initializeGrid runs, because each thumbnail adds its asset
        // to it.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());

        final GridLayout grid = view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid(grid, organizerImages);

        // With no user images, both the user section header and the empty user grid are hidden.
        if (userImages.isEmpty()) {
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        } else {
            final GridLayout userGrid = view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid(userGrid, userImages);
        }
    }

    private void splitUserImages() {
        for (final Asset asset : getDetailImages()) {
            // Only the exact type "IMAGE_USER" goes to the user list. Every other type, including
            // null, goes to the organizer list.
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userImages.add(asset);
            } else {
                organizerImages.add(asset);
            }
        }
    }

    private void sizeThumbnailsToScreenWidth(final GridLayout grid) {
        if (grid == null) return;

        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        Resources res = getActivity().getResources();
        // Each cell is one thumbnail side plus standard padding on the left and right.
        int thumbWidthWithMargins = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace) + (res.getDimensionPixelSize(R.dimen.padding_standard)) * 2;

        // For example, a 1080 px screen and a 128 px cell give 1080 / 128 = 8 by integer division,
        // so the grid gets 7 columns.
        grid.setColumnCount((screenWidth / thumbWidthWithMargins) - 1);
    }

    private void initializeGrid(GridLayout grid, ArrayList<Asset> thumbs) {
        int thumbSide = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        for (Asset asset : thumbs) {
            final SizedLoadable thumbLoadable = asset.getThumbnailLoadable(thumbSide, thumbSide);

            LoadableImageView thumb = (LoadableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumb.setBitmapHandler(getBitmapHandler());
            thumb.setLoadable(thumbLoadable);
            // The asset is stored as the view's tag so that the click handler can read it back
            // from the tapped view.
            thumb.setTag(asset);

            grid.addView(thumb);
            // Both grids feed the same loader: organizer assets first, then user assets.
            loader.addAsset(asset);

            thumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Asset asset = (Asset)v.getTag();
                    loader.show(asset);
                }
            });
        }
        // Column sizing runs after all thumbnails have been added.
        sizeThumbnailsToScreenWidth(grid);
    }
}
