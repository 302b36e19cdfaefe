/*
 * Binds a LayerState2 category into a list row, showing its image, its label and a selection
 * overlay. Each bind also applies a highlight. The highlight key is built from the FiltersFragment
 * class name and the category's item id.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.context.StudioLib
import app.model2.LayerState2
import databinding.CategoryItemBinding
import highlight.HighlightManager
import com.ixlevia.posters.ui.fragment.FiltersFragment
import ui.binding2.ViewBindingAdapter

class CategoryItem(val category: LayerState2) :
    ViewBindingAdapter<CategoryItemBinding>() {

    override fun bindContent(binding: CategoryItemBinding, payloads: List<Any>) {
        with(binding.root) {
            setId(category.itemId)
            binding.imageView.setImageResource(category.textureIndex)
            binding.textView.text = CategoryLabel.getLabel(category)
            // Calling isSelected() inside with(binding.root) reads the selected state of the root
            // view.
            binding.selectionOverlay.setVisibility(if (isSelected()) View.VISIBLE else View.GONE)
            // The id is the one set on the root view just above, so setId must run before this
            // call.
            HighlightManager.getInstance().applyHighlight(
                binding.highlightView,
                FiltersFragment::class.java.simpleName,
                id
            )
        }
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup): CategoryItemBinding {
        return CategoryItemBinding.inflate(inflater, parent, false)
    }

    override val type: Int
        get() = CategoryItem::class.hashCode()

    /**
     * Writes are ignored, so the identifier always follows category.itemId.
     */
    override var identifier: Long
        get() = category.itemId.toLong()
        set(_) { }

    companion object CategoryLabel {
        /**
         * Returns the pack name, in upper case, when extraId is non-zero and the name still has
         * text after its digits are stripped. Otherwise it returns label, or an empty string. For
         * example, "Pack 2" gives "PACK 2", while "123" strips to nothing and falls back to label.
         */
        private fun getLabel(category: LayerState2): String = category.run {
            val packLabel =
                if (extraId != 0) {
                    StudioLib.getPacksStore().getPackDisplayName(extraId)!!
                        .takeIf { "\\d".toRegex().replace(it, "").isNotEmpty() }
                        ?.uppercase()
                } else null
            packLabel ?: label ?: ""
        }
    }
}
