/*
 * Implements ClipartCatalog with no cliparts of its own, reporting a count of zero and an empty
 * clipart list. Ids come from the packs config, and per-id answers come from the pack stored under
 * that id.
 */
package com.ixlevia.photostudio.utils;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.ContentItem;

import java.util.ArrayList;
import java.util.List;

public class EmptyStickerSource implements ClipartCatalog {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isLocked(int miniatureId) {
        // With a count of zero no id satisfies both bounds, so this is always false.
        return miniatureId > -1 && miniatureId < getCount();
    }

    @Override
    public List<Integer> getIds() {
        // A missing list is replaced with a new empty one, so callers never get null.
        List<Integer> result = StudioLib.getPacksConfig().getConfig(false).getIntList("stickers");
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public int getPosition(int id) {
        ContentItem contentItem = StudioLib.getPacksStore().getPack(id);
        // Returns the pack's preview background colour; a missing pack and a colour of 0 both give
        // 0.
        if (contentItem != null && contentItem.getPreviewBgColor() != 0) {
            return contentItem.getPreviewBgColor();
        }

        return 0;
    }

    @Override
    public boolean isFavorite(int id) {
        ContentItem contentItem = StudioLib.getPacksStore().getPack(id);
        // True only when the pack exists and has a non-empty sticker locale list.
        if (contentItem != null && contentItem.getStickerLocales() != null) {
            return !contentItem.getStickerLocales().isEmpty();
        }

        return false;
    }

    @Override
    public boolean isSelected(int id) {
        return false;
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<>();
    }
}
