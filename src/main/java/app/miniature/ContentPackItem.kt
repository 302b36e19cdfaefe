/*
 * Adapter item for a content pack that reuses IconItem's icon view with its own layout. It shows
 * the new mark when HighlightManager reports the highlight for its content type as enabled.
 * deleteContent later dismisses that highlight and hides the mark.
 */
package app.miniature

import com.ixlevia.posters.R
import highlight.HighlightManager

/**
 * The new-mark flag is read once at construction, so later highlight changes reach the item only
 * through setShowNewIcon.
 */
class ContentPackItem(itemId: Int, private val contentType: Int, width: Int = 0, height: Int = 0)
    : IconItem(itemId, R.drawable.contentPackIcon, R.string.contentPackTitle, R.drawable.contentPackBackground,
        isContentInstalled(contentType), width, height) {

    override val layoutRes: Int get() = R.layout.contentPackItem

    companion object {
        fun deleteContent(contentPackItem: ContentPackItem): Boolean {
            val contentType = contentPackItem.contentType
            // Returns false with nothing dismissed when no highlight key exists for the content
            // type.
            val key = HighlightManager.getHighlightKey(contentType) ?: return false
            if (contentType == 7) {
                HighlightManager.getInstance().dismissByTargetId(R.id.contentPackTarget)
            }
            HighlightManager.dismissHighlight(key)
            contentPackItem.setShowNewIcon(false)
            return true
        }

        private fun isContentInstalled(contentType: Int): Boolean {
            val key = HighlightManager.getHighlightKey(contentType)
            return HighlightManager.getHighlight(key)?.isEnabled ?: false
        }
    }
}
