/*
 * Typed view of the packs config, covering category order, hash, categories, packs and the
 * whats_new id list. Each list getter returns a new empty list when its key is absent. It swaps in
 * another config's whole tree instead of merging keys, and judges refreshAll by whether the raw
 * "packs" array has entries.
 */
package com.ixlevia.photostudio.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.data.ContentInfo;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.PSPackage;

import java.util.ArrayList;
import java.util.List;

public class PacksConfig extends JsonConfig {

    PacksConfig(Gson gson, JsonObject jsonObject) {
        super(gson, jsonObject);
    }

    @Override
    public boolean refreshAll() {
        // Valid means "packs" has at least one entry. No accessor is invoked, so malformed pack
        // entries are not parsed or detected here.
        return packCount() > 0;
    }

    @Override
    public void mergeFrom(JsonConfig other) {
        // Adopts other's JsonObject whole, so keys missing from other are dropped and the entire
        // cache is cleared.
        setJsonObject(other.jsonObject);
    }

    public List<Integer> getCategoriesOrder() {
        List<Integer> result = getIntList("categoriesOrder");

        return result == null ? new ArrayList<>() : result;
    }

    public String getHash() {
        return getStringOrDefault("hash", "");
    }

    public List<ContentInfo> getCategories() {
        List<ContentInfo> result = getListOf("categories", new TypeToken<List<ContentInfo>>() {});
        return result == null ? new ArrayList<>() : result;
    }

    public List<ContentItem<?>> getPacks() {
        // Gson builds PSPackage objects, which are returned under the ContentItem<?> element type
        // through getListOf's unchecked generic return.
        List<ContentItem<?>> result = getListOf("packs", new TypeToken<List<PSPackage>>() {});
        return result == null ? new ArrayList<>() : result;
    }

  /**
   * Reads the raw tree rather than the cache, so the count reflects the current object even before
   * any getter has run.
   */
  int packCount() {
        if (jsonObject.has("packs")) {
            return jsonObject.getAsJsonArray("packs").size();
        }
        return 0;
    }

    List<Integer> getWhatsNew() {
        List<Integer> result = getIntList("whats_new");
        return result == null ? new ArrayList<>() : result;
    }
}
