/*
 * Describes a speech-bubble item by id, pack id and size, and builds its BubbleModel from the id
 * once in the constructor. It has no file path, so getPath returns null, and clearing its
 * favourite does nothing. It defines no equals, so two bubbles with the same id stay distinct
 * objects.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.BubbleModel;
import model.ImageModel;

public class SvgBubble implements IdentifiedItem {

    private int id;
    private int packId;
    private int width;
    private int height;
    private final ImageModel model;

    public SvgBubble(int id, int packId, int width, int height) {
        this.id = id;
        this.packId = packId;
        this.width = width;
        this.height = height;
        model = new BubbleModel(id);
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void clearFavorite() {

    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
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
