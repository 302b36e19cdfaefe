/*
 * Keeps one registry of textures keyed by integer id, built from a provider's built-in items, from
 * installed packs of types 5 and 7, and from user-added custom textures stored in
 * SharedPreferences. init has to run first. It creates the provider, loads category lists,
 * registers built-ins, records every pack's id range, loads installed packs, restores custom
 * textures and then subscribes to pack updates. Id bands set how an id is treated: user slots
 * 100001000–100001099, a remote band 200000000–299999999, and predefined ids below 100001000.
 * Lookups resolve an id to a pack file, a local file or an Android resource, and load paths and
 * bitmaps from it. The static helpers and dialogs all act on the one shared instance.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;
import com.ixlevia.photostudio.visual.components.AppToast;

import app.context.StudioLib;
import app.imagecache.TexThumbnailCache;
import logging.Logger;
import model.ImageModel;
import model.TextureModel;
import prefs.PreferenceStore;
import com.ixlevia.posters.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TextureRepository {
    /**
     * The single shared instance, created when the class loads. Every static helper reads and
     * changes this object's maps, so the state is process-wide.
     */
    public static final TextureRepository instance = new TextureRepository();
    /**
     * Orders ascending by id, by subtracting one id from the other.
     */
    private static final Comparator<Miniature> idComparator = (lhs, rhs) -> lhs.getId() - rhs.getId();
    /**
     * Most recently used comes first, using the timestamps that markLastUsed stores under
     * "LAST_USED:<id>". If either timestamp is nonzero, the larger one wins, so a texture with 0
     * sorts after any texture with a positive stamp. If both are 0, the order falls back to
     * descending id: ids 5 and 9 with no stamps give 9, then 5.
     */
    private static final Comparator<Miniature> lastUsedComparator = (lhs, rhs) -> {
        Long ts1 = StudioLib.getRemoteConfig().getLong("LAST_USED:" + lhs.getId());
        Long ts2 = StudioLib.getRemoteConfig().getLong("LAST_USED:" + rhs.getId());

        if (ts1 != 0 || ts2 != 0) {
            return ts2.compareTo(ts1);
        }

        return rhs.getId() - lhs.getId();
    };

    /**
     * Supplies the built-in items: their count, free and available flags, item ids and resource
     * name pattern. ensureProvider creates it lazily as DefaultTextureProvider unless setProvider
     * has supplied one.
     */
    private TextureProvider provider;
    /**
     * The next slot for a new custom texture. addCustomTexture wraps it back to 100001000, and
     * loadCustomTextures moves it past the stored ids.
     */
    private int nextCustomId = 100001000;
    /**
     * Maps a pack id to its inclusive (startId, endId) range of texture ids, filled by
     * putPackRange from pack metadata.
     */
    private final Hashtable<Integer, Pair<Integer, Integer>> packRanges = new Hashtable<>();
    /**
     * Every registered texture (built-in, pack or custom) by id. getTexture, containsTexture and
     * collectTextures read this map.
     */
    private final Hashtable<Integer, Texture> textures = new Hashtable<>();
    /**
     * Holds only built-in and custom textures, since pack textures go only into textures.
     * getSortedTextures, findCustomIdByUri and addCustomTexture scan it.
     */
    private final Map<Integer, Texture> cache = new ConcurrentHashMap<>();
    /**
     * Maps a texture id to its category names, as loaded from the asset JSON. One id can appear
     * under several categories.
     */
    private final Map<Integer, List<String>> categoriesById = new HashMap<>();
    /**
     * Maps a category name to its textures. indexCategories builds it as textures are registered,
     * and removeFromCategories prunes it.
     */
    private final Map<String, Vector<Texture>> texturesByCategory = new HashMap<>();

    /**
     * Shifts a local id into the remote band and clamps it to the band's top. Id 5 gives
     * 200000005, and any id above 99999999 gives 299999999.
     */
    public static int toRemoteTextureId(int id) {
        int remoteId = 200000000 + id;
        return Math.min(remoteId, 299999999);
    }

    /**
     * Subtracts the offset with no range check, so 200000005 gives 5. A clamped value gives back
     * 99999999 rather than its input.
     */
    public static int fromRemoteTextureId(int id) {
        return id - 200000000;
    }

    public static TextureRepository getInstance() {
        return instance;
    }

    /**
     * Returns the id itself when isTextureAvailable accepts it. Otherwise it returns the
     * provider's first item id for custom, provider-free or type-7 ids, and findFreeIndex's result
     * for ids inside a type-5 pack range. Anything else gives -1. getIds reads the provider
     * without ensureProvider, so the provider must already exist.
     */
    public static int resolveTextureId(int textureId) {
        if (isTextureAvailable(textureId)) {
            return textureId;
        }

        if (isCustomId(textureId) || isProvided(textureId) || isInPackType7(textureId)) {
            return getIds()[0];
        }

        if (isInPackType5(textureId)) {
            return findFreeIndex();
        }

        return -1;
    }

    /**
     * An inclusive band, so 200000000 and 299999999 both count as remote.
     */
    public static boolean isRemoteId(int id) {
        return id >= 200000000 && id <= 299999999;
    }

    /**
     * Counts every id below the user slot band as predefined, negative ids included.
     */
    public static boolean isPredefinedId(int id) {
        return id < 100001000;
    }

    /**
     * True for the 100 user slots, the two single ids 100001999 and 100002000, and the whole
     * remote band.
     */
    public static boolean isCustomId(int id) {
        return (id >= 100001000 && id <= 100001099) ||
                id == 100001999 ||
                id == 100002000 ||
                isRemoteId(id);
    }

    /**
     * Only the 100 user slots, unlike isCustomId, which also accepts the single ids and the remote
     * band.
     */
    public static boolean isUserTextureId(int id) {
        return id >= 100001000 && id <= 100001099;
    }

    /**
     * Delegates to provider.isFree and creates the default provider first if none is set.
     */
    public static boolean isProvided(int textureId) {
        getInstance().ensureProvider();
        return getInstance().provider.isFree(textureId);
    }

    /**
     * Like isProvided, but asks provider.isAvailable instead of isFree.
     */
    public static boolean isPackProvided(int textureId) {
        final TextureRepository instance = getInstance();
        instance.ensureProvider();
        return instance.provider.isAvailable(textureId);
    }

    /**
     * Checks the id against the recorded range of each pack the store lists as type 5. A pack
     * whose range has not been recorded yet is skipped, so the result depends on init or the pack
     * listener having run.
     */
    public static boolean isInPackType5(int textureId) {
        final TextureRepository repository = getInstance();
        for (int packId :StudioLib.getPacksStore().getPackIdsOfType(5)) {
            final Pair<Integer, Integer> pair = repository.packRanges.get(packId);
            if (pair != null) {
                if (textureId >= pair.first && textureId <= pair.second) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same range test as isInPackType5, for packs of type 7.
     */
    public static boolean isInPackType7(int textureId) {
        final TextureRepository repository = getInstance();
        for (int packId :StudioLib.getPacksStore().getPackIdsOfType(7)) {
            final Pair<Integer, Integer> pair = repository.packRanges.get(packId);
            if (pair != null) {
                if (textureId >= pair.first && textureId <= pair.second) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides from the id class and provider flags only. It looks up no registered texture and
     * checks no file.
     */
    public static boolean isAvailable(int textureId) {
        return isCustomId(textureId) || isProvided(textureId) || isInPackType7(textureId);
    }

    /**
     * Returns the provider's item ids. resolveTextureId uses element 0 as its fallback.
     */
    public static int[] getIds() {
        return getInstance().provider.getItemIds();
    }

    /**
     * Provider-available ids and gradient ids are accepted at once. Any other id needs a
     * registered texture. A custom id must still point to a readable image, and one that does not
     * is removed as a side effect, together with its preference entry and counter decrement. A
     * pack texture needs its pack to be available.
     */
    public static boolean isTextureAvailable(int textureId) {
        boolean res;
        if (!isPackProvided(textureId) && !GradientManager.isGradientId(textureId)) {
            res = false;
            Texture t = getInstance().getTexture(textureId);
            if (t != null) {
                if (isCustomId(textureId)) {
                    res = BitmapUtils.isImage(t.toPhotoPath());
                    if (!res) {
                        getInstance().removeCustomTexture(textureId);
                    }
                } else if (StudioLib.getPacksStore().isPackAvailable(t.getPackId())) {
                    res = true;
                }
            }
        } else {
            res = true;
        }

        // This runs last, so a custom gradient id with no gradient texture is rejected even if an
        // earlier branch accepted it.
        if (GradientManager.isCustomId(textureId) && GradientManager.getInstance().getTexture(textureId) == null) {
            res = false;
        }

        return res;
    }

    /**
     * Scans indices 0 to getCount inclusive. It returns the first index the provider does not
     * report as free, or -1 if every index is free.
     */
    public static int findFreeIndex() {
        for (int i = 0; i <= getInstance().provider.getCount(); i++) {
            if (!getInstance().provider.isFree(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The remove-all item always shows. The single-remove item shows only for a registered id in
     * the user slot band. The click handler returns false, so the click is not reported as
     * consumed.
     */
    @SuppressLint("NewApi")
    public static void showTextureMenu(final Context context, View view, final int textureId, final DeleteListener listener) {
        PopupMenu popupMenu = new PopupMenu(context.getApplicationContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.textureMenu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.removeTexture).setVisible(isUserTextureId(textureId) && TextureRepository.getInstance().getTexture(textureId) != null);
        popupMenu.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.removeAllTextures) {
                showDeleteAllDialog(context, listener);
            } else if (itemId == R.id.removeTexture) {
                showDeleteTextureDialog(context, textureId, listener);
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Confirming removes every stored custom texture and then calls the listener and shows a
     * toast. Cancel only closes the dialog.
     */
    public static void showDeleteAllDialog(final Context context, final DeleteListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.removeAllTexturesQuestion).setCancelable(true).setPositiveButton(context.getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TextureRepository.getInstance().removeAllCustomTextures();
                        listener.onDeleted();
                        AppToast.showFromResource(context, R.string.allTexturesRemoved, 80, AppToast.Duration.SHORT);
                        dialog.cancel();
                    }
                }
        ).setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirming removes the one texture, calls the listener and shows a toast through the
     * application context. Cancel only closes the dialog.
     */
    public static void showDeleteTextureDialog(final Context context, final int textureId, final DeleteListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.removeTextureQuestion).setCancelable(true).setPositiveButton(context.getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TextureRepository.getInstance().removeCustomTexture(textureId);
                        listener.onDeleted();
                        AppToast.showFromResource(StudioLib.getAppContext(), R.string.textureRemoved, 80, AppToast.Duration.SHORT);
                        dialog.cancel();
                    }
                }
        ).setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates the texture's timestamp and stores it as a string under "LAST_USED:<id>", which
     * lastUsedComparator reads back. The id must be registered, because getTexture gives null for
     * an unknown id.
     */
    public static void markLastUsed(int id) {
        Texture texture = getInstance().getTexture(id);
        texture.updateTimestamp();
        long lastUsed = texture.getTimestamp();
        StudioLib.getRemoteConfig().putString("LAST_USED:" + id, String.valueOf(lastUsed));
    }

    /**
     * Gives a path only for a custom id with a registered texture; every other case returns null.
     */
    public static PhotoPath getPhotoPath(int textureId) {
        return isCustomId(textureId) ? getInstance().getTexture(textureId) == null ? null : getInstance().getTexture(textureId).toPhotoPath() : null;
    }

    /**
     * Called after a delete dialog has been confirmed and the removal has finished.
     */
    public interface DeleteListener {
        void onDeleted();
    }

    protected TextureRepository() {
    }

    /**
     * Registers the textures of a pack that loadPack does not treat as type 7. Each texture's free
     * flag comes from provider.isFree(packId). A restricted pack lists its ids in fileIds; if that
     * array is missing, the pack is reset and nothing is added. Otherwise every id from min to max
     * inclusive is added, so 500..502 gives three textures.
     */
    private void addRangeTextures(int min, int max, int packId) {
        // Any failure is logged and stops adding, and textures added before it stay registered.
        try {
            boolean isFree = provider.isFree(packId);
            final ContentItem<PackDescriptor> pack = StudioLib.getPacksStore().getPack(packId);
            if (pack.isRestricted()) {
                int[] fileIds = pack.getContent().fileIds;
                if (fileIds == null) {
                    StudioLib.getPacksStore().resetPack(pack);
                } else {
                    for (int id : fileIds) {
                        addTexture(new Texture(id, packId, isFree));
                    }
                }
            } else {
                for (int id = min; id <= max; id++) {
                    addTexture(new Texture(id, packId, isFree));
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void addPackTextures(int packId) {
        Pair<Integer, Integer> pair = getPackRange(packId);
        if (pair != null) {
            int startId = pair.first;
            final ContentItem<PackDescriptor> pack = StudioLib.getPacksStore().getPack(packId);
            final String prefix = "/" + pack.getSku() + "/";
            String[] fileNames = pack.getContent().fileNames;
            if (fileNames == null) {
                Logger.logFormatted(new Exception("Package names are null"), "sku %s, installed %s, files %s", pack.getSku(), pack.isInstalled(), FileIOTools.checkFolderPackExists(pack.getSku()));
                return;
            }
            if (pack.isRestricted()) {
                int[] fileIds = pack.getContent().fileIds;
                if (fileIds == null) {
                    StudioLib.getPacksStore().resetPack(pack);
                    return;
                } else {
                    int j = 0;
                    for (int id : fileIds) {
                        addTexture(new Texture(id, prefix + fileNames[j++], packId));
                    }
                }
            } else {
                for (String imageName: fileNames) {
                    addTexture(new Texture(startId++, prefix + imageName, packId));
                }
            }
        }
    }

    /**
     * Reads the cached range. On a miss it fetches the pack from the store, records the pack's
     * range and reads it again. Returns null when the store has no such pack.
     */
    private Pair<Integer, Integer> getPackRange(int packId) {
        Pair<Integer, Integer> pair = packRanges.get(packId);
        if (pair == null) {
            final ContentItem<PackDescriptor> pack = StudioLib.getPacksStore().getPack(packId);
            if (pack != null) {
                putPackRange(pack);
                pair = packRanges.get(packId);
            }
        }
        return pair;
    }

    /**
     * Overwrites any earlier range for the same pack, so a pack update replaces its old bounds.
     */
    private void putPackRange(ContentItem<PackDescriptor> pack) {
        packRanges.put(pack.getPackId(), Pair.create(pack.getStartId(), pack.getEndId()));
    }

    /**
     * Lazily creates the default provider. Methods that read provider without calling this depend
     * on init or setProvider having run.
     */
    private void ensureProvider() {
        if (provider == null) {
            provider = new DefaultTextureProvider();
        }
    }

    /**
     * Adds the texture to cache and the category index but not to textures. Callers that also need
     * it found by getTexture call addTexture as well.
     */
    private void putTexture(Texture texture) {
        cache.put(texture.getId(), texture);
        indexCategories(texture);
    }

    /**
     * Appends the texture to the vector of each of its categories, creating a vector when needed.
     * Ids with no categories are skipped.
     */
    private void indexCategories(Texture texture) {
        final List<String> categories = categoriesById.get(texture.getId());
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (String category : categories) {
            Vector<Texture> items = texturesByCategory.get(category);
            if (items == null) {
                items = new Vector<>();
                texturesByCategory.put(category, items);
            }

            boolean exists = false;
            for (Texture t : items) {
                if (t.getId() == texture.getId()) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                // an already indexed texture stops indexing of the remaining categories
                return;
            }
            items.add(texture);
        }
    }

    /**
     * Removes the id from the vector of every category it belongs to and drops any vector left
     * empty, so texturesByCategory never keeps an empty category.
     */
    private void removeFromCategories(Integer id) {
        final List<String> categories = categoriesById.get(id);
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (String category : categories) {
            Vector<Texture> items = texturesByCategory.get(category);
            if (items != null) {
                items.removeIf(t -> t.getId() == id);
                if (items.isEmpty()) {
                    texturesByCategory.remove(category);
                }
            }
        }
    }

    /**
     * Clears the id from cache and the category index. The textures map is left for removeTexture
     * to handle.
     */
    private void removeFromCaches(int textureId) {
        cache.remove(textureId);
        removeFromCategories(textureId);
    }

    /**
     * Clears cache, refills it with provider items 0 to getCount inclusive under pack id 0, and
     * copies them into textures. Custom entries leave cache here, while textures keeps every entry
     * it already had and only its built-in ids are overwritten.
     */
    private void reloadTextures() {
        cache.clear();
        for (int i = 0; i <= provider.getCount(); i++) {
            Texture texture = new Texture(i, 0, provider.isFree(i));
            putTexture(texture);
        }
        textures.putAll(cache);
    }

    /**
     * Builds the full path from the pack directory and the file name, then decodes it at the
     * requested size. It passes getPackKey's cipher, which may be null, to the decoder. Any
     * failure is logged and gives null.
     */
    private Bitmap loadPackBitmap(int textureId, ContentItem<?> pack, String fileName, int requiredWidth, int requiredHeight) {
        try {
            String file = StudioLib.getPacksStore().getPackDirectory(pack) + fileName;
            return BitmapUtils.decodeStreamBitmap(file, null, BitmapUtils.getFileOptions(file, requiredWidth, requiredHeight), getPackKey(textureId));
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Formats the provider's title pattern with the texture id to get a resource name. Because
     * getIdentifier gets null for both type and package, the formatted name has to be a fully
     * qualified resource name.
     */
    private Bitmap loadResourceBitmap(Texture t, int requiredWidth, int requiredHeight) {
        final Context c = StudioLib.getAppContext();
        final String pattern = provider.getTitle(c);

        final String name = String.format(Locale.ENGLISH, pattern, t.getId());

        int id = c.getResources().getIdentifier(name, null, null);

        return BitmapFactory.decodeResource(c.getResources(), id, BitmapUtils.getResourceOptions(id, requiredWidth, requiredHeight));
    }

    /**
     * For files under "users_remote_textures", only the path is passed; other textures also pass
     * their file name. Returns a blank 100x100 ARGB bitmap if loading gives null.
     */
    private Bitmap loadFileBitmap(Texture t, int requiredWidth, int requiredHeight) {
        String path = t.getFileName();
        if (t.getPath() != null && t.getPath().contains("users_remote_textures")) {
            path = null;
        }
        Bitmap res = BitmapUtils.loadSizedBitmap(PhotoPath.of(t.getPath(), path), -1, requiredWidth, requiredHeight, false);

        if (res == null) {
            res = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }

        return res;

    }

    /**
     * The asset JSON maps category names to arrays of texture ids, and this inverts it into
     * categoriesById. A repeated id in one array adds that category twice. An IOException is
     * logged and keeps whatever was read before it. This has to run before textures are
     * registered, because indexing reads categoriesById.
     */
    private void loadCategories() {
        try {
            for (Map.Entry<String, JsonElement> entry : FileIOTools.getJsonFromAssets("textures_backgrounds_categories.json").getAsJsonObject().entrySet()) {
                final String category = entry.getKey();
                for (JsonElement j : entry.getValue().getAsJsonArray()) {
                    final int pid = j.getAsInt();
                    List<String> cs = categoriesById.get(pid);
                    if (cs == null) {
                        cs = new ArrayList<>();
                        categoriesById.put(pid, cs);
                    }
                    cs.add(category);
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Replacing the provider does not rebuild cache; that only happens in reloadTextures.
     */
    public void setProvider(TextureProvider provider) {
        this.provider = provider;
    }

    /**
     * Reloads built-ins if cache is empty. Each cache entry counts as big if it is flagged big,
     * has an id of at least 100001000, or lies in a type-7 range. onlyPredefined returns the
     * non-big entries and false returns the big ones. Since cache holds no pack textures, type-5
     * pack textures never appear here. The local vector shadows the textures field.
     */
    public Vector<Miniature> getSortedTextures(boolean onlyPredefined, boolean byDate) {
        if (cache.isEmpty()) {
            reloadTextures();
        }
        Vector<Miniature> textures = new Vector<>();
        for (Texture t : cache.values()) {
            int id = t.getId();
            boolean isBig = t.isBig() || id >= 100001000 || isInPackType7(t.getId());

            if (onlyPredefined) {
                if (!isBig) {
                    textures.addElement(t);
                }
            } else {
                if (isBig) {
                    textures.addElement(t);
                }
            }
        }
        if (byDate) {
            Collections.sort(textures, lastUsedComparator);
        } else {
            Collections.sort(textures, idComparator);
        }
        return textures;
    }

    @NonNull
    public String getResourceNamePattern(@NonNull Context context) {
        // The provider may not exist yet when this is called, so it is created before its title is
        // read.
        ensureProvider();
        return provider.getTitle(context);
    }

    /**
     * The argument is an index into the provider's item list, not a texture id. The item id found
     * there becomes an android.resource URI in this app's package. The provider must already
     * exist.
     */
    public String getResourceUri(int index) {
        int id = provider.getItemIdAt(index);
        return "android.resource://" + StudioLib.getAppContext().getPackageName() + "/" + id;
    }


    /**
     * Returns a cipher only in non-pro builds, for an id other than -1 whose pack sku is
     * non-empty; otherwise it returns null. The key is the native bridge's string for the sku,
     * turned into bytes with the platform default charset.
     */
    public KeyStreamCipher getPackKey(int textureId) {
        KeyStreamCipher keyStreamCipher = null;
        if (textureId != -1 && AppConstants.isNotProVersion) {
            String sku = getPackSku(textureId);
            if (sku != null && !sku.equals("")) {
                NDKBridge bridge = new NDKBridge();
                byte[] key = bridge.getKey(sku).getBytes();
                keyStreamCipher = new KeyStreamCipher(key);
            }
        }
        return keyStreamCipher;
    }

    /**
     * Custom ids never map to a pack. Other ids map to the store's pack when the registered
     * texture has a positive pack id.
     */
    @Nullable
    public ContentItem<?> getPackForTexture(int textureId) {
        if (!isCustomId(textureId)) {
            Texture t = getTexture(textureId);
            if (t != null && t.getPackId() > 0) {
                return StudioLib.getPacksStore().getPack(t.getPackId());
            }
        }
        return null;
    }

    /**
     * Scans the recorded ranges in linear order and takes the first one that contains the id;
     * Hashtable order is unspecified if ranges overlap. With no match it returns 0 when the
     * texture is registered and -1 when it is not.
     */
    public int findPackIdFor(int textureId) {
        int packId = 0;
        for (Integer id : packRanges.keySet()) {
            Pair<Integer, Integer> pair = packRanges.get(id);
            if (pair != null) {
                if (textureId >= pair.first && textureId <= pair.second) {
                    packId = id;
                    break;
                }
            }
        }
        if (packId > 0) {
            return packId;
        }
        return getTexture(textureId) != null ? 0 : -1;
    }

    @Nullable
    public String getPackSku(int textureId) {
        // Custom ids have no pack sku, so they return null without any lookup.
        if (!isCustomId(textureId)) {
            String sku;
            Texture t = getTexture(textureId);
            if (t != null) {
                ContentItem<?> pack = StudioLib.getPacksStore().getPack(t.getPackId());
                if (pack != null) {
                    sku = pack.getSku();
                    return sku;
                }
            }
        }
        return null;
    }

    /**
     * Passes 0 for both width and height to getScaledBitmap.
     */
    public Bitmap getTextureBitmap(int textureId) {
        return getScaledBitmap(textureId, 0, 0);
    }

    /**
     * Tries three sources in order: a pack file, when both the pack and the file name resolve;
     * then a local file, for textures with a path; then a drawable resource. An unknown id gives a
     * blank 100x100 bitmap.
     */
    public Bitmap getScaledBitmap(int textureId, int width, int height) {
        ContentItem<?> pack = getPackForTexture(textureId);
        String fileName = getTextureFileName(textureId);
        if (pack != null && fileName != null) {
            return loadPackBitmap(textureId, pack, fileName, width, height);
        }
        Texture t = getTexture(textureId);
        if (t != null) {
            if (t.hasPath())
                return loadFileBitmap(t, width, height);
            return loadResourceBitmap(t, width, height);
        }
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    public Texture getTexture(int textureId) {
        // Returns null for ids that were never registered or have been removed since.
        return textures.get(textureId);
    }

    /**
     * For a custom id, returns the name part of the stored path. For any other id, looks the name
     * up in the pack descriptor. Returns null for an unregistered id or a pack the store does not
     * know.
     */
    @Nullable
    public String getTextureFileName(int textureId) {
        Texture t = getTexture(textureId);
        if (t == null) {
            return null;
        }

        if (isCustomId(textureId)) {
            return FileIOTools.extractFileNameWithExt(t.getPath());
        } else {
            final ContentItem<PackDescriptor> pack = StudioLib.getPacksStore().getPack(t.getPackId());
            if (pack == null) {
                return null;
            }
            return findPackFileName(pack, textureId);
        }
    }

    /**
     * Treats the position argument as a texture id. It resolves like getScaledBitmap: pack
     * directory plus file name, then the texture's stored path, then an android.resource URI.
     * getIdentifier returns 0 when no resource matches, and that case returns null.
     */
    @Nullable
    public String getTexturePath(int position) {
        ContentItem<?> pack = getPackForTexture(position);
        String fileName = getTextureFileName(position);
        if (pack != null && fileName != null) {
            return StudioLib.getPacksStore().getPackDirectory(pack) + fileName;
        }
        Texture t = getTexture(position);
        if (t != null) {
            if (t.hasPath()) {
                return t.getPath();
            }

            ensureProvider();

            final String pattern = provider.getTitle(StudioLib.getAppContext());
            int id = StudioLib.getAppContext().getResources().getIdentifier(String.format(Locale.ENGLISH, pattern, Integer.toString(position)), null, null);
            if (id != 0) {
                return "android.resource://" + StudioLib.getAppContext().getPackageName() + "/" + id;
            }
        }
        return null;
    }

    /**
     * A type-7 id resolves to a file path through getTexturePath. Otherwise an id the provider
     * reports as free gives a resource URI when the provider also reports it available, and a file
     * path if not. A custom id gives the texture's own PhotoPath. A type-5 pack id the provider
     * does not report as free gives null.
     */
    @Nullable
    public PhotoPath getTexturePhotoPath(int position) {
        if (isInPackType7(position)) {
            String path = getTexturePath(position);
            if (path != null) {
                return PhotoPath.ofPath(path);
            }
        } else {
            if (isProvided(position)) {
                if (isPackProvided(position)) {
                    return PhotoPath.of(null, getResourceUri(position));
                } else {
                    String path = getTexturePath(position);
                    if (path != null) {
                        return PhotoPath.ofPath(path);
                    }
                }
            } else if (isCustomId(position)) {
                Texture t = getTexture(position);
                if (t != null) {
                    return t.toPhotoPath();
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty vector for a pack with no recorded range, and otherwise the registered
     * textures in that range, in ascending id order.
     */
    public Vector<Miniature> getPackTextures(int packId) {
        final Pair<Integer, Integer> range = packRanges.get(packId);
        if (range == null) {
            return new Vector<>();
        }
        return collectTextures(range);
    }

    /**
     * Visits every id in the inclusive range, so the cost grows with the range width rather than
     * the number of textures, and missing ids are skipped.
     */
    private Vector<Miniature> collectTextures(Pair<Integer, Integer> pair) {
        Vector<Miniature> result = new Vector<>();
        for (int key = pair.first; key <= pair.second; key++) {
            if (textures.containsKey(key)) {
                result.add(textures.get(key));
            }
        }
        return result;
    }

    /**
     * The order of steps matters. Categories load before anything is registered, so indexing can
     * see them. Every type-5 and type-7 pack has its range recorded, installed or not, so the
     * range checks work; only installed packs are loaded. Custom textures come after the built-ins
     * so nextCustomId reflects stored slots, and listeners are registered last.
     */
    public void init() {
        ensureProvider();
        loadCategories();
        reloadTextures();
        List<ContentItem> items = StudioLib.getPacksStore().getPacksOfType(5);
        items.addAll(StudioLib.getPacksStore().getPacksOfType(7));

        for (ContentItem item: items) {
            putPackRange(item);
            if (item.isInstalled()) {
                loadPack(item.getPackId());
            }
        }
        loadCustomTextures();
        registerPackListeners();
    }

    /**
     * One listener serves both pack types. An installed pack whose range was not recorded before
     * the update gets loaded. A pack that was already known only has its range refreshed, so a
     * pack recorded at init and installed later is not loaded here.
     */
    private void registerPackListeners() {
        final EmptyObserver<ContentItem> packLoadListener = new EmptyObserver<ContentItem>() {
            @Override
            public void onNext(ContentItem item) {
                boolean contains = packRanges.containsKey(item.getPackId());
                putPackRange(item);
                if (!contains && item.isInstalled()) {
                    loadPack(item.getPackId());
                }
            }
        };
        StudioLib.getPacksStore().subscribeToUpdates(5, packLoadListener);
        StudioLib.getPacksStore().subscribeToUpdates(7, packLoadListener);
    }

    /**
     * All custom texture entries live in the "CUSTOM_TEXTURE_PATH" preferences file, keyed by the
     * decimal id.
     */
    private SharedPreferences.Editor getCustomPathEditor() {
        return StudioLib.getAppContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE).edit();
    }

    public int addTextureFromPhotoPath(PhotoPath photoPath) {
        // Stores the file path as the value and the URI as the name.
        return addCustomTexture(photoPath.getPath(), photoPath.getUri());
    }

    /**
     * Uses the resolved file path when it is non-empty. Otherwise it reuses a user slot whose file
     * name equals the URI string, or, failing that, copies the content into the remote textures
     * folder and pairs the copy's path with the URI string.
     */
    public static PhotoPath getPhotoPathForUri(Context context, Uri uri) {
        PhotoPath photoPath = ContentUriUtils.getPhotoPath(context, uri);
        if (photoPath.getPath() != null && !photoPath.getPath().isEmpty())
            return photoPath;
        int id = getInstance().findCustomIdByUri(uri);
        return id == -1 ? PhotoPath.of(ContentUriUtils.copyToRemoteTextures(context, uri), uri.toString()) :
                getInstance().getTexturePhotoPath(id);
    }

    /**
     * Checks only user slots, comparing the URI string with the file name that addCustomTexture
     * stored as name.
     */
    public int findCustomIdByUri(@NonNull Uri uri) {
        for (final Texture texture : cache.values()) {
            if (texture == null)
                continue;
            int id = texture.getId();
            if (id >= 100001000 && id <= 100001099 && uri.toString().equals(texture.getFileName()))
                return id;
        }
        return -1;
    }

    public int addTextureByPath(String path) {
        return addCustomTexture(path, "");
    }

    /**
     * Returns the existing id when a cached texture has a non-empty path equal to value or a
     * non-empty file name equal to name; && binds tighter than ||, so each pair is tested on its
     * own. Otherwise it stores the pair under nextCustomId, registers a new texture in both maps
     * and advances the counter.
     */
    public int addCustomTexture(String value, @Nullable String name) {
        for (Texture texture : cache.values()) {
            String path = texture.getPath();
            String fileName = texture.getFileName();
            if (!TextUtils.isEmpty(path) && path.equals(value) || !TextUtils.isEmpty(fileName) && fileName.equals(name)) {
                return texture.getId();
            }
        }

        // Wraps the slot counter. After 100001098 is assigned the counter reaches 100001099, so
        // the next call resets it to 100001000, reuses that slot and overwrites its stored entry;
        // 100001099 itself is never assigned here.
        if (nextCustomId >= 100001099) {
            nextCustomId = 100001000;
        }
        // The LinkedHashSet keeps value first. If name equals value, the set holds one element,
        // which loadCustomTextures reads back as both parts.
        Set<String> pathAndName = new LinkedHashSet<>();
        pathAndName.add(value);
        pathAndName.add(name);
        SharedPreferences.Editor editor = getCustomPathEditor();
        editor.putStringSet(String.valueOf(nextCustomId), pathAndName);
        editor.apply();
        final PreferenceStore prefs = StudioLib.getRemoteConfig();
        // Counts custom textures, capped at 99, which removeCustomTexture decrements.
        prefs.putInt("HAS_CUSTOM_TEXTURES",
                Math.min(prefs.getInt("HAS_CUSTOM_TEXTURES") + 1, 99));
        // Runs before the new texture is registered, so if the slot is being reused it refreshes
        // the old texture's thumbnail model; a free slot gets a fresh TextureModel.
        refreshTextureModelById(nextCustomId);
        Texture texture = new Texture(nextCustomId, value);
        texture.setFileName(name);
        putTexture(texture);
        addTexture(texture);
        nextCustomId += 1;
        return texture.getId();
    }

    /**
     * Uses the registered texture's model when the id is known, and a new TextureModel for the id
     * when it is not, then caches and persists it in the thumbnail cache.
     */
    private void refreshTextureModelById(int id) {
        Texture texture = getTexture(id);
        ImageModel model;
        if (texture != null) {
            model = texture.getModel();
        } else {
            model = new TextureModel(id);
        }
        TexThumbnailCache.obtain().cacheAndPersist(model);
    }

    private void refreshTextureModel(Texture texture) {
        if (texture != null) {
            TexThumbnailCache.obtain().cacheAndPersist(texture.getModel());
        }
    }

    /**
     * Registers the texture for lookup and for categories but not in cache. Pack textures come in
     * only through this method.
     */
    protected void addTexture(Texture t) {
        textures.put(t.getId(), t);
        indexCategories(t);
    }

    /**
     * Leaves cache untouched and returns the removed texture, or null if the id was not
     * registered.
     */
    protected Texture removeTexture(int textureId) {
        removeFromCategories(textureId);
        return textures.remove(textureId);
    }

    public boolean containsTexture(int id) {
        return textures.containsKey(id);
    }

    /**
     * Replaces whatever is registered under the id with a new path-based texture; discardTexture
     * refreshes the old one's thumbnail first. Nothing is written to preferences or cache.
     */
    public int restoreTexture(String path, String fileName, int id) {
        Texture texture = new Texture(id, path);
        texture.setFileName(fileName);

        discardTexture(id);

        addTexture(texture);

        return id;
    }

    /**
     * A restricted pack searches fileIds linearly and takes the name at the same index. Otherwise
     * the index is id minus startId: start 700 and id 702 give fileNames[2], if it is in bounds.
     */
    @Nullable
    private String findPackFileName(@NonNull ContentItem<PackDescriptor> pack, int textureId) {
        PackDescriptor descriptor = pack.getContent();

        if (pack.isRestricted()) {
            int[] fileIds = descriptor.fileIds;
            for (int i = 0; i < fileIds.length; i++) {
                if (fileIds[i] == textureId) {
                    return descriptor.fileNames[i];
                }
            }
        } else {
            String[] fileNames = descriptor.fileNames;
            if (fileNames != null) {
                int index = textureId - pack.getStartId();
                if (index >= 0 && index < fileNames.length) {
                    return fileNames[index];
                }
            }
        }

        return null;
    }

    /**
     * Needs both a pack sku and a file name, so custom ids always give false because getPackSku
     * returns null for them.
     */
    public boolean isTextureUsable(int textureId) {
        return getPackSku(textureId) != null && getTextureFileName(textureId) != null;
    }

    /**
     * A type-7 pack loads from its file name list. Any other pack loads from its id range, and a
     * missing range throws AssertionError in debug builds and is only logged otherwise.
     */
    public void loadPack(int packId) {
        if (StudioLib.getPacksStore().isPackOfType(packId, 7)) {
            addPackTextures(packId);
        } else {
            Pair<Integer, Integer> range = getPackRange(packId);
            if (range != null) {
                int startId = range.first;
                int endId = range.second;
                addRangeTextures(startId, endId, packId);
            } else {
                String errorMessage = "Please add texture parameters for pack: " + packId;
                if (StudioLib.isDebugMode()) {
                    throw new AssertionError(errorMessage);
                } else {
                    Logger.logFormatted(new AssertionError(errorMessage), "map size %s", packRanges.size());
                }
            }
        }
    }

    /**
     * Removes text cookies in the range first, then every id in the range from textures and the
     * categories. cache is left untouched. A missing range is handled as in loadPack.
     */
    public void removePackTextures(int packId) {
        Pair<Integer, Integer> range = packRanges.get(packId);
        if (range != null) {
            int start = range.first;
            int end = range.second;
            TextCookieCache.getInstance().removeCookiesInLayerRange(start, end);
            for (int i = start; i <= end; i++) {
                removeTexture(i);
            }
        } else {
            String errorMessage = "Please add texture parameters for pack: " + packId;
            if (StudioLib.isDebugMode()) {
                throw new AssertionError(errorMessage);
            } else {
                Logger.logFormatted(new AssertionError(errorMessage), "map size %s", packRanges.size());
            }
        }
    }

    /**
     * Goes through every stored key. Each one is removed from cache, categories and the registry,
     * has its thumbnail model refreshed and its preference key deleted, and a copy under
     * "users_remote_textures" is deleted from disk. The key deletions are applied together at the
     * end, and the counter is reset to 0. A key that is not a number makes parseInt throw.
     */
    public void removeAllCustomTextures() {
        SharedPreferences.Editor editor = getCustomPathEditor();
        SharedPreferences pref = StudioLib.getAppContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE);

        Map<String, ?> c = pref.getAll();
        for (Map.Entry<String, ?> t : c.entrySet()) {
            int id = Integer.parseInt(t.getKey());
            removeFromCaches(id);
            final Texture texture = removeTexture(id);
            refreshTextureModel(texture);
            editor.remove(String.valueOf(id));
            if (texture != null && texture.getPath() != null && texture.getPath().contains("users_remote_textures")) {
                FileIOTools.removeFile(StudioLib.getAppContext(), texture.getPath());
            }
        }
        editor.apply();
        StudioLib.getRemoteConfig().putInt("HAS_CUSTOM_TEXTURES", 0);
    }

    /**
     * Ids outside the user slot band skip removal, but the counter is still decremented. The
     * counter never goes below 0.
     */
    public void removeCustomTexture(int id) {
        if (id >= 100001000 && id <= 100001099) {
            removeFromCaches(id);
            removeCustomPref(id);
            final Texture texture = removeTexture(id);
            refreshTextureModel(texture);
            if (texture != null && texture.getPath() != null && texture.getPath().contains("users_remote_textures")) {
                FileIOTools.removeFile(StudioLib.getAppContext(), texture.getPath());
            }
        }
        final PreferenceStore prefs = StudioLib.getRemoteConfig();
        int count = prefs.getInt("HAS_CUSTOM_TEXTURES");
        if (count > 0) {
            prefs.putInt("HAS_CUSTOM_TEXTURES", count - 1);
        }
    }

    /**
     * Unregisters the texture without touching preferences or cache, and refreshes its thumbnail
     * model.
     */
    public void discardTexture(int id) {
        Texture texture = removeTexture(id);
        refreshTextureModel(texture);
    }

    private void removeCustomPref(int id) {
        getCustomPathEditor().remove(String.valueOf(id)).apply();
    }

    /**
     * Restores each stored entry. Its value is either a set holding a path and a URI, or a single
     * path string. Stored set order is not relied on: a string that parses as an absolute URI
     * becomes the file name and the other string the path; if neither does, the first non-empty
     * one becomes the path. An unreadable image is removed through removeCustomTexture. Any
     * exception stops the loop and is logged.
     */
    private void loadCustomTextures() {
        try {
            SharedPreferences pref = StudioLib.getAppContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE);
            Map<String, ?> t = pref.getAll();

            for (Map.Entry<String, ?> entry : t.entrySet()) {
                int mark = Integer.parseInt(entry.getKey());
                Texture texture = new Texture(mark, 0);
                // Reading back by the re-formatted key returns the same value as the entry for
                // canonical numeric keys.
                Object obj = t.get((String.valueOf(mark)));
                if (obj instanceof Set<?>) {
                    Set<String> set = (Set<String>) obj;
                    Iterator<String> it = set.iterator();
                    String firstPart = it.next();
                    String secondPart = it.hasNext() ? it.next() : firstPart;
                    if (firstPart != null && Uri.parse(firstPart).isAbsolute()) {
                        texture.setFileName(firstPart);
                        texture.setPath(secondPart);
                    } else if (secondPart != null && Uri.parse(secondPart).isAbsolute()) {
                        texture.setPath(firstPart);
                        texture.setFileName(secondPart);
                    } else {
                        if (!TextUtils.isEmpty(firstPart)) {
                            texture.setPath(firstPart);
                        } else {
                            texture.setPath(secondPart);
                        }
                    }
                } else {
                    texture.setPath((String) obj);
                }
                PhotoPath photoPath = texture.toPhotoPath();
                // For a copy in the remote textures folder, only the path is checked, without the
                // URI.
                if (photoPath.getPath() != null && photoPath.getPath().contains("users_remote_textures")) {
                    photoPath = PhotoPath.ofPath(photoPath.getPath());
                }
                if (!BitmapUtils.isImage(photoPath)) {
                    refreshTextureModel(texture);
                    removeCustomTexture(mark);
                    continue;
                }
                putTexture(texture);
                addTexture(texture);
                // nextCustomId ends one past the largest stored id, in whatever order entries
                // arrive. Starting at 100001000 with stored ids 100001003 then 100001001, it ends
                // at 100001004.
                if (mark >= nextCustomId) {
                    nextCustomId = mark;
                    nextCustomId += 1;
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Prefers the external data directory and falls back to the internal one. Creates the
     * "pixabay" subfolder if it is missing and returns its absolute path.
     */
    public static String getPixabayDirectory(Context context) {
        String path = FileIOTools.getExternalDataDir(context);
        File sdCard = new File(path != null ? path : FileIOTools.getInternalDataDir(context));
        File dir = new File(sdCard, "/pixabay");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
