/*
 * Static helpers that read attributes from a Context's theme or from a derived Theme, each falling
 * back to a fixed value when the attribute is unset.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from themes, for the player controls that sit on the toolbar colour. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute of context points at, or 0 if it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true so references are followed to the final value; when the attribute is
        // unset, resolveAttribute returns false and the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute of context, or 0 if it is not set. */
    public static int resolveColor(Context context, int attr) {
        // Reads from context's theme; recycle returns the array to a shared pool, so it comes
        // after the value is read.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** context's theme with the style themeResId laid over it, as a view with android:theme gets. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means the applied style overrides only what it sets;
        // force true lets its values replace ones already there.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour that icons take in theme (its colorControlNormal). */
    public static int getIconColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {R.attr.colorControlNormal});
        // White is used when the theme does not set colorControlNormal.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** iconColor faded by theme's android:disabledAlpha, for icons of a setting that is off. */
    public static int getDisabledIconColor(Resources.Theme theme, int iconColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The RGB bits are kept and the alpha byte scaled; e.g. 0xFFFFFFFF at 0.5 gives round(255
        // × 0.5) = 128, so 0x80FFFFFF. A missing disabledAlpha counts as 0.5.
        return (iconColor & 0x00FFFFFF) | (Math.round(Color.alpha(iconColor) * alpha) << 24);
    }
}
