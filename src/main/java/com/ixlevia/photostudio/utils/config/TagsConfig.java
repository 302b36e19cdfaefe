/*
 * Typed view of the tags config that parses its "tags" array into Tag objects through JsonConfig's
 * cached lookup.
 */
package com.ixlevia.photostudio.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.data.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsConfig extends JsonConfig {
    TagsConfig(Gson gson, JsonObject jsonObject) {
        super(gson, jsonObject);
    }

    /**
     * Returns a new empty list when "tags" is absent, so callers can stream it without a null
     * check.
     */
    List<Tag> getTags() {
        List<Tag> result = getListOf("tags", new TypeToken<List<Tag>>() {});
        return result == null ? new ArrayList<>() : result;
    }
}
