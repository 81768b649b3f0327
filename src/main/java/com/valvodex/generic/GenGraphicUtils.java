package com.valvodex.generic;

import android.graphics.Color;

/**
 * Shared sizes and colour helpers for the screens and thumbnails.
 */
public final class GenGraphicUtils {
    private GenGraphicUtils() {
    }

    /**
     * Edge of a large puzzle thumbnail, in dp.
     */
    public static int getPuzzleLargeThumbnailSize() {
        // Edge sizes in dp for a tablet and a phone.
        return GenAppUtils.isDeviceTablet() ? 200 : 120;
    }

    /**
     * The colour resource with its alpha replaced by the given opacity (0 to 1).
     */
    public static int opacityColorRes(int colorRes, float alpha) {
        int color = GenericApplication.getAppContext().getColor(colorRes);
        // Alpha 0.5 gives round(127.5) = 128; the colour's own alpha is dropped.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
