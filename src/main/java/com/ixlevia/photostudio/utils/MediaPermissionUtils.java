package com.ixlevia.photostudio.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import java.util.Map;

public final class MediaPermissionUtils {

    /**
     * Checks the grant results in {@code grantMap}. If not every storage permission was granted,
     * on Android 14+ the result is whether {@code READ_MEDIA_VISUAL_USER_SELECTED} was granted.
     *
     * @param perms     the storage permissions to verify
     * @param grantMap  map from permission to its grant result
     * @return {@code true} if all permissions are granted in {@code grantMap}, or, on Android 14+,
     * if {@code READ_MEDIA_VISUAL_USER_SELECTED} is granted there
     */
    public static boolean isGrantedFromMap(final PermissionUtils.StoragePermissions perms, @NonNull Map<String, Boolean> grantMap) {
        // Keys missing from the map count as not granted. An empty permission array makes allMatch
        // true.
        boolean granted = Arrays.stream(perms.getPermissions()).allMatch(new PermissionMapPredicate(grantMap));

        // On Android 14+, a grant of only READ_MEDIA_VISUAL_USER_SELECTED is still accepted.
        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return Boolean.TRUE.equals(grantMap.get(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
        }

        return granted;
    }

    /**
     * Check whether permissions are granted.
     *
     * @param perms   permissions to check
     * @param context context used for permission checks
     * @return {@code true} if every permission matches {@code GrantedPredicate}, or, on Android 14+,
     * if {@code READ_MEDIA_VISUAL_USER_SELECTED} is granted; else {@code false}
     */
    public static boolean isGrantedOrLimited(final PermissionUtils.StoragePermissions perms, @NonNull final Context context) {
        // With an empty permission array allMatch is true, so the result is true.
        boolean granted = Arrays.stream(perms.getPermissions()).allMatch(p -> isGranted(context, p));

        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return isGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        return granted;
    }

    /**
     * Determine if only the limited access option applies on Android 14+.
     *
     * @param perms   permissions to check
     * @param context context used for permission checks
     * @return {@code true} if no permission matches {@code GrantedPredicate} and, on Android 14+,
     * {@code READ_MEDIA_VISUAL_USER_SELECTED} is granted
     */
    public static boolean isLimitedAccessOnly(final PermissionUtils.StoragePermissions perms, @NonNull final Context context) {
        // An empty permission array makes noneMatch true.
        boolean allDenied = Arrays.stream(perms.getPermissions()).noneMatch(p -> isGranted(context, p));
        // The SDK check short-circuits, so below Android 14 this is always false without querying
        // the permission.
        return allDenied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    /**
     * Determine if a rationale for permissions should be displayed.
     *
     * @param perms    permissions to check
     * @param activity activity used for rationale checks
     * @return {@code true} if no permission matches {@code RationalePredicate} and, on Android 14+,
     * a rationale should be shown for {@code READ_MEDIA_VISUAL_USER_SELECTED}
     */
    public static boolean shouldShowRationale(final PermissionUtils.StoragePermissions perms, @NonNull final ComponentActivity activity) {
        // An empty permission array makes noneMatch true.
        boolean denied = Arrays.stream(perms.getPermissions()).noneMatch(activity::shouldShowRequestPermissionRationale);

        return denied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    /**
     * An absent key and a null value both give false. Boolean.TRUE.equals avoids unboxing null.
     */
    public static boolean isTrueInMap(Map<String, Boolean> map, String permission) {
        Boolean result = map.get(permission);
        return Boolean.TRUE.equals(result);
    }


    public static boolean isDenied(Context context, String p) {
        // checkSelfPermission returns only GRANTED or DENIED, so this is the inverse of isGranted.
        return ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_DENIED;
    }

    public static boolean isGranted(Context context, String p) {
        return ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
    }

}
