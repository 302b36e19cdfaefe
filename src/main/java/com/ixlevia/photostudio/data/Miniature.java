package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;

/**
 * An item shown as a miniature in the choosers (sticker, texture, gradient, font...): its id, its
 * pack, its file and the model its image loads from.
 */
public interface Miniature {
    int getId();

    int getPack();

    String getFilePath();

    void removeFromFavorite();

    @Nullable
    ImageModel getModel();
}
