package com.pelnenix.view.util;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuStyleHelper {

    private MenuStyleHelper() {
    }

    /** Tints a menu icon; a missing icon is left alone. */
    public static void tintIcon(Drawable icon, int color) {
        if (icon != null) {
            DrawableCompat.setTint(icon.mutate(), color);
        }
    }
}
