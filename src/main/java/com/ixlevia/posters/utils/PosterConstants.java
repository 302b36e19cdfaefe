/*
 * Holds static constants for the posters app and one remote-config check. The fields are final,
 * but the arrays behind them can still be written.
 */
package com.ixlevia.posters.utils;

import com.ixlevia.photostudio.utils.config.FeatureState;

import java.util.Arrays;
import java.util.Collections;

import app.context.StudioLib;
import java.util.List;

public final class PosterConstants {
    /**
     * Evaluates to "posters_android"; toLowerCase here uses the default locale.
     */
    public static final String appPrefix = "posters_" + "Android".toLowerCase();

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> styleNames = Arrays.asList(
        "go green/ save nature",
        "insta_post_photogrid_text",
        "insta_story_video_styles",
        "insta_storyGrid",
        "simple_styleLight",
        "insta_postPhoto grid",
        "simple_styleDark",
        "insta_story_photo_text",
        "insta_post_photo_text",
        "insta_post_photogrid_text",
        "insta_postGrid",
        "insta_storyPhoto grid",
        "insta_post_video_styles",
        "simple_style_simple_christmas"
    );

    /**
     * Ordered from largest to smallest.
     */
    public static final float[] cropScales = { 6f, 5f, 4f, 3f, 2f };

    public static final int[] fpsOptions = { 30, 60 };

    /**
     * Ids of tags left out of the picture search's predefined tags.
     */
    public static final List<String> REMOVABLE_PIXABAY_TAGS = Collections.emptyList();

    public static final FeatureState defaultConfig = FeatureState.DISABLED;

    /**
     * Style previews are generated and copied from the data folders in developer mode only.
     */
    public static boolean isStylePreviewGenerationEnabled() {
        // Read on each call, so a change to DEVELOPERS_MODE in remote config takes effect without
        // rebuilding anything.
        return StudioLib.getRemoteConfig().getBoolean("DEVELOPERS_MODE");
    }
}
