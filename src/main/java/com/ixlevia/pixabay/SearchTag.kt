/*
 * Search tags are held either as text or as a resource id, and their display names capitalize the
 * first character.
 */
package com.ixlevia.pixabay

sealed class SearchTag(val tag: String = "", val resId: Int = 0) {
    open val displayName = tag.replaceFirstChar { it.titlecase() }

    /**
     * Resource and icon tags keep the default empty tag, so their inherited displayName is empty.
     */
    class ResourceTag(resId: Int) : SearchTag(resId = resId)

    class IconTag(resId: Int) : SearchTag(resId = resId)

    class TextTag(tag: String) : SearchTag(tag)

    /**
     * tag keeps the untranslated value while the localized text is shown, e.g. "cats" with "gatos"
     * displays "Gatos".
     */
    class LocalizedTextTag(tag: String, localizedTag: String) : SearchTag(tag) {
        private val localizedText = localizedTag.replaceFirstChar { it.titlecase() }
        override val displayName: String
            get() = localizedText
    }
}
