package com.flurry.android.marketing.messaging;

import android.app.ActivityManager;

/**
 * STAND-IN for Flurry's push-messaging SDK (com.flurry.android:marketing), which no public registry
 * serves: only the foreground check the app calls, answered from this process's importance.
 */
public final class FlurryMessaging {
    private FlurryMessaging() {
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
