/*
 * Returns a persistent id stored as "UID" in the remote config store, creating it from the current
 * time in milliseconds when it is null or empty.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import prefs.PreferenceStore;

import app.context.StudioLib;

public class UidHelper {
    public static String getOrCreateUid(Context context) {
        PreferenceStore preferences = StudioLib.getRemoteConfig();
        String uid = preferences.getString("UID");

        if (uid == null || uid.equals("")) {
            uid = String.valueOf(System.currentTimeMillis());
            preferences.putString("UID", uid);
        }

        return uid;
    }
}
