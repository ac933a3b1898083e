package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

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

    private void reload() {
        if (bitmapHandler != null && loadable != null) {
            setImageDrawable(bitmapHandler.load(loadable, this, null));
        }
    }
}
