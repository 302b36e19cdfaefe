package store;

import android.content.Context;

/**
 * STAND-IN, not the app's licence client: the licence server that the app registers with on start
 * is not part of this build, and no key is held here. Every registration is refused.
 */
public final class LicenseHelper {
    public static final LicenseHelper INSTANCE = new LicenseHelper();

    private LicenseHelper() {
    }

    /**
     * Returns whether the app was registered as licensed: never, as there is no licence server.
     */
    public boolean register(Context context) {
        return false;
    }
}
