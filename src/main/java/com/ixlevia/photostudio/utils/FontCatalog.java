/*
 * Abstract base for font catalogs: subclasses supply lookup, selection, favorites and per-category
 * listing. The base class keeps a duplicate-free listener list, maps category keys and known
 * category names to localized titles, and builds short display labels from a font's category and
 * position in its pack. Optional features such as lookup by Uri, category lists and search return
 * null or empty results unless overridden.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public abstract class FontCatalog {
    /**
     * Key strings for the synthetic categories; getCategoryTitle compares names against them by
     * equals.
     */
    public static String categoryAll = "CATEGORY_ALL";
    public static String categoryUser = "CATEGORY_USER";
    public static String categoryFavorite = "CATEGORY_FAVORITE";

    /**
     * Never initialized here, so it starts at 0; getFontLabel treats fonts in this category as
     * bundled and labels them by file name.
     */
    public static int defaultCategory;
    /**
     * The synthetic favorite and user categories use negative ids.
     */
    public static int favoriteCategoryId = -18;
    public static int userCategoryId = -19;
    public static int defaultLimit = 10;

    /**
     * Copy-on-write, so the list can be iterated while listeners are added without a
     * ConcurrentModificationException.
     */
    protected final List<FontCatalogListener> listeners = new CopyOnWriteArrayList<>();

    public FontCatalog() {
    }

    abstract public Vector<CustomFont> getFontsExcluding(int categoryPackId, List<Integer> excludedIds);

    abstract public void setFontActive(int id);

    abstract public void setFontInactive(int id);

    abstract public CustomFont getDefaultFont();

    abstract public int getFontCount();

    public void addListener(FontCatalogListener listener) {
        // contains uses equals, so registering the same listener twice keeps only one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    abstract public CustomFont getFontById(int id);

    abstract public void removeFont(int id);

    @Nullable
    public CustomFont getFontByUri(Uri uri) {
        return null;
    }

    abstract public boolean isFontInstalled(int id);

    abstract public boolean hasFonts();

    abstract public boolean isLoading();

    abstract public List<Integer> getFavoriteIds();

    abstract public int getSelectedFontId();

    abstract public void clearSelection();

    abstract public boolean isFontFavorite(int id);

    abstract public Vector<CustomFont> getAllFonts();

    abstract public Vector<CustomFont> getFontsByIds(List<Integer> ids);

    abstract public int getDefaultCategoryId();

    abstract public CustomFont getFontByName(String fontName);

    abstract public Vector<CustomFont> getFontsForCategory(int categoryPackId);

    abstract public int getCategoryOfFont(int id);

    abstract public int getCategoryIdByName(String categoryName);

    /**
     * name must not be null, since equals is called on it first.
     */
    public String getCategoryTitle(String name, Resources res) {
        if (name.equals(categoryAll)) {
            return res.getString(R.string.fonts_category_all);
        }

        if (name.equals(categoryUser)) {
            return res.getString(R.string.fonts_category_user);
        }

        if (name.equals(categoryFavorite)) {
            return res.getString(R.string.fonts_category_favorite);
        }

        // Only this fixed set of category names is localized; the match is exact and
        // case-sensitive, so "old style" falls through unchanged.
        if (name.equals("Arabic")) {
            return res.getString(R.string.arabic);
        } else if (name.equals("Caption")) {
            return res.getString(R.string.caption);
        } else if (name.equals("Creative")) {
            return res.getString(R.string.creative);
        } else if (name.equals("Headline")) {
            return res.getString(R.string.headline);
        } else if (name.equals("Hindi")) {
            return res.getString(R.string.hindi);
        } else if (name.equals("Inline")) {
            return res.getString(R.string.inline);
        } else if (name.equals("Old style")) {
            return res.getString(R.string.old_style);
        } else if (name.equals("Script")) {
            return res.getString(R.string.script);
        } else if (name.equals("Techno")) {
            return res.getString(R.string.techno);
        } else if (name.equals("Basic")) {
            return res.getString(R.string.basic);
        } else if (name.equals("Cyrillic")) {
            return res.getString(R.string.cyrillic);
        }
        // Unknown names, such as a pack's own category name, are shown as they are.
        return name;
    }

    abstract public Vector<Integer> getFontIdsForCategory(int categoryPackId);

    /**
     * Returns a new empty list unless a subclass overrides it.
     */
    public List<String> getCategories() {
        return new ArrayList<>();
    }

    /**
     * Favorites and the bundled (default-category) fonts use the file name; their ids count down
     * and hold no position. A pack font is labelled pack plus 1-based position: pack 7 with start
     * id 500 and font 502 gives "7.3".
     */
    public String getFontLabel(CustomFont font) {
        int id = font.getId();
        int packId = getCategoryOfFont(id);
        if (packId == favoriteCategoryId) {
            return font.getFileName();
        }

        if (packId == defaultCategory) {
            return font.getFileName();
        }
        // Any category other than favorites and the default one must exist in the packs store,
        // because its start id is read without a check.
        ContentItem pack = StudioLib.getPacksStore().getPack(packId);
        return String.format("%s.%s", packId, id - pack.getStartId() + 1);
    }

    /**
     * Base search always returns a new empty list.
     */
    public List<CustomFont> searchFonts(String fragment) {
        return new ArrayList<>();
    }

    /**
     * Declares no methods; listeners are only collected by addListener.
     */
    public interface FontCatalogListener {
    }
}
