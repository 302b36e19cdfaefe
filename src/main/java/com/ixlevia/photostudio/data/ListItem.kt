/*
 * Models the kinds of entries a list can hold as a sealed hierarchy, where every entry exposes an
 * integer id. Six subclasses take the id directly, and two take it from their content pack's
 * packId. Each subclass writes its own equals, hashCode and toString over its constructor values.
 * Equality first requires the exact same subclass, so two entries of different kinds never compare
 * equal, even when their ids match.
 */
package com.ixlevia.photostudio.data

sealed class ListItem(open val id: Int) {

    class DefaultItem(override val id: Int, val titleRes: Int, val iconRes: Int) : ListItem(id) {

        override fun hashCode(): Int {
            // Fields are folded with the multiplier 31. For example, id=1, titleRes=2 and
            // iconRes=3 give 31*1+2=33, then 31*33+3=1026.
            var result = id
            result = 31 * result + titleRes
            result = 31 * result + iconRes
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // This type check rejects every other ListItem subclass, even one with the same id.
            if (other !is DefaultItem) return false

            if (id != other.id) return false
            if (titleRes != other.titleRes) return false
            if (iconRes != other.iconRes) return false

            return true
        }

        override fun toString(): String {
            return "DefaultItem(id=$id, titleRes=$titleRes, iconRes=$iconRes)"
        }
    }

    class NativeAd(override val id: Int, val ad: Any?) : ListItem(id) {

        override fun hashCode(): Int {
            var result = id
            // A null ad adds 0, so two ad-less entries with the same id hash the same.
            result = 31 * result + (ad?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NativeAd) return false

            if (id != other.id) return false
            // The Kotlin != operator is null-safe and uses the ad object's own equals, so two
            // nulls count as equal.
            if (ad != other.ad) return false

            return true
        }

        override fun toString(): String {
            return "NativeAd(id=$id, ad=$ad)"
        }
    }

    class NoSearchResultsItem(override val id: Int) : ListItem(id) {

        override fun hashCode(): Int {
            return id
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NoSearchResultsItem) return false

            if (id != other.id) return false

            return true
        }

        override fun toString(): String {
            return "NoSearchResultsItem(id=$id)"
        }
    }

    /**
     * The id is taken from pack.packId. Equality and hashing delegate entirely to the pack, so the
     * id is never compared separately.
     */
    class VideoEffectItem(val pack: ContentItem<*>) : ListItem(pack.packId) {
        override fun hashCode(): Int {
            return pack.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is VideoEffectItem) return false

            if (pack != other.pack) return false

            return true
        }

        override fun toString(): String {
            return "VideoEffectItem(pack=$pack)"
        }
    }

    /**
     * This has the same shape as VideoEffectItem, but it is a distinct type. A PackItem never
     * equals a VideoEffectItem that wraps an equal pack.
     */
    class PackItem(val pack: ContentItem<*>) : ListItem(pack.packId) {
        override fun hashCode(): Int {
            return pack.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PackItem) return false

            if (pack != other.pack) return false

            return true
        }

        override fun toString(): String {
            return "PackItem(pack=$pack)"
        }
    }

    class TitleItem(override val id: Int, val resId: Int) : ListItem(id) {
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + resId
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TitleItem) return false

            if (id != other.id) return false
            if (resId != other.resId) return false

            return true
        }

        override fun toString(): String {
            return "TitleItem(id=$id, resId=$resId)"
        }
    }

    /**
     * Equality and hash depend on the id alone, so two banners with the same id are
     * interchangeable.
     */
    class LongBannerItem(override val id: Int) : ListItem(id) {
        override fun hashCode(): Int {
            return id
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LongBannerItem) return false

            if (id != other.id) return false

            return true
        }

        override fun toString(): String {
            return "LongBannerItem(id=$id)"
        }
    }
}
