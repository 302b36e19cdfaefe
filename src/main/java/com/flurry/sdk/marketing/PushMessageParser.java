/*
 * Turns an incoming Firebase RemoteMessage into the SDK's message object and provides the helpers
 * that later turn its raw string fields into Android values. buildFlurryMessage copies the
 * envelope fields and the data-map fields into a builder. It decodes two JSON-encoded entries into
 * string maps and assigns a random notification id. parsePriority, parseColor and resolveIcon each
 * map a payload string to an int, falling back to a default value instead of throwing.
 */
package com.flurry.sdk.marketing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.flurry.sdk.SdkLogger;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class PushMessageParser {

    /**
     * Returns null when the validator rejects the message. Color, sound, icon and priority are
     * passed to the builder as raw strings; they are not parsed here.
     */
    public static FlurryMessage buildFlurryMessage(RemoteMessage message) {
        if (!MessageValidator.isFlurryMessage(message)) {
            return null;
        }

        FlurryMessage.Builder builder = new FlurryMessage.Builder()
            .setFrom(message.getFrom())
            .setSentTime(message.getSentTime())
            .setTtl(message.getTtl());
        Map<String, String> data = message.getData();

        builder.setTitle(data.get("title"))
            .setBody(data.get("body"))
            .setColor(data.get("color"))
            .setSound(data.get("sound"));

        String appData = data.get("appData");
        // parseJsonToMap returns an empty map for missing or malformed JSON, never null, so the
        // put below always has a map to write into.
        HashMap<String, String> appDataMap = parseJsonToMap(appData);
        String flurryData = data.get("fl.Data");
        HashMap<String, String> flurryDataMap = parseJsonToMap(flurryData);
        // also keep the raw Flurry data in the app data map
        appDataMap.put("fl.Data", flurryData);
        builder.setNotificationId(generateNotificationId())
            .setAppData(appDataMap)
            .setFlurryData(flurryDataMap)
            .setIcon(data.get("icon"))
            .setClickAction(data.get("click_action"))
            .setPriority(data.get("priority"));

        return builder.build();
    }

    /**
     * Empty or non-numeric input gives 0. For example, "2" gives 2, while "high" is logged and
     * gives 0.
     */
    static int parsePriority(String priorityStr) {
        if (TextUtils.isEmpty(priorityStr)) {
            return 0;
        }

        try {
            return Integer.parseInt(priorityStr);
        } catch (NumberFormatException e) {
            SdkLogger.log(3, "ParsingUtil", "Invalid notification priority from payload: " + priorityStr);
        }

        return 0;
    }

    /**
     * Each value is read with getString, so nested objects or numbers are stored as strings. If
     * any step throws, the error is logged and whatever entries were added so far are returned.
     */
    private static HashMap<String, String> parseJsonToMap(String jsonString) {
        HashMap<String, String> jsonMap = new HashMap<>();

        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                Iterator<String> keys = object.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonMap.put(key, object.getString(key));
                }
            } catch (Exception e) {
                SdkLogger.log(6, "ParsingUtil", "Error converting json to map - " + e.getMessage());
            }
        }

        return jsonMap;
    }

    private static int generateNotificationId() {
        // Gives a value from 0 to 99 inclusive, using a new SecureRandom on each call.
        return new SecureRandom().nextInt(100);
    }

    static int parseColor(String colorStr) {
        // -1 means no color. Empty input and strings that Color.parseColor rejects both return it,
        // while "#FF0000" gives its packed ARGB int.
        int color = -1;
        if (TextUtils.isEmpty(colorStr)) {
            return color;
        }
        try {
            color = Color.parseColor(colorStr);
        } catch (Exception e) {
            return color;
        }
        return color;
    }

    /**
     * Tries a drawable with the given name in the app's own package first, then the configured
     * default, where -1 means none is set, then the application icon. It returns 0 if the package
     * lookup fails.
     */
    static int resolveIcon(Context context, String iconStr) {
        int iconId = 0;
        if (!TextUtils.isEmpty(iconStr)) {
            iconId = context.getResources()
                .getIdentifier(iconStr, "drawable", context.getPackageName());
            if (iconId != 0) {
                SdkLogger.log(3, "ParsingUtil", "Using icon from payload.");
                return iconId;
            } else {
                SdkLogger.log(3, "ParsingUtil",
                    "Invalid or no icon from payload, checking default provided.");
            }
        }

        // get configured default if any
        iconId = MarketingConfig.getDefaultIcon();
        if (iconId != -1) {
            SdkLogger.log(3, "ParsingUtil", "Using default icon from marketing.");
            return iconId;
        }

        // use app icon
        SdkLogger.logDefault("ParsingUtil",
            "No default icon provided for push notification, falling back to app icon.");
        try {
            iconId = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }

        return iconId;
    }
}
