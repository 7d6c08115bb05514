/*
 * Chooses black or white to draw on top of a given colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * White for a dark colour, black for a light one, by perceived brightness.
     */
    public static int getContrastColor(int color) {
        // The weights add to 1000, keeping the result between 0 and 255. Pure red gives 76, so
        // white; white gives 255, so black.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
