/*
 * Describes a text editor template by id and pack id, with an EditorTemplateModel built from the
 * id in the constructor. getPath always returns null and clearFavorite has no effect, so the
 * Miniature defaults give no file path and a favourite removal that does nothing.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.EditorTemplateModel;
import model.ImageModel;

public class TextEditorTemplate implements IdentifiedItem {

    private int id;
    private int packId;
    private final ImageModel model;

    public TextEditorTemplate(int id, int packId) {
        this.id = id;
        this.packId = packId;
        model = new EditorTemplateModel(id);
    }

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void clearFavorite() {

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
