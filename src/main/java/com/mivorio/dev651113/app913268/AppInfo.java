/*
 * Reads facts about the running app from a Context: the theme's primary colour through ThemeUtils
 * and the label through the PackageManager's loadLabel.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;

/**
 * Facts about the app itself.
 */
final class AppInfo {
    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private AppInfo() {
    }

    /**
     * The theme's primary colour, -1 when the theme has none.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label.
     */
    static String getName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
