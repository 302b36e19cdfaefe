/*
 * Singleton that holds magic text templates and turns them into text cookies for a font category.
 * Templates are loaded per category pack and memoized; addShuffledTemplates appends a category's
 * templates in random order to the active list, which buildCookies then matches against the
 * category's fonts. buildCookies keeps one cookie per style, can swap favorite fonts for random
 * ones, and sorts by orderMap when it is set. loadPresetTemplates separately reads preset
 * templates from asset files.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.utils.session.AssetOperationsSession;
import android.annotation.SuppressLint;
import android.util.SparseIntArray;

import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import app.context.StudioLib;

public class TextTemplateCache {
    private final static TextTemplateCache instance = new TextTemplateCache();

    private final Vector<TextEditorMagicTemplate> templates = new Vector<>();
    /**
     * Templates that buildCookies draws from; each addShuffledTemplates call appends to it.
     */
    private final Vector<TextEditorMagicTemplate> activeTemplates = new Vector<>();
    /**
     * Pack ids that addShuffledTemplates takes back out of this list when it adds their templates.
     */
    private final Vector<Integer> disabledIds = new Vector<>();

    /**
     * Memoized template lists per category pack id; the cached list object is the one later
     * shuffled in place.
     */
    private Map<Integer, List<TextEditorMagicTemplate>> templateCache = new HashMap<>();
    /**
     * Ranking by cookie id; buildCookies sorts only while this is non-null.
     */
    private Map<Integer, Integer> orderMap;
    /**
     * Index in activeTemplates where the most recently added batch begins.
     */
    private int shuffleStart;

    private MagicTemplateSource loader = new MagicTemplateSource();

    @SuppressLint("UseSparseArrays")
    private TextTemplateCache() {
    }

    public static TextTemplateCache getInstance() {
        return instance;
    }

    private List<TextEditorMagicTemplate> loadTemplates(int categoryPackId) {
        // The loader is asked only once per pack id; later calls return the same list object.
        List<TextEditorMagicTemplate> result = templateCache.get(categoryPackId);
        if (result == null) {
            result = loader.getTemplatesForCategory(categoryPackId);
            templateCache.put(categoryPackId, result);
        }
        return result;
    }

    /**
     * Each id names an asset file, so ids {3, 5} read textpresets/text_template3.hps and
     * text_template5.hps in that order; only operations of type 18 become templates, their cookie
     * cast to MultiTextCookie, and other files are skipped.
     */
    public static Vector<TextEditorMagicTemplate> loadPresetTemplates(int[] ids) {
        Vector<TextEditorMagicTemplate> templates = new Vector<>();
        Operation op;
        TextEditorMagicTemplate template;
        MultiTextCookie cookie;

        for (int id : ids) {
            op = new AssetOperationsSession()
                    .loadOperations("textpresets/text_template" + id + ".hps")
                    .getOperation();
            if (op.getType() == 18) {
                cookie = (MultiTextCookie) op.getCookie();

                template = new TextEditorMagicTemplate.Builder()
                        .setTemplateId(id)
                        .setCookie(cookie)
                        .build();
                templates.add(template);
            }
        }
        return templates;
    }

    public void addShuffledTemplates(int packId) {
        if (disabledIds.contains(packId)) {
            // Casting to Integer selects remove(Object), which removes the value; an int would
            // select remove(int) and drop by index.
            disabledIds.remove((Integer) packId);
        }

        List<TextEditorMagicTemplate> toAdd = loadTemplates(packId);

        // Shuffling the cached list itself leaves the cache in the new order too.
        Collections.shuffle(toAdd);
        shuffleStart = activeTemplates.size();
        // Calling this twice for the same pack appends its templates twice.
        activeTemplates.addAll(toAdd);
    }

    /**
     * True as soon as any font id of the category equals some template's cookie value; loading the
     * templates here also fills the cache.
     */
    public boolean hasTemplateFor(int packId) {
        Vector<Integer> ids = StudioLib.getProjectConfig().getFontIdsForCategory(packId);

        List<TextEditorMagicTemplate> templates = loadTemplates(packId);

        for (int id : ids) {
            for (TextEditorMagicTemplate template : templates) {
                if (template.getCookieValue() == id) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Static accessor the anonymous comparator uses to reach orderMap.
     */
    static Map getOrderMap(TextTemplateCache textTemplateCache) {
        return textTemplateCache.orderMap;
    }

    /**
     * Walks the category's fonts in order and, for each, every active template whose cookie value
     * equals that font id; a cookie is added only if no earlier one has the same style, and it
     * takes the template's id. With shuffle, the candidate fonts for swapping are this category's
     * fonts minus the favorites.
     */
    public Vector<TextCookie> buildCookies(int magicTextMenuId, boolean shuffle) {
        Vector<TextCookie> newCookies = new Vector<>();

        List<CustomFont> fonts = null;
        Random rnd = null;
        if (shuffle) {
            rnd = new Random();
            fonts = StudioLib.getProjectConfig().getFontsExcluding(magicTextMenuId, StudioLib.getProjectConfig().getFavoriteIds());
        }

        List<CustomFont> fonts2 = StudioLib.getProjectConfig().getFontsForCategory(magicTextMenuId);

        for (CustomFont font : fonts2) {
            for (TextEditorMagicTemplate template : activeTemplates) {
                if (template.getCookieValue() == font.getId()) {
                    TextCookie origCookie = template.getCookie();
                    boolean toAdd = true;

                    for (TextCookie c : newCookies) {
                        if (c.isSameStyle(origCookie)) {
                            toAdd = false;
                            template.getTemplateId();
                            break;
                        }
                    }

                    if (!toAdd) {
                        continue;
                    }

                    // Favorite fonts are swapped for a random font of the category
                    if (shuffle && !fonts.isEmpty() && StudioLib.getProjectConfig().getFavoriteIds().contains(origCookie.getFontId())) {
                        // A new TextCookie built from the original carries the swapped font,
                        // chosen uniformly from the non-favorite list.
                        origCookie = new TextCookie(origCookie);
                        origCookie.setFontId(fonts.get(rnd.nextInt(fonts.size())).getId());
                    }

                    origCookie.setId(template.getTemplateId());
                    newCookies.add(origCookie);
                }
            }
        }

        if (!StudioLib.getBuildConfig().isRestricted) {
            SparseIntArray counter = new SparseIntArray();
            for (TextCookie cookie : newCookies) {
                int fontId = cookie.getFontId();
                if (counter.indexOfKey(fontId) < 0) {
                    counter.put(fontId, 1);
                } else {
                    int count = counter.get(fontId);
                    counter.put(fontId, count + 1);
                }
            }

            for (int i = 0; i < counter.size(); i++) {
                counter.get(counter.keyAt(i));
            }
        }
        // Sorts by descending order value, and ids missing from the map count as 0; for example
        // orders 5, 0 and 2 come out as 5, 2, 0. Collections.sort is stable, so equal orders keep
        // their build order.
        if (null != orderMap) {
            Collections.sort(newCookies, new Comparator<TextCookie>() {
                @Override
                public int compare(TextCookie c1, TextCookie c2) {
                    int order1 = 0;
                    int order2 = 0;

                    if (getOrderMap(TextTemplateCache.this).containsKey((int) c1.getId())) {
                        order1 = (int) getOrderMap(TextTemplateCache.this).get((int) c1.getId());
                    }

                    if (getOrderMap(TextTemplateCache.this).containsKey((int) c2.getId())) {
                        order2 = (int) getOrderMap(TextTemplateCache.this).get((int) c2.getId());
                    }

                    // Returning -1 when c1 has the larger order puts it first.
                    if (order2 < order1) {
                        return -1;
                    } else if (order2 == order1) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        return newCookies;
    }
}
