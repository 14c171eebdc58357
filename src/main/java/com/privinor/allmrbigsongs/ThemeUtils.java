package com.privinor.allmrbigsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme. The pages use them to tint the music controls
 * like the toolbar: its theme ({@code R.attr.toolbar_theme}) gives the text colour of the active
 * controls and a dimmed colour for the shuffle and repeat indicators while their mode is off.
 */
@SuppressWarnings("WeakerAccess")
public final class ThemeUtils {

    /**
     * Share of the foreground colour in a secondary colour, the alpha (0xB3 / 255) that the
     * material themes give secondary text.
     */
    private static final float SECONDARY_RATIO = 0.7f;

    private ThemeUtils() {
    }

    /**
     * Colour of a theme attribute such as {@code R.attr.colorPrimary}, 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Resource id that a theme attribute points at (a style, a drawable ...), 0 when unresolved.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme style laid over its own theme, so attributes resolve as in
     * a view that carries that style as its {@code android:theme}.
     */
    public static Context obtainStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Primary text colour of the context's theme, -1 when the theme has none.
     */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * Secondary text colour of the context's theme, the colour of a control that is off; the
     * given colour when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, color);
        } finally {
            a.recycle();
        }
    }

    /**
     * Background colour of a toolbar that carries the given theme style: the colorPrimary that
     * the style (or the context's own theme below it) defines.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        return resolveColor(obtainStyle(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the given background.
     */
    public static int getContrastingColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground colour mixed into the background, as secondary text shows on it.
     */
    public static int getSecondaryColor(int backgroundColor, int foregroundColor) {
        return ColorUtils.blendARGB(backgroundColor, foregroundColor, SECONDARY_RATIO);
    }
}
