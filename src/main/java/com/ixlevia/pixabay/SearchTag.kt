package com.ixlevia.pixabay

import kotlin.text.l_2

sealed class SearchTag(val tag: String = "", val resId: Int = 0) {
    open val displayName = l_2.l(tag)

    class ResourceTag(resId: Int) : SearchTag(resId = resId)

    class IconTag(resId: Int) : SearchTag(resId = resId)

    class TextTag(tag: String) : SearchTag(tag)

    /**
     * Searches by tag but shows the localized text as the display name.
     */
    class LocalizedTextTag(tag: String, localizedTag: String) : SearchTag(tag) {
        private val localizedText = l_2.l(localizedTag)
        override val displayName: String
            get() = localizedText
    }
}
