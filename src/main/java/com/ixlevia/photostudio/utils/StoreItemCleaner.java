/*
 * Looks up a pack's type in the packs store and applies the matching store-specific cleanup.
 * removeContent takes favourite status away from the pack's items, and removeItem hands the pack
 * id to the texture repository, the sticker store or the project config. Type checks run in order,
 * only the first match acts, and a pack of no listed type is left alone.
 */
package com.ixlevia.photostudio.utils;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.Miniature;

import java.util.List;

public class StoreItemCleaner {
    public void removeContent(ContentItem item) {
        // Pack type 4 reads cliparts from StickersStore, type 8 reads fonts for the pack id from
        // the project config, and type 5 reads textures from TextureRepository; each item found is
        // then removed from favourites.
        int packId = item.getPackId();
        if (StudioLib.getPacksStore().isPackOfType(packId, 4)) {
            List<? extends Miniature> miniatures = StickersStore.getInstance().getClipartsForPack(packId);
            for (Miniature miniature : miniatures) {
                miniature.removeFromFavorite();
            }
        } else if (StudioLib.getPacksStore().isPackOfType(packId, 8)) {
            List<? extends Miniature> miniatures = StudioLib.getProjectConfig().getFontsForCategory(packId);
            for (Miniature miniature : miniatures) {
                miniature.removeFromFavorite();
            }
        } else if (StudioLib.getPacksStore().isPackOfType(packId, 5)) {
            List<? extends Miniature> miniatures = TextureRepository.getInstance().getPackTextures(packId);
            for (Miniature miniature : miniatures) {
                miniature.removeFromFavorite();
            }
        }
    }

    public void onContentRemoved(ContentItem item) {
        // nothing to do
    }

    public void removeItem(int id) {
        // Types 5 and 7 share the texture removal path, and type 8 passes the id to setFontActive
        // on the project config.
        if (StudioLib.getPacksStore().isPackOfType(id, 8)) {
            StudioLib.getProjectConfig().setFontActive(id);
        } else if (StudioLib.getPacksStore().isPackOfType(id, 5)
                || StudioLib.getPacksStore().isPackOfType(id, 7)) {
            TextureRepository.getInstance().removePackTextures(id);
        } else if (StudioLib.getPacksStore().isPackOfType(id, 4)) {
            StickersStore.getInstance().removePack(id);
        }
    }
}
