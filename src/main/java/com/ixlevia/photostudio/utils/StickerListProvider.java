/*
 * Builds the ListItem lists and title maps used to browse packs, and handles a sticker picked from
 * StickersFragment. getPackItems turns a pack id into ids through loadIds. A few fixed ids pick
 * purchased, ordered, extra or selected packs there; any other id merges a registered adapter's
 * values with the store's extra ids. The store then resolves those ids to items. getItems follows
 * the same pattern with fixed store types and no adapter. The adapter map lives on the shared
 * instance, so putAdapter must run for a type before loadIds reaches its merge branch for that
 * type.
 */
package com.ixlevia.photostudio.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.ListItem;
import com.ixlevia.photostudio.utils.packs.PackType;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity;
import com.ixlevia.photostudio.visual.fragments.StickersFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IAdapter;
import app.context.StudioLib;
import com.ixlevia.posters.R;

/**
 * Hands out pack lists and tab titles. The first registered adapter creates the instance; getAdapter
 * reads it directly.
 */
public class StickerListProvider {

    /**
     * Shared instance: each constructor call replaces it and getInstance creates it lazily; the
     * static adapter methods read it.
     */
    private static StickerListProvider instance;
    /**
     * Maps a PackType id to the first adapter registered for it.
     */
    private final HashMap<Integer, IntPairListProvider> adapterCache = new HashMap<>();

    public StickerListProvider() {
        instance = this;
    }

    /**
     * Content type 21 gets a VideoEffectItem and every other type a PackItem; getPackItems uses
     * this, while getItems always builds PackItems.
     */
    public static ListItem createPackItem(ContentItem contentItem) {
        return contentItem.getContentType() == 21 ?
                new ListItem.VideoEffectItem(contentItem) : new ListItem.PackItem(contentItem);
    }

    /**
     * Keeps the first adapter per type id, so a later call for the same id returns without
     * replacing it. The getInstance call makes sure instance exists before the put below.
     */
    public static void putAdapter(PackType type, IntPairListProvider adapter) {
        if (getInstance().adapterCache.containsKey(type.getId())) {
            return;
        }
        instance.adapterCache.put(type.getId(), adapter);
    }

    /**
     * Returns null when no adapter has been registered for the type.
     */
    public static IntPairListProvider getAdapter(PackType type) {
        return instance.adapterCache.get(type.getId());
    }

    public static StickerListProvider getInstance() {
        if (instance == null) {
            instance = new StickerListProvider();
        }
        return instance;
    }

    /**
     * Maps the pack id to an id list: -200 gives purchased packs' ids, 1700 the store's ordered
     * ids, 700 up to 40 extra ids, 800 selected ids, and any other id the adapter's values merged
     * with extra ids.
     */
    private static List<Integer> loadIds(int packId, PackType type) {
        List<Integer> ids;
        if (packId == -200) {
            ids = new ArrayList<>();

            List<ContentItem> packs = StudioLib.getPacksStore().getPurchasedPacks(type.getId());
            for (ContentItem item : packs) {
                ids.add(item.getPackId());
            }
            // Descending order puts larger ids first, e.g. [3, 9, 5] becomes [9, 5, 3].
            Collections.sort(ids, (i1, i2) -> Integer.compare(i2, i1));
        } else if (packId == 1700) {
            ids = StudioLib.getPacksStore().getOrderedIds(type.getId());
        } else if (packId == 700) {
            int[] popularIds = StudioLib.getPacksStore().getExtraIds(type.getId());
            // && binds tighter than ||, so this falls back to the frames type's extra ids when the
            // array is null, or when it is empty and the type id is 19.
            if (popularIds == null || popularIds.length == 0 && type.getId() == 19) {
                popularIds = StudioLib.getPacksStore().getExtraIds(PackType.frames.getId());
            }

            ids = new ArrayList<>();
            for (int popId : popularIds) {
                ids.add(popId);
                // The size check follows the add, so at most 40 ids are taken; a 100-id array
                // yields its first 40.
                if (ids.size() >= 40) {
                    break;
                }
            }
        } else if (packId == 800) {
            List<Integer> newlyAddedIds = StudioLib.getPacksStore().getSelectedIdsOfType(type.getId());
            Collections.sort(newlyAddedIds, (i1, i2) -> Integer.compare(i2, i1));
            ids = newlyAddedIds;
        } else {
            // Reaches getAdapter, so an adapter must have been registered for this type via
            // putAdapter.
            ids = PackageListUtils.mergeIds(getAdapter(type).getValues(packId, type.getId()), StudioLib.getPacksStore().getExtraIds(type.getId()), true);
        }
        return ids;
    }

