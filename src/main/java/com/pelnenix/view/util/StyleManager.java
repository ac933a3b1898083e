package com.pelnenix.view.util;

import android.graphics.Color;

public final class StyleManager {

    private StyleManager() {
    }

    /** The colour with its alpha set to the given fraction (0 to 1). */
    public static int applyAlpha(int color, float alpha) {
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
