/*
 * Keeps an in-memory map of text masks keyed by id. The map is built once, when the eagerly
 * created singleton loads user masks and then default masks from two private SharedPreferences
 * files. If a mask's model file is missing during loading, its model is written through
 * CustomTextMaskCache. User masks in that state are left out of the map, while default masks are
 * kept either way. addUserMask and saveDefaultMask write new text to preferences and replace the
 * map entry, and addUserMask also raises the count published under CUSTOM_TEXT_MASK_NUM.
 */
package com.ixlevia.photostudio.utils;

import app.context.StudioLib;
import app.imagecache.CustomTextMaskCache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import model.TextMaskModel;
import model.ImageModel;

import com.ixlevia.photostudio.data.CustomTextMask;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// Default masks use ids from 9000 on, user masks use ids 10000..10025.
public final class CustomTextMaskManager {
    /**
     * Entry i holds the text of default mask 9000 + i, so default ids run from 9000 to 9007.
     */
    private static final String[] MASK_CHARS =  new String[] {"A", "B", "C", "D", "0", "1", "2", "3"};
    /**
     * This is not a compile-time constant, so it and MASK_CHARS must be initialized before
     * INSTANCE below, because the constructor reads it through load(). Its value is 9008, the
     * exclusive end of the default id loop.
     */
    private static final int DEFAULT_MASK_LIMIT = MASK_CHARS.length + 9000;
    private static final CustomTextMaskManager INSTANCE = new CustomTextMaskManager();
    /**
     * The field initializer runs before the constructor body, so load() starts from 10000 and can
     * only raise it.
     */
    private int nextUserMaskId = 10000;

    /**
     * Keeps insertion order, and a later put for the same id replaces the earlier mask.
     */
    private final Map<Integer, CustomTextMask> masks = new LinkedHashMap<>();

    private CustomTextMaskManager() {
        load();
    }

    private void loadDefaultMasks() {
        try {
            SharedPreferences sharedPreferences = StudioLib.getAppContext().getSharedPreferences("DEFAULT_MASK", Context.MODE_PRIVATE);

            // Each default id is added even when no text is stored for it; the mask is then built
            // with null text. Any exception ends the loop silently and keeps the masks added so
            // far.
            for (int i = 9000; i < DEFAULT_MASK_LIMIT; i++) {
                CustomTextMask mask = new CustomTextMask(i, sharedPreferences.getString(String.valueOf(i), null));
                putMask(mask);

                String path = mask.getFilePath();
                if (path == null || !new File(path).exists()) {
                    saveMaskModel(mask);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void loadUserMasks() {
        try {
            SharedPreferences sharedPreferences = StudioLib.getAppContext().getSharedPreferences("USER_MASK", Context.MODE_PRIVATE);
            int userMasksCount = 0;
            // Only masks whose file exists are kept. The next id follows the highest surviving id.
            // For example, surviving masks at 10001 and 10004 give 10005.
            for (int i = 10025; i >= 10000; i--) {
                // Each id from 10025 down to 10000 is checked, whether or not text was ever stored
                // for it.
                CustomTextMask mask = new CustomTextMask(i, sharedPreferences.getString(String.valueOf(i), null));

                String maskPath = mask.getFilePath();
                if (maskPath == null || !new File(maskPath).exists()) {
                    saveMaskModel(mask);
                } else {
                    putMask(mask);
                    nextUserMaskId = Math.max(nextUserMaskId, i + 1);
                    userMasksCount++;
                }
            }
            // The published count covers only surviving masks, so the example above publishes 2.
            StudioLib.getRemoteConfig().putInt("CUSTOM_TEXT_MASK_NUM", userMasksCount);
        } catch (Exception ignored) {
        }
    }

    @Nullable
    public static String getDefaultMaskText(int maskIndex) {
        // For example, 9004 gives index 4 and the text "0", while 9008 and 8999 fall outside and
        // give null.
        int textMaskIndex = maskIndex - 9000;
        if (textMaskIndex >= 0 && textMaskIndex < MASK_CHARS.length) {
            return MASK_CHARS[textMaskIndex];
        }
        return null;
    }

    public static CustomTextMaskManager getInstance() {
        return INSTANCE;
    }

    private void load() {
        // Both loaders fill the same map with non-overlapping id ranges, so this order does not
        // change which masks end up stored.
        loadUserMasks();
        loadDefaultMasks();
    }

    public static boolean isDefaultMaskId(int id) {
        return id >= 9000;
    }

    public static boolean isUserMaskId(int id) {
        return id >= 10000 && id <= 10025;
    }

    private void updateMaskModel(int maskId) {
        CustomTextMask mask = getMask(maskId);
        ImageModel model;
        if (mask != null) {
            model = mask.getModel();
        } else {
            // When no mask is registered, a fresh model for the bare id is cached instead.
            model = new TextMaskModel(maskId);
        }
        CustomTextMaskCache.obtain().cacheAndPersist(model);
    }

    private static void saveMaskModel(CustomTextMask mask) {
        if (mask != null) {
            CustomTextMaskCache.obtain().cacheAndPersist(mask.getModel());
        }
    }

    public void putMask(CustomTextMask mask) {
        masks.put(mask.getId(), mask);
    }

    public int addUserMask(final String text) {
        // Once the next id reaches 10025 it restarts at 10000, so a new mask then takes that id
        // and its text replaces whatever was stored under the same key.
        if (nextUserMaskId >= 10025) {
            nextUserMaskId = 10000;
        }
        SharedPreferences sharedPreferences = StudioLib.getAppContext().getSharedPreferences("USER_MASK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(String.valueOf(nextUserMaskId), text);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        // The count is read back and raised by one on every call, including when an id is reused.
        int userMasksCount = StudioLib.getRemoteConfig().getInt("CUSTOM_TEXT_MASK_NUM");;
        userMasksCount = userMasksCount + 1;
        StudioLib.getRemoteConfig().putInt("CUSTOM_TEXT_MASK_NUM", userMasksCount);
        CustomTextMask maskModel = new CustomTextMask(nextUserMaskId, text);
        putMask(maskModel);
        // This runs after putMask, so updateMaskModel finds the new mask and caches that mask's
        // own model.
        updateMaskModel(nextUserMaskId);
        // Returns the id just used and then advances it: if the next id is 10003, the text is
        // saved under "10003", 10003 is returned, and the next call uses 10004.
        return nextUserMaskId++;
    }

    @Nullable
    public CustomTextMask getMask(int maskId) {
        return masks.get(maskId);
    }

    public void saveDefaultMask(int maskId, String text) {
        SharedPreferences sharedPreferences = StudioLib.getAppContext().
                getSharedPreferences("DEFAULT_MASK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(String.valueOf(maskId), text);
        editor.apply();
        CustomTextMask maskModel = new CustomTextMask(maskId, text);
        // Replaces any mask already registered under this id.
        putMask(maskModel);
    }
}
