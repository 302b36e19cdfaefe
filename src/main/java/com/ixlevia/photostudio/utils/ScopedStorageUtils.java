package com.ixlevia.photostudio.utils;

import android.os.Build;

/**
 * Scoped storage (Android 10 and later): other apps' files are reached through the MediaStore and
 * content URIs, and reading media needs no write permission.
 */
public final class ScopedStorageUtils {
    private ScopedStorageUtils() {
    }

    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
