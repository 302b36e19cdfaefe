/*
 * Extends the inherited defaults with this app's own key/value settings. getDefaultValues takes
 * the list from DefaultConfig and appends each pair after the inherited ones, so that list must
 * accept additions. Every value is a string, so numbers, flags and colors are written as text and
 * must be parsed by whoever reads them. Most entries are constants, but two are computed each time
 * the method runs.
 */
package com.ixlevia.posters.utils;

import android.graphics.Color;
import android.util.Pair;

import java.util.List;

import config.DefaultConfig;

public class PostersDefaultConfig extends DefaultConfig {
	@Override
	public List<Pair<String, String>> getDefaultValues() {
		// Pairs are added straight to the list that super returned, so the caller gets one list
		// with the inherited pairs first and these after.
		List<Pair<String, String>> values = super.getDefaultValues();

		values.add(Pair.create("OUTPUT_QUALITY", "2"));

		values.add(Pair.create("USE_IAP", "1"));
		values.add(Pair.create("SAVE_ON_SDCARD2", "1"));

		values.add(Pair.create("ALTERNATIVE_CDN_URLS3", "4"));
		values.add(Pair.create("UPDATE_CONFIG_INTERVAL", "3600000"));
		values.add(Pair.create("LAST_TIME_CHECK_CONFIG", "0"));

		values.add(Pair.create("IS_PUSH_ENABLED", "1"));
		values.add(Pair.create("PUSH_WITH_VERSION_CAME", "0"));
		values.add(Pair.create("PUSH_APP_VERSION", "0"));
		values.add(Pair.create("PUSH_VERSION", ""));
		values.add(Pair.create("PUSH_FOR_VERSION_OPENED", "0"));

		values.add(Pair.create("LAST_TIME_WHATS_NEW_UPDATED", "0"));
        values.add(Pair.create("EMPTY_CATEGORY_SET", ""));

		values.add(Pair.create("HELP_START_SCREEN", "1"));
		values.add(Pair.create("HELP_CUSTOM_STYLE", "1"));
		values.add(Pair.create("HELP_WATERMARK_SCREEN", "1"));

		values.add(Pair.create("HELP_AUTO_FILL", "1"));
		values.add(Pair.create("HELP_FILES_DESIGN", "1"));
		values.add(Pair.create("HELP_FONTS", "1"));
		values.add(Pair.create("HELP_AUDIO", "1"));
		values.add(Pair.create("HELP_ALIGNING", "1"));
		values.add(Pair.create("HELP_TEXT", "1"));
		values.add(Pair.create("HELP_LAYERS_ORDER", "1"));

		values.add(Pair.create("CONFIG_VERSION", "-1"));

        values.add(Pair.create("SHOW_REVIEW_ALERT", "1"));
        values.add(Pair.create("FIRST_TIME_SHOW_REVIEW_ALERT", "0"));

		values.add(Pair.create("DONT_SHOW_UPDATE_DIALOG", "0"));
		// The int literal 94 is turned into the string "94" to match the other numeric values
		// stored as text.
		values.add(Pair.create("APP_VERSION", String.valueOf(94)));
		values.add(Pair.create("SHOW_NEW_ANIMATION_BUTTON", "1"));

		values.add(Pair.create("VIDEO_QUALITY_V2", "1"));
		values.add(Pair.create("PHOTO_QUALITY_V2", "1"));

		// The four animation durations share one value. The gaps between pages and between layers
		// are set on their own, with the page gap twice the others (800 against 400).
		values.add(Pair.create("FADE_IN_ANIMATION_DURATION", "400"));
		values.add(Pair.create("SCALE_IN_ANIMATION_DURATION", "400"));
		values.add(Pair.create("MOVE_ANIMATION_DURATION", "400"));
		values.add(Pair.create("BLIND_ANIMATION_DURATION", "400"));

		values.add(Pair.create("BETWEEN_PAGES_DURATION", "800"));
		values.add(Pair.create("BETWEEN_LAYERS_DURATION", "400"));

		values.add(Pair.create("SHOW_ATTACHING_DIALOG", "1"));

		values.add(Pair.create("STATISTIC_PREFIX", "app_posters_v2_"));

		values.add(Pair.create("DISPLAY_GRID", "1"));
        values.add(Pair.create("LAST_CONFIG_LOCALE", ""));

        // Color.parseColor returns a packed ARGB int with full alpha, here 0xFFDFDFDF, which
        // String.valueOf writes as the signed decimal "-2105377". A reader therefore needs a
        // signed decimal parse such as Integer.parseInt to recover the color, not a hex parse.
        values.add(Pair.create("NEW_STYLE_COLOR", String.valueOf(Color.parseColor("#dfdfdf"))));
        values.add(Pair.create("NEW_STYLE_TEXTURE", "-1"));
        values.add(Pair.create("NEW_STYLE_PARENT_STYLE", "-1"));

        values.add(Pair.create("SUBSCRIPTIONS_REMINDER_LAST_TIME", "0"));

        values.add(Pair.create("first_start", "1"));
        values.add(Pair.create("first_save", "1"));
        values.add(Pair.create("RESET_DEFAULT_SAVE_PATH", "1"));

        values.add(Pair.create("LAST_TIME_GROUPS_UPDATED", "0"));
        values.add(Pair.create("PREV_CONFIG_VERSION", "-1"));
        values.add(Pair.create("EXPORTED_STYLES_FOLDER_URI", ""));

        values.add(Pair.create("CLIP_DURATION", "1"));
        values.add(Pair.create("CLIP_QUALITY", "1"));

        values.add(Pair.create("CHECK_SUPPORTED_VIDEO_QUALITY", "1"));
        values.add(Pair.create("SHOW_VIDEO_SIZE_WARNING", "1"));
        values.add(Pair.create("CHECK_SUPPORTED_VIDEO_BUILD_METHOD", "1"));
        values.add(Pair.create("USE_LOW_RAM_VIDEO_BUILD_METHOD", "0"));
        values.add(Pair.create("LOG_FULL_SCREEN_BANNERS_STATS", "0"));

        // The clock is read each time getDefaultValues runs, so this default is the moment of that
        // call rather than a fixed value, and two calls can give different times.
        values.add(Pair.create("START_APP_TIME", String.valueOf(System.currentTimeMillis())));

        values.add(Pair.create("AD_NETWORK_INDEX", "1"));


		return values;
	}
}
