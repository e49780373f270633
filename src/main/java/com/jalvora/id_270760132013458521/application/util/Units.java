package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures and conversions between pixels and density-independent pixels.
 */
public class Units {

    /**
     * The sliding menu is as wide as the screen less 56 dp, and at most 320 dp.
     */
    private static final int SIDE_BAR_MAX_DP = 320;
    private static final int SIDE_BAR_MARGIN_DP = 56;

    public static ScreenSize getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Converts a length in dp to pixels, e.g. 20 gives 40 on a screen of density 2.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts a length in pixels to dp, e.g. 1080 gives 540 on a screen of density 2.
     */
    public static int actualWidthToDP(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context, int orientation) {
        return getSystemDimension(context, orientation == Configuration.ORIENTATION_PORTRAIT
                ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    /**
     * The width of the sliding menu in pixels.
     */
    public static int getSideBarWidth(Context context) {
        int screenWidth = getScreenSize(context).getX();
        return Math.min(screenWidth - dpToPx(context, SIDE_BAR_MARGIN_DP), dpToPx(context, SIDE_BAR_MAX_DP));
    }

    private static int getSystemDimension(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
