package com.prinelin.alan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the screen the app runs on is like.
 */
final class DeviceUtils {

    /**
     * A large screen, or one at least 600dp wide at its smallest.
     */
    static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();

        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                || configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
