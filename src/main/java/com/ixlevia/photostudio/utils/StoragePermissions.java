/*
 * Chooses which storage permission to ask for depending on whether scoped storage is in effect,
 * and requests it with request code 11000. When the permission is missing, showPermissionDialog
 * explains why and either retries through a callback or, when Android will not show the rationale,
 * opens the app's system settings page. The ensure methods skip the dialog and request straight
 * away, or hand off to a supplied callback.
 */
package com.ixlevia.photostudio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.ixlevia.posters.R;
import com.ixlevia.photostudio.visual.fragments.SimpleDialog;

import app.context.StudioLib;

public final class StoragePermissions {

    public interface PermissionCallback {
        void onRetry(Activity activity);
    }

    public static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(StudioLib.getAppContext(), getStoragePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Under scoped storage only read access is requested; otherwise write access is requested.
     */
    public static String getStoragePermission() {
        if (ScopedStorageUtils.isScopedStorage()) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /**
     * Scoped storage adds ACCESS_MEDIA_LOCATION, which is needed to read location metadata from
     * photos.
     */
    public static String[] getStoragePermissions() {
        if (ScopedStorageUtils.isScopedStorage()) {
            return new String[] { getStoragePermission(), Manifest.permission.ACCESS_MEDIA_LOCATION };
        } else {
            return new String[] { getStoragePermission() };
        }
    }

    private static void requestPermission(Activity activity) {
        // The settings intent in showPermissionDialog uses the same 11000 code, so both results
        // come back with it.
        activity.requestPermissions(getStoragePermissions(), 11000);
    }

    public static void requestPermissionWithDialog(Activity activity) {
        showPermissionDialog(activity, false, StoragePermissions::requestPermission);
    }

    public static void showPermissionDialog(final Activity activity, final boolean finishOnCancel, final PermissionCallback callback) {
        // Only one SimpleDialog is shown at a time; a second call while one is open does nothing.
        if (SimpleDialog.isShowing()) return;

        // Android returns false both before the first request and after the user chose not to be
        // asked again; in that case a retry cannot bring up the system prompt, so the positive
        // button sends the user to settings instead.
        final boolean showRationale = activity.shouldShowRequestPermissionRationale(getStoragePermission());

        SimpleDialog.newBuilder()
                .setTitle(R.string.title_permission_error)
                .setMessage(R.string.msg_storage_permission_required)
                .setPositiveButton(showRationale ? R.string.retry : R.string.settings)
                .setNegativeButton(R.string.cancel)
                .setCancelable(false)
                .build()
                .setButtonsListener(new SimpleDialog.ButtonsListener() {
                    @Override
                    public void onPositive() {
                        if (showRationale) {
                            if (callback != null) {
                                callback.onRetry(activity);
                            } else {
                                requestPermissionNow(activity);
                            }
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package:" URI selects this app's own details page in system
                            // settings.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, 11000);
                        }
                    }

                    @Override
                    public void onNegative() {
                        // With finishOnCancel set, declining closes the activity, for screens that
                        // cannot work without storage.
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                })
                .show(activity);
    }

    public static void ensureStoragePermission(Activity activity) {
        ensureStoragePermissionWith(activity, StoragePermissions::requestPermission);
    }

    /**
     * The current grant is not checked first, so a request or callback runs even when the
     * permission is already held; a null callback falls back to a direct request.
     */
    public static void ensureStoragePermissionWith(final Activity activity, final PermissionCallback callback) {
        if (callback != null) {
            callback.onRetry(activity);
        } else {
            requestPermission(activity);
        }
    }

    static void requestPermissionNow(Activity activity) {
        requestPermission(activity);
    }
}
