/*
 * Wraps a text mask as a Miniature: getFilePath returns the mask text, its model is a
 * TextMaskModel built from the id, it always reports pack 0 and it has no favorite state to
 * remove.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;
import model.TextMaskModel;

public class CustomTextMask implements Miniature {
    private int id;
    private String text;
    private final ImageModel model;

    public CustomTextMask(int id) {
        this.id = id;
        this.model = new TextMaskModel(id);
    }

    public CustomTextMask(int id, String text) {
        this(id);
        this.text = text;
    }

    @Override
    public int getPack() {
        return 0;
    }

    @Override
    public void removeFromFavorite() {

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
    public String getFilePath() {
        return text;
    }
}
