/*
 * Keeps a smart effect's id, pack id, path and model, but has no constructor or setters, so as
 * shown the fields hold their defaults of 0 and null. Equality and hashing use id, packId and
 * path, not the model.
 */
package com.ixlevia.photostudio.data;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import model.ImageModel;

public class SmartEffectMiniature implements IdentifiedItem {

    private int id;
    private int packId;
    private String path;
    private ImageModel model;

    @Override
    public int getPackId() {
        return packId;
    }

    @Override
    public void clearFavorite() {
        // Clears the favourite by writing "0" under the prefix joined to the id with no separator;
        // for id 5 the key is SMART_EFFECT_FAVORITE5.
        StudioLib.getRemoteConfig().setString("SMART_EFFECT_FAVORITE" + getId(), "0");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmartEffectMiniature that = (SmartEffectMiniature) o;

        if (getId() != that.getId()) return false;
        if (packId != that.packId) return false;
        return getPath() != null ? getPath().equals(that.getPath()) : that.getPath() == null;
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
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal items hash alike; id 2,
        // pack 1 and a null path give (2*31+1)*31+0 = 1953.
        int result = getId();
        result = 31 * result + packId;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        return result;
    }

    @Override
    public String getPath() {
        return path;
    }

}