    /**
     * True only for a non-null intent whose extras hold a command int equal to 42; isSelectCommand
     * checks for 41 the same way.
     */
    private boolean isEditorCommand(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") && intent.getExtras().getInt("command") == 42;
    }

    private boolean isSelectCommand(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") && intent.getExtras().getInt("command") == 41;
    }

    /**
     * Opens the editor unless the host's intent carries command 41 or 42, records the id on a
     * TagPackagesActivity host, and then always finishes the host. The listener always receives
     * false.
     */
    private Boolean onStickerSelected(AppCompatActivity activity, int packId, View v, IAdapter adapter, IItem item, Integer pos) {
        int id = (int) item.getIdentifier();

        if (!isEditorCommand(activity.getIntent()) && !isSelectCommand(activity.getIntent())) {
            openEditor(activity, packId, id);
        }

        if (activity instanceof TagPackagesActivity) {
            ((TagPackagesActivity) activity).setSelectedStickerId(id);
        }
        activity.finish();

        return false;
    }

    private void openEditor(AppCompatActivity activity, int packId, int id) {
        Intent intent = new Intent(activity, EditorStickersActivity.class);
        // FORWARD_RESULT lets the editor return its result to whichever activity started the host,
        // which finishes right after this call.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("id", id);
        intent.putExtra("packId", packId);
        intent.putExtras(new Bundle());
        activity.startActivity(intent);
    }

    /**
     * Sticker types get the default titles plus pack names; other types get four fixed tabs.
     * LinkedHashMap keeps insertion order, so those tabs read 100, 500, 300, 1200.
     */
    public Map<Integer, String> getTitles(@Nullable PackType packType, Resources resources, @Nullable Bundle arguments) {
        if (PackType.isStickers(packType)) {
            return getAllTitles(resources);
        }

        Map<Integer, String> titles = new LinkedHashMap<>();
        titles.put(100, resources.getString(R.string.tabTitle100));
        titles.put(500, resources.getString(R.string.tabTitle500));
        titles.put(300, resources.getString(R.string.tabTitle300));
        titles.put(1200, resources.getString(R.string.tabTitle1200));

        return titles;
    }

    /**
     * Only a null filter falls back to getTitles; an empty array yields an empty map. Order
     * follows the array, codes other than 4, 5, 7 and 8 are skipped, and a repeated code keeps its
     * first position.
     */
    public Map<Integer, String> getFilteredTitles(@Nullable PackType packType, Resources resources, @Nullable Bundle arguments, @Nullable int[] filteredTabs) {
        if (filteredTabs == null) {
            return getTitles(packType, resources, arguments);
        }

        Map<Integer, String> titles = new LinkedHashMap<>();
        for (int filteredTab : filteredTabs) {
            switch (filteredTab) {
                case 4:
                    titles.put(100, resources.getString(R.string.tabTitle100));
                    break;
                case 7:
                    titles.put(1200, resources.getString(R.string.tabTitle1200));
                    break;
                case 5:
                    titles.put(300, resources.getString(R.string.tabTitle300));
                    break;
                case 8:
                    titles.put(500, resources.getString(R.string.tabTitle500));
                    break;
            }
        }

        return titles;
    }

    protected Map<Integer, String> getDefaultTitles(Resources resources) {
        Map<Integer, String> longItems = new LinkedHashMap<>();
        longItems.put(1600, resources.getString(R.string.tabTitle1600));
        longItems.put(700, "\u2605 " + resources.getString(R.string.tabTitle700) + " \u2605");
        return longItems;
    }

