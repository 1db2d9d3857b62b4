/*
 * Reads the screen's size class and its width in pixels from a context's resources.
 */
package com.minevel.myapp;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Masks the size bits and compares with >=, so xlarge screens count as large too.
     */
    static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
          & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
