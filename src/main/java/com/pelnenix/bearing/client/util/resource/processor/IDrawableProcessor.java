package com.pelnenix.bearing.client.util.resource.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** Turns a loaded bitmap into the drawable that is shown. */
public interface IDrawableProcessor {

    Drawable process(Context context, Bitmap bitmap);
}
