/*
 * Wraps a Gson JsonObject and turns its top-level keys into typed values on demand. Each typed
 * getter funnels into loadValue, which checks a per-instance cache before parsing with Gson and
 * then stores the result. mergeFrom and setJsonObject change the tree and drop the affected cache
 * entries so the next read re-parses. Subclasses add typed accessors and may run setup in onInit,
 * which the constructor calls last.
 */
package com.ixlevia.photostudio.utils.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.utils.FileLogger;

import app.context.StudioLib;
import logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonConfig {
    protected final Gson gson;
    protected JsonObject jsonObject;
    /**
     * Key to parsed value, shared by every getter. Entries are keyed by name only, so a second
     * read of a key returns the first cached object whatever type it asks for.
     */
    protected final Map<String, Object> cache;

    public JsonConfig(@NonNull Gson gson, @NonNull JsonObject jsonObject) {
        this.gson = gson;
        this.jsonObject = jsonObject;
        cache = new HashMap<>();
        // Runs after cache is created, so overrides can already read values. Field initializers in
        // a subclass have not run yet at this point.
        onInit();
    }

    @Nullable
    public <T> T getValue(@NonNull String key, @NonNull Type type) {
        return loadValue(key, type, null);
    }

    /**
     * Parses the key on first read and caches the result, including a default used for a missing
     * key. For example, after getIntOrDefault("version", -1) on a config without "version",
     * getInt("version") also returns -1.
     */
    public <T> T loadValue(@NonNull String key, @NonNull Type type, T defaultVal) {
        T result;

        Object o = cache.get(key);
        // A cached null cannot be told apart from a missing entry, so keys that parsed to null are
        // looked up and parsed again on each call.
        if (o != null) {
            result = (T) o;
        } else {
            JsonElement element = jsonObject.get(key);
            result = (element != null) ? gson.fromJson(element, type) : defaultVal;
            cache.put(key, result);
        }

        return result;
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defaultVal) {
        int result;
        // Only NumberFormatException and JsonSyntaxException fall back to the default. Other exceptions propagate.
        // Failures are logged in debug builds only.
        try {
            // A JSON null parses to a null Integer, which also falls back to defaultVal.
            Integer value = loadValue(key, Integer.class, defaultVal);
            result = value != null ? value : defaultVal;
        } catch (NumberFormatException | JsonSyntaxException e) {
            if (StudioLib.getBuildConfig().debug) {
                FileLogger.writeLog(key, e);
            }
            result = defaultVal;
        }

        return result;
    }

    public List<Integer> getIntList(String key) {
        return getListOf(key, new TypeToken<List<Integer>>() {});
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    /**
     * The element type is not checked here; Gson builds whatever the token describes, and the
     * caller's List<T> is an unchecked cast of it.
     */
    public <T> List<T> getListOf(@NonNull String key, @NonNull TypeToken<?> type) {
        return getValue(key, type.getType());
    }

    /**
     * Same fallback rules as getIntOrDefault, but read as a Long.
     */
    public long getLongOrDefault(String key, long defaultVal) {
        long result;
        try {
            Long value = loadValue(key, Long.class, defaultVal);
            result = value != null ? value : defaultVal;
        } catch (NumberFormatException | JsonSyntaxException e) {
            if (StudioLib.getBuildConfig().debug) {
                FileLogger.writeLog(key, e);
            }
            result = defaultVal;
        }

        return result;
    }

    public String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(String key, String defaultVal) {
        return loadValue(key, String.class, defaultVal);
    }

    public List<String> getStringList(String key) {
        return getListOf(key, new TypeToken<List<String>>() {});
    }

    protected void onInit() {

    }

    /**
     * True when the object is null or has no top-level keys.
     */
    public boolean isEmpty() {
        return jsonObject == null || jsonObject.size() == 0;
    }

    // Calls every declared no-arg instance method; false if any of them throws
    public boolean refreshAll() {
        // Only methods declared on the runtime class itself are scanned, so inherited getters are
        // skipped. Calling a subclass's accessors parses and caches each value up front.
        // Reflection gives no fixed method order, and the scan stops at the first exception.
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getParameterTypes().length <= 0 && !Modifier.isStatic(method.getModifiers())) {
                try {
                    method.invoke(this);
                } catch (Exception e) {
                    Logger.log("Method %s invocation failed", method.getName());
                    if (StudioLib.getBuildConfig().debug) {
                        FileLogger.logException(e);
                    }
                    return false;
                }
            }
        }

        return true;
    }

    public void mergeFrom(JsonConfig other) {
        // Keys in other overwrite same-named keys here, and keys only present here survive. Each
        // overwritten key's cache entry is removed so it is re-parsed on the next read.
        for (Map.Entry<String, JsonElement> e : other.jsonObject.entrySet()) {
            String key = e.getKey();
            JsonElement newValue = e.getValue();
            jsonObject.get(key);
            jsonObject.add(key, newValue);
            cache.remove(key);
        }
    }

    public void setJsonObject(@NonNull JsonObject jsonObject) {
        this.jsonObject = jsonObject;
        // Every cached value came from the old tree, so the whole cache is discarded.
        cache.clear();
    }

}
