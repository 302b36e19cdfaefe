/*
 * Declares read access to a clipart set: its count, ids, positions and full list, plus per-id
 * locked, favorite and selected flags.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.List;

public interface ClipartCatalog {
    int getCount();

    boolean isLocked(int cliparId);

    List<Integer> getIds();

    int getPosition(int cliparId);

    boolean isFavorite(int cliparId);

    boolean isSelected(int cliparId);

    List<Clipart> getCliparts();
}
