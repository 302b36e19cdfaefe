/*
 * Holds user-picked colors in two static lists that are kept parallel, so each index holds a color
 * and its strip color together. The lists are saved as a JSON array of COLOR/COLOR_STRIP objects
 * under the key CUSTOM_COLORS. getColors must run before any write, because it assigns the
 * preferences field that saveToPreferences uses. On first load it moves the legacy
 * DROPPER_SLOT_COLOR_i remote-config entries into the JSON store. Every change goes through
 * putColor or removeColor, which save straight away.
 */
package com.ixlevia.photostudio.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.context.StudioLib;
import prefs.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomColorsStore {

    public static ArrayList<Integer> colors = new ArrayList<>();
    public static ArrayList<Integer> stripColors = new ArrayList<>();
    private static SharedPreferences preferences;

    /**
     * Only colors are compared, never strip colors. A match returns its index; for example,
     * finding blue in [red, blue] gives 1. With no match, the pair is put at the front and -1 is
     * returned, so finding green turns the list into [green, red, blue] and returns -1.
     */
    public static int findColorIndex(int newColor, int newStripColor) {
        int index = -1;

        for (int i = 0; i < getCount(); i++) {
            if (colors.get(i) == newColor) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            putColor(index, newColor, newStripColor);
        }

        return index;
    }

    /**
     * slot must be an existing index, or -1 to put the pair at the front.
     */
    public static void saveColor(int slot, int newColor, int newStripColor) {
        putColor(slot, newColor, newStripColor);
    }

    public static int getColor(int index) {
        return colors.get(index);
    }

    public static int getStripColor(int index) {
        return stripColors.get(index);
    }

    public static ArrayList<Integer> getColors() {
        // Lists that are already loaded are returned as they are; an empty store is read again
        // from preferences on each call.
        if (!colors.isEmpty()) {
            return colors;
        }

        preferences = StudioLib.getAppContext().getSharedPreferences("CUSTOM_COLORS", 0);
        // On the call where migration runs, its result is returned and the JSON store is not read.
        if (migrateLegacyColors()) {
            return colors;
        }

        String customColors = preferences.getString("CUSTOM_COLORS", "");
        if (!customColors.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(customColors);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    colors.add(jsonObject.getInt("COLOR"));
                    stripColors.add(jsonObject.getInt("COLOR_STRIP"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return colors;
    }

    private static int getCount() {
        int size = colors.size();
        // At most 255 entries are looked up or saved; any entries beyond that stay in memory only.
        if (size > 255) {
            size = 255;
        }
        return size;
    }

    private static boolean migrateLegacyColors() {
        PreferenceStore remoteConfig = StudioLib.getRemoteConfig();
        String isMigrate = remoteConfig.getString("DROPPER_SLOT_COLOR", "0");

        // Runs once, guarded by the flag value "1" in remote config. Every found slot is inserted
        // at index 0 because newIndex never changes, so the order is reversed: slots 2 and 5 give
        // [slot 5, slot 2].
        if (!isMigrate.equals("1")) {
            int newIndex = 0;

            for (int i = 0; i < 255; i++) {
                String  color = remoteConfig.getString("DROPPER_SLOT_COLOR_" + i, "0");
                if (!TextUtils.isEmpty(color) && !"0".equals(color)) {
                    String stripColor = remoteConfig.getString("DROPPER_SLOT_STRIP_COLOR_" + i, "0");
                    // A missing or "0" strip color is stored as 0, so the two lists stay in step.
                    if (!TextUtils.isEmpty(stripColor) && !"0".equals(stripColor)) {
                        stripColors.add(newIndex, Integer.parseInt(stripColor));
                    } else {
                        stripColors.add(newIndex, 0);
                    }
                    colors.add(newIndex, Integer.parseInt(color)) ;
                }
            }

            // Legacy keys are removed only after the lists have been saved. The flag below is set
            // even when no colors were found.
            if (!colors.isEmpty()) {
                saveToPreferences();
                for (int i = 0; i < 255; i++) {
                    remoteConfig.removeKey("DROPPER_SLOT_COLOR_" + i);
                    remoteConfig.removeKey("DROPPER_SLOT_STRIP_COLOR_" + i);
                }
            }

            remoteConfig.setString("DROPPER_SLOT_COLOR", "1");
            return true;
        }

        return false;
    }

    public static void removeColor(int position) {
        if (position < 0 || position >= colors.size()) {
            return;
        }

        // Both lists are cut at the same position so the pairs stay aligned.
        colors.remove(position);
        stripColors.remove(position);
        saveToPreferences();
    }

    private static void saveToPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray result = new JSONArray();

        try {
            for (int i = 0; i < getCount(); i++) {
                JSONObject prop = new JSONObject();
                prop.put("COLOR", colors.get(i));
                prop.put("COLOR_STRIP", stripColors.get(i));
                result.put(prop);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("CUSTOM_COLORS", result.toString());
        // apply writes asynchronously, while the in-memory lists are already updated.
        editor.apply();
    }

    private static void putColor(int slot, int newColor, int newStripColor) {
        // -1 puts the pair at the front; any other slot replaces an existing entry and must be in
        // range.
        if (slot == -1) {
            colors.add(0, newColor);
            stripColors.add(0, newStripColor);
        } else {
            colors.set(slot, newColor);
            stripColors.set(slot, newStripColor);
        }
        saveToPreferences();
    }
}
