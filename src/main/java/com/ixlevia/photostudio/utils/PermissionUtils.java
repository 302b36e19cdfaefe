package com.ixlevia.photostudio.utils;

import android.content.Context;

/**
 * Runtime permission checks; StudioLib hands it the application context at start.
 */
public final class PermissionUtils {
    private static Context appContext;

    private PermissionUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
