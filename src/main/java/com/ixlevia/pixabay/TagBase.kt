package com.ixlevia.pixabay

import androidx.annotation.StringRes

/**
 * Base class for tag items
 */
sealed class TagBase(val tag: String = "", @StringRes private val tagResId: Int = 0) {
    /**
     * Tag item given by its name
     */
    class TagName(tag: String) : TagBase(tag)

    /**
     * Holds only a string resource, so tag and displayTag stay empty.
     */
    class ClearItem(@StringRes tagResId: Int) : TagBase(tagResId = tagResId)

    /**
     * Tag item with a localized name to display
     */
    class PredefinedTagItem(tag: String, localizedTag: String) : TagBase(tag) {
        /**
         * Shows the trimmed localized name, while tag keeps its untrimmed value.
         */
        override val displayTag = localizedTag.trim()
    }

    class AddTagItem(@StringRes tagResId: Int) : TagBase(tagResId = tagResId)

    /**
     * Name of the tag to display
     */
    open val displayTag = tag.trim()

}
