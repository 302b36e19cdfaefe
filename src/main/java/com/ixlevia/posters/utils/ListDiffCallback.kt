package com.ixlevia.posters.utils

import androidx.recyclerview.widget.DiffUtil

/**
 * [DiffUtil.Callback], в котором элементы совпадают при равенстве через equals, а содержимое всегда считается изменённым.
 */
open class ListDiffCallback<T>(
    protected val oldList: List<T>,
    protected val newList: List<T>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    /**
     * Items match when the new element equals the old one.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        newList[newItemPosition] == oldList[oldItemPosition]

    /**
     * Every matched item is reported as changed, so DiffUtil sends a change for each one even when
     * nothing differs.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false
}
