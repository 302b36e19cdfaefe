// Stand-in for the Smart (Equativ) display SDK's console log, which no registry serves; the SDK's
// obfuscated accessor a() and debug method c() are kept as the callers use them.
package com.smartadserver.android.library.coresdkdisplay.util.logging;

import android.util.Log;

public final class SCSLog {
    private static final SCSLog INSTANCE = new SCSLog();

    public static SCSLog a() {
        return INSTANCE;
    }

    public void c(String tag, String message) {
        Log.d(tag, message);
    }
}
