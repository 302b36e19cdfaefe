/*
 * Gives typed read access to one JSON configuration object. Most getters look up a single key
 * through the PackUrlsConfig helpers and turn it into a list, number, flag or FeatureState.
 * Nothing is cached in this class, so each call reads again. Several list getters replace a null
 * result with a new empty list, and integer flags count only 1 as true. getCategories also fills
 * in empty category ids from their subcategories before returning.
 */
package com.ixlevia.posters.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.utils.config.FeatureState;
import com.ixlevia.photostudio.utils.config.PackUrlsConfig;
import com.ixlevia.posters.utils.PosterConstants;

import java.util.ArrayList;
import java.util.List;

import app.context.StudioLib;

import posters.config.BannerConfig;
import posters.config.Category;
import posters.config.ConfigTag;
import posters.config.ConfigVideoTutorials;
import posters.config.KeywordConfig;
import posters.config.Subcategory;
import posters.config.TutorialItem;

public class PosterConfig extends PackUrlsConfig {
    /**
     * The constructor is package-private, so only code in this package can create one; the Gson
     * and JSON object are handed straight to the superclass.
     */
    PosterConfig(Gson gson, JsonObject jsonObject) {
        super(gson, jsonObject);
    }

    public List<String> getEmptySearch() {
        List<String> emptySearch = getListOf("empty_search", new TypeToken<List<String>>() {
        });
        // A null result from getListOf becomes a new mutable empty list, so callers can iterate
        // without a null check; getGroups, getKeywords, getBanners and getCategories use the same
        // pattern.
        return emptySearch != null ? emptySearch : new ArrayList<>();
    }

    public List<Category> getGroups() {
        List<Category> groups = getListOf("groups", new TypeToken<List<Category>>() {
        });
        return groups != null ? groups : new ArrayList<>();
    }

    public List<String> getMainScreenOrder() {
        return getStringList("main_screen_order");
    }

    public List<Integer> getPaidIds() {
        return getIntList("paid");
    }

    public List<Integer> getPopularIds() {
        return getIntList("popular_ids");
    }

    public List<KeywordConfig> getKeywords() {
        List<KeywordConfig> keywords = getListOf("keywords", new TypeToken<List<KeywordConfig>>() {});
        return keywords != null ? keywords : new ArrayList<>();
    }

    public int getStylesCount() {
        return getInt("styles_count");
    }

    public List<ConfigTag> getTags() {
        // The result of getListOf is returned as it comes, with no empty-list fallback like the
        // neighbouring list getters have.
        return getListOf("tags", new TypeToken<List<ConfigTag>>() {});
    }

    public String getTypeOfPopulars() {
        return getString("type_of_populars");
    }

    public int getConfigVersion() {
        // Passes -1 as the default value for this key.
        return getIntOrDefault("configversion", -1);
    }

    public List<TutorialItem> getVideos() {
        ConfigVideoTutorials videos = (ConfigVideoTutorials) getValue("videos", ConfigVideoTutorials.class);
        // The "videos" object is parsed into ConfigVideoTutorials on every call; when it is null,
        // a new empty list is returned.
        return videos != null ? videos.getVideos() : new ArrayList<>();
    }

    public String getVideoUrl() {
        ConfigVideoTutorials videos = (ConfigVideoTutorials) getValue("videos", ConfigVideoTutorials.class);
        // Returns the title of the same "videos" object, not a separate key; a null object yields
        // the empty string.
        return videos != null ? videos.getTitle() : "";
    }

    public long getWhatsNewShowTime() {
        // The fallback is three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000.
        return getLongOrDefault("whats_new_show_time", 3 * 24 * 60 * 60 * 1000L);
    }

    public boolean isGoogleIap() {
        // Only the exact string "1" counts as true, and "1" is also the fallback passed for this
        // key.
        return "1".equals(getStringOrDefault("google_iap", "1"));
    }

    public boolean isAdaptiveBanner() {
        // Integer flag: only the value 1 is true and 0 is the fallback passed, so any other number
        // also reads as false; the flag getters below follow the same rule.
        return getIntOrDefault("adaptive_banner", 0) == 1;
    }

