/*
 * Wraps a Gson instance and a JSON object as a JsonConfig, adding nothing beyond its public
 * constructor.
 */
package com.ixlevia.posters.utils.config;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlevia.photostudio.utils.config.JsonConfig;

public class PosterDefaultConfig extends JsonConfig {
    public PosterDefaultConfig(@NonNull Gson gson, @NonNull JsonObject jsonObject) {
        super(gson, jsonObject);
    }
}
