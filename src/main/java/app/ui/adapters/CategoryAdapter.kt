/*
 * Shows drawer categories in a RecyclerView. Callers turn Category records into CategoryItem rows
 * with toCategoryItems, can reorder them first with filterByRemoteConfig, and push them through
 * submitList, which diffs them against the rows already held. Each bound row gets a display title,
 * a stripe colour cycled from a fixed palette by position, a ripple in that colour, and its sku as
 * a view tag. One shared click listener serves every row, and the tag lets it identify the
 * category from the clicked view.
 */
package app.ui.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R
import com.ixlevia.posters.utils.ListDiffCallback
import com.ixlevia.posters.utils.config.AppRemoteConfig
import app.context.StudioLib
import items.CategoryItem
import posters.config.Category

class CategoryAdapter(context: Context) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    /**
     * Read only in a holder's init, so it must be assigned before rows are created; later changes
     * do not reach holders that already exist.
     */
    var itemClickListener: View.OnClickListener? = null
    private val inflater = LayoutInflater.from(context)
    private var items: List<CategoryItem> = emptyList()

    /**
     * Ten colours used in turn by row position, so the eleventh row repeats the first colour.
     */
    private val colors = listOf(
        R.color.category_color,
        R.color.category_color2,
        R.color.category_color3,
        R.color.category_color4,
        R.color.category_color5,
        R.color.category_color6,
        R.color.category_color7,
        R.color.category_color8,
        R.color.category_color9,
        R.color.category_color10
    )

    companion object {
        // Keeps only sku, title and sortOrder, in the same order as the input.
        fun toCategoryItems(input: List<Category>): List<CategoryItem> =
            input.map { CategoryItem(it.sku, it.title, it.sortOrder) }

        // Orders the categories as the remote config lists them; a missing or empty list keeps the input
        fun filterByRemoteConfig(input: List<Category>): List<Category> {
            // If getConfig returns any other type, this cast throws ClassCastException.
            val order = (StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig).mainScreenOrder
            return if (!order.isNullOrEmpty()) {
                // The result follows the config's order: a listed sku with no matching category is
                // dropped, a category that is not listed is dropped, and a sku listed twice yields
                // that category twice.
                order.mapNotNull { skuKey -> input.find { it.sku == skuKey } }
            } else {
                input
            }
        }
    }

    private fun createRoundedBackground(color: Int): Drawable {
        val radius = 10f
        // All eight radii (x and y for each of the four corners) are 10 pixels, and the null inset
        // arguments give a solid rounded rectangle.
        val shape = RoundRectShape(FloatArray(8) { radius }, null, null)
        return ShapeDrawable(shape).apply {
            paint.color = color
            paint.alpha = 255
        }
    }

    private fun createRippleDrawable(backgroundColor: Int, rippleColor: Int): Drawable {
        val rippleColorStateList = ColorStateList.valueOf(rippleColor)
        val backgroundDrawable = createRoundedBackground(backgroundColor)
        // With a null mask, the ripple is clipped to the rounded background layer.
        return RippleDrawable(rippleColorStateList, null, backgroundDrawable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = inflater.inflate(R.layout.drawer_category_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun submitList(newItems: List<CategoryItem>) {
        // The diff compares the rows currently held with newItems; how rows are matched depends on
        // ListDiffCallback.
        val diffResult = DiffUtil.calculateDiff(ListDiffCallback(items, newItems))
        diffResult.dispatchUpdatesTo(this)
        items = newItems
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val colorView: View = itemView.findViewById(R.id.color_view)
        private val textView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.setOnClickListener(itemClickListener)
        }

        fun bind(categoryItem: CategoryItem) {
            // The sku is stored under tag_id, so the click listener receives a view that
            // identifies its category.
            itemView.setTag(R.id.tag_id, categoryItem.sku)
            textView.text = (
                Category.createDisplayTitle(
                    categoryItem.sku, categoryItem.title, categoryItem.sortOrder
                )
            ).replaceFirstChar { it.titlecase() }
            // For example, adapterPosition 12 gives 12 % 10 = 2, so the row uses category_color3.
            val color = ContextCompat.getColor(itemView.context, colors[adapterPosition % colors.size])
            colorView.setBackgroundColor(color)
            itemView.background = createRippleDrawable(Color.TRANSPARENT, color)
        }
    }
}
