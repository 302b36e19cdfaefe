package com.ixlevia.posters.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.utils.TextureProvider;
import com.ixlevia.posters.R;

/**
 * The app's built-in textures, which TextureRepository lists in the background's texture list:
 * texture 0, the drawable tex0. They are tiled textures, so none is free (TextureRepository takes a
 * free id for a big photo texture).
 */
public class PosterSettingsStore implements TextureProvider {
    private static final int[] ITEM_IDS = { 0 };
    private static final int[] DRAWABLE_IDS = { R.drawable.tex0 };

    @Override
    public boolean isAvailable(int id) {
        for (int itemId : ITEM_IDS) {
            if (itemId == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFree(int id) {
        return false;
    }

    /**
     * The last built-in id: TextureRepository lists ids 0 to getCount() inclusive.
     */
    @Override
    public int getCount() {
        return ITEM_IDS.length - 1;
    }

    /**
     * The drawable of the texture at this position, for TextureRepository.getResourceUri.
     */
    @Override
    public int getItemIdAt(int position) {
        return DRAWABLE_IDS[position];
    }

    @Override
    public int[] getItemIds() {
        return ITEM_IDS;
    }

    /**
     * The drawable name pattern; %1$s takes the texture id.
     */
    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getPackageName() + ":drawable/tex%1$s";
    }
}
