package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.TextMaskRegistry;

import java.util.Locale;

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

    /**
     * Every mask reports pack 0, whatever its id.
     */
    @Override
    public int getPackId() {
        return 0;
    }

    @Override
    public void clearFavorite() {

    }

    /**
     * Set only in the constructor; there is no setter.
     */
    public boolean isInverted() {
        return inverted;
    }

    /**
     * True when the mask ships only as a tile (text_mask_NN_tile), which is laid out repeatedly.
     */
    public boolean isTiled() {
        return CommonUtils.getResourceId(String.format(Locale.US, "text_mask_%1$02d", id), "raw") == 0
                && TextMaskRegistry.getTextMaskResId(id) != 0;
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
