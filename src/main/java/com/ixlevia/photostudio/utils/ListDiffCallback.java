/*
 * Generic DiffUtil callback that compares two lists it holds by reference. Items match when
 * equals() says so, and every matched pair is then reported as changed, so DiffUtil dispatches a
 * change for each retained item.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ListDiffCallback<T> extends androidx.recyclerview.widget.DiffUtil.Callback {
    protected List<T> oldList;
    protected List<T> newList;

    public ListDiffCallback(@NonNull List<T> oldList, @NonNull List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return false;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // equals is called on the new item, with the old item as its argument; a null element in
        // the new list throws here.
        return newList.get(newItemPosition).equals(oldList.get(oldItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base DiffUtil.Callback returns null, so no partial-update payload is attached to a
        // change.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

}
