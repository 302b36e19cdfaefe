/*
 * Keeps text style cookies in memory, keyed by id, and writes them as one JSON list to
 * text_cookies.txt in the app data directory. Adding a cookie first drops any cookie with the same
 * layout, then stamps it with its use time, which becomes its id. Each change schedules a full
 * rewrite of the file on one background thread. Queries return new Vectors, optionally without
 * favorite fonts or with one cookie per style, sorted newest first. Removing by font or texture
 * range also resets editor settings that point past the font count or at textures whose pack is
 * not installed.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;

import app.context.StudioLib;
import app.serialization.PosterGson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextCookieCache {
    private static TextCookieCache instance;
    /**
     * The key is the cookie id, which addCookie sets to the cookie's last-used time.
     */
    private final Hashtable<Long, TextCookie> cookies = new Hashtable<>();
    private final String dataDir;

    /**
     * With a single thread, saves run one at a time in the order they were queued, so the last one
     * queued decides the file's contents.
     */
    private final Executor saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * This sorts by last use, newest first: 200 comes before 100.
     */
    private final Comparator<TextCookie> cookieOrder = (o1, o2) -> Long.compare(o2.getLastUsed(), o1.getLastUsed());

    private TextCookieCache() {
        dataDir = FileIOTools.getDataDirSafe(StudioLib.getAppContext());
        // Registers a CookieCacheListener wrapping this cache with the project config.
        StudioLib.getProjectConfig().addListener(new CookieCacheListener(this));
    }

    private String getFilePath() {
        return dataDir + File.separatorChar + "text_cookies.txt";
    }

    public static TextCookieCache getInstance() {
        if (instance == null) {
            instance = new TextCookieCache();
        }

        return instance;
    }

    private void putCookie(@NonNull TextCookie cookie) {
        cookies.put(cookie.getId(), cookie);
    }

    private void removeOverlapping(@NonNull TextCookie cookie) {
        for (Iterator<Map.Entry<Long, TextCookie>> it = cookies.entrySet().iterator(); it.hasNext(); ) {
            // Every entry with a matching layout is removed, not only the first.
            if (it.next().getValue().isSameLayout(cookie)) {
                it.remove();
            }
        }
    }

    private void addCookie(@NonNull TextCookie cookie) {
        // Ignore empty cookies
        if (cookie.getText().isEmpty()) {
            return;
        }

        // Overlaps are removed before the id changes, so the cookie's own older entry is also
        // dropped. markUsed runs before setId so the id is the fresh time. Two cookies with the
        // same last-used value share a key, and the later one wins.
        removeOverlapping(cookie);
        cookie.markUsed();
        cookie.setId(cookie.getLastUsed());
        putCookie(cookie);
    }

    private void saveToFile(Collection collection) {
        ArrayList<TextCookie> cookiesList = new ArrayList<>(collection);

        FileWriter fileWriter = null;

        try {
            String json = PosterGson.getGson().toJson(cookiesList);
            fileWriter = new FileWriter(getFilePath());
            fileWriter.write(json);
            fileWriter.flush();
        } catch (IOException ignored) {
        } finally {
            FileIOTools.close(fileWriter);
        }
    }

    private void removeCookie(long id) {
        cookies.remove(id);
    }
    
    private void saveAsync(final Collection<TextCookie> list) {
        // The collection is serialized when the task runs. Callers pass the live values() view, so
        // the save reflects the map at that moment.
        saveExecutor.execute(() -> saveToFile(list));
    }

    private void removeCookies(ArrayList<Long> idList) {
        int initialSize = cookies.size();
        // Iterate over a copy, the map is modified inside the loop
        for (final TextCookie cookie : new ArrayList<>(cookies.values())) {
            long id = cookie.getId();
            if (idList.contains(id)) {
                removeCookie(id);
            }
        }

        // The file is rewritten only if at least one id was actually removed.
        if (initialSize != cookies.size()) {
            saveAsync(cookies.values());
        }
    }

    private void removeOldestCookie() {
        // The list is sorted newest first, so its last element is the least recently used. An
        // empty cache is left as it is.
        Vector<TextCookie> allEntries = getSortedCookies(false, false);
        if (allEntries.isEmpty()) return;

        removeCookie(allEntries.lastElement().getId());
    }

    public void deleteCookie(long id) {
        removeCookie(id);
        // A save is queued even when the id was not present.
        saveAsync(cookies.values());
    }

    @NonNull
    public Vector<TextCookie> getCookies(boolean excludeFavorites) {
        final Vector<TextCookie> allCookies = new Vector<>();

        List<Integer> ids2 = StudioLib.getProjectConfig().getFavoriteIds();
        for (TextCookie cookie : cookies.values()) {
            // Favorites are matched by font id, and only when excludeFavorites is set.
            if (excludeFavorites && ids2.contains(cookie.getFontId())) {
                continue;
            }

            allCookies.add(cookie);
        }

        return allCookies;
    }

    @NonNull
    public Vector<TextCookie> getSortedCookies(boolean unique, boolean excludeFavorites) {
        Vector<TextCookie> allCookies;
        // In the unique branch, excludeFavorites is ignored.
        if (unique) {
            allCookies = new Vector<>(getUniqueCookies());
        } else {
            allCookies = getCookies(excludeFavorites);
        }

        Collections.sort(allCookies, cookieOrder);

        return allCookies;
    }

    public boolean isEmpty() {
        return cookies.isEmpty();
    }

    public void removeCookiesInIdRange(int startId, int endId) {
        try {
            final ArrayList<Long> removeList = new ArrayList<>();

            for (final TextCookie cookie : cookies.values()) {
                long cookieFontId = cookie.getFontId();
                // The range is inclusive: 10..20 removes fonts 10 and 20.
                if (cookieFontId >= startId && cookieFontId <= endId) {
                    removeList.add(cookie.getId());
                }
            }

            if (!removeList.isEmpty()) {
                removeCookies(removeList);

                // Reset the saved editor font
                if (StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_FONT") >= StudioLib.getProjectConfig().getFontCount()) {
                    // Example: with 12 fonts, a saved index of 12 or more goes back to 0.
                    StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_FONT", 0);
                }
            }
        } catch (Exception e) {
        }
    }

    public void removeCookiesInLayerRange(int startId, int endId) {
        final ArrayList<Long> removeList = new ArrayList<>();

        for (final TextCookie cookie : cookies.values()) {
            int textureId = cookie.getTextureId();
            // The texture range is inclusive, as with fonts.
            if (textureId >= startId && textureId <= endId) {
                removeList.add(cookie.getId());
            }
        }

        if (!removeList.isEmpty()) {
            removeCookies(removeList);

            // Check the default substrate texture
            if (StudioLib.getRemoteConfig().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
                int textureId = StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
                // -1 marks "no substrate texture", so there is nothing to check.
                if (textureId != -1) {
                    int packId = TextureRepository.getInstance().findPackIdFor(textureId);
                    ContentItem item = StudioLib.getPacksStore().getPack(packId);
                    // The setting is reset only when the pack is known and not installed. An
                    // unknown pack leaves it unchanged.
                    if (item != null && !item.isInstalled()) {
                        StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", -1);
                    }
                }
            }

            // Check default collage frame texture
            int textureId = StudioLib.getRemoteConfig().getInt("COLLAGE_PICFRAMES_TEXTURE_ID2");
            // Unlike the substrate setting, this key is read without a presence check and is reset
            // to 0, not -1.
            int packId = TextureRepository.getInstance().findPackIdFor(textureId);
            ContentItem item = StudioLib.getPacksStore().getPack(packId);
            if (item != null && !item.isInstalled()) {
                StudioLib.getRemoteConfig().setInt("COLLAGE_PICFRAMES_TEXTURE_ID2", 0);
            }
        }
    }

    private Vector<TextCookie> getUniqueCookies() {
        final Vector<TextCookie> vector = new Vector<>();

        for (TextCookie cookie : cookies.values()) {
            boolean exists = false;

            for (TextCookie uniqueCookie : vector) {
                // This is a pairwise scan. For each style, the first cookie in Hashtable iteration
                // order is kept.
                if (uniqueCookie.isSameStyle(cookie)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                vector.add(cookie);
            }
        }

        return vector;
    }

    public void addMultiCookie(MultiTextCookie cookie) {
        for (TextCookie textCookie : cookie.getTextCookieList()) {
            addCookie(textCookie);
        }

        // At most one entry is evicted per call, after all adds. Adding three non-overlapping
        // cookies to 49 leaves 51.
        if (cookies.size() > 49) {
            removeOldestCookie();
        }

        // A save is queued even if every cookie had empty text and nothing changed.
        saveAsync(cookies.values());
    }
}
