/*
 * Decides whether a subscription reminder is due, keeping the last reminder time in
 * SUBSCRIPTIONS_REMINDER_LAST_TIME in remote config.
 */
package com.ixlevia.posters.utils;

import android.text.format.DateUtils;

import app.context.StudioLib;
import prefs.PreferenceStore;

public class SubscriptionReminder {
    public static boolean isSubscriptionReminderDue() {
        PreferenceStore remoteConfig = StudioLib.getRemoteConfig();
        long lastTimeReminder = remoteConfig.getLong("SUBSCRIPTIONS_REMINDER_LAST_TIME");

        // The first check finds the stored 0, records the current time and returns false. Later,
        // 25 hours after the stored time for example, it returns true and stores the new time, so
        // true comes at most once per day.
        if (lastTimeReminder == 0L) {
            remoteConfig.setString("SUBSCRIPTIONS_REMINDER_LAST_TIME", String.valueOf(System.currentTimeMillis()));
            return false;
        }

        if (System.currentTimeMillis() - lastTimeReminder < DateUtils.DAY_IN_MILLIS) {
            return false;
        }

        remoteConfig.setString("SUBSCRIPTIONS_REMINDER_LAST_TIME", String.valueOf(System.currentTimeMillis()));

        return true;
    }
}
