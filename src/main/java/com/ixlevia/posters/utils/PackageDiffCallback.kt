/*
 * Tells a list differ how PSPackage entries changed: entries with equal ids are the same item, and
 * that item counts as unchanged while its state is equal, since no other field is compared.
 */
package com.ixlevia.posters.utils

import com.ixlevia.photostudio.data.PSPackage

class PackageDiffCallback(oldList: List<PSPackage>, newList: List<PSPackage>): ListDiffCallback<PSPackage>(oldList, newList) {
    /**
     * Items count as the same when their pack ids match.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].id == oldList[oldItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].state == oldList[oldItemPosition].state
    }
}
