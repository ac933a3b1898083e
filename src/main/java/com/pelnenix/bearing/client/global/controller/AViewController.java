package com.pelnenix.bearing.client.global.controller;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

/** Base of the app's screens: the themed action bar colours, the search state and the shared bitmap cache. */
public abstract class AViewController extends AppCompatActivity {

    private static LruCache<String, Bitmap> sharedBitmaps;

    protected boolean searchViewExpanded;

    public boolean isSearchViewExpanded() {
        return searchViewExpanded;
    }

    public int getActionBarTitleColor() {
        return ContextCompat.getColor(this, R.color.action_bar_title);
    }

    public int getActionBarBackgroundColor() {
        return ContextCompat.getColor(this, R.color.action_bar_background);
    }

    /** Bitmaps decoded for any screen, kept up to an eighth of the heap. */
    public LruCache<String, Bitmap> getSharedBitmapsCache() {
        synchronized (AViewController.class) {
            if (sharedBitmaps == null) {
                sharedBitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };
            }
            return sharedBitmaps;
        }
    }
}
