/*
 * Clipart catalog that holds nothing: the count is zero, each list comes back new and empty, and
 * no id is ever favorite or selected.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.List;

public class EmptyClipartProvider implements ClipartCatalog {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isLocked(int idx) {
        // With a count of zero, every index of 0 or more gives false and only a negative index
        // reports locked.
        return idx < getCount();
    }

    @Override
    public List<Integer> getIds() {
        return new ArrayList<>();
    }

    @Override
    public int getPosition(int id) {
        return 0;
    }

    @Override
    public boolean isFavorite(int id) {
        return false;
    }

    @Override
    public boolean isSelected(int id) {
        return false;
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<>();
    }
}
