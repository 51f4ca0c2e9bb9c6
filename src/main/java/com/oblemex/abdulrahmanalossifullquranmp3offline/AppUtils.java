/*
 * Two helpers that are chained to get the app's label text: one reads the label's resource id, the
 * other loads that string.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;

/** The app's name, which the screens share when there is no track to name. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label in the manifest. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
