package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: the screens' ad area (R.id.contentAdLayout)
 * stays empty and no ad is ever requested.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would put a content ad into adLayout; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch fresh ads when a screen comes back; there are none. */
    public static void refresh() {
    }
}
