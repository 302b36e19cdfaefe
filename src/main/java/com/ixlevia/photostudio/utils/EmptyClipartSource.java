/*
 * Stands in as a clipart source with nothing in it: empty lists, a count of zero and false or zero
 * for every per-clipart query.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.List;

public class EmptyClipartSource implements ClipartSource {
    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<>();
    }

    @Override
    public boolean isLocked(int cliparId) {
        // Because getCount() is 0, only negative ids are reported as locked; 0 and every positive
        // id give false.
        return cliparId < getCount();
    }

    @Override
    public List<Integer> getIds() {
        return new ArrayList<>();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isFavorite(int cliparId) {
        return false;
    }

    @Override
    public boolean isPurchased(int cliparId) {
        return false;
    }

    @Override
    public int getPackId(int cliparId) {
        return 0;
    }
}
