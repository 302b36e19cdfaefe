package com.ixlevia.photostudio.utils.config;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * Loads a config of type T. createConfig wraps a parsed JsonObject in T.
 */
public interface ConfigLoader<T extends JsonConfig> {

    String getUrl();

    void checkForUpdates(@Nullable LoadCallback callback);

    void resetCheckTime();

    void setIgnoreCache(boolean value);

    T load(boolean ignoreCache);

    T createConfig(JsonObject jsonObject);

    String getFileName();

    interface LoadCallback {
        void onComplete();
    }

}
