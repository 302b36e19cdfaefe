/*
 * Describes a text mask by id and an inverted flag, with a TextMaskModel built from the id. Its
 * pack id is fixed at 0 and its path at null, and clearing the favourite does nothing. The
 * inverted flag is only stored and read back.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;
import model.TextMaskModel;

public class TextMask implements IdentifiedItem {

    private int id;
    private boolean inverted;
    private final ImageModel model;

    public TextMask(int id, boolean inverted) {
        this.id = id;
        this.inverted = inverted;
        model = new TextMaskModel(id);
    }

    @Override
    public int getPackId() {
        return 0;
    }

    @Override
    public void clearFavorite() {

    }

    public boolean isInverted() {
        return inverted;
    }

    @Override
    public int getId() {
        return id;
    }

    @Nullable
    @Override
    public ImageModel getModel() {
        return model;
    }

    @Override
    public String getPath() {
        return null;
    }

}
