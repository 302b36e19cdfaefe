package com.ixlevia.lib.data;

import androidx.annotation.Nullable;

import model.ImageModel;

/**
 * One photo filter of the catalogue: its algorithm id, name, the pack that locks it (0 when free)
 * and its default opacity on the -50..50 slider scale.
 */
public class Filter {
    private final int id;
    private final String name;
    private int packId;
    private final int defaultOpacity;
    private boolean enabled;

    public Filter(int id, String name, int packId) {
        this(id, name, packId, 0);
    }

    public Filter(int id, String name, int packId, int defaultOpacity) {
        this.id = id;
        this.name = name;
        this.packId = packId;
        this.defaultOpacity = defaultOpacity;
    }

    /** The opacity given as a fraction of the slider's top: 0.8 gives 40. */
    public Filter(int id, String name, int packId, float defaultOpacity) {
        this(id, name, packId, Math.round(defaultOpacity * 50));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPackId() {
        return packId;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public int getDefaultOpacity() {
        return defaultOpacity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The image its list item shows; the catalogue gives filters none, so items show the name alone. */
    @Nullable
    public ImageModel getModel() {
        return null;
    }
}
