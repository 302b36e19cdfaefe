/*
 * Static helpers for geometry, resource lookup, drawable building, photo format detection, network
 * status and device or screen queries. Several of them read the application context from StudioLib
 * instead of taking one as an argument. Photo format detection runs from getImageFormat or
 * isPngPhoto through getPhotoExtension. That method uses FileIOTools for plain paths, and
 * MimeTypeMap together with the ContentResolver for URIs. The network helpers share
 * getActiveNetworkCapabilities-style lookups: one checks that internet access is both present and
 * validated, and the other reports each flag on its own.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.cookies.Copyable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CommonUtils {

    /**
     * Reads the layout direction from the application's current configuration, not from any single
     * view.
     */
    public static boolean isLayoutRtl() {
        Resources resources = StudioLib.getAppContext().getResources();
        return  resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when rectCompare lies wholly inside rect, edges included; rect (0,0,10,10) contains
     * (0,0,10,10) and (2,2,5,5) but not (-1,2,5,5).
     */
    public static boolean containsRect(RectF rect, RectF rectCompare) {
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        float leftCompare = rectCompare.left;
        float topCompare = rectCompare.top;
        float rightCompare = rectCompare.right;
        float bottomCompare = rectCompare.bottom;

        return leftCompare >= left && topCompare >= top &&
               rightCompare <= right && bottomCompare <= bottom;
    }

    public static String getEncodedValue() {
        return "lo##$155!;;;";
    }

    /**
     * Both ends are inclusive: createRange(3, 6) gives [3, 4, 5, 6]. When max equals min - 1 the
     * array is empty, and a smaller max makes the length negative, so the allocation throws.
     */
    public static int[] createRange(int min, int max) {
        int len = max - min + 1;
        int[] range = new int[len];
        for (int i = 0; i < len; i++) {
            range[i] = min + i;
        }

        return range;
    }

    /**
     * poolString is the resource type, such as "drawable". The app's own package is searched
     * first, then the framework "android" package, and 0 is returned when neither has the name or
     * either argument is null.
     */
    public static int getResourceId(String resName, String poolString) {
        if (resName == null || poolString == null) {
            return 0;
        }

        Context context = StudioLib.getAppContext();
        int res = context.getResources().getIdentifier(resName, poolString, context.getPackageName());

        if (res == 0) {
            res = Resources.getSystem().getIdentifier(resName, poolString, "android");
        }

        return res;
    }

    public static void lockOrientation(Activity activity) {
        activity.getWindow().setFormat(1);
        // Landscape layouts are locked to sensor landscape, which allows either landscape
        // direction; all others are fixed to portrait.
        if (StudioLib.isLandscapeLayout()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Each element is replaced by its copy() result in a new list. The unchecked cast assumes that
     * copy() returns the same type T.
     */
    public static <T extends Copyable> ArrayList<T> mapToCookies(List<T> copyables) {
        ArrayList<T> cookies = new ArrayList<>();
        for (Copyable t : copyables) {
            cookies.add((T) t.copy());
        }
        return cookies;
    }

    /**
     * Same copying as mapToCookies, but the results are collected into a Vector.
     */
    public static <T extends Copyable> Vector<T> mapToCookieVector(List<T> copyables) {
        Vector<T> cookies = new Vector<>();
        for (Copyable cookie : copyables) {
            //noinspection unchecked
            cookies.add((T) cookie.copy());
        }
        return cookies;
    }

    /**
     * LayerDrawable insets each later layer by the padding of the earlier ones, so the colored top
     * shape is pulled in by paddingRight and paddingBottom. This leaves a strip of the bottom
     * layer showing on the right and bottom edges. The bottom layer uses the Paint's default black
     * at alpha 30 of 255.
     */
    public static Drawable createRoundedBackground(int radius, int color, int paddingRight, int paddingBottom) {
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
        shape.getPaint().setColor(color);
        ShapeDrawable paddingShape = new ShapeDrawable();
        paddingShape.setShape(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
        paddingShape.getPaint().setAlpha(30);
        paddingShape.setPadding(0, 0, paddingRight, paddingBottom);
        return new LayerDrawable(new Drawable[] { paddingShape, shape });
    }

    public static StateListDrawable createPressedStateDrawable(Drawable pressedDrawable, Drawable normaleDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        // StateListDrawable picks the first state that matches, and the wildcard matches
        // everything, so it must be added after the pressed state.
        stateListDrawable.addState(StateSet.WILD_CARD, normaleDrawable);
        return stateListDrawable;
    }

    /**
     * Return file extension WITHOUT '.'
     */
    public static String getFileExtension(String url) {
        return FileIOTools.extractFileExt(url);
    }

    /**
     * Return file name WITHOUT '.ext'
     */
    public static String getFileName(String url) {
        return FileIOTools.extractFileName(url);
    }

    /**
     * Return file name WITH '.ext'
     */
    public static String getFileNameWithExt(String url) {
        return FileIOTools.extractFileNameWithExt(url);
    }

    /**
     * Keeps the trailing slash, so "a/b/c.jpg" gives "a/b/". Input with no slash comes back
     * unchanged.
     */
    public static String getDirectoryPath(String filePath) {
        int slashPos = filePath.lastIndexOf('/');
        return slashPos >= 0 ? filePath.substring(0, slashPos + 1) : filePath;
    }

    @Deprecated
    public static int getThemeColor(Context context, int id) {
        // Gives the resolved attribute data, or Color.TRANSPARENT when the attribute cannot be
        // resolved.
        return getThemeAttributeValue(context, id);
    }

    public static String getLanguageCode() {
        String lang = Locale.getDefault().getLanguage();
        // Falls back to "en" when the default locale has an empty language.
        return TextUtils.isEmpty(lang) ? "en" : lang;
    }

    @NonNull
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels, taken from the resources' display metrics.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    @Nullable
    public static String getPhotoExtension(Context context, PhotoPath photoPath) {
        String uri = photoPath.getUri();
        String ext = null;

        if (!TextUtils.isEmpty(photoPath.getPath())) {
            String photoPathNormalized = photoPath.getPath().toLowerCase();
            ext = getFileExtension(photoPathNormalized);
        } else if (!TextUtils.isEmpty(uri)) {
            Uri photoUri = Uri.parse(uri);
            if (photoUri.getScheme() != null && photoUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver resolver = context.getContentResolver();
                String mimeType = resolver.getType(photoUri);
                ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            } else {
                // Rebuilding the path as a file URI percent-encodes characters such as spaces
                // before the extension is taken from the URL form.
                ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(photoUri.getPath())).toString());
            }
        }

        return ext;
    }

    @Nullable
    public static String getMimeType(Uri uri) {
        // Content URIs ask the resolver for their type. All other URIs are mapped through their
        // file extension, which yields null for an unknown extension.
        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver resolver = StudioLib.getAppContext().getContentResolver();
            return resolver.getType(uri);

        } else {
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    public static boolean isPngPhoto(Context context, PhotoPath photoPath) {
        String photoExt = getPhotoExtension(context, photoPath);
        // Matches by suffix, so "png" and any extension ending in png count, while a null
        // extension is false.
        return photoExt != null && photoExt.endsWith("png");
    }

    /**
     * Reduces the extension to one of four names, with "jpeg" folded into "jpg"; an unknown or
     * null extension gives "".
     */
    public static String getImageFormat(Context context, PhotoPath photoPath) {
        String photoExt = getPhotoExtension(context, photoPath);

        if (photoExt != null) {
            if (photoExt.endsWith("png")) {
                return "png";
            } else if (photoExt.endsWith("jpg") || photoExt.endsWith( "jpeg")) {
                return "jpg";
            } else if (photoExt.endsWith( "webp")) {
                return "webp";
            } else if (photoExt.endsWith( "heic")) {
                return "heic";
            }
        }

        return "";
    }

    @Nullable
    public static NetworkCapabilities getActiveNetworkCapabilities(@NonNull Context context) {
        // Returns null when there is no active network.
        final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        final Network network = connectivityManager.getActiveNetwork();
        return network != null ? connectivityManager.getNetworkCapabilities(network) : null;
    }

    public static String getNetworkDebugInfo(@NonNull Context context) {
        final NetworkCapabilities capabilities = getActiveNetworkCapabilities(context);

        String networkInfo = "Network state:";
        if (capabilities != null) {
            networkInfo += "\n\tisAbleToReachInternet: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (DeviceUtils.supportsSuspendedState()) {
                // Negated, because the capability flag means the network is not suspended.
                networkInfo += "\n\tisSuspended: " + !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            }
            // VALIDATED is reported separately from INTERNET here, while isInternetAvailable
            // requires both of them.
            networkInfo += "\n\tisInternetDetected: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            networkInfo += "\n\tcapabilities: " + capabilities;
        } else {
            networkInfo += "\n\tnot available";
        }

        return networkInfo;
    }

    @NonNull
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return getScreenSize(context);
        }

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static Drawable createRippleDrawable(int color, int rippleColor) {
        // The same rounded shape serves as both content and mask, so the ripple is clipped to the
        // rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor),
                createRoundRectDrawable(color),
                createRoundRectDrawable(color));
    }

    public static Drawable createRoundRectDrawable(int color) {
        // Eight values are needed because each corner takes an x and a y radius; all eight are 3
        // pixels.
        float[] radius = new float[8];
        Arrays.fill(radius, 3);
        RoundRectShape shape = new RoundRectShape(radius, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's status_bar_height dimension and returns 0 when it is not
        // defined.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getThemeAttributeValue(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        // Resolving with resolveRefs true follows attribute references to the final value. A null
        // context or an unresolved attribute yields Color.TRANSPARENT, which is 0.
        if (context == null || !context.getTheme().resolveAttribute(attrId, typedValue, true)) {
            return Color.TRANSPARENT;
        }
        return typedValue.data;
    }

    public static boolean isEmulator() {
        // A heuristic that matches well-known emulator values in the build fingerprint, model,
        // manufacturer, brand, device and product.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                // Genymotion
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean isMainThread() {
        return  Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * A null context, no active network or missing capabilities all give false.
     */
    public static boolean isInternetAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && hasInternetCapability(capabilities);
            }
        }

        return false;
    }

    private static boolean hasInternetCapability(@NonNull NetworkCapabilities capabilities) {
        // Both flags are required: the network must claim internet access and also have passed
        // validation.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
