package com.ixlevia.photostudio.utils;

import android.os.Build;

/**
 * The platform levels the app's code paths depend on.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Android 9 and later: text layouts use fallback line spacing, and networks report the
     * suspended state.
     */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean supportsSuspendedState() {
        return isNewApi();
    }

    public static boolean isQOrHigher() {
        return ScopedStorageUtils.isScopedStorage();
    }

    /**
     * Under scoped storage another app reads a file only through a content URI, and the app's own
     * storage needs no permission.
     */
    public static boolean isContentUriPreferred() {
        return ScopedStorageUtils.isScopedStorage();
    }

    public static boolean isStorageAvailable() {
        return ScopedStorageUtils.isScopedStorage();
    }
}
