/*
 * Describes one transition as an id plus two TransitionAlgorithm values and exposes it as a
 * Miniature whose image model is an IdentifiedItem built from the same id. The other Miniature
 * members return fixed values: a null path and pack 0, while clearFavorite does nothing.
 */
package com.ixlevia.clipstudio.data;

import androidx.annotation.Nullable;

import model.ImageModel;

import com.ixlevia.clipstudio.utils.transitions.TransitionAlgorithm;
import com.ixlevia.photostudio.data.Miniature;

import ids.IdentifiedItem;

public class TransitionEffect implements Miniature {

    private int transitionId;
    private final ImageModel model;
    private TransitionAlgorithm firstAlgorithm;
    private TransitionAlgorithm secondAlgorithm;

    /**
     * The model is created once from transitionId and never rebuilt, so the id and the model stay
     * paired.
     */
    public TransitionEffect(int transitionId, TransitionAlgorithm firstAlgorithm, TransitionAlgorithm secondAlgorithm) {
        this.transitionId = transitionId;
        this.firstAlgorithm = firstAlgorithm;
        this.secondAlgorithm = secondAlgorithm;
        this.model = new IdentifiedItem(transitionId);
    }

    @Override
    @Nullable
    public ImageModel getModel() {
        return model;
    }

    @Override
    public String getPath() {
        return null;
    }

    public TransitionAlgorithm getFirstAlgorithm() {
        return firstAlgorithm;
    }

    public TransitionAlgorithm getSecondAlgorithm() {
        return secondAlgorithm;
    }

    @Override
    public int getPackId() {
        return 0;
    }

    @Override
    public void clearFavorite() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        TransitionEffect that = (TransitionEffect) o;
        // Only the id counts, so two effects with the same id but different algorithms are equal;
        // id 5 hashes to 36.
        return transitionId == that.transitionId;
    }

    @Override
    public int hashCode() {
        return 31 + transitionId;
    }

    @Override
    public int getId() {
        return transitionId;
    }
}
