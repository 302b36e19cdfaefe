/*
 * Implements ClipartCatalog over an empty sticker catalog. getCount is 0, so the id list, the
 * clipart list and the locked check come out empty or false. Lookups by id go to StudioLib's packs
 * store.
 */
package com.ixlevia.posters.utils;

import android.content.res.Resources;
import android.util.Pair;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.ClipartCatalog;
import com.ixlevia.posters.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StickerDataSource implements ClipartCatalog {
    private Map<Integer, Pair<Integer, Integer>> clipartSizes = new HashMap<>();

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isLocked(int position) {
        // With getCount at 0 no position satisfies both bounds, so this always returns false.
        return position > -1 && position < getCount();
    }

    @Override
    public List<Integer> getIds() {
        return new ArrayList<>();
    }

    @Override
    public int getPosition(int id) {
        // Returns a colour, not a position. Id 326 uses a fixed colour resource; any other id gets
        // its pack's preview background colour, or 0 when the pack is missing. The pack is fetched
        // even for 326, where the result is unused.
        ContentItem pack = StudioLib.getPacksStore().getPack(id);
        if (id == 326) { // workaround for light color and shadow sticker
            return StudioLib.getAppContext().getColor(R.color.sticker_color_shadow_sticker_workaround);
        }

        return (pack != null && pack.getPreviewBgColor() != 0)
                ? pack.getPreviewBgColor()
                : 0;
    }

    @Override
    public boolean isFavorite(int id) {
        ContentItem pack = StudioLib.getPacksStore().getPack(id);
        // True only when the pack exists and lists at least one sticker locale.
        return pack != null && pack.getStickerLocales() != null && !pack.getStickerLocales().isEmpty();
    }

    @Override
    public boolean isSelected(int id) {
        return true;
    }

    @Override
    public List<Clipart> getCliparts() {
        List<Clipart> cliparts = new ArrayList<>();
        Resources r = StudioLib.getAppContext().getResources();
        // With i = 0 the format yields "<package>:raw/sticker0". getIdentifier resolves that fully
        // qualified name with a null type and package, and returns 0 when nothing matches. The
        // loop never runs while getCount is 0.
        String resourceName = StudioLib.getAppContext().getPackageName() + ":raw/sticker%1$s";
        for (int i = 0; i < getCount(); i++) {
            String name = String.format(Locale.ENGLISH, resourceName, i);
            int id = r.getIdentifier(name, null, null);
            cliparts.add(new Clipart(i, id));
        }

        return cliparts;
    }

}
