/*
 * Holds a single instance with a SparseArray of ThemeInfo keyed by theme id. applyTheme looks up
 * the id and, if it is found, passes the accent color and dark theme to StudioLib before setting
 * the activity's theme. applyCurrentTheme reads the id from the remote config value
 * "CURRENT_THEME_INDEX" and always passes false for dark mode.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.util.SparseArray;

import app.context.StudioLib;

public final class ThemeHelper {
    public static class ThemeInfo {
        private int lightTheme;
        private int darkTheme;
        private int accentColor;

    }

    private static final ThemeHelper INSTANCE = new ThemeHelper();

    private final SparseArray<ThemeInfo> themes;

    private ThemeHelper() {
        themes = new SparseArray<>();
    }

    public static void applyCurrentTheme(Activity activity) {
        applyTheme(activity, false, StudioLib.getRemoteConfig().getInt("CURRENT_THEME_INDEX"));
    }

    public static void applyTheme(Activity activity, boolean darkMode, int themeId) {
        ThemeInfo theme = INSTANCE.themes.get(themeId);
        // An unknown id changes nothing: StudioLib and the activity keep their current themes.
        if (theme != null) {
            StudioLib.applyTheme(readAccentColor(theme));
            StudioLib.setSecondaryThemeId(readDarkTheme(theme));
            activity.setTheme(darkMode ? readLightTheme(theme) : readAccentColor(theme));
        }
    }

    static int readLightTheme(ThemeInfo theme) {
        return theme.lightTheme;
    }

    static int readDarkTheme(ThemeInfo theme) {
        return theme.darkTheme;
    }

    static int readAccentColor(ThemeInfo theme) {
        return theme.accentColor;
    }
}
