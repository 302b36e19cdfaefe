/*
 * A comparator that swaps its arguments in compare, so a pack with id 9 sorts before id 3.
 */
package app.ui.adapters

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackValidity

// Orders packs by descending pack id.
class PackIdComparator : Comparator<ContentItem<PackValidity>> {
    override fun compare(lhs: ContentItem<PackValidity>, rhs: ContentItem<PackValidity>): Int {
        return rhs.packId.compareTo(lhs.packId)
    }
}
