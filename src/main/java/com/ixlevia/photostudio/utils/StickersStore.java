/*
 * Keeps an in-memory registry of cliparts keyed by integer id, merging stickers from installed
 * packs with images the user added, which are saved as JSON in the "CUSTOM_DECOR_PATH" shared
 * preferences. init must run first: it registers the provider's cliparts, records each type-4
 * pack's inclusive id range, loads installed packs, subscribes to pack updates, restores saved
 * custom cliparts and then sets which stickers of locked packs carry pack id 0. Ranges of packs
 * not yet seen are loaded lazily by getOrLoadRange whenever a lookup names them. Custom cliparts
 * are held in both customCliparts and clipartsById, so every add and delete must touch both maps
 * and the preferences.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.StudioLib;
import com.ixlevia.posters.R;

import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.ContentInfo;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.MultiClipart;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.config.PacksConfig;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;
import com.ixlevia.photostudio.utils.packs.StickerPackageDescriptor;
import com.ixlevia.posters.utils.GsonProvider;

import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton reached through getInstance; it also serves IntPairListProvider lookups through
 * getValues.
 */
public class StickersStore implements IntPairListProvider {
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final StickersStore instance = new StickersStore();
    /**
     * Newest first by timestamp, used by getAllCustomSorted.
     */
    private static final Comparator<Clipart> byCreationTimeDesc = (a, b) ->
            Long.compare(b.getTimestamp(), a.getTimestamp());

    private int userIdBase = -10099;
    /**
     * Id cursor for new custom cliparts, set by getOrCreateClipart from nextFreeUserId; it starts
     * at the bottom of the -20099..-20000 range.
     */
    private int nextUserId = -20099;
    /**
     * Every registered clipart by id: provider cliparts, pack stickers and custom ones.
     */
    private final ConcurrentHashMap<Integer, Clipart> clipartsById = new ConcurrentHashMap<>();

    /**
     * First and last sticker id of a pack, both inclusive, copied from the pack's start and end
     * ids.
     */
    private static class IdRange {
        private final int start;
        private final int end;

        IdRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        static int getStart(IdRange range) {
            return range.start;
        }

        static int getEnd(IdRange range) {
            return range.end;
        }
    }

    /**
     * Pack id to id range, filled by putRange from init, pack updates and getOrLoadRange; used to
     * map a sticker id back to its pack.
     */
    private final ConcurrentHashMap<Integer, IdRange> rangesByPack = new ConcurrentHashMap<>();
    /**
     * Starts as an empty catalog; setProvider replaces it, and ensureProvider only steps in when
     * it has been set to null.
     */
    private ClipartCatalog provider = new EmptyClipartProvider();

    // cliparts added by the user
    private final ConcurrentHashMap<Integer, Clipart> customCliparts = new ConcurrentHashMap<>();
    /**
     * Keyed by category id from ContentItem.getCategoryIdList, not by sticker id; each value lists
     * the pack ids in that category, each at most once.
     */
    private final ConcurrentHashMap<Integer, List<Integer>> packsByStickerId = new ConcurrentHashMap<>();
    /**
     * When null, getSortedCliparts returns cliparts in ascending id order.
     */
    private Comparator<Clipart> comparator;

    private StickersStore() {

    }

    /**
     * Looks the key up by the sticker id held in the cookies.
     */
    public static KeyStreamCipher getPackKeyForCookies(SvgCookies cookies) {
        return getPackKey(cookies.getId());
    }

    /**
     * Only in non-pro builds: finds the pack owning the sticker, asks the native bridge for a key
     * by that pack's SKU and wraps the key's bytes, in the platform default charset, in a cipher.
     * Returns null in pro builds, or when no pack matches the id from getPackIdForSticker, which
     * can be 0 or -1.
     */
    public static KeyStreamCipher getPackKey(int stickerId) {
        if (AppConstants.isNotProVersion) {
            int packId = getInstance().getPackIdForSticker(stickerId);
            ContentItem item = StudioLib.getPacksStore().getPack(packId);
            if (item != null) {
                String key = new NDKBridge().getKey(item.getSku());
                return new KeyStreamCipher(key.getBytes());
            }
        }
        return null;
    }

