/*
 * Extends Miniature with pack id, item id, model and path. Its default methods bridge Miniature's
 * getPack, getFilePath and removeFromFavorite to those, so implementers only write the
 * IdentifiedItem methods.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;

public interface IdentifiedItem extends Miniature {

    int getPackId();

    void clearFavorite();

    int getId();

    @Nullable
    ImageModel getModel();

    String getPath();

    @Override
    default int getPack() {
        return getPackId();
    }

    @Override
    default String getFilePath() {
        return getPath();
    }

    @Override
    default void removeFromFavorite() {
        clearFavorite();
    }

}
