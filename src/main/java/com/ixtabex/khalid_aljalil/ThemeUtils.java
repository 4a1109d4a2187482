/*
 * Static helpers resolve attributes against a context's theme, and each returns a fallback (0,
 * black or half alpha) when the theme leaves the attribute unset. getThemedContext wraps a context
 * so that later lookups through it use another theme.
 */
package com.ixtabex.khalid_aljalil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the activity's colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Resource id a theme attribute points at, or 0 when the attribute is not set.
     */
    public static int getResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a failed lookup maps
        // to 0, which is never a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Primary text colour of the context's theme.
     */
    public static int getTextColor(final Context context) {
        // The TypedArray is recycled in finally, so it goes back to the pool even if getColor
        // throws.
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDimmedColor(final Context context, final int color) {
        final TypedValue value = new TypedValue();
        // A theme without disabledAlpha gets 0.5.
        final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Only the alpha byte is scaled and RGB is kept: opaque 0xFF336699 at 0.5 gives
        // round(127.5) = 128 = 0x80, so the result is 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Colour value of a theme attribute, 0 when it is not set.
     */
    public static int getColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The default of 0 is transparent black, so an unset attribute cannot be told apart
            // from an explicitly transparent colour.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
