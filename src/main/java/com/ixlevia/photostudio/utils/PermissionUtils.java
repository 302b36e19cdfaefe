package com.ixlevia.photostudio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Map;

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

    /**
     * The permissions that open the user's photos and videos: the media permissions from Android
     * 13, the external storage ones before.
     */
    public static final class StoragePermissions {
        private final String[] permissions;

        StoragePermissions(String... permissions) {
            this.permissions = permissions;
        }

        public String[] getPermissions() {
            return permissions;
        }

        /**
         * What a request asks for: from Android 14 the user may also grant selected photos only.
         */
        public String[] getRequiredPermissions() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return permissions;
            }
            String[] result = Arrays.copyOf(permissions, permissions.length + 1);
            result[permissions.length] = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
            return result;
        }

        /**
         * Every permission is granted, or from Android 14 the selected photos are.
         */
        public boolean isGranted(@NonNull Context context) {
            for (String permission : permissions) {
                if (!MediaPermissionUtils.isGranted(context, permission)) {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            && MediaPermissionUtils.isGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                }
            }
            return true;
        }

        public boolean areGranted(@NonNull Map<String, Boolean> grantMap) {
            return MediaPermissionUtils.isGrantedFromMap(this, grantMap);
        }

        public boolean shouldShowPermissionDialog(@NonNull ComponentActivity activity) {
            return MediaPermissionUtils.shouldShowRationale(this, activity);
        }
    }

    public static StoragePermissions getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new StoragePermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }
        return new StoragePermissions(com.ixlevia.photostudio.utils.StoragePermissions.getStoragePermissions());
    }

    public static String[] getRequiredPermissions() {
        return getStoragePermissions().getRequiredPermissions();
    }

    public static boolean hasStorageAccess() {
        return getStoragePermissions().isGranted(appContext);
    }

    public static boolean isGranted() {
        return hasStorageAccess();
    }

    public static boolean hasStoragePermission() {
        return hasStorageAccess();
    }

    public static boolean hasStoragePermission(@NonNull Context context) {
        return getStoragePermissions().isGranted(context);
    }

    public static boolean hasStoragePermissions(@NonNull Context context) {
        return hasStoragePermission(context);
    }

    /**
     * Only the photos the user selected are readable (Android 14 and later).
     */
    public static boolean hasPartialMediaAccess(@NonNull Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && MediaPermissionUtils.isGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                && !MediaPermissionUtils.isGranted(context, Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static boolean shouldShowPermissionRationale(@NonNull ComponentActivity activity) {
        return getStoragePermissions().shouldShowPermissionDialog(activity);
    }

    /**
     * The write permission that saving to shared storage needs before Android 10.
     */
    public static boolean isStoragePermissionGranted() {
        return com.ixlevia.photostudio.utils.StoragePermissions.hasStoragePermission();
    }

    /**
     * Refused once before: the user is told why before the request is made again.
     */
    public static boolean isStorageDenied(@NonNull Activity activity) {
        return activity.shouldShowRequestPermissionRationale(com.ixlevia.photostudio.utils.StoragePermissions.getStoragePermission());
    }

    public static boolean hasManageExternalStorage(@NonNull Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }
}
