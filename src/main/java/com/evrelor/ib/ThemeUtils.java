/*
 * Static helpers that read colours and resource ids from a Context's theme, or build a derived
 * theme by laying a style over a copy of it and read text colours from that copy. Each TypedArray
 * is recycled as soon as its one value has been read.
 */
package com.evrelor.ib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads attributes of the screen's theme and of the toolbar theme it names (toolbar_theme).
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme attribute holds, 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        // The request holds a single attribute, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // Recycling returns the array to the framework's pool, so it must come after the read; the
        // array is not usable afterwards.
        a.recycle();
        return color;
    }

    /**
     * The resource the theme attribute refers to, 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references to their final value before resourceId is read.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context's theme with the style resId laid over it, as a view themed with it sees it.
     */
    public static Resources.Theme getTheme(Context context, int resId) {
        // The style is applied to a new theme copied from the context's own, so the context's
        // theme is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style's values override those the copied theme already sets.
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (white when it sets none).
     */
    public static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or fallback when it sets none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Reads from the given theme rather than from a context, so a theme built by getTheme yields
     * the overlaid values.
     */
    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
