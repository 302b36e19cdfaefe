/*
 * Tells a list diff when two category entries stand for the same item.
 */
package com.ixlevia.posters.utils

import posters.config.Category

class CategoryDiffCallback (oldList: List<Category>, newList: List<Category>
) : ListDiffCallback<Category>(oldList, newList) {
    /**
     * Entries match only when both sku and the whole styleIds value are equal, so a changed style
     * list counts as a different item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        newList[newItemPosition].sku == oldList[oldItemPosition].sku && newList[newItemPosition].styleIds == oldList[oldItemPosition].styleIds
}
