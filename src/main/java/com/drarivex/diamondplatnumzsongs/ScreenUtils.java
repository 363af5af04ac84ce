/*
 * Reads the adaptive_columns boolean resource, which can differ by device configuration, and the
 * display's width in pixels from the given context.
 */
package com.drarivex.diamondplatnumzsongs;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
