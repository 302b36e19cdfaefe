/*
 * Lists a font as a row whose title is the given template text rendered in that font. The row also
 * has a subtitle from the project config, a selection view, a pack badge, a favorite badge and a
 * multi-selection view toggled by payloads. The wrapped Miniature must be a CustomFont, since both
 * the font property and bindView cast it.
 */
package app.miniature

import android.view.View
import android.widget.TextView
import app.context.StudioLib
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.Miniature
import com.mikepenz.fastadapter.FastAdapter

class FontItem(
    miniature: Miniature,
    private val textTemplate: String,
) : AbstractMiniatureItem<FontItem.ViewHolder>(miniature) {
    
    override val type: Int
        get() = FontItem::class.hashCode()
    
    override val layoutRes: Int get() = R.layout.font_item

    val font: CustomFont
        get() = miniature as CustomFont

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : FastAdapter.ViewHolder<FontItem>(v) {
        
        private val titleView: TextView = v.findViewById(R.id.title)
        private val subtitleView: TextView = v.findViewById(R.id.subtitle)
        private val selectionView: View = v.findViewById(R.id.visibility)
        private val premiumBadge: View = v.findViewById(R.id.premium_badge)
        private val multiSelectionView: View = v.findViewById(R.id.multi_selection)
        private val favoriteBadge: View = v.findViewById(R.id.favorite)

        override fun bindView(item: FontItem, payloads: List<Any>) {
            val font = item.miniature as CustomFont
            
            titleView.text = item.textTemplate
            titleView.typeface = font.typeface
            subtitleView.text = StudioLib.getProjectConfig().getFontLabel(font)

            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE

            val packId = font.pack
            // A pack id of 0 hides the badge outright; otherwise the badge follows the packs
            // store's isFree answer for that pack.
            premiumBadge.visibility = if (packId == 0 || !StudioLib.getPacksStore().isFree(packId)) View.GONE else View.VISIBLE

            for (payload in payloads) {
                // Each matching payload flips the view's current visibility, so its state depends
                // on what it showed before. Two such payloads in one bind cancel each other out.
                if (payload == "MULTI_SELECTION_PAYLOAD") {
                    multiSelectionView.visibility = if (multiSelectionView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            }

            favoriteBadge.visibility = if (font.isFavorite) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: FontItem) {

        }
    }
}
