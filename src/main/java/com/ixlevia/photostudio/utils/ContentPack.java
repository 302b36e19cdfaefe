/*
 * Describes a pack of numbered items: its ids, its count, the id at each position, per-item
 * availability and free status, and a title that depends on the context.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import androidx.annotation.NonNull;

public interface ContentPack {
    int[] getItemIds();
    boolean isAvailable(int id);
    boolean isFree(int id);
    int getCount();
    int getItemIdAt(int position);

    @NonNull
    String getTitle(@NonNull Context context);
}
