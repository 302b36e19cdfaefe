/*
 * Keeps one process-wide list of Tag items in two forms: a private copy used for synchronous
 * lookups, and a LiveData that pushes each new list to lifecycle-bound observers. setItems is the
 * only writer; it replaces the copy and then publishes the list. Until setItems is first called,
 * lookups return null, an empty list, or true for isEmpty.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.ixlevia.photostudio.data.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PackRepository {

    public static String ALL_CATEGORY = "all";

    private static final PackRepository INSTANCE = new PackRepository();

    private final MutableLiveData<List<Tag>> liveData = new MutableLiveData<>();
    private List<Tag> cachedItems;

    private PackRepository() {
    }

    public static PackRepository getInstance() {
        return INSTANCE;
    }

    public LiveData<List<Tag>> getLiveData() {
        return liveData;
    }

    @Nullable
    public Tag findById(String id) {
        // This is a linear scan, and the first equal id wins, so with duplicate ids the earliest
        // item is returned.
        if (cachedItems != null) {
            for (Tag item : cachedItems) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }

        return null;
    }

    @Nullable
    public Tag getAt(int position) {
        // Only the upper bound is checked, so callers must pass a non-negative position; a
        // position at or past the size gives null.
        if (cachedItems != null && position < cachedItems.size()) {
            return cachedItems.get(position);
        }

        return null;
    }

    @NonNull
    public List<Tag> getItems() {
        // A fresh copy is returned, so callers can change it without touching the cache.
        return cachedItems == null ? Collections.emptyList() : new ArrayList<Tag>(cachedItems);
    }

    public boolean isEmpty() {
        return cachedItems == null || cachedItems.isEmpty();
    }

    public void observe(LifecycleOwner observer, Observer<List<Tag>> callback) {
        liveData.observe(observer, callback);
    }

    public void setItems(List<Tag> value) {
        // The cache keeps its own copy, while the LiveData receives the caller's list itself.
        // setValue is used on the main thread; elsewhere postValue is used, and when several posts
        // happen before the main thread runs, only the last one is delivered.
        cachedItems = new ArrayList<>(value);

        if (ResourceUtils.isMainThread()) {
            liveData.setValue(value);
        } else {
            liveData.postValue(value);
        }
    }
}
