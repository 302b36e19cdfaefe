/*
 * Shows a vertical list of dimension categories, each row holding its own horizontal list of
 * dimensions served by a nested StyleDimensionsAdapter. One selectedDimension is shared by all
 * rows; setting it redraws, with a "SELECTION" payload, every category that contained the old or
 * the new value, and those rows only refresh their nested selection instead of rebinding. The
 * category with header id 0 is the default one: setData replaces every other category and keeps
 * it, while setDefaultCategoryDimensions refills or creates it at the top.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.data.CategoryHeader
import com.ixlevia.posters.data.Dimension
import com.ixlevia.posters.data.DimensionCategory
import kc.SpacingItemDecoration
import kotlin.LazyThreadSafetyMode
import kotlin.math.max

class StyleDimensionCategoriesAdapter(
    val context: Context,
    val onDimensionSelected: (Dimension) -> Unit
) : RecyclerView.Adapter<StyleDimensionCategoriesAdapter.CategoryViewHolder>() {

    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    /**
     * Each holder owns a nested adapter that is created once and then reused for whatever category
     * gets bound to the row.
     */
    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.style_category_title)
        private val dimensionsList: RecyclerView = view.findViewById(R.id.style_category_dimensions_rv)
        private val dimensionsAdapter = StyleDimensionsAdapter(context, onDimensionSelected)

        init {
            dimensionsList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            dimensionsList.k(
                SpacingItemDecoration(
                    context.resources.getDimensionPixelSize(R.dimen.style_dimension_item_decorator),
                    0,
                    true
                )
            )
            dimensionsList.adapter = dimensionsAdapter
            // Turning off item animations means the nested list changes without animation when the
            // nested adapter is given new items or a new selection.
            dimensionsList.itemAnimator = null
        }

        fun bind(category: DimensionCategory) {
            title.text = category.header.title
            dimensionsAdapter.setItems(category.dimensions)
            // The selection has to be applied after setItems, so that the nested adapter can find
            // the selected dimension among the new items.
            refreshSelection()
        }

        fun refreshSelection() {
            dimensionsAdapter.setSelectedDimension(selectedDimension)
            // A negative selectedPosition, as when the selected dimension is not in this row, is
            // clamped to 0.
            dimensionsList.y1(max(dimensionsAdapter.selectedPosition, 0))
        }
    }

    private var categories: MutableList<DimensionCategory> = mutableListOf()
    var selectedDimension: Dimension? = null
        set(value) {
            // Old indexes must be collected before field is overwritten, otherwise the row losing
            // the selection would not be redrawn.
            val oldCategoryIndexes = mutableListOf<Int>()
            categories.filter { category ->
                category.dimensions.contains(field)
            }.forEach {
                oldCategoryIndexes += categories.indexOf(it)
            }

            val newCategoryIndexes = mutableListOf<Int>()
            categories.filter { category ->
                category.dimensions.contains(value)
            }.forEach {
                newCategoryIndexes += categories.indexOf(it)
            }

            field = value

            // A dimension found in several categories redraws each of them, and a row holding both
            // the old and the new value is notified twice.
            newCategoryIndexes.forEach {
                if (it > -1) {
                    notifyItemChanged(it, "SELECTION")
                }
            }
            oldCategoryIndexes.forEach {
                if (it > -1) {
                    notifyItemChanged(it, "SELECTION")
                }
            }
        }

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Any payload, not only "SELECTION", leads to a selection refresh without rebinding
            // the title or items.
            holder.refreshSelection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(inflater.inflate(R.layout.style_dimension_category_view, parent, false))

    fun setData(items: List<DimensionCategory>) {
        // Every category other than the default one (header id 0) is dropped, so the new items end
        // up after the default row.
        categories.removeAll { it.header.id != 0 }
        categories.addAll(items)
        notifyDataSetChanged()
    }

    fun setDefaultCategoryDimensions(items: List<Dimension>) {
        val defaultCategory = categories.firstOrNull { it.header.id == 0 }
        if (defaultCategory != null) {
            defaultCategory.dimensions.clear()
            defaultCategory.dimensions.addAll(items)
        } else {
            // Default category doesn't exist, so we add it into the first position
            categories.add(0, DimensionCategory(CategoryHeader(0), items.toMutableList()))
        }
        notifyDataSetChanged()
    }
}
