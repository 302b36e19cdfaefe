/*
 * Serves as a blank Miniature entry that carries only an id: it has no file or model, and removing
 * it from favorites does nothing. Its order is never assigned, so it stays 0. Equality and hashing
 * use id and order, so two instances with the same id compare equal and have the same hash.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;

public class EmptyMiniature implements Miniature {
    private int id;
    private int order;

    public EmptyMiniature(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPack() {
        return order;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public void removeFromFavorite() {}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmptyMiniature that = (EmptyMiniature) o;

        if (that.getId() != getId()) return false;
        return order == that.order;
    }

    @Override
    public int hashCode() {
        int result = getId();
        result = 31 * result + order;
        return result;
    }

    @Nullable
    @Override
    public ImageModel getModel() {
        return null;
    }
}
