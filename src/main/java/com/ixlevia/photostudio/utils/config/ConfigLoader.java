/*
 * Contract for a loader that fetches a JSON config from getUrl, stores it under getFileName, wraps
 * the parsed object with createConfig, and reports finished asynchronous loads or update checks
 * through LoadCallback.
 */
package com.ixlevia.photostudio.utils.config;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public interface ConfigLoader<T extends JsonConfig> {

    String getUrl();

    void checkForUpdates(@Nullable LoadCallback callback);

    void resetCheckTime();

    void setIgnoreCache(boolean value);

    T load(boolean ignoreCache);

    void load(@Nullable LoadCallback callback);

    // Other names callers use for load(boolean).
    default T getConfig(boolean ignoreCache) {
        return load(ignoreCache);
    }

    default T loadConfig(boolean ignoreCache) {
        return load(ignoreCache);
    }

    T createConfig(JsonObject jsonObject);

    String getFileName();

    interface LoadCallback {
        void onComplete();
    }

}
