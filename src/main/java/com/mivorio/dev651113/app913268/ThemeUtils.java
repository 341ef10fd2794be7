/*
 * Resolves theme attributes to style ids and colours. resolveThemeId finds the style that an
 * attribute of a context's theme points at, and getThemeStyle builds a separate theme from that
 * style with the context's resources. The colour readers then look up text colours in such a
 * theme. Every lookup follows references through to a final value, and a missing attribute or a
 * value that is not a colour integer gives the fallback.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the context's theme points at, 0 when it points at none.
     */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The style's primary text colour, or -1 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The style's secondary text colour, the colour for inactive controls, or fallback.
     */
    static int getTintColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the end, and the value counts only when its type lies
        // in the colour-int range; a string, dimension or any other type gives the fallback.
        if (theme.resolveAttribute(attr, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }

        return fallback;
    }
}
