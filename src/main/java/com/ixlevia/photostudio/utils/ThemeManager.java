/*
 * A singleton holding ThemeInfo entries keyed by index, and applying one of them to the app and an
 * activity. applyCurrentTheme reads CURRENT_THEME_INDEX from the StudioLib config. Index 99 picks
 * the first entry whose night flag matches the system night mode, and any other index is looked up
 * directly. Applying a theme sets the app theme and the secondary theme id through StudioLib, then
 * sets the activity theme.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.StudioLib;

public final class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    private final SparseArray<ThemeInfo> themes = new SparseArray<>();

    private ThemeManager() {}


    /**
     * Theme entry read only through the static accessors below.
     */
    public static class ThemeInfo {
        private int themeId;
        private boolean isNight;
        private int themeRes;
        private int nightThemeRes;

        static int getThemeId(ThemeInfo theme) {
            return theme.themeId;
        }

        static boolean isNightTheme(ThemeInfo theme) {
            return theme.isNight;
        }

        static int getThemeRes(ThemeInfo theme) {
            return theme.themeRes;
        }

        static int getNightThemeRes(ThemeInfo theme) {
            return theme.nightThemeRes;
        }
    }

    public static void applyCurrentTheme(@NonNull Activity activity) {
        // Passes false, so the activity gets the regular themeRes.
        applyThemeByIndex(activity, false, StudioLib.getRemoteConfig().getInt("CURRENT_THEME_INDEX"));
    }

    /**
     * A null theme, from an unknown index or no night-mode match, changes nothing.
     */
    private static void applyTheme(Activity activity, @Nullable ThemeInfo theme, boolean isActivityThemeRequired) {
        if (theme != null) {
            // Apply a theme for the application in general
            StudioLib.applyTheme(ThemeInfo.getThemeRes(theme));

            StudioLib.setSecondaryThemeId(ThemeInfo.getThemeId(theme));

            // Apply a theme for the activity
            int themeResId = isActivityThemeRequired ?
                    ThemeInfo.getNightThemeRes(theme) :
                    ThemeInfo.getThemeRes(theme);
            // With isActivityThemeRequired true, the activity gets nightThemeRes while the app
            // still gets themeRes.
            activity.setTheme(themeResId);
        }
    }

    public static void applyThemeByIndex(Activity activity, boolean isActivityThemeRequired, int index) {
        // Index 99 picks the theme that matches the system night mode
        if (index == 99) {
            Configuration config = activity.getResources().getConfiguration();
            // Only the night bits are kept, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
            // count as not night.
            final int uiMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            final boolean isNightMode = uiMode == Configuration.UI_MODE_NIGHT_YES;
            // Entries are visited in ascending key order, and the first match wins.
            for (int i = 0; i < INSTANCE.themes.size(); i++) {
                ThemeInfo theme = INSTANCE.themes.valueAt(i);
                if (ThemeInfo.isNightTheme(theme) == isNightMode) {
                    applyTheme(activity, theme, isActivityThemeRequired);
                    return;
                }
            }
        } else {
            applyTheme(activity, INSTANCE.themes.get(index), isActivityThemeRequired);
        }
    }
}