    public boolean isUseFullScreenBannersStats() {
        return getIntOrDefault("use_full_screen_banners_stats", 0) == 1;
    }

    public boolean isUseNativeAdsStats() {
        return getIntOrDefault("use_native_ads_stats", 0) == 1;
    }

    public FeatureState getPaywall() {
        // Gson deserialises the value into FeatureState through the type token, with DISABLED
        // passed as the fallback; getSegmentationState and getUxcamState do the same.
        return loadValue("paywall_state", new TypeToken<FeatureState>() {}.getType(), FeatureState.DISABLED);
    }

    public FeatureState getSegmentationState() {
        return loadValue("segmentation_state", new TypeToken<FeatureState>() {}.getType(), FeatureState.DISABLED);
    }

    public boolean isSendNotExistTags() {
        return getIntOrDefault("send_not_exist_tags", 0) == 1;
    }

    public boolean isSetWaterMarkAsDefault() {
        return getIntOrDefault("set_water_mark_as_default", 0) == 1;
    }

    public long getUpdateConfigInterval() {
        // The fallback is the int setting UPDATE_CONFIG_INTERVAL from the app settings, widened to
        // long and read again on each call.
        return getLongOrDefault("update_config_interval", StudioLib.getSettings().getInt("UPDATE_CONFIG_INTERVAL"));
    }

    public boolean isUseLayersLogging() {
        return getIntOrDefault("use_layers_logging", 0) == 1;
    }

    public boolean isUseTLogging() {
        return getIntOrDefault("use_t_logging", 0) == 1;
    }

    public boolean isUseWatermark() {
        return getIntOrDefault("use_watermark", 0) == 1;
    }

    public FeatureState getUxcamState() {
        return loadValue("uxcam_state", new TypeToken<FeatureState>() {}.getType(), FeatureState.DISABLED);
    }

    public FeatureState getDefaultState() {
        // Ignores the JSON and returns the shared constant from PosterConstants.
        return PosterConstants.defaultConfig;
    }

    public boolean isFullConfig() {
        return "1".equals(getStringOrDefault("full_config", "1"));
    }

    public int getAbTestVersion() {
        return getInt("ab_test_version");
    }

    public int getLatestVersionCode() {
        return getInt("latest_version_code");
    }

    public int getAdNetworkIndex() {
        return getIntOrDefault("ad_network_index", 1);
    }

    public int getAlternativeCdnUrls() {
        // The fallback is read from the app setting ALTERNATIVE_CDN_URLS3 on each call.
        return getIntOrDefault("alternative_cdn_urls", StudioLib.getSettings().getInt("ALTERNATIVE_CDN_URLS3"));
    }

    public List<BannerConfig> getBanners() {
        List<BannerConfig> banners = getListOf("banners", new TypeToken<List<BannerConfig>>() {});
        return banners != null ? banners : new ArrayList<>();
    }

    public List<Category> getCategories() {
        List<Category> categories = getListOf("categories", new TypeToken<List<Category>>() {});
        categories = (categories != null) ? categories : new ArrayList<>();
        // A category without own ids collects them from its subcategories
        for (Category category : categories) {
            // Only categories whose ids are null or empty and that have at least one subcategory
            // are filled. For example, subcategory ids [4,5], null and [5,6] give [4,5,5,6]:
            // duplicates are kept, the order follows the subcategories, and null or empty lists
            // are skipped.
            if ((category.getIds() == null || category.getIds().isEmpty()) && category.getSubcategories() != null && !category.getSubcategories().isEmpty()) {
                List<Integer> ids = new ArrayList<>();
                for (Subcategory subcategory : category.getSubcategories()) {
                    if (subcategory.getIds() != null && !subcategory.getIds().isEmpty()) {
                        ids.addAll(subcategory.getIds());
                    }
                }
                // setIds changes the Category objects that were just deserialised, so the returned
                // list carries the merged ids; if no subcategory has ids, the category gets an
                // empty list.
                category.setIds(ids);
            }
        }
        return categories;
    }

    public String getCategoriesConfiguration() {
        return getString("categories_configuration");
    }

    public String getCountry() {
        return getString("country");
    }
}
