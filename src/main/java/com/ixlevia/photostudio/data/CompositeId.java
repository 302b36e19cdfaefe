/*
 * Pairs an effect id with a unique id as a serializable key whose equality and hash both use both
 * parts, so it works as a key in hash maps and sets.
 */
package com.ixlevia.photostudio.data;

import java.io.Serializable;

public class CompositeId implements Serializable {
    private static final long serialVersionUID = -4254376578575475160L;

    private int effectId;
    private long uniqueId;

    public CompositeId(int effectId, long uniqueId) {
        this.effectId = effectId;
        this.uniqueId = uniqueId;
    }

    public int getEffectId() {
        return effectId;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompositeId that = (CompositeId) o;

        if (getEffectId() != that.getEffectId()) return false;
        return getUniqueId() == that.getUniqueId();

    }

    @Override
    public int hashCode() {
        int result = getEffectId();
        // Folds the long into 32 bits the way Long.hashCode does: a uniqueId of 1L << 32 gives 1 ^
        // 0 = 1.
        result = 31 * result + (int) (getUniqueId() ^ (getUniqueId() >>> 32));
        return result;
    }
}
