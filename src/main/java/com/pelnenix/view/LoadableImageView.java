package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

/** An image view that shows a loadable through a bitmap handler (which may replace the image once fetched). */
public class LoadableImageView extends AppCompatImageView {

    private ILoadableHandler bitmapHandler;
    private ILoadable loadable;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
        reload();
    }

    public void setLoadable(ILoadable loadable) {
        this.loadable = loadable;
        reload();
    }

    /**
     * Shows the image at the URL (or file path) at the view's size, through the screen's bitmap handler
     * when none was set; the handler's default image while it loads or when there is nothing to load.
     */
    public void load(String url) {
        if (bitmapHandler == null && getContext() instanceof AViewController) {
            bitmapHandler = new BitmapHandlerFactory((AViewController) getContext()).getBitmapHandler();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        int side = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        setLoadable(new SizedLoadable(url, params != null && params.width > 0 ? params.width : side,
                params != null && params.height > 0 ? params.height : side));
    }

    private void reload() {
        if (bitmapHandler != null && loadable != null) {
            setImageDrawable(bitmapHandler.load(loadable, this, null));
        }
    }
}
