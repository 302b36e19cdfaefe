/*
 * Keeps an in-memory registry of content packs grouped by content type, which subclasses fill
 * through putPack or addPack and persist through their own savePack. Each stored pack is indexed
 * three ways: by type then id, by sku, and by id to its type. Lookups try the id-to-type cache
 * first and fall back to scanning every type, caching what they find. Each putPack pushes the pack
 * to an RxJava subject for its type, while PacksListener callbacks are one-shot and dropped once
 * notifyListeners runs. It also finds each pack's directory on disk, builds default names from
 * string resources, and holds selection and ordering lists of ids.
 */
package com.ixlevia.photostudio.utils.packs;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.ContentInfo;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.TextFormatter;
import com.ixlevia.photostudio.utils.config.PacksConfig;

import logging.Logger;
import com.ixlevia.posters.R;
import app.context.StudioLib;

import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic over the pack item type P; E is not used by any member here, so subclasses bind it for
 * their own use.
 */
@SuppressLint("UseSparseArrays")
public abstract class PackManager<P extends ContentItem, E> extends BasePackManager {
    /**
     * Starts false; this class only reads it, in isReady and in addListener, which fires listeners
     * at once when it is already true.
     */
    protected final AtomicBoolean ready = new AtomicBoolean();

    /**
     * One lazily created subject per content type, filled by subscribeToUpdates; types nobody
     * subscribed to have no entry, and their packs are not pushed anywhere.
     */
    private final Map<Integer, Subject<P>> subjectsByType = new HashMap<>();
    /**
     * Insertion-ordered and guarded by its own monitor; entries stay only until the next
     * notifyListeners call.
     */
    protected final Set<PacksListener> listeners = new LinkedHashSet<>();
    /**
     * Only addExcludedId, isExcluded and clearExcluded touch this set; putPack's excluded flag is
     * a separate input and does not read it.
     */
    protected final Set<Integer> excludedIds = new HashSet<>();
    /**
     * Compare 2-nd to the 1-st.
     */
    protected final Comparator<Integer> descendingOrder = (o1, o2) -> o2 - o1;
    /**
     * Content type to (pack id to pack); putPack adds the inner map for a type on first use, so a
     * type with no packs has no entry.
     */
    protected Map<Integer, ConcurrentHashMap<Integer, P>> packsByType = new ConcurrentHashMap<>();
    /**
     * Sku to pack id, written by putPack; a later pack with the same sku overwrites the earlier
     * id.
     */
    protected Map<String, Integer> packIdsByName = new ConcurrentHashMap<>();
    /**
     * Pack id to content type, filled by putPack and also cached by getPackType and isPackOfType
     * when a scan finds the id.
     */
    protected Map<Integer, Integer> typeByPackId = new ConcurrentHashMap<>();

    /**
     * Skus of locked packs whose sku does not contain "sub", collected only while the app is not
     * premium.
     */
    protected Set<String> packNames = new CopyOnWriteArraySet<>();
    /**
     * Only addPendingName writes here.
     */
    protected Set<String> pendingNames = new CopyOnWriteArraySet<>();
    /**
     * Skus containing "sub", collected only while the app is not premium.
     */
    protected Set<String> subNames = new CopyOnWriteArraySet<>();
    /**
     * Ids put without the excluded flag; isAvailable, getAvailablePacks and getAvailablePackIds
     * read it.
     */
    protected Set<Integer> availableIds = new CopyOnWriteArraySet<>();

    /**
     * Kept unique and sorted largest-first by addSelectedIds; getSelectedIdsOfType(13) hands out
     * this live list.
     */
    protected final List<Integer> selectedIds = new ArrayList<>();
    /**
     * getOrderedIds(-1) returns this live list; the per-type form keeps its order.
     */
    protected final List<Integer> orderedIds = new ArrayList<>();

    /**
     * Threshold is Integer.MAX_VALUE / 2 = 1073741823, so any such id also passes isExtraId.
     */
    public static boolean isTemporaryId(int id) {
        return id >= Integer.MAX_VALUE / 2;
    }

    /**
     * Ids from 1000000 upward, e.g. 1000000 is extra and 999999 is not.
     */
    public static boolean isExtraId(int id) {
        return id >= 1000000;
    }

    public interface PacksListener {
        void onPacksChanged();
    }

    public abstract int[] getTypeIds();
    public abstract String[] getTypeTitles(Resources res);

    public abstract String getSectionTitle(int type);
    public String getPackSubtitle(int packId) {
        return "";
    }

    public boolean isPackSupported(int packId) {
        return true;
    }
    public abstract boolean isSyncing();

    public abstract Uri getPackUri(int packId);