    protected Map<Integer, String> getAllTitles(Resources resources) {
        Map<Integer, String> titles = new LinkedHashMap<>();
        // Defaults go in first. If the pack names reuse key 1600 or 700, putAll replaces that
        // title but keeps the default's position.
        titles.putAll(getDefaultTitles(resources));
        titles.putAll(StickersStore.getInstance().getPackNames(StudioLib.getAppContext()));
        return titles;
    }

    /**
     * Parallels loadIds but uses fixed store types (-1, 14, 13) for the special ids and packType
     * otherwise. It merges with false rather than true and needs no registered adapter.
     */
    public List<ListItem> getItems(int packId, int packType) {
        List<Integer> ids;
        if (packId == 1700) {
            ids = StudioLib.getPacksStore().getOrderedIds(-1);
        } else if (packId == 700) {
            int[] items = StudioLib.getPacksStore().getExtraIds(14);

            ids = new ArrayList<>();
            for (int id : items) {
                ids.add(id);
                if (ids.size() >= 40) {
                    break;
                }
            }
        } else if (packId == 800) {
            ids = StudioLib.getPacksStore().getSelectedIdsOfType(13);
            Collections.sort(ids, (i1, i2) -> Integer.compare(i2, i1));
        } else {
            int[] demoPacks = StudioLib.getPacksStore().getExtraIds(packType);
            int[] packs = StudioLib.getPacksStore().getPackIdsOfType(packType);

            List<Integer> packList = new ArrayList<>();
            for (int pack : packs) {
                packList.add(pack);
            }

            ids = PackageListUtils.mergeIds(packList, demoPacks, false);
        }

        // An empty or null id list returns an empty Vector without querying the store for packs.
        if (ids != null && !ids.isEmpty()) {
            return StudioLib.getPacksStore().getPacks(ids).stream().map(ListItem.PackItem::new).collect(Collectors.toList());
        } else {
            return new Vector<>();
        }
    }

    public List<ListItem> getPackItems(int packId, @NonNull PackType type) {
        List<Integer> ids = loadIds(packId, type);

        // This return comes before the default entries below are added, so with no pack ids the
        // list stays empty.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<ListItem> items = new ArrayList<>(StudioLib.getPacksStore().getPacks(ids).stream().map(StickerListProvider::createPackItem).collect(Collectors.toList()));

        // Up to three entries go ahead of the packs in fixed order: stickers (-99), cliparts
        // (-100), custom cliparts (-101), each only if its source has content. offset counts those
        // already placed. With no stickers but both clipart sources, -100 lands at 0 and -101 at
        // 1.
        if (packId == 700 && PackType.isStickers(type)) {
            int offset = 0;
            if (StickersStore.getInstance().getStickerCount() > 0) {
                items.add(0, new ListItem.DefaultItem(-99, R.string.stickersItemTitle, R.drawable.stickersItemIcon));
                offset++;
            }
            if (!ClipartCache.getInstance().isEmpty()) {
                items.add(offset, new ListItem.DefaultItem(-100, R.string.clipartsItemTitle, R.drawable.clipartsItemIcon));
                offset++;
            }
            if (StickersStore.getInstance().hasCustomCliparts()) {
                items.add(offset, new ListItem.DefaultItem(-101, R.string.customClipartsItemTitle, R.drawable.customClipartsItemIcon));
            }

        }
        return items;
    }

    /**
     * Non-sticker types do nothing. The lambda captures packId so each click reaches
     * onStickerSelected with it. commitAllowingStateLoss still commits after the activity has
     * saved its state.
     */
    public void showStickersFragment(AppCompatActivity activity, PackType type, int packId) {
        if (PackType.isStickers(type)) {
            StickersFragment stickersFragment = StickersFragment.newInstance(packId, false);
            stickersFragment.setListener((v, adapter, item, pos) -> onStickerSelected(activity, packId, v, adapter, item, pos));
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, stickersFragment, "StickersFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
