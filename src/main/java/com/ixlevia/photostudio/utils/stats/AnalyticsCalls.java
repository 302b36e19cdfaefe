/*
 * Static shorthands that call the flagged Analytics methods with forceSend set to false. Events
 * logged through them therefore take the implementation's buffered path instead of being sent at
 * once. Each call passes the analytics instance first, followed by the same arguments the matching
 * interface method expects.
 */
package com.ixlevia.photostudio.utils.stats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public final class AnalyticsCalls {
    public static void logEvent(Analytics analytics, @NonNull String eventName) {
        analytics.logEventWithFlag(eventName, false);
    }

    public static void logValue(Analytics analytics, @NonNull String eventName, @Nullable String paramName, @NonNull String value) {
        analytics.logValueWithFlag(eventName, paramName, value, false);
    }
    public static void logParams(Analytics analytics, @NonNull String eventName, @Nullable String paramName, @NonNull Map params) {
        analytics.logParamsWithFlag(eventName, paramName, params, false);
    }

    public static void logMap(Analytics analytics, @NonNull String eventName, @NonNull Map params) {
        analytics.logMapWithFlag(eventName, params, false);
    }
}
