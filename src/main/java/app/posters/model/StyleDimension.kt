/*
 * Describes one output size: an id within a category, a width and height, and when it was last
 * used. getTitleRes turns the id into a string resource for display. Equality, hash and toString
 * cover all five fields.
 */
package app.posters.model

import com.ixlevia.posters.R

class StyleDimension(
    val id: Int,
    val categoryId: Int,
    val width: Int,
    val height: Int,
    var lastTimeUsed: Long = 0
) {
    /**
     * Ids 1 to 39 map to fixed platform titles and 1000 maps to the custom title. Any other id
     * returns -1, which is not a valid resource, so callers must check for it before lookup.
     */
    fun getTitleRes(): Int = when (id) {
        // User-defined dimension
        1000 -> R.string.custom
        // Example: id 3 returns R.string.category_instagram_story.
        1 -> R.string.category_instagram_post
        2 -> R.string.category_instagram_post_portrait
        3 -> R.string.category_instagram_story
        4 -> R.string.category_instagram_avatar
        5 -> R.string.category_fb_post
        6 -> R.string.category_fb_carousel
        7 -> R.string.category_fb_story
        8 -> R.string.category_fb_group_cover
        9 -> R.string.category_fb_page_cover
        10 -> R.string.category_fb_avatar
        11 -> R.string.category_youtube_channel
        12 -> R.string.category_youtube_preview
        13 -> R.string.category_youtube_preview_shorts
        14 -> R.string.category_youtube_avatar
        15 -> R.string.category_tw_cover
        16 -> R.string.category_tw_post
        17 -> R.string.category_tw_avatar
        18 -> R.string.category_linkedin_post
        19 -> R.string.category_linkedin_preview
        20 -> R.string.category_linkedin_avatar
        21 -> R.string.category_pinterest_pin
        22 -> R.string.category_pinterest_story
        23 -> R.string.category_pinterest_profile_preview
        24 -> R.string.category_pinterest_avatar
        25 -> R.string.category_telegram_post_square
        26 -> R.string.category_telegram_post_horizontal
        27 -> R.string.category_telegram_avatar
        28 -> R.string.category_viber_post
        29 -> R.string.category_viber_avatar
        30 -> R.string.category_vk_post_square
        31 -> R.string.category_vk_post_rectangular
        32 -> R.string.category_vk_story
        33 -> R.string.category_vk_avatar
        34 -> R.string.category_vk_community_preview
        35 -> R.string.category_vk_photo_album_preview
        36 -> R.string.category_ok_post
        37 -> R.string.category_ok_post_horizontal
        38 -> R.string.category_ok_preview
        39 -> R.string.category_ok_avatar
        else -> -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleDimension) return false

        if (id != other.id) return false
        if (categoryId != other.categoryId) return false
        if (width != other.width) return false
        if (height != other.height) return false
        // lastTimeUsed takes part in equality, so the same size used at different times compares
        // unequal.
        return lastTimeUsed == other.lastTimeUsed
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + categoryId
        result = 31 * result + width
        result = 31 * result + height
        // lastTimeUsed is mutable and hashed. Updating it while the object sits in a hash set or
        // serves as a map key leaves it in the wrong bucket, so remove it first, update it, then
        // add it back.
        result = 31 * result + lastTimeUsed.hashCode()
        return result
    }

    override fun toString(): String {
        return "StyleDimension(id=$id, categoryId=$categoryId" +
                ", width=$width, height=$height, lastTimeUsed=$lastTimeUsed)"
    }
}
