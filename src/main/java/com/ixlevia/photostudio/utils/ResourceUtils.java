package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.ixlevia.photostudio.data.PhotoPath;

import java.io.File;
import java.util.Locale;

import app.context.StudioLib;

/**
 * Theme, locale, network and file-name helpers.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The color a theme attribute resolves to in the context's theme, 0 when it resolves to none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0 && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    public static int getThemeAttributeValue(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static boolean isLayoutRtl() {
        Configuration configuration = StudioLib.getAppContext().getResources().getConfiguration();
        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The key the licence name is decrypted with. This build holds none, so the licence name
     * decrypts to nothing and purchases stay unverified.
     */
    public static String getEncodedValue() {
        return "";
    }

    /**
     * The app resource of that name and type ("string", "drawable"...), 0 when there is none.
     */
    public static int getResourceId(String name, String type) {
        Context context = StudioLib.getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Keeps the activity in the orientation it has now.
     */
    public static void lockOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static boolean containsRect(Rect outer, Rect inner) {
        return outer.contains(inner);
    }

    /**
     * "/a/b/photo.jpg" gives "/a/b".
     */
    public static String getDirectoryPath(String path) {
        String parent = new File(path).getParent();
        return parent == null ? "" : parent;
    }

    /**
     * "/a/b/photo.jpg" gives "photo.jpg".
     */
    public static String getFileNameWithExt(String path) {
        return new File(path).getName();
    }

    /**
     * "/a/b/photo.jpg" gives "photo".
     */
    public static String getFileName(String path) {
        String name = getFileNameWithExt(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the path, else the one of its type as the content resolver reports it.
     */
    public static String getPhotoExtension(Context context, String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(ext) && path != null && path.startsWith("content:")) {
            String type = context.getContentResolver().getType(android.net.Uri.parse(path));
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        return ext == null ? "" : ext.toLowerCase(Locale.US);
    }

    public static String getImageFormat(Context context, PhotoPath photoPath) {
        String path = photoPath.getUri() != null ? photoPath.getUri() : photoPath.getPath();
        return getPhotoExtension(context, path);
    }
}
