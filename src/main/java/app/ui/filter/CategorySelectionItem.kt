/*
 * Binds a category as a row whose only dynamic part is a selection overlay. The overlay is shown
 * while the root view is selected. The row's identifier is the category's itemId and cannot be
 * overwritten.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model2.LayerState2
import databinding.CategorySelectionBinding
import ui.binding2.ViewBindingAdapter

class CategorySelectionItem(val category: LayerState2) : ViewBindingAdapter<CategorySelectionBinding>() {

    override fun bindContent(binding: CategorySelectionBinding, payloads: List<Any>) {
        // Only visibility is updated here, so payloads are ignored.
        binding.selectionOverlay.setVisibility(if (binding.root.isSelected) View.VISIBLE else View.GONE)
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup): CategorySelectionBinding {
        return CategorySelectionBinding.inflate(inflater, parent, false)
    }

    override val type: Int
        get() = CategorySelectionItem::class.hashCode()

    override var identifier: Long
        get() = category.itemId.toLong()
        set(_) { }
}
