/*
 * Describes a gradient as a Miniature, holding its GradientSpec, a pack number and an optional
 * path, along with a GradientTextureModel built from the id. Identity is the pair of id and pack:
 * equals and hashCode ignore the gradient and the path, so replacing the gradient through
 * setGradient keeps an instance's place in a hash set.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import model.GradientTextureModel;
import model.ImageModel;
import gradient.GradientSpec;

public class GradientTexture implements Miniature {
    private int id;
    private int pack;
    private String path;
    private final ImageModel model;

    private GradientSpec gradient;

    public GradientTexture(int id, GradientSpec gradient) {
        // Pack 99 is used when no pack is given.
        this(id, gradient, 99);
    }

    public GradientTexture(int id, GradientSpec gradient, int pack) {
        this.id = id;
        this.pack = pack;
        this.gradient = gradient;
        // The field is still null at this point, so path starts as null until setPath is called.
        setPath(path);
        this.model = new GradientTextureModel(id);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPack() {
        return pack;
    }

    @Override
    public String getFilePath() {
        return path;
    }

    @Override
    public void removeFromFavorite() {

    }

    public GradientSpec getGradient() {
        return gradient;
    }

    public void setGradient(GradientSpec gradient) {
        this.gradient = gradient;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return prime * result + pack;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GradientTexture other = (GradientTexture) obj;
        if (id != other.id)
            return false;
        return pack == other.pack;
    }

    @Override
    public String toString() {
        // The gradient is left out of this text.
        return "GradientTexture [id=" + id + ", pack=" + pack + ", path=" + path + "]";
    }

    @Nullable
    @Override
    public ImageModel getModel() {
        return model;
    }
}
