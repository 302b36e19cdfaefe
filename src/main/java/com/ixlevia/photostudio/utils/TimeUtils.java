/*
 * Reports whether an interval in milliseconds has passed since an epoch-millisecond timestamp,
 * with presets of one day and three minutes.
 */
package com.ixlevia.photostudio.utils;

public class TimeUtils {

    public static boolean isOneDayPassed(long previousTimestamp) {
        long oneDayInMillis = 24 * 60 * 60 * 1000L;
        return isIntervalElapsed(previousTimestamp, oneDayInMillis);
    }

    public static boolean isThreeMinutesPassed(long previousTimestamp) {
        long threeMinutesInMillis = 3 * 60 * 1000L;
        return isIntervalElapsed(previousTimestamp, threeMinutesInMillis);
    }

    public static boolean isIntervalElapsed(long previousTimestamp, long intervalMillis) {
        // A zero or negative interval always gives false.
        if (intervalMillis <= 0) {
            return false;
        }

        // The absolute difference also counts timestamps in the future. For example, with previous
        // = 1000 and now = 200000, the gap of 199000 is at least 180000, so three minutes have
        // passed.
        return Math.abs(System.currentTimeMillis() - previousTimestamp) >= intervalMillis;
    }
}
