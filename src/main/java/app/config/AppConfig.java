package app.config;

import android.content.Context;
import android.content.pm.PackageManager;

import app.context.StudioLib;

/**
 * Build switches read by the pack tiles: a tile that is not installed shows the app's version
 * code, and on a debug build (isEnabled) it keeps showing it while downloading.
 */
public final class AppConfig {

    public static boolean isEnabled() {
        return StudioLib.isDebugMode();
    }

    public static String getVersionCode() {
        Context context = StudioLib.getAppContext();
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