    /**
     * Reads one saved entry in either of two shapes. A string set holds a path and a uri in no
     * fixed order, so whichever element parses as an absolute uri, one with a scheme, becomes the
     * uri and the other the path; with neither absolute, the non-empty one becomes the path and
     * the uri is empty. The set needs at least two elements or next throws, which
     * migrateCustomPrefs catches per entry. A plain string is parsed as JSON; if that fails it is
     * taken as a file path, naming the clipart after its file name, with creation time 0.
     */
    private StickerPrefsData parsePrefsData(Object val) {
        if (val instanceof Set) {
            Iterator<String> it = ((Set<String>) val).iterator();
            String path = it.next();
            String uriFirst = it.next();
            String pathStr;
            String uri;
            if (path != null && Uri.parse(path).isAbsolute()) {
                uri = path;
                pathStr = uriFirst;
            } else if (uriFirst != null && Uri.parse(uriFirst).isAbsolute()) {
                uri = uriFirst;
                pathStr = path;
            } else {
                pathStr = !TextUtils.isEmpty(path) ? path : uriFirst;
                uri = "";
            }
            return new StickerPrefsData(pathStr, uri, "", 0L);
        } else {
            String json = (String) val;
            try {
                return GsonProvider.getGson().fromJson(json, StickerPrefsData.class);
            } catch (Exception e) {
                return new StickerPrefsData(json, "", extractDisplayName(json, ""), 0L);
            }
        }
    }

    /**
     * Record saved per custom clipart with its id as the preference key; the SerializedName keys
     * must stay as they are or saved entries no longer restore.
     */
    private static class StickerPrefsData implements Serializable {
        private static final long serialVersionUID = -3398646846468898459L;

        @SerializedName("path") private final String path;
        @SerializedName("uri") private String uri;
        @SerializedName("displayName") private String displayName;
        @SerializedName("creationTime") private final long creationTime;

        public StickerPrefsData(String path, String uri, String displayName, long creationTime) {
            this.path = path;
            this.uri = uri;
            this.displayName = displayName;
            this.creationTime = creationTime;
        }

        static long getCreationTime(StickerPrefsData data) {
            return data.creationTime;
        }

        static String getDisplayName(StickerPrefsData data) {
            return data.displayName;
        }

        static String getPath(StickerPrefsData data) {
            return data.path;
        }

        static String getUri(StickerPrefsData data) {
            return data.uri;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setUri(String uri) { this.uri = uri; }

        /**
         * Serialized form written back into the preferences by createCustomClipart and
         * restoreCustomClipart.
         */
        public String toJson() {
            return GsonProvider.getGson().toJson(this);
        }
    }

    /**
     * Ids in -10099..-10001 get category -111; every other id, including -10000 and the
     * -20099..-20000 range, gets -112.
     */
    private int getStickerCategory(int id) {
        return (id >= -10099 && id < -10000) ? -111 : -112;
    }

    /**
     * Collects registered cliparts in the inclusive id range, then applies the optional
     * comparator.
     */
    private Vector<Clipart> getSortedCliparts(int[] range) {
        Vector<Clipart> cliparts = getClipartsInRange(range);
        if (comparator != null) {
            Collections.sort(cliparts, comparator);
        }
        return cliparts;
    }

    public static StickersStore getInstance() {
        return instance;
    }

    /**
     * Scans -20099..-20001 and returns the lowest id not used by a custom clipart. Only when all
     * of those are taken does it fall back to the cursor: it returns nextUserId and advances it,
     * or returns -20099 once the cursor reaches -20000.
     */
    private int nextFreeUserId() {
        for (int id = -20099; id < -20000; id++) {
            if (!customCliparts.containsKey(id)) {
                return id;
            }
        }
        int nextId = nextUserId;
        if (nextId == -20000) {
            nextId = -20099;
        } else {
            nextUserId++;
        }
        return nextId;
    }

    /**
     * Returns the cached range, or on a miss asks the packs store for the pack and records its
     * range and categories; null when the store does not know the pack.
     */
    private IdRange getOrLoadRange(int packId) {
        IdRange range = rangesByPack.get(packId);
        if (range == null) {
            ContentItem item = StudioLib.getPacksStore().getPack(packId);
            if (item != null) {
                putRange(item);
                indexPackTagsFor(item);
                range = rangesByPack.get(packId);
            }
        }
        return range;
    }

