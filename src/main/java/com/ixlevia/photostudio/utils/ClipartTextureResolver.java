/*
 * Maps an item id and an operation type to the pack id of that item, through a shared instance.
 * Type 4 looks the id up as clipart in StickersStore, and type 3 looks it up as a texture in
 * TextureRepository. Any other type, or an id that is not found, yields 0. The constructor stores
 * itself as the instance, so a subclass created directly replaces the shared one.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Texture;

public class ClipartTextureResolver  {
    protected ClipartTextureResolver() {
        instance = this;
    }
    protected static ClipartTextureResolver instance;

    public static ClipartTextureResolver getInstance() {
        if (instance == null) {
            instance = new ClipartTextureResolver();
        }

        return instance;
    }

    /**
     * Despite the local variable's name, the value returned is the item's pack id, or 0.
     */
    public int getItemAlpha(int id, int operationType) {
        int alphaMask = 0;
        if (operationType == 4) {
            Clipart clipart = StickersStore.getInstance().getClipart(id);
            if (clipart != null) {
                alphaMask = clipart.getPackId();
            }
        } else if (operationType == 3) {
            Texture texture = TextureRepository.getInstance().getTexture(id);
            if (texture != null) {
                alphaMask = texture.getPackId();
            }
        }

        return alphaMask;
    }
}
