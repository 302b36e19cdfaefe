package app.config;

import app.context.StudioLib;
import com.ixlevia.posters.R;

/**
 * Labels that an add-on tile shows before its pack is installed.
 */
public final class AppConfig {
    /**
     * Debug builds keep the idle label on a downloading tile; release builds say "downloading".
     */
    public static boolean isEnabled() {
        return StudioLib.isDebugMode();
    }

    /**
     * The idle label of a pack that is not installed.
     */
    public static int getVersionCode() {
        return R.string.download;
    }
}
