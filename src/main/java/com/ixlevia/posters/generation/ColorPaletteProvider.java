/*
 * Picks a random integer id from the "colors" category of the packs config, and returns 0 when
 * there is no such category or its id list is null.
 */
package com.ixlevia.posters.generation;

import app.context.StudioLib;

import com.ixlevia.posters.utils.config.PosterConfig;

import java.util.List;
import java.util.Random;

import posters.config.Category;

public class ColorPaletteProvider {
    public static int randomColor() {
        PosterConfig config = (PosterConfig) StudioLib.getPacksConfig().getConfig(true);
        for (Category category : config.getCategories()) {
            if (!category.getSku().equals("colors")) {
                continue;
            }
            List<Integer> ids = category.getIds();
            if (ids != null) {
                // The Random is seeded from the current time, so two calls in the same millisecond
                // pick the same index; an empty list makes nextInt(0) throw.
                Random random = new Random(System.currentTimeMillis());
                return ids.get(random.nextInt(ids.size())).intValue();
            }
            // Only the first matching category is consulted; a null list there ends the search and
            // 0 is returned.
            break;
        }
        return 0;
    }
}
