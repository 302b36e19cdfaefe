/*
 * Supplies the request body for a config loader's fetch, and returns null for every loader.
 */
package com.ixlevia.photostudio.utils.config;

import androidx.annotation.Nullable;

import okhttp3.RequestBody;

public final class ConfigRequestBodies {

    @Nullable
    public static RequestBody createRequestBody(ConfigLoader loader) {
        return null;
    }

}
