/*
 * Typed view of a categories JSON config. It reads the "categories" array as MusicPackInfo entries
 * and a "version" number, both through JsonConfig's per-key cache.
 */
package com.ixlevia.photostudio.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.data.MusicPackInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoriesConfig extends JsonConfig {

    CategoriesConfig(Gson gson, JsonObject jsonObject) {
        super(gson, jsonObject);
    }

    public List<MusicPackInfo> getCategories() {
        List<MusicPackInfo> result = getListOf("categories", new TypeToken<List<MusicPackInfo>>() {});
        return result == null ? new ArrayList<>() : result;
    }

  /**
   * Yields -1 when "version" is absent, JSON null or not parseable as an integer.
   */
  public int getVersion() {
        return getIntOrDefault("version", -1);
    }
}
