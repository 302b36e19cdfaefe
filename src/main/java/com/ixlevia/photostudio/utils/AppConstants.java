/*
 * Holds app-wide constants that are computed once, when the class is first loaded. They include
 * build flags taken from StudioLib's debug mode and build config, preset tables for quality, font
 * size, stroke width, outline width and percent pickers, a thumbnail pixel size, store links, a
 * country code list, feature switches and a minutes:seconds formatter. Several initializers call
 * StudioLib, so its app context and build config must be ready before any field here is first
 * read.
 */
package com.ixlevia.photostudio.utils;

import java.text.SimpleDateFormat;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class AppConstants {
    /**
     * These flags come from debug mode, so a debug build counts as pro.
     */
    public static final boolean isProVersion = StudioLib.isDebugMode();
    public static final boolean isNotProVersion = !StudioLib.isDebugMode();

    /**
     * These three fields repeat the same debug-mode value: isNotProBuild equals isNotProVersion,
     * and isProBuild and isFullVersion equal isProVersion.
     */
    public static final boolean isNotProBuild = !StudioLib.isDebugMode();
    public static final boolean isProBuild = StudioLib.isDebugMode();
    public static final boolean isFullVersion = StudioLib.isDebugMode();

    public static final int[] qualityLevels = new int[]{75, 90, 100};

    public static final float[] fontSizes = new float[]{3, 4, 5, 6, 7, 8, 10, 12, 14, 18, 22, 26, 40, 60, 90};

    public static final float[] strokeWidths = new float[] {1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f, 5.5f, 6f, 6.5f, 7f};

    public static final float[] outlineWidths = new float[] {7f, 9f, 11f, 13f, 15f, 17f, 19f, 21f, 23f, 25};

    /**
     * Filled by the static block so that each index holds its own value; for example,
     * percentValues[50] is 50f, and the last entry, at index 100, is 100f.
     */
    public static final float[] percentValues = new float[101];
    static {
        for (int i = 0; i < percentValues.length; i++) {
            percentValues[i] = i;
        }
    }

    /**
     * The half-size dimension resource is read in pixels and doubled, so a half size of 60 px
     * gives 120.
     */
    public static final int thumbnailSize = StudioLib.getAppContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_half_size) * 2;

    /**
     * The amazonBuild flag chooses between the two store web links. marketUrl below makes the same
     * choice between app-store scheme URIs.
     */
    public final static String storeUrl = StudioLib.getBuildConfig().amazonBuild ?
        "http://www.amazon.com/gp/mas/dl/android?p=com.ixlevia.photostudio&showAll=1" :
        "http://play.google.com/store/search?q=pub:ExamplePublisher";

    public final static String marketUrl = StudioLib.getBuildConfig().amazonBuild ?
        "amzn://apps/android?p=com.ixlevia.photostudio&showAll=1" :
        "market://search?q=pub:ExamplePublisher";

    /**
     * The list holds 28 two-letter country codes.
     */
    public static final String[] euCountryCodes = {
        "AT", "BE", "BG", "HR", "CY", "CZ",
        "DK", "EE", "FI", "FR", "DE", "GR",
        "HU", "IE", "IT", "LV", "LT", "LU",
        "MT", "NL", "PL", "PT", "RO", "SK",
        "SI", "ES", "SE", "GB"
    };

    public static final boolean hasFeatureG = StudioLib.getBuildConfig().featureG;
    /**
     * A SimpleDateFormat keeps mutable state, so threads must not format with this shared instance
     * at the same time.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public static final boolean hasFeatureF = StudioLib.getBuildConfig().featureF;
}
