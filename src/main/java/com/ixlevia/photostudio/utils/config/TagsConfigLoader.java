/*
 * Loads the tag list for the current content locale and publishes the tags with non-empty ids to
 * PackRepository. The tags locale is kept in step with the packs locale stored in the
 * remote-config preferences. A mismatch, or a locale broadcast, sets localeChanged, which forces a
 * refresh. The resolved locale feeds both the server URL and the file name, so resolving it can
 * itself update the stored tags locale. checkForUpdates gates the base class's update check on
 * needsUpdate, and openStream chooses between the downloaded file and bundled assets.
 */
package com.ixlevia.photostudio.utils.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlevia.photostudio.data.Tag;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.PackRepository;
import com.ixlevia.photostudio.utils.TimeUtils;

import app.context.StudioLib;

import prefs.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.RequestBody;

public class TagsConfigLoader extends BaseConfigLoader<TagsConfig> {

    /**
     * Fixed when the class loads: the pro build and the other build query different app-name path
     * segments.
     */
    private static final String SERVER_APP_NAME = AppConstants.isProVersion ? "photostudio" : "photostudio_test";

    /**
     * Set by the locale broadcast and by resolveLocale, read by needsUpdate, and cleared in
     * checkForUpdates.
     */
    private boolean localeChanged = false;

    public TagsConfigLoader() {
        super(new Gson());

        // The receiver only raises the flag; the refetch waits until the next checkForUpdates
        // call.
        StudioLib.registerLocaleReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localeChanged = true;
            }
        });
    }

    public static boolean hasTagName(Tag tag) {
        return !TextUtils.isEmpty(tag.getId());
    }

    /**
     * Same test as hasTagName; TagNonEmptyFilterAlt calls this one.
     */
    public static boolean hasTagNameAlt(Tag tag) {
        return !TextUtils.isEmpty(tag.getId());
    }

    /**
     * For example, with packs locale "de" and tags locale "en", this stores "de" as the tags
     * locale, sets localeChanged and returns "de". Because getUrl and getFileName both call it,
     * they can have this side effect too.
     */
    private String resolveLocale() {
        String result;

        if (isTagsLocaleOutdated()) {
            localeChanged = true;
            result = copyPacksLocaleToTags();
        } else {
            result = StudioLib.getRemoteConfig().getString("LAST_TAGS_CONFIG_LOCALE");
        }

        return result;
    }

    /**
     * Afterwards both stored locales are equal, so isTagsLocaleOutdated returns false until the
     * packs locale changes again.
     */
    private String copyPacksLocaleToTags() {
        PreferenceStore prefs = StudioLib.getRemoteConfig();
        String locale = prefs.getString("LAST_PACKS_CONFIG_LOCALE");
        prefs.setString("LAST_TAGS_CONFIG_LOCALE", locale);
        return locale;
    }

    @Override
    public void applyPacks() {
        // The cast is needed because the raw Predicate makes filter and collect untyped.
        PackRepository.getInstance().setItems((List<Tag>) config.getTags().stream()
                .filter(new TagNonEmptyFilter())
                .collect(Collectors.toList()));
    }

    @Override
    public void updateLastCheckTime() {
        StudioLib.getRemoteConfig().setLong("LAST_TIME_CHECK_TAGS_CONFIG", System.currentTimeMillis());
        // Besides stamping the check time, it republishes the same filtered tag list that
        // applyPacks sets.
        PackRepository.getInstance().setItems((List<Tag>) config.getTags().stream()
                .filter(new TagNonEmptyFilterAlt())
                .collect(Collectors.toList()));
    }

    @Override
    public InputStream openStream(boolean ignoreCache) throws IOException {
        InputStream is;

        Context appContext = StudioLib.getAppContext();
        // Bundled assets are read when the caller bypasses the cache or no downloaded copy exists.
        // Otherwise the app-private file with the same locale-based name is opened.
        if (ignoreCache || !isCacheAvailable()) {
            is = openAssetSafely(appContext, "tags_config/" + getFileName());
            if (is == null) {
                // Used when the locale has no bundled asset, falling back to
                // tags_config/tags_config_en.json. If that file is missing too, open throws
                // IOException to the caller.
                String locale = "en";
                String fileName = "tags_config/" + String.format(Locale.US, "tags_config_%s.json", locale);
                is = appContext.getAssets().open(fileName);
            }
        } else {
            is = appContext.openFileInput(getFileName());
        }

        return is;
    }

    @Override
    public TagsConfig createConfig(JsonObject jsonObject) {
        return new TagsConfig(gson, jsonObject);
    }

    public boolean isTagsLocaleOutdated() {
        PreferenceStore prefs = StudioLib.getRemoteConfig();
        // True whenever the two stored locale strings differ.
        return !prefs.getString("LAST_TAGS_CONFIG_LOCALE")
                .equals(prefs.getString("LAST_PACKS_CONFIG_LOCALE"));
    }

    public boolean needsUpdate() {
        boolean isOldEnough = TimeUtils.isOneDayPassed(StudioLib.getRemoteConfig().getLong("LAST_TIME_CHECK_TAGS_CONFIG"));
        // Any one of a forced update, a pending locale change or a day-old check time triggers a
        // refresh.
        return isForcedUpdate() || localeChanged || isOldEnough;
    }

    @Override
    public String getUrl() {
        // The app name and tags.php become path segments and the resolved locale becomes the
        // locale query parameter. Resolving can update the stored tags locale as a side effect.
        return Uri.parse("https://rconfig.example").buildUpon()
                .appendPath(SERVER_APP_NAME)
                .appendPath("tags.php")
                .appendQueryParameter("locale", resolveLocale())
                .toString();
    }

    @Override
    public RequestBody requestBody() {
        return null;
    }

    @Override
    public void checkForUpdates(ConfigLoader.LoadCallback callback) {
        if (needsUpdate()) {
            // The flag is cleared first and the stored tags locale synced, so later file names and
            // URLs use the new locale. Then load(false, null) runs before the base update check.
            if (localeChanged) {
                localeChanged = false;
                copyPacksLocaleToTags();
                load(false, null);
            }
            super.checkForUpdates(callback);
        } else {
            // Nothing is due, so the callback, if given, completes at once without any load.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    @Override
    public void resetCheckTime() {
        super.resetCheckTime();

        // Zeroes the stored tags check time in addition to the base reset, so the next needsUpdate
        // judges the day test from a stored time of zero.
        StudioLib.getRemoteConfig().setInt("LAST_TIME_CHECK_TAGS_CONFIG", 0);
    }

    @Override
    public String getFileName() {
        // For example, locale "fr" gives tags_config_fr.json. The same name is used for both the
        // asset lookup and the downloaded file.
        String locale = resolveLocale();
        return String.format(Locale.US, "tags_config_%s.json", locale);
    }

}
