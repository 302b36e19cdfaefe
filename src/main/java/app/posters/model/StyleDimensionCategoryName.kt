/*
 * Wraps a category id and maps it to a display string resource. Id 0 is the recent list, ids 1 to
 * 10 map to share targets, and any other id yields -1. Equality and hash use only the id, so
 * hashCode returns the id itself, for example 4 for id 4.
 */
package app.posters.model

import com.ixlevia.posters.R

class StyleDimensionCategoryName(val id: Int) {
    fun getNameRes() = when (id) {
        0 -> R.string.recent
        1 -> R.string.share_to_instagram
        2 -> R.string.share_to_fb
        3 -> R.string.share_to_youtube
        4 -> R.string.share_to_tw
        5 -> R.string.share_to_linkedin
        6 -> R.string.share_to_pinterest
        7 -> R.string.share_to_telegram
        8 -> R.string.share_to_viber
        9 -> R.string.share_to_vk
        10 -> R.string.share_to_ok
        else -> -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleDimensionCategoryName) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "StyleDimensionCategoryName(id=$id)"
    }
}
