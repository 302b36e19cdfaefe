/*
 * Shows style dimension categories as vertical rows, each with a title and its own horizontal list
 * of dimensions handled by a DimensionAdapter. The outer adapter holds the category list and the
 * single selected dimension, and each row's inner adapter reads that selection when bound or
 * refreshed. setCategories swaps the regular categories while keeping the id-0 one, and
 * setCustomDimensions fills or creates that id-0 category at the front. selectDimension sends a
 * "SELECTION" payload so only the affected rows refresh their highlight and scroll.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.StyleDimension
import app.posters.model.StyleDimensionCategory
import app.posters.model.StyleDimensionCategoryName
import app.ui.decor2.LinearSpacingDecoration
import com.ixlevia.posters.R
import kotlin.LazyThreadSafetyMode

class DimensionCategoryAdapter(
    val context: Context,
    val onDimensionSelected: (StyleDimension) -> Unit
) : RecyclerView.Adapter<DimensionCategoryAdapter.CategoryViewHolder>() {

    private val categories = mutableListOf<StyleDimensionCategory>()
    var selectedDimension: StyleDimension? = null
        private set

    private val inflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }

    /**
     * Each holder owns its own DimensionAdapter, set up once in init, and reads the outer
     * adapter's selectedDimension directly.
     */
    inner class CategoryViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val titleView = view.findViewById<TextView>(R.id.style_category_title)
        private val dimensionsRecycler = view.findViewById<RecyclerView>(R.id.style_category_dimensions_rv)

        private val adapter = DimensionAdapter(context, onDimensionSelected)

        init {
            dimensionsRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            dimensionsRecycler.addItemDecoration(
                LinearSpacingDecoration(context.resources.getDimensionPixelSize(R.dimen.style_dimension_item_decorator), 0, RecyclerView.HORIZONTAL, true)
            )
            dimensionsRecycler.adapter = adapter
            dimensionsRecycler.itemAnimator = null
        }

        fun bind(category: StyleDimensionCategory) {
            titleView.setText(category.name.getNameRes())
            adapter.setDimensions(category.dimension)
            refreshSelection()
        }

        fun refreshSelection() {
            adapter.selectedDimension = selectedDimension
            val position = adapter.selectedIndex
            // A negative selected index, such as -1, is clamped to 0, so the row scrolls to its
            // first item.
            dimensionsRecycler.scrollToPosition(maxOf(position, 0))
        }
    }


    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind; any payload, such as the "SELECTION" one from
        // selectDimension, only refreshes the selection.
        if (payloads.isEmpty()) return onBindViewHolder(holder, position)

        holder.refreshSelection()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val rootView = inflater.inflate(R.layout.style_dimension_category_view, parent, false)
        return CategoryViewHolder(rootView)
    }

    override fun getItemCount(): Int = categories.size

    fun setCategories(items: List<StyleDimensionCategory>) {
        // Keeps the id-0 category and drops the rest, so the new items are appended after it.
        categories.removeAll { isNotEmptyCategory(it) }
        categories.addAll(items)
        notifyDataSetChanged()
    }

    fun setCustomDimensions(items: List<StyleDimension>) {
        val customDimension = categories.firstOrNull { !isNotEmptyCategory(it) }
        if (customDimension != null) {
            // Replaces the existing id-0 category in place, keeping its name but using a copy of
            // the items.
            categories[categories.indexOf(customDimension)] = StyleDimensionCategory(customDimension.name, items.toMutableList())
        } else {
            // With no id-0 category yet, a new one is inserted at index 0 so it comes first.
            categories.add(0, StyleDimensionCategory(StyleDimensionCategoryName(0), items.toMutableList()))
        }
        notifyDataSetChanged()
    }

    fun selectDimension(value: StyleDimension?) {
        val old = selectedDimension
        // Indices are taken before the selection changes, and rows holding either the old or the
        // new value are notified, so the old highlight clears and the new one appears. When old is
        // null, only categories whose list contains null match.
        val oldCategories = categories.filter { it.dimension.contains(old) }.map { categories.indexOf(it) }
        val newCategories = categories.filter { it.dimension.contains(value) }.map { categories.indexOf(it) }
        selectedDimension = value
        newCategories.forEach { if (it > -1) notifyItemChanged(it, "SELECTION") }
        oldCategories.forEach { if (it > -1) notifyItemChanged(it, "SELECTION") }
    }

    // The category with name id 0 holds the custom dimensions
    private fun isNotEmptyCategory(category: StyleDimensionCategory) = category.name.id != 0
}
