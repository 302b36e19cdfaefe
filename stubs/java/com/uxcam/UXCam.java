package com.uxcam;

import com.uxcam.datamodel.UXConfig;

/**
 * STAND-IN for the UXCam session-recording SDK, which no public registry serves: it records
 * nothing. It keeps the configuration it was started with and the short-break setting, as the
 * app sets them.
 */
public final class UXCam {
    private static UXConfig configuration;
    private static boolean shortBreakAllowed;

    private UXCam() {
    }

    public static void startWithConfiguration(UXConfig config) {
        configuration = config;
    }

    public static void allowShortBreakForAnotherApp(boolean allow) {
        shortBreakAllowed = allow;
    }
}
