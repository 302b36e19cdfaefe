package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;

/**
 * getModel may return null, and getPath returns null for SvgBubble, TextMask, TextPath and
 * TextEditorTemplate.
 */
public interface IdentifiedItem {

    int getPackId();

    void clearFavorite();

    int getId();

    @Nullable
    ImageModel getModel();

    String getPath();

}