    /**
     * A non-empty uri wins and is named through the content resolver; otherwise the file-name part
     * of the path is used. The result may be null.
     */
    @Nullable
    private String extractDisplayName(String path, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            return ContentUriUtils.getDisplayName(Uri.parse(uri));
        }
        return FileIOTools.extractFileName(path);
    }

    /**
     * Runs only while no custom clipart is loaded, so a second init does not read the preferences
     * again. An entry that throws, such as one with a non-numeric key, is skipped, and the other
     * entries are still restored.
     */
    private void migrateCustomPrefs() {
        if (!customCliparts.isEmpty()) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = StudioLib.getAppContext()
                    .getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);
            // getAll gives a snapshot, so removals and puts made through the editor during the
            // loop do not change what is iterated.
            Map<String, ?> all = sharedPreferences.getAll();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                try {
                    int id = Integer.parseInt(entry.getKey());
                    Object val = all.get(String.valueOf(id));
                    restoreCustomClipart(editor, id, val);
                } catch (Exception ignored) {
                }
            }
            // All migrated entries are written in one asynchronous apply.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Both ends of both ranges count, so -10000 and -20000 are valid.
     */
    public static boolean isValidStickerId(int id) {
        return (id >= -10099 && id <= -10000)
                || (id >= -20099 && id <= -20000);
    }

    /**
     * The provider decides locking; ensureProvider keeps the call from failing when the provider
     * was set to null.
     */
    public static boolean isPackLocked(int packId) {
        StickersStore store = getInstance();
        store.ensureProvider();
        return store.provider.isLocked(packId);
    }

    /**
     * Ownership is answered by the provider's favorite flag for the pack.
     */
    public static boolean isPackOwned(int packId) {
        return getInstance().provider.isFavorite(packId);
    }

    /**
     * Callers pass the debug-mode flag, so debug builds throw the error and other builds only log
     * it with the number of known ranges.
     */
    private void reportMissingPackParams(int packId, boolean fatal) {
        AssertionError e = new AssertionError("Please add sticker parameters for pack: " + packId);
        if (fatal) {
            throw e;
        } else {
            Logger.logWarning(e, "map size %s", rangesByPack.size());
        }
    }

    /**
     * Also drops the removed clipart from favorites; an unknown id does nothing.
     */
    private void removeClipart(int i) {
        Clipart clipart = clipartsById.remove(i);
        if (clipart != null) {
            clipart.removeFromFavorite();
        }
    }

    /**
     * Rebuilds one saved custom clipart: moves legacy ids to their current key, deletes entries
     * whose file is gone and whose uri cannot be read, replaces document uris with direct media
     * uris, fills a missing display name and finally registers it in both maps. Changes go into
     * the caller's editor and are written only when the caller applies it.
     */
    private void restoreCustomClipart(SharedPreferences.Editor editor, int id, Object val) {
        StickerPrefsData data = parsePrefsData(val);
        // Example: key 110005 becomes -10094 and key 120005 becomes -20094; the old key is removed
        // right away and the entry is written back under the new one below.
        final int oldId = normalizeStickerId(id);
        final boolean keyNeedsMigration = oldId != id;
        if (keyNeedsMigration) {
            editor.remove(String.valueOf(id));
            id = oldId;
        }

        Clipart clipart = new Clipart(id, getStickerCategory(id), StickerPrefsData.getPath(data),
                StickerPrefsData.getUri(data), StickerPrefsData.getDisplayName(data), StickerPrefsData.getCreationTime(data));
        String filePath = clipart.getFilePath();
        // Throughout this class Clipart.getPath holds the uri and getFilePath the file path.
        String uriStr = clipart.getPath();
        Uri uri = TextUtils.isEmpty(uriStr) ? null : Uri.parse(uriStr);
        Context ctx = StudioLib.getAppContext();
        boolean fileExists = !TextUtils.isEmpty(filePath) && new File(filePath).exists();
        // The uri is only queried when the file is missing, so a local file needs no content
        // resolver call.
        boolean uriReadable = !fileExists && uri != null && ContentUriUtils.isUriReadable(ctx, uri);

        // An entry with neither a readable file nor a readable uri is deleted from the preferences
        // and not registered.
        if (!fileExists && !uriReadable) {
            editor.remove(String.valueOf(id));
            return;
        }

        // When resolveMediaUri hands back a different Uri object, the new uri replaces the
        // document uri both on the clipart and in the saved record.
        if (uri != null && DocumentsContract.isDocumentUri(ctx, uri)) {
            Uri directUri = ContentUriUtils.resolveMediaUri(ctx, uri);
            if (directUri != uri) {
                uriStr = directUri.toString();
                clipart.setPath(uriStr);
                data.setUri(uriStr);
                editor.putString(String.valueOf(id), data.toJson());
            }
        }

        if (TextUtils.isEmpty(clipart.getLabel())) {
            String displayName = extractDisplayName(filePath, uriStr);
            if (displayName != null) {
                data.setDisplayName(displayName);
                clipart.setLabel(displayName);
                editor.putString(String.valueOf(id), data.toJson());
            }
        }

        // The old key was removed at the start, so the record must be saved under the new id even
        // when nothing else changed.
        if (keyNeedsMigration) {
            editor.putString(String.valueOf(id), data.toJson());
        }

        customCliparts.put(clipart.getId(), clipart);
        clipartsById.put(clipart.getId(), clipart);
    }

    /**
     * Maps ids from the 110000 and 120000 ranges to the custom sticker id ranges;
     * any other id is returned unchanged.
     */
    public static int normalizeStickerId(int id) {
        if (id >= 110000 && id <= 110099) {
            // Example: 110000 becomes -10099 and 110099 becomes -10000.
            return id - 120099;
        }
        if (id >= 120000 && id <= 120099) {
            // Example: 120000 becomes -20099 and 120099 becomes -20000.
            return id - 140099;
        }
        return id;
    }

    /**
     * Selection comes from the provider, guarded against a null provider.
     */
    public static boolean isPackSelected(int packId) {
        StickersStore store = getInstance();
        store.ensureProvider();
        return store.provider.isSelected(packId);
    }

    private void putClipart(Clipart clipart) {
        clipartsById.put(clipart.getId(), clipart);
    }

    /**
     * Saves the record under the id at once, then registers the clipart in both maps; an entry
     * already using this id is replaced in the preferences and in the maps.
     */
    private Clipart createCustomClipart(String path, String uri, String label, int id) {
        long creationTime = System.currentTimeMillis();
        StickerPrefsData data = new StickerPrefsData(path, uri, label, creationTime);
        SharedPreferences.Editor editor = StudioLib.getAppContext()
                .getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE)
                .edit();
        editor.putString(String.valueOf(id), data.toJson());
        editor.apply();
        Clipart clipart = new Clipart(id, getStickerCategory(id), path, uri, label, creationTime);
        customCliparts.put(clipart.getId(), clipart);
        clipartsById.put(clipart.getId(), clipart);
        return clipart;
    }

    /**
     * Replaces any range already recorded for the pack.
     */
    private void putRange(ContentItem item) {
        rangesByPack.put(item.getPackId(), new IdRange(item.getStartId(), item.getEndId()));
    }

    /**
     * Adds the pack to the list of each of its categories, skipping categories that already list
     * it; the lists are changed in place.
     */
    private void indexPackTagsFor(ContentItem<?> item) {
        List<Integer> categoryIdList = item.getCategoryIdList();
        if (!categoryIdList.isEmpty()) {
            for (Integer tagId : categoryIdList) {
                List<Integer> packs = packsByStickerId.get(tagId);
                if (packs == null) {
                    packs = new ArrayList<>();
                    packs.add(item.getPackId());
                    packsByStickerId.put(tagId, packs);
                } else if (!packs.contains(item.getPackId())) {
                    packs.add(item.getPackId());
                }
            }
        }
    }

    /**
     * Falls back to an empty source only when no provider is set.
     */
    private void ensureProvider() {
        if (provider == null) {
            provider = new EmptyStickerSource();
        }
    }

    /**
     * Requests a persistable read grant, flag 1 being Intent.FLAG_GRANT_READ_URI_PERMISSION; a uri
     * that offers no persistable grant throws, and that is only logged so resolving continues.
     */
    public static PhotoPath resolvePhotoPath(@NonNull Context context, @NonNull Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri, 1);
        } catch (Exception e) {
            Logger.logError(e);
        }
        PhotoPath path = ContentUriUtils.getPhotoPath(context, uri);
        // without a file path use a known custom clipart or a local copy of the uri content
        if (path.getPath() == null || path.getPath().isEmpty()) {
            // With path and name null, only the uri can match an existing custom clipart.
            Clipart clipart = getInstance().findCustomClipart(null, uri.toString(), null);
            if (clipart == null) {
                // The content is copied into users_remote_stickers; deleteCustomClipart deletes
                // files only from that directory.
                path = PhotoPath.of(
                        ContentUriUtils.copyToDir(context, uri, "users_remote_stickers"), uri.toString());
            } else {
                path = PhotoPath.of(clipart.getFilePath(), clipart.getPath());
            }
        }
        return path;
    }

    /**
     * Both ends inclusive, ascending id order, ids without a clipart skipped.
     */
    private Vector<Clipart> getClipartsInRange(int[] range) {
        Vector<Clipart> result = new Vector<>();
        for (int i = range[0]; i <= range[1]; i++) {
            if (clipartsById.containsKey(i)) {
                result.add(clipartsById.get(i));
            }
        }
        return result;
    }

    /**
     * Keeps cliparts whose file path ends in the suffix plus ".svg" or ".png"; for suffix "_big",
     * ".../star_big.png" matches but ".../star_big.jpg" does not.
     */
    private Vector<Clipart> getClipartsWithSuffix(int[] range, String suffix) {
        String svgName = suffix + ".svg";
        String pngName = suffix + ".png";
        Vector<Clipart> result = new Vector<>();
        for (int i = range[0]; i <= range[1]; i++) {
            Clipart clipart = clipartsById.get(i);
            if (clipart != null) {
                String imagePath = clipart.getFilePath();
                if (imagePath != null && (imagePath.endsWith(svgName) || imagePath.endsWith(pngName))) {
                    result.add(clipart);
                }
            }
        }
        return result;
    }

    /**
     * Only custom cliparts, newest first.
     */
    public Vector<Clipart> getAllCustomSorted() {
        Vector<Clipart> all = new Vector<>(customCliparts.values());
        Collections.sort(all, byCreationTimeDesc);
        return all;
    }

    /**
     * Asks for ids 0 through the provider's count, both inclusive.
     */
    public Vector<Clipart> getAvailableCliparts() {
        ensureProvider();
        return getSortedCliparts(new int[]{0, provider.getCount()});
    }

    public int getStickerCount() {
        return provider.getCount();
    }

    /**
     * Scans the known ranges: a hit in a pack with a positive id returns that id; otherwise the
     * answer is 0 when the sticker is registered and -1 when it is not. getOrLoadRange returns the
     * cached range here, since every key comes from the map.
     */
    public int getPackIdForSticker(int stickerId) {
        for (Integer packId : rangesByPack.keySet()) {
            IdRange range = getOrLoadRange(packId);
            if (range != null) {
                if (stickerId >= IdRange.getStart(range) && stickerId <= IdRange.getEnd(range)) {
                    return packId > 0 ? packId : getClipart(stickerId) != null ? 0 : -1;
                }
            }
        }
        return getClipart(stickerId) != null ? 0 : -1;
    }

    /**
     * Distinct pack ids of the provider's cliparts in first-seen order, skipping unregistered ids;
     * since updateStickerIntervals and loadPack set some stickers to pack 0, 0 can appear in the
     * list.
     */
    public List<Integer> getAllPackIds() {
        StickersStore store = getInstance();
        store.ensureProvider();
        List<Integer> packIds = new ArrayList<>();
        for (int stickerId : provider.getIds()) {
            Clipart clipart = getClipart(stickerId);
            if (clipart == null) {
                continue;
            }
            int packId = clipart.getPackId();
            if (!packIds.contains(packId)) {
                packIds.add(packId);
            }
        }
        return packIds;
    }

    /**
     * Position of the sticker's pack in the provider; -1 or 0 is passed on when no pack matches.
     */
    public int getStickerIndex(int stickerId) {
        StickersStore store = getInstance();
        store.ensureProvider();
        int packId = getPackIdForSticker(stickerId);
        return provider.getPosition(packId);
    }

    /**
     * Call once at startup before using the other lookups.
     */
    public void init() {
        ensureProvider();
        for (Clipart clipart : provider.getCliparts()) {
            putClipart(clipart);
        }

        for (ContentItem item : StudioLib.getPacksStore().getPacksOfType(4)) {
            putRange(item);
            if (item.isInstalled()) {
                loadPack(item.getPackId());
            }
            indexPackTagsFor(item);
        }

        // For a pack seen for the first time and installed, its stickers are loaded; for a known
        // pack only the range and categories are refreshed.
        StudioLib.getPacksStore().subscribeToUpdates(4, new EmptyObserver<ContentItem>() {
            @Override
            public void onNext(ContentItem contentItem) {
                boolean existing = rangesByPack.containsKey(contentItem.getPackId());
                putRange(contentItem);
                if (!existing && contentItem.isInstalled()) {
                    loadPack(contentItem.getPackId());
                }
                indexPackTagsFor(contentItem);
            }
        });

        if (!StudioLib.getBuildConfig().isPro) {
            for (int packId : rangesByPack.keySet()) {
                IdRange range = rangesByPack.get(packId);
                if (range != null) {
                    IdRange.getEnd(range);
                    IdRange.getStart(range);
                }
            }
        }

        // Custom cliparts are restored after pack stickers, and the intervals are set last so they
        // apply to everything loaded.
        migrateCustomPrefs();
        updateStickerIntervals();
    }

    /**
     * For each installed, locked pack, stickers at the start of its range get pack id 0 and the
     * rest keep the pack id. Example: range 100..150 gives left 50, step round(5.0) = 5, min 5;
     * without a watermark ids 100..104 get 0, with one ids 100..149 get 0 and only 150 keeps the
     * pack id. For range 100..300 the step is 20, so ids 100..119 get 0. Synchronizing on this
     * keeps two calls from interleaving.
     */
    public void updateStickerIntervals() {
        synchronized (this) {
            boolean needWatermark = StudioLib.shouldDrawWatermark();
            for (int packId : rangesByPack.keySet()) {
                ContentItem item = StudioLib.getPacksStore().getPack(packId);
                if (item != null && item.isInstalled() && item.isLocked()) {
                    IdRange range = rangesByPack.get(packId);
                    if (range == null) {
                        continue;
                    }
                    int left = IdRange.getEnd(range) - IdRange.getStart(range);
                    int step = Math.round(0.1f * left);
                    int min = step < 5 ? 5 : step;
                    int n = (needWatermark ? left : min) + IdRange.getStart(range);
                    for (int i = IdRange.getStart(range); i <= IdRange.getEnd(range); i++) {
                        Clipart clipart = clipartsById.get(i);
                        if (clipart != null) {
                            clipart.setPack(i < n ? 0 : packId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the clipart from both maps and its saved entry; the file is deleted only for copies
     * made into users_remote_stickers.
     */
    public void deleteCustomClipart(int id) {
        clipartsById.remove(id);
        Clipart clipart = customCliparts.remove(id);
        if (clipart != null && clipart.getFilePath() != null
                && clipart.getFilePath().contains("users_remote_stickers")) {
            FileIOTools.removeFile(StudioLib.getAppContext(), clipart.getFilePath());
        }
        SharedPreferences.Editor edit = StudioLib.getAppContext().getSharedPreferences(
            "CUSTOM_DECOR_PATH", Context.MODE_PRIVATE).edit();
        edit.remove(String.valueOf(id));
        edit.apply();
    }

    /**
     * Unregisters every id in the pack's range and clears their favorite state; a pack without a
     * range is reported as missing.
     */
    public void removePack(int packId) {
        IdRange config = getOrLoadRange(packId);
        if (config != null) {
            int start = IdRange.getStart(config);
            int end = IdRange.getEnd(config);
            while (start <= end) {
                removeClipart(start);
                start++;
            }
            return;
        }
        reportMissingPackParams(packId, StudioLib.isDebugMode());
    }

    /**
     * For Integer.MIN_VALUE the second argument is used as a category, returning the pack ids of
     * its items; otherwise the internal list of packs in the category is returned as is, or null
     * when none was indexed.
     */
    @Override
    public List<Integer> getValues(int categoryId, int packId) {
        if (categoryId == Integer.MIN_VALUE) {
            List<ContentItem> items = StudioLib.getPacksStore().getItemsByCategory(packId);
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                out.add(items.get(i).getPackId());
            }
            return out;
        }
        return packsByStickerId.get(categoryId);
    }

    /**
     * Passing null is allowed; ensureProvider then puts an empty source in its place.
     */
    public void setProvider(ClipartCatalog provider) {
        this.provider = provider;
    }

    /**
     * Reuses a custom clipart matching the path or uri, or the display name when there is no path
     * to tell two images of one name apart. Otherwise it stores a new one under a fresh id.
     */
    public Clipart getOrCreateClipart(String path, String uri) {
        String displayName = extractDisplayName(path, uri);
        Clipart existingClipart = findCustomClipart(path, uri, displayName);
        if (existingClipart == null) {
            // The cursor is set to the chosen id and advanced after creation, so it points just
            // past the last id handed out.
            nextUserId = nextFreeUserId();
            existingClipart = createCustomClipart(path, uri, displayName, nextUserId);
            nextUserId++;
        }
        return existingClipart;
    }

    @Nullable
    private Clipart findCustomClipart(String path, String uri, String displayName) {
        // Returns the first match in map iteration order: same uri, same file path, or, only when
        // no path is given, same display name.
        for (Clipart clipart : customCliparts.values()) {
            if ((TextUtils.isEmpty(path) && !TextUtils.isEmpty(displayName) &&
                TextUtils.equals(displayName, clipart.getLabel())) ||
                (!TextUtils.isEmpty(path) && TextUtils.equals(path, clipart.getFilePath())) ||
                (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, clipart.getPath())))
            {
                return clipart;
            }
        }
        return null;
    }

    /**
     * Registers a Clipart for each sticker of the pack, paths under the pack directory, and a
     * MultiClipart when a layer has several files. Restricted packs pair the explicit fileIds with
     * layers by position, all with pack id 0; other packs give the range's ids one layer each,
     * with the first stickers set to pack 0 by the same rule as updateStickerIntervals. A pack
     * without a range is reported as missing.
     */
    public void loadPack(int packId) {
        IdRange range = getOrLoadRange(packId);
        if (range != null) {
            ContentItem pack = StudioLib.getPacksStore().getPack(packId);
            String contentDir = StudioLib.getPacksStore().getPackDirectory(pack);
            StickerPackageDescriptor content = (StickerPackageDescriptor) pack.getContent();
            List<StickerPackageDescriptor.Layer> layers = content.buildLayers();
            if (pack.isRestricted()) {
                int[] ids = content.fileIds;
                if (ids == null) {
                    // A restricted pack without file ids cannot be built, so the pack is reset and
                    // nothing is registered.
                    StudioLib.getPacksStore().resetPack(pack);
                    return;
                }
                int layerIdx = 0;
                for (int id : ids) {
                    int i2 = layerIdx + 1;
                    StickerPackageDescriptor.Layer layer = layers.get(layerIdx);
                    Clipart clipart = layer.getFileNames().length > 1
                            ? new MultiClipart(id, 0, contentDir, layer.getFileNames())
                            : new Clipart(id, contentDir + layer.getFileNames()[0], 0);
                    putClipart(clipart);
                    layerIdx = i2;
                }
            } else {
                int packSize = IdRange.getEnd(range) - IdRange.getStart(range);
                int step = Math.round(packSize * 0.1f);
                int min = step < 5 ? 5 : step;
                int limit = (!StudioLib.shouldDrawWatermark() ? min : packSize)
                        + IdRange.getStart(range);
                // Without file names each id gets a clipart with a null path.
                if (content.fileNames == null) {
                    for (int id = IdRange.getStart(range); id <= IdRange.getEnd(range); id++) {
                        putClipart(new Clipart(id, null, id < limit ? 0 : packId));
                    }
                } else {
                    int layerIdx = 0;
                    for (int id = IdRange.getStart(range); id <= IdRange.getEnd(range); id++) {
                        // With fewer layers than ids, loading stops here and the ids already
                        // registered stay in place.
                        if (layerIdx >= layers.size()) {
                            Logger.logWarning(
                                new Exception("Bad stickers store init"), "packId %s", packId);
                            return;
                        }
                        int i4 = layerIdx + 1;
                        StickerPackageDescriptor.Layer layer = layers.get(layerIdx);
                        Clipart clipart = layer.getFileNames().length > 1
                                ? new MultiClipart(
                                    id, id < limit ? 0 : packId, contentDir, layer.getFileNames())
                                : new Clipart(
                                    id, contentDir + layer.getFileNames()[0], id < limit ? 0 : packId);
                        putClipart(clipart);
                        layerIdx = i4;
                    }
                }
            }
            return;
        }
        reportMissingPackParams(packId, StudioLib.isDebugMode());
    }

    public boolean hasCustomCliparts() {
        return !customCliparts.isEmpty();
    }

    /**
     * Returns every registered clipart, pack stickers included, in ascending id order.
     */
    public Vector<Clipart> getCustomCliparts() {
        Comparator<Clipart> idComparator = (clipart1, clipart2) -> clipart1.getId() - clipart2.getId();
        Vector<Clipart> result = new Vector<>(clipartsById.values());
        Collections.sort(result, idComparator);
        return result;
    }

    /**
     * Keys are category ids in insertion order: the favorites entry under Integer.MIN_VALUE first,
     * then categories ranked by the configured order.
     */
    public Map<Integer, String> getPackNames(Context context) {
        List<Integer> categoryOrder = ((PacksConfig) StudioLib.getPacksLoader().loadConfig(false)).getCategoriesOrder();
        Map<Integer, String> map = new LinkedHashMap<>();
        Integer[] tagIds = packsByStickerId.keySet().toArray(new Integer[0]);
        if (!categoryOrder.isEmpty()) {
            // Whichever of the two categories comes earlier in the configured order sorts first;
            // two categories absent from it compare as equal.
            Arrays.sort(tagIds, (tag1, tag2) -> {
                for (int tag : categoryOrder) {
                    if (tag1 == tag) {
                        return -1;
                    }
                    if (tag2 == tag) {
                        return 1;
                    }
                }
                return 0;
            });
        }
        map.put(Integer.MIN_VALUE, getPackName(context, Integer.MIN_VALUE));
        for (Integer tag : tagIds) {
            map.put(tag, getPackName(context, tag));
        }
        return map;
    }

    /**
     * Title of the group whose id matches, or an empty string when none does.
     */
    public String getPackName(Context context, int packId) {
        if (packId == Integer.MIN_VALUE) {
            return context.getResources().getString(R.string.LOOKS_FAVORITE_FACE_EFFECTS_TITLE);
        }
        for (ContentInfo info : StudioLib.getPacksStore().getGroups2()) {
            if (info.getId() == packId) {
                return info.getTitle();
            }
        }
        return "";
    }

    public Clipart getClipart(int id) {
        return clipartsById.get(id);
    }

    /**
     * Registered cliparts of the pack in id order; an unknown pack yields an empty vector.
     */
    public Vector<Clipart> getClipartsForPack(int packId) {
        IdRange range = getOrLoadRange(packId);
        if (range == null) {
            return new Vector<>();
        }
        return getClipartsInRange(new int[] {
                IdRange.getStart(range),
                IdRange.getEnd(range)
        });
    }

    /**
     * As getClipartsForPack, but keeping only files named with the suffix.
     */
    public Vector<Clipart> getClipartsForPackWithSuffix(int packId, String suffix) {
        IdRange range = getOrLoadRange(packId);
        if (range == null) {
            return new Vector<>();
        }
        return getClipartsWithSuffix(new int[] {
                IdRange.getStart(range),
                IdRange.getEnd(range)
        }, suffix);
    }
}
