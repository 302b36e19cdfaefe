/*
 * Supplies default preference values by taking the list from DefaultPreferenceConfig and appending
 * key and value pairs, all as strings. Flags are written as "1" or "0", and numbers as decimal
 * text built by String.valueOf or written out literally. The list returned by super.getAll() must
 * be mutable, because add is called on it directly and an unmodifiable list would throw
 * UnsupportedOperationException.
 */
package com.ixlevia.posters.utils;

import android.graphics.Color;
import android.util.Pair;

import java.util.List;

import prefs.DefaultPreferenceConfig;

public class PosterConfigDefaults extends DefaultPreferenceConfig {
    @Override
    public List<Pair<String, String>> getAll() {
        // Keys already in the base list are not looked for. A key repeated here is added as a
        // second pair with the same key; the first is not replaced.
        List<Pair<String, String>> defaults = super.getAll();
        defaults.add(Pair.create("OUTPUT_QUALITY", "2"));

        defaults.add(Pair.create("USE_IAP", "1"));

        defaults.add(Pair.create("SAVE_ON_SDCARD2", "1"));

        defaults.add(Pair.create("ALTERNATIVE_CDN_URLS3", "4"));

        defaults.add(Pair.create("UPDATE_CONFIG_INTERVAL", "3600000"));
        defaults.add(Pair.create("LAST_TIME_CHECK_CONFIG", "0"));

        defaults.add(Pair.create("IS_PUSH_ENABLED", "1"));
        defaults.add(Pair.create("PUSH_WITH_VERSION_CAME", "0"));
        defaults.add(Pair.create("PUSH_APP_VERSION", "0"));
        defaults.add(Pair.create("PUSH_VERSION", ""));
        defaults.add(Pair.create("PUSH_FOR_VERSION_OPENED", "0"));

        defaults.add(Pair.create("LAST_TIME_WHATS_NEW_UPDATED", "0"));

        defaults.add(Pair.create("EMPTY_CATEGORY_SET", ""));

        defaults.add(Pair.create("HELP_START_SCREEN", "1"));
        defaults.add(Pair.create("HELP_CUSTOM_STYLE", "1"));
        defaults.add(Pair.create("HELP_WATERMARK_SCREEN", "1"));
        defaults.add(Pair.create("HELP_AUTO_FILL", "1"));
        defaults.add(Pair.create("HELP_FILES_DESIGN", "1"));
        defaults.add(Pair.create("HELP_FAVORITES_LONG_CLICK_1", "1"));
        defaults.add(Pair.create("HELP_FAVORITES_LONG_CLICK_2", "1"));
        defaults.add(Pair.create("HELP_FAVORITES_LONG_CLICK_3", "1"));
        defaults.add(Pair.create("HELP_FAVORITES_LONG_CLICK_4", "1"));
        defaults.add(Pair.create("HELP_FONTS", "1"));
        defaults.add(Pair.create("HELP_AUDIO", "1"));
        defaults.add(Pair.create("HELP_ALIGNING", "1"));
        defaults.add(Pair.create("HELP_TEXT", "1"));
        defaults.add(Pair.create("HELP_LAYERS_ORDER", "1"));
        defaults.add(Pair.create("HELP_STYLE_NEXT_PAGE", "1"));
        defaults.add(Pair.create("HELP_PHOTO_SETTINGS_GALLERY", "1"));
        defaults.add(Pair.create("HELP_PHOTO_SETTINGS_TUNE", "1"));
        defaults.add(Pair.create("HELP_PHOTO_SETTINGS_FILTERS", "1"));

        defaults.add(Pair.create("CONFIG_VERSION", "-1"));

        defaults.add(Pair.create("SHOW_REVIEW_ALERT", "1"));
        defaults.add(Pair.create("FIRST_TIME_SHOW_REVIEW_ALERT", "0"));

        defaults.add(Pair.create("DONT_SHOW_UPDATE_DIALOG", "0"));

        defaults.add(Pair.create("APP_VERSION", String.valueOf(208)));

        defaults.add(Pair.create("SHOW_NEW_ANIMATION_BUTTON", "1"));

        defaults.add(Pair.create("VIDEO_QUALITY_V2", "1"));
        defaults.add(Pair.create("PHOTO_QUALITY_V2", "1"));

        defaults.add(Pair.create("COLOR_THEME", "0"));

        defaults.add(Pair.create("FADE_IN_ANIMATION_DURATION", "400"));
        defaults.add(Pair.create("SCALE_IN_ANIMATION_DURATION", "400"));
        defaults.add(Pair.create("MOVE_ANIMATION_DURATION", "400"));
        defaults.add(Pair.create("BLIND_ANIMATION_DURATION", "400"));
        defaults.add(Pair.create("BETWEEN_PAGES_DURATION", "800"));
        defaults.add(Pair.create("BETWEEN_LAYERS_DURATION", "400"));

        defaults.add(Pair.create("SHOW_ATTACHING_DIALOG", "1"));

        defaults.add(Pair.create("STATISTIC_PREFIX", "app_posters_v2_"));

        defaults.add(Pair.create("DISPLAY_GRID", "1"));

        defaults.add(Pair.create("LAST_CONFIG_LOCALE", ""));

        // Color.parseColor returns a packed ARGB int with alpha 0xFF for a six-digit hex string.
        // So "#dfdfdf" becomes 0xFFDFDFDF and is stored as "-2105377".
        defaults.add(Pair.create("NEW_STYLE_COLOR", String.valueOf(Color.parseColor("#dfdfdf"))));
        defaults.add(Pair.create("NEW_STYLE_TEXTURE", String.valueOf(-1)));
        defaults.add(Pair.create("NEW_STYLE_PARENT_STYLE", String.valueOf(-1)));

        // A stored 0 is the unset value that SubscriptionReminder looks for; its first check
        // replaces it with the current time.
        defaults.add(Pair.create("SUBSCRIPTIONS_REMINDER_LAST_TIME", "0"));

        defaults.add(Pair.create("first_start", "1"));
        defaults.add(Pair.create("first_save", "1"));

        defaults.add(Pair.create("RESET_DEFAULT_SAVE_PATH", "1"));

        defaults.add(Pair.create("LAST_TIME_GROUPS_UPDATED", "0"));

        defaults.add(Pair.create("PREV_CONFIG_VERSION", "-1"));

        defaults.add(Pair.create("EXPORTED_STYLES_FOLDER_URI", ""));

        defaults.add(Pair.create("CLIP_DURATION", "1"));
        defaults.add(Pair.create("CLIP_QUALITY", "1"));

        defaults.add(Pair.create("CHECK_SUPPORTED_VIDEO_QUALITY", "1"));

        defaults.add(Pair.create("SHOW_VIDEO_SIZE_WARNING", "1"));

        defaults.add(Pair.create("CHECK_SUPPORTED_VIDEO_BUILD_METHOD", "1"));

        defaults.add(Pair.create("USE_LOW_RAM_VIDEO_BUILD_METHOD", "0"));

        defaults.add(Pair.create("LOG_FULL_SCREEN_BANNERS_STATS", "0"));
        // Evaluated on every getAll call, so this default is the time of that call, not a fixed
        // value.
        defaults.add(Pair.create("START_APP_TIME", String.valueOf(System.currentTimeMillis())));

        defaults.add(Pair.create("AD_NETWORK_INDEX", "1"));

        defaults.add(Pair.create("AUTO_SAVE_PROJECT", "1"));

        // String.valueOf(4f) yields "4.0", so this default has a decimal point while
        // PHOTO_BOOK_FPS is "30".
        defaults.add(Pair.create("PHOTO_BOOK_SPEED", String.valueOf(4f)));
        defaults.add(Pair.create("PHOTO_BOOK_FPS", String.valueOf(30)));

        defaults.add(Pair.create("CLIP_DURATION_SETTING", String.valueOf(10)));

        defaults.add(Pair.create("LAST_SELECTED_FILL_COLOR", ""));

        defaults.add(Pair.create("IS_ADS_SOUND_ENABLED", "1"));

        defaults.add(Pair.create("SHOW_CENTERING_LINES", "1"));

        // The list object from the base class is returned, with these pairs after its own entries.
        return defaults;
    }
}