    /**
     * Saves each pack in list order through one savePack call apiece.
     */
    public void savePacks(List<P> packs) {
        for (P pack : packs) {
            savePack(pack);
        }
    }

    public abstract void savePack(P item);

    public abstract void updatePacks(List<P> packs);
    public abstract void removePacks(List<P> packs);

    public abstract List<P> loadPacks(int type);
    public abstract void reloadPacks();

    public abstract P createPack(int packId, String packTitle, String packName);
    public abstract P createPackWithVersion(int packId, String packTitle, String packName, int version);

    public boolean isRemovable(List<P> packs) {
        return false;
    }

    public boolean hasCustomSource() {
        return false;
    }

    /**
     * The pack's preview image path; empty unless a store knows one.
     */
    public String getPackUrl(int packId) {
        return "";
    }

    /**
     * Finds baseDir/sku/ and returns it, with a trailing separator, only when the folder exists,
     * is readable, and its first listed entry is also readable; otherwise null.
     */
    @Nullable
    private String resolvePackPath(String baseDir, P pack) {
        try {
            // With baseDir "/data/files" and sku "abc" this gives "/data/files/abc/", already
            // ending in a separator, so getPackDirectory adds none.
            String fullPath = baseDir + File.separator + pack.getSku() + File.separator;
            File f = new File(fullPath);

            if (f.exists() && f.canRead()) {
                // listFiles returns null when the path cannot be listed, hence the null check
                // before indexing.
                File[] files = f.listFiles();
                if (files != null && files.length > 0) {
                    File validFile = files[0];
                    if (validFile.exists() && validFile.canRead()) {
                        // Stores the found path as the pack's name and saves it, so later
                        // getPackDirectory calls take the name directly and skip the disk probe.
                        if (!fullPath.equals(pack.getName())) {
                            pack.setName(fullPath);
                            savePack(pack);
                        }

                        return fullPath;
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O or security failure is logged and turns into a null result, letting the
            // caller try the next location.
            Logger.logException(e);
        }

        return null;
    }


    /**
     * Pushes the pack to observers of its content type, if any subscribed; a PublishSubject does
     * not replay it to later subscribers.
     */
    private void notifySubscribers(P pack) {
        var subject = subjectsByType.get(pack.getContentType());
        if (subject != null) {
            subject.onNext(pack);
        }
    }

    /**
     * Only ids 8, 4, 5 and 7 have a group name; every other id gives "".
     */
    public String getGroupName(Resources res, int id) {
        switch (id) {
            case 8:
                return res.getString(R.string.group_name_8);
            case 4:
                return res.getString(R.string.group_name_4);
            case 5:
                return res.getString(R.string.group_name_5);
            case 7:
                return res.getString(R.string.group_name_7);
        }
        return "";
    }

    /**
     * Returns a new list copied from the type's map, empty for an unknown type; order follows the
     * map and is not sorted.
     */
    public synchronized List<P> getPacksOfType(int type) {
        List<P> result = new ArrayList<>();
        var packsMap = packsByType.get(type);
        if (packsMap != null) {
            result.addAll(packsMap.values());
        }
        return result;
    }

    public int[] getPackIdsOfType(int type) {
        int i = 0;
        var packsMap = packsByType.get(type);
        if (packsMap != null) {
            // Copies the keys first so the array size and the loop see the same set even if the
            // concurrent map changes meanwhile.
            var ids = new ArrayList<>(packsMap.keySet());
            var result = new int[ids.size()];
            for (var packId : ids) {
                result[i++] = packId;
            }
            return result;
        }
        else {
            return new int[0];
        }
    }

    /**
     * Fixed table from pack id to a resource-based name; some ids share a string (44 and 238, 51
     * and 84) and some append text via String.format, e.g. 76 gives the pack_name_16 text followed
     * by " 2016".
     */
    public String getDefaultName(int packId) {
        var res = StudioLib.getAppContext().getResources();
        switch (packId) {
            case -101: return res.getString(R.string.pack_name_neg_101);
            case -100: return res.getString(R.string.pack_name_neg_100);
            case -99: return res.getString(R.string.pack_name_neg_99);
            case 12: return res.getString(R.string.pack_name_12);
            case 14: return res.getString(R.string.pack_name_14);
            case 15: return res.getString(R.string.pack_name_15);
            case 16: return res.getString(R.string.pack_name_16);
            case 20: return res.getString(R.string.pack_name_20);
            case 21: return res.getString(R.string.pack_name_21);
            case 22: return res.getString(R.string.pack_name_22);
            case 25: return res.getString(R.string.pack_name_25);
            case 26: return res.getString(R.string.pack_name_26);
            case 27: return res.getString(R.string.pack_name_27);
            case 28: return res.getString(R.string.pack_name_28);
            case 29: return res.getString(R.string.pack_name_29);
            case 30: return res.getString(R.string.pack_name_30);
            case 31: return res.getString(R.string.pack_name_31);
            case 35: return res.getString(R.string.pack_name_35);
            case 37: return res.getString(R.string.group_name_7);
            case 40: return res.getString(R.string.pack_name_40);
            case 41: return res.getString(R.string.pack_name_41);
            case 43: return res.getString(R.string.pack_name_43);
            case 44:
            case 238: return res.getString(R.string.pack_name_44);
            case 45: return res.getString(R.string.pack_name_45);
            case 46: return res.getString(R.string.pack_name_46);
            case 47: return res.getString(R.string.pack_name_47);
            case 49: return res.getString(R.string.pack_name_49);
            case 50: return res.getString(R.string.pack_name_50);
            case 51:
            case 84: return res.getString(R.string.pack_name_51);
            case 55: return res.getString(R.string.pack_name_55);
            case 57: return res.getString(R.string.pack_name_57);
            case 58: return res.getString(R.string.pack_name_58);
            case 60: return res.getString(R.string.pack_name_60);
            case 61: return res.getString(R.string.pack_name_61);
            case 69: return res.getString(R.string.pack_name_69);
            case 70: return res.getString(R.string.pack_name_70);
            case 71: return res.getString(R.string.pack_name_71);
            case 73:
            case 102: return res.getString(R.string.pack_name_73);
            case 76: return String.format("%s 2016", res.getString(R.string.pack_name_16));
            case 78: return res.getString(R.string.pack_name_78);
            case 79: return res.getString(R.string.pack_name_79);
            case 80: return res.getString(R.string.pack_name_80);
            case 81: return res.getString(R.string.pack_name_81);
            case 83: return res.getString(R.string.pack_name_83);
            case 86:
            case 129: return res.getString(R.string.pack_name_86);
            case 87: return res.getString(R.string.pack_name_87);
            case 88: return res.getString(R.string.pack_name_88);
            case 89: return res.getString(R.string.pack_name_89);
            case 90: return res.getString(R.string.pack_name_90);
            case 92: return res.getString(R.string.pack_name_92);
            case 93: return res.getString(R.string.pack_name_93);
            case 94: return res.getString(R.string.pack_name_94);
            case 96: return res.getString(R.string.pack_name_96);
            case 99: return res.getString(R.string.pack_name_99);
            case 101:
            case 106: return res.getString(R.string.pack_name_101);
            case 105: return TextFormatter.format(res.getString(R.string.pack_name_105));
            case 107: return res.getString(R.string.pack_name_107);
            case 108: return res.getString(R.string.pack_name_108);
            case 109: return res.getString(R.string.pack_name_109);
            case 110: return res.getString(R.string.pack_name_110);
            case 112: return res.getString(R.string.pack_name_14);
            case 114: return res.getString(R.string.pack_name_114);
            case 115: return String.format("%s 2", res.getString(R.string.pack_name_81));
            case 122: return res.getString(R.string.pack_name_122);
            case 123: return String.format("%s - 2", res.getString(R.string.pack_name_49));
            case 125: return String.format("%s - 2017", TextFormatter.format(res.getString(R.string.pack_name_83)));
            case 126: return res.getString(R.string.pack_name_126);
            case 131: return String.format("2018 %s", res.getString(R.string.group_name_4));
            case 132: return String.format("%s %s", res.getString(R.string.pack_name_132), res.getString(R.string.pack_name_359));
            case 133: return res.getString(R.string.pack_name_133);
            case 157: return String.format("%s 2", res.getString(R.string.pack_name_78));
            case 158: return String.format("%s 2018-1", res.getString(R.string.pack_name_16));
            case 160: return String.format("%s %s", res.getString(R.string.pack_name_88), res.getString(R.string.group_name_4));
            case 161: return res.getString(R.string.pack_name_161);
            case 162: return String.format("%s %s", TextFormatter.format(res.getString(R.string.pack_name_162)), res.getString(R.string.pack_name_359));
            case 166: return res.getString(R.string.pack_name_166);
            case 181: return res.getString(R.string.pack_name_181);
            case 183: return res.getString(R.string.pack_name_183);
            case 184: return res.getString(R.string.pack_name_184);
            case 189: return res.getString(R.string.pack_name_189);
            case 190: return res.getString(R.string.pack_name_190);
            case 191: return res.getString(R.string.pack_name_191);
            case 192: return res.getString(R.string.pack_name_192);
            case 193: return res.getString(R.string.pack_name_193);
            case 198: return String.format("%s 3", res.getString(R.string.pack_name_245));
            case 200: return String.format("%s 11", res.getString(R.string.pack_name_16));
            case 204: return res.getString(R.string.pack_name_204);
            case 205: return res.getString(R.string.pack_name_205);
            case 206: return res.getString(R.string.pack_name_46);
            case 207: return res.getString(R.string.pack_name_207);
            case 208: return res.getString(R.string.pack_name_208);
            case 217: return String.format("%s %s - 2", res.getString(R.string.pack_name_132), res.getString(R.string.pack_name_359));
            case 218: return res.getString(R.string.pack_name_218);
            case 219: return res.getString(R.string.pack_name_219);
            case 220: return res.getString(R.string.pack_name_220);
            case 221: return res.getString(R.string.pack_name_221);
            case 222: return String.format("%s 2019", res.getString(R.string.pack_name_86));
            case 229: return res.getString(R.string.pack_name_229);
            case 234: return res.getString(R.string.pack_name_234);
            case 235: return res.getString(R.string.pack_name_235);
            case 236: return res.getString(R.string.pack_name_236);
            case 239: return res.getString(R.string.pack_name_239);
            case 244: return res.getString(R.string.pack_name_244);
            case 245: return res.getString(R.string.pack_name_245);
            case 246: return res.getString(R.string.pack_name_246);
            case 247: return String.format("%s - 2", res.getString(R.string.pack_name_245));
            case 248: return res.getString(R.string.pack_name_248);
            case 249: return res.getString(R.string.pack_name_249);
            case 250: return res.getString(R.string.pack_name_25);
            case 251: return String.format("%s - 1", res.getString(R.string.pack_name_81));
            case 252: return String.format("%s - 2", res.getString(R.string.pack_name_81));
            case 253: return String.format("%s - 3", res.getString(R.string.pack_name_81));
            case 254: return res.getString(R.string.pack_name_219);
            case 255: return res.getString(R.string.pack_name_255);
            case 256: return res.getString(R.string.pack_name_166);
            case 257: return String.format("%s 2", res.getString(R.string.pack_name_257));
            case 258: return String.format("%s 1", res.getString(R.string.pack_name_257));
            case 259: return res.getString(R.string.pack_name_259);
            case 260: return String.format("%s - 2", res.getString(R.string.pack_name_246));
            case 261: return res.getString(R.string.pack_name_86);
            case 262: return res.getString(R.string.pack_name_262);
            case 263: return res.getString(R.string.pack_name_263);
            case 264: return res.getString(R.string.pack_name_264);
            case 265: return res.getString(R.string.pack_name_265);
            case 267: return String.format("%s - 2", res.getString(R.string.pack_name_109));
            case 270: return String.format("%s - 14", res.getString(R.string.pack_name_16));
            case 281: return String.format("%s - 15", res.getString(R.string.pack_name_16));
            case 282: return res.getString(R.string.pack_name_282);
            case 290: return res.getString(R.string.pack_name_290);
            case 291: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_291));
            case 299: return String.format("%s 2020 - 1", res.getString(R.string.group_name_4));
            case 300: return String.format("%s 2020 - 2", res.getString(R.string.group_name_4));
            case 305: return String.format("%s - %s", res.getString(R.string.group_name_7), res.getString(R.string.pack_name_132));
            case 307: return String.format("%s - 2020", res.getString(R.string.pack_name_307));
            case 308: return String.format("%s - %s", res.getString(R.string.group_name_7), res.getString(R.string.pack_name_308));
            case 312: return String.format("%s - 2020", res.getString(R.string.pack_name_90));
            case 315: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_264));
            case 316: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_316));
            case 317: return String.format("%s - 2", res.getString(R.string.pack_name_263));
            case 318: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_318));
            case 319: return String.format("%s - %s", res.getString(R.string.pack_name_319), res.getString(R.string.group_name_4));
            case 320: return String.format("%s - 1", res.getString(R.string.pack_name_320));
            case 321: return String.format("%s - 2", res.getString(R.string.pack_name_320));
            case 322: return String.format("%s - 3", res.getString(R.string.pack_name_320));
            case 324: return res.getString(R.string.pack_name_324);
            case 326: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_326));
            case 327: return String.format("%s - %s", res.getString(R.string.group_name_7), res.getString(R.string.pack_name_162));
            case 330: return String.format("%s - 16", res.getString(R.string.pack_name_16));
            case 331: return String.format("%s - %s", res.getString(R.string.group_name_7), res.getString(R.string.pack_name_331));
            case 332: return String.format("%s - %s", res.getString(R.string.group_name_7), res.getString(R.string.pack_name_332));
            case 347: return res.getString(R.string.pack_name_347);
            case 349: return res.getString(R.string.pack_name_349);
            case 350: return res.getString(R.string.pack_name_350);
            case 351: return res.getString(R.string.pack_name_351);
            case 352: return res.getString(R.string.pack_name_352);
            case 353: return String.format("%s 3", res.getString(R.string.pack_name_78));
            case 354: return res.getString(R.string.pack_name_354);
            case 356: return res.getString(R.string.pack_name_356);
            case 358: return String.format("%s - 2", res.getString(R.string.pack_name_43));
            case 359: return res.getString(R.string.pack_name_359);
            case 364: return res.getString(R.string.pack_name_364);
            case 365: return String.format("%s 2020", res.getString(R.string.pack_name_81));
            case 367: return res.getString(R.string.pack_name_367);
            case 368: return String.format("One-Line %s", res.getString(R.string.pack_name_368));
            case 369: return String.format("One-Line %s", res.getString(R.string.pack_name_78));
            case 370: return String.format("One-Line %s", res.getString(R.string.pack_name_370));
            case 371: return String.format("One-Line %s", res.getString(R.string.pack_name_332));
            case 378: return String.format("%s - 2021 - 1", TextFormatter.format(res.getString(R.string.group_name_4)));
            case 379: return String.format("%s - 2021 - 2", TextFormatter.format(res.getString(R.string.group_name_4)));
            case 380: return String.format("%s 2020", res.getString(R.string.pack_name_86));
            case 381: return String.format("%s 2021", res.getString(R.string.pack_name_25));
            case 383: return String.format("%s - %s", res.getString(R.string.pack_name_383), res.getString(R.string.group_name_4));
            case 387: return res.getString(R.string.pack_name_387);
            case 388: return res.getString(R.string.pack_name_388);
            case 390: return String.format("%s - %s", res.getString(R.string.group_name_4), res.getString(R.string.pack_name_390));
            case 392: return res.getString(R.string.pack_name_392);
            default:
                // Ids not in the table fall back to their number, e.g. 999 gives "999".
                return String.valueOf(packId);
        }
    }

    /**
     * Takes the type list from PackType rather than getTypeIds, keeping its order and dropping 14,
     * 0 and 8.
     */
    public List<Integer> getVisibleTypes() {
        List<Integer> result = new ArrayList<>();
        for (int packType : PackType.getTypeIds()) {
            if (packType == 14 || packType == 0 || packType == 8) {
                continue;
            }
            result.add(packType);
        }
        return result;
    }

    /**
     * Here purchased means installed: packs of the type whose isInstalled is true, null entries
     * skipped.
     */
    public List<P> getPurchasedPacks(int packType) {
        List<P> result = new ArrayList<>();
        for (P pack : getPacksOfType(packType)) {
            if (pack == null || !pack.isInstalled()) {
                continue;
            }

            result.add(pack);
        }
        return result;
    }

    public List<P> getUnpurchasedPacks(int packType) {
        return getUnpurchasedPacks(packType, null);
    }

    /**
     * Keeps the packs of the type that are not installed; with a null comparator they stay in map
     * order.
     */
    public List<P> getUnpurchasedPacks(int packType, @Nullable Comparator<P> comparator) {
        List<P> result = new ArrayList<>();
        for (P pack : getPacksOfType(packType)) {
            if (pack == null || pack.isInstalled()) {
                continue;
            }

            result.add(pack);
        }

        if (comparator != null) {
            Collections.sort(result, comparator);
        }

        return result;
    }

    /**
     * Uses the id-to-type cache when it has the id; only on a miss does it scan every type's map
     * and return the first match, without caching it.
     */
    public synchronized P getPack(int packId) {
        Integer type = typeByPackId.get(packId);
        if (type == null) {
            for (int contentType : packsByType.keySet()) {
                Map<Integer, P> packs = packsByType.get(contentType);
                if (packs != null && packs.containsKey(packId)) {
                    return packs.get(packId);
                }
            }
        }
        else {
            Map<Integer, P> packs = packsByType.get(type);
            // A cached type whose map is gone gives null; the full scan is not tried in that case.
            return packs != null ? packs.get(packId) : null;
        }

        return null;
    }

    public Vector<P> getPacks(List<Integer> packIds) {
        return getPacks(packIds, null);
    }

    /**
     * Unknown ids are skipped and repeated ids give repeated packs; a null id list gives an empty
     * vector, and without a comparator the input order is kept.
     */
    public Vector<P> getPacks(List<Integer> packIds, @Nullable Comparator<P> comparator) {
        Vector<P> packs = new Vector<>();
        if (packIds != null) {
            for (int packId : packIds) {
                P pack = getPack(packId);
                if (pack != null) {
                    packs.addElement(pack);
                }
            }

            if (comparator != null) {
                Collections.sort(packs, comparator);
            }
        }
        return packs;
    }

    /**
     * Goes sku to id through packIdsByName, then through getPack; an unknown sku gives null.
     */
    public P getPackByName(String name) {
        Integer packId = packIdsByName.get(name);
        return packId != null ? getPack(packId) : null;
    }

    /**
     * The pack's name in the app's language: the string resource named after its sku, or "" when
     * there is none.
     */
    public String getLocalizedPackName(Resources res, String sku) {
        // getIdentifier returns 0 when the app has no string resource with that name.
        int id = res.getIdentifier(sku, "string", StudioLib.getAppContext().getPackageName());
        return id != 0 ? res.getString(id) : "";
    }

    public String getPackTitle(Resources res, int packId) {
        return res.getString(getPackTitleId(packId));
    }

    /**
     * Picks the title resource by the pack's cached type, so an id not yet in typeByPackId, or of
     * any type other than 4, 5, 7 or 8, gets the default title.
     */
    public int getPackTitleId(int packId) {
        Integer type = typeByPackId.get(packId);
        if (type != null) {
            switch (type) {
                case 4:
                    return R.string.pack_title_4;
                case 5:
                    return R.string.pack_title_5;
                case 7:
                    return R.string.pack_title_7;
                case 8:
                    return R.string.pack_title_8;
            }
        }

        return R.string.pack_title_default;
    }

    /**
     * An empty or null title on a known pack is replaced by getDefaultName in memory only; it is
     * not saved.
     */
    public String getPackDisplayName(int packId) {
        var pack = getPack(packId);
        if (pack != null) {
            if (pack.getTitle() == null || pack.getTitle().isEmpty()) {
                pack.setTitle(getDefaultName(packId));
            }

            return pack.getTitle();
        }
        else {
            return getDefaultName(packId);
        }
    }

    public String getPackDirectory(int packId) {
        // An id this store doesn't hold (a music track) has no directory here.
        P pack = getPack(packId);
        return pack != null ? getPackDirectory(pack) : null;
    }

    /**
     * Pack must be non-null. A non-empty name is taken as the directory; otherwise internal
     * storage, then external files storage, then the app data directory are tried in that order.
     */
    public String getPackDirectory(P pack) {
        String dir = pack.getName();
        if (dir == null || dir.isEmpty()) {
            try {
                // A failure here is only logged so the external location still gets tried.
                dir = resolvePackPath(FileIOTools.getInternalDataDir(StudioLib.getAppContext()), pack);
            } catch (Exception e) {
                Logger.logException(e);
            }

            if (dir == null || dir.isEmpty()) {
                dir = resolvePackPath(FileIOTools.getExternalFilesDir(StudioLib.getAppContext()), pack);
            }

            if (dir == null || dir.isEmpty()) {
                dir = FileIOTools.getDataDirSafe(StudioLib.getAppContext());
            }
        }

        // Makes every non-null result end in a separator, so callers can append file names
        // directly.
        if (dir != null && !dir.endsWith(File.separator))  {
            dir += File.separator;
        }

        return dir;
    }

    /**
     * Returns a copy, so callers can change it without touching the set.
     */
    public Vector<String> getPackNames() {
        return new Vector<>(packNames);
    }

    public Vector<String> getSubPackNames() {
        return new Vector<>(subNames);
    }

    /**
     * A missing pack is logged with a built but unthrown exception and gives null; a known pack
     * gives its video id.
     */
    public String getPackFolder(int packId) {
        var pack = getPack(packId);
        if (pack == null) {
            var t = new NullPointerException("Pack doesn't exists");
            Logger.logFormatted(t, "packId %s", packId);
        }
        return pack != null ? pack.getVideoId() : null;
    }

    /**
     * Copies the selection into an array in its current largest-first order.
     */
    public int[] getSelectedIds() {
        var result = new int[selectedIds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = selectedIds.get(i);
        }
        return result;
    }

    /**
     * For type 13 the live selection list is returned; for other types the result follows the
     * type's map order, not the selection order.
     */
    public List<Integer> getSelectedIdsOfType(int packType) {
        if (packType == 13) {
            return selectedIds;
        }
        else {
            List<Integer> result = new ArrayList<>();
            for (P pack : getPacksOfType(packType)) {
                if (selectedIds.contains(pack.getPackId())) {
                    result.add(pack.getPackId());
                }
            }
            return result;
        }
    }

    /**
     * Puts the pack as not excluded, so its id also joins availableIds.
     */
    public synchronized void addPack(P pack) {
        putPack(pack, false);
    }

    public boolean isExcluded(int packId) {
        return excludedIds.contains(packId);
    }

    @SuppressWarnings("ConstantConditions")
    public synchronized void putPack(P pack, boolean excluded) {
        // Premium clears the lock before storing, so premium users see every pack unlocked.
        if (StudioLib.isPremium()) {
            pack.setLocked(false);
        }
        var packs = packsByType.get(pack.getContentType());
        if (packs == null) {
            packs = new ConcurrentHashMap<>();
            packsByType.put(pack.getContentType(), packs);
        }
        packs.put(pack.getPackId(), pack);

        packIdsByName.put(pack.getSku(), pack.getPackId());
        typeByPackId.put(pack.getPackId(), pack.getContentType());

        // Name sets are filled only for non-premium users; a sku containing "sub" goes to subNames
        // even when the pack is locked.
        if (!StudioLib.isPremium()) {
            if (pack.getSku().contains("sub")) {
                subNames.add(pack.getSku());
            }
            else if (pack.isLocked()) {
                packNames.add(pack.getSku());
            }
        }

        if (!excluded) {
            availableIds.add(pack.getPackId());
        }

        // Observers of the pack's type get it after all indexes are updated.
        notifySubscribers(pack);
    }

    public boolean isReady() {
        return ready.get();
    }

    /**
     * Adds each pack through addPack, so all become available and each takes the lock once.
     */
    public <C extends P> void addPacks(List<C> packs) {
        for (P pack : packs) {
            addPack(pack);
        }
    }

    /**
     * When already ready, calls notifyListeners at once while holding the listeners lock, so every
     * registered listener, not only this one, is called and removed.
     */
    public void addListener(@NonNull PacksListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (ready.get()) {
                notifyListeners();
            }
        }
    }

    /**
     * True only for a known pack that is installed; locked state is not checked.
     */
    public boolean isPackAvailable(int packId) {
        P pack = getPack(packId);
        return pack != null && pack.isInstalled();
    }

    /** A known pack that is not locked; premium unlocks every pack (see ContentItem.isLocked). */
    public boolean isPurchased(int packId) {
        P pack = getPack(packId);
        return pack != null && !pack.isLocked();
    }

    public void addPendingName(String sku) {
        pendingNames.add(sku);
    }

    /**
     * True only for a known pack whose locked flag is set.
     */
    public boolean isFree(int packId) {
        P pack = getPack(packId);
        return pack != null && pack.isLocked();
    }

    public void addExcludedId(int packId) {
        excludedIds.add(packId);
    }

    /**
     * Answers from the cache when the id's type is known; otherwise checks only the given type's
     * map and caches the type on a match.
     */
    public boolean isPackOfType(int packId, int type) {
        Integer t = typeByPackId.get(packId);
        if (t != null) {
            return t == type;
        }
        else {
            var packsMap = packsByType.get(type);
            if (packsMap != null) {
                if (packsMap.containsKey(packId)) {
                    typeByPackId.put(packId, type);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when the type has no installed pack, including when it has no packs at all.
     */
    public boolean hasNoPurchasedPacks(int packType) {
        for (P pack : getPacksOfType(packType)) {
            if (pack == null || !pack.isInstalled()) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * True while no pack of any type is purchased.
     */
    public boolean hasNoPurchasedPacks() {
        // Checks only the types the subclass lists in getTypeIds.
        for (int packType : getTypeIds()) {
            if (!hasNoPurchasedPacks(packType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds ids not already selected, then re-sorts largest-first, e.g. selection [5] plus [3, 10]
     * becomes [10, 5, 3].
     */
    public void addSelectedIds(List<Integer> selectedIds) {
        synchronized (this.selectedIds) {
            for (int packId : selectedIds) {
                if (!this.selectedIds.contains(packId)) {
                    this.selectedIds.add(packId);
                }
            }
            Collections.sort(this.selectedIds, descendingOrder);
        }
    }

    public boolean containsPackName(@NonNull String sku) {
        return packNames.contains(sku);
    }

    public boolean isAvailable(int packId) {
        return availableIds.contains(packId);
    }

    /**
     * An unknown sku gives false even if some id is available.
     */
    public boolean isAvailableByName(String sku) {
        var pack = getPackByName(sku);
        return pack != null && availableIds.contains(pack.getPackId());
    }

    public boolean containsSubName(@NonNull String sku) {
        return subNames.contains(sku);
    }

    public void clearExcluded() {
        excludedIds.clear();
    }

    /**
     * Empty hook for subclasses; nothing here calls it.
     */
    public void onSelectionChanged(Integer... removedPackIds) {
    }

    /**
     * Takes a snapshot and empties the set under the lock, then calls each listener outside the
     * snapshot step, so each registration fires once and must be re-added for later changes.
     */
    protected void notifyListeners() {
        List<PacksListener> l;
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                return;
            }
            l = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (PacksListener listener : l) {
            try {
                // An exception from one listener is swallowed so the rest still run.
                listener.onPacksChanged();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Default of no extra ids; subclasses may return their own.
     */
    public int[] getExtraIds(int type) {
        return new int[0];
    }

    /**
     * Type -1 returns the live ordered list; any other type keeps the ordered ids that belong to a
     * pack of that type, in the ordered list's order.
     */
    public List<Integer> getOrderedIds(int packType) {
        if (packType == -1) {
            return orderedIds;
        }
        else {
            List<Integer> result = new ArrayList<>();
            List<P> packs = getPacksOfType(packType);
            for (int packId : orderedIds) {
                for (P pack : packs) {
                    if (packId == pack.getPackId()) {
                        result.add(packId);
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Walks availableIds in insertion order and skips ids whose pack is no longer found.
     */
    public Vector<P> getAvailablePacks() {
        Vector<P> packs = new Vector<>();
        for (int id : availableIds) {
            P pack = getPack(id);
            if (pack == null) {
                continue;
            }

            packs.addElement(pack);
        }

        return packs;
    }

    public void removeListener(@NonNull PacksListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The packs listed under the given category, in getAllPacks order.
     */
    public List<P> getItemsByCategory(int categoryId) {
        List<P> result = new ArrayList<>();
        for (P pack : getAllPacks()) {
            if (pack.getCategoryIdList() != null && pack.getCategoryIdList().contains(categoryId)) {
                result.add(pack);
            }
        }
        return result;
    }

    /**
     * Joins every type's packs into one vector; the order comes from the concurrent maps and is
     * not sorted.
     */
    public synchronized List<P> getAllPacks() {
        Vector<P> packs = new Vector<>();
        for (int type : packsByType.keySet()) {
            var packsMap = packsByType.get(type);
            if (packsMap != null) {
                packs.addAll(packsMap.values());
            }
        }
        return packs;
    }

    /**
     * A null pack is ignored; otherwise installed is cleared and progress set to 0 before the pack
     * is saved.
     */
    public void resetPack(P pack) {
        if (pack != null) {
            pack.setInstalled(false);
            pack.setLocked(pack.isLocked());
            pack.setProgress(0);
            savePack(pack);
        }
    }

    /**
     * Collects ids of packs that are downloading or installed and that were put as available.
     */
    public synchronized Vector<Integer> getAvailablePackIds() {
        Vector<Integer> keys = new Vector<>();
        for (int type : packsByType.keySet()) {
            var packsMap = packsByType.get(type);
            if (packsMap != null) {
                for (P pack : packsMap.values()) {
                    if ((pack.isDownloading() || pack.isInstalled()) && availableIds.contains(pack.getPackId())) {
                        keys.add(pack.getPackId());
                    }
                }
            }
        }

        return keys;
    }

    public void removePackName(String sku) {
        packNames.remove(sku);
    }

    /**
     * Default of null, so callers must handle a missing collection.
     */
    @Nullable
    public Collection<P> getExtraPacks(int type) {
        return null;
    }

    /**
     * Sets every pack's locked flag to the given value, then saves them all in one pass.
     */
    public void setPurchasedAndSave(@NonNull List<P> packs, boolean isLocked) {
        for (P pack: packs) {
            pack.setLocked(isLocked);
        }
        savePacks(packs);
    }

    public List<ContentInfo> getGroups2() {
        // Casts the loader's config to PacksConfig and returns its categories.
        return ((PacksConfig) StudioLib.getPacksLoader().getConfig(false)).getCategories();
    }

    /**
     * Creates the type's subject on first use; the observer receives only packs put after it
     * subscribes.
     */
    public void subscribeToUpdates(int type, io.reactivex.Observer<P> observer) {
        var subject = subjectsByType.get(type);
        if (subject == null) {
            subject = PublishSubject.create();
            subjectsByType.put(type, subject);
        }
        subject.subscribe(observer);
    }

    /**
     * Cache first, then a scan of every type that caches a match; an id found nowhere gives type
     * 14 without caching.
     */
    public int getPackType(int packId) {
        Integer t = typeByPackId.get(packId);
        if (t != null) {
            return t;
        }
        else {
            for (int type : packsByType.keySet()) {
                var packsMap = packsByType.get(type);
                if (packsMap != null && packsMap.containsKey(packId)) {
                    if (packsMap.containsKey(packId)) {
                        typeByPackId.put(packId, type);
                        return type;
                    }
                }
            }
            return 14;
        }
    }

}
