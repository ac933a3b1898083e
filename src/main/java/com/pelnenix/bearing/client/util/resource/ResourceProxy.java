package com.pelnenix.bearing.client.util.resource;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The resources a guide screen hands out: a proxy of its base resources (same assets, display and
 * configuration) whose drawables come from the base resources themselves, so they are loaded as the
 * platform loads them.
 */
public class ResourceProxy extends Resources {

    private final Resources base;

    @SuppressWarnings("deprecation")
    public ResourceProxy(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return base.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        return base.getDrawableForDensity(id, density, theme);
    }
}
