/*
 * Shows a list of Dimension entries as cards in a RecyclerView and highlights the one equal to
 * selectedDimension. A tap is only passed to onDimensionSelected. The highlight moves only when
 * the caller assigns selectedDimension, whose setter rebinds the old and new rows. setItems
 * replaces the whole list.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R
import com.ixlevia.posters.data.Dimension

import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlin.math.min

class StyleDimensionsAdapter(val context: Context, val onDimensionSelected: (Dimension) -> Unit)
    : RecyclerView.Adapter<StyleDimensionsAdapter.DimensionViewHolder>() {

    private val items = mutableListOf<Dimension>()
    var selectedDimension: Dimension? = null
        set(value) {
            // Both positions are looked up before field changes so the previously and newly
            // selected rows can each be rebound. A dimension not in items gives -1 and is skipped.
            val oldPos = items.indexOf(field)
            val newPos = items.indexOf(value)
            field = value
            if (newPos > -1) notifyItemChanged(newPos)
            if (oldPos > -1) notifyItemChanged(oldPos)
        }

    /**
     * This is worked out on each read by an equality lookup. It is -1 when nothing is selected or
     * the selection is not among items.
     */
    val selectedPosition: Int
        get() = items.indexOf(selectedDimension)

    private val inflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: DimensionViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DimensionViewHolder {
        return DimensionViewHolder(inflater.inflate(R.layout.style_dimension_item, parent, false))
    }

    /**
     * The given list is copied into items, so later changes to the caller's list do not reach the
     * adapter. Every row is rebound, and selectedDimension is kept even if it is no longer in the
     * list.
     */
    fun setItems(items: List<Dimension>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    inner class DimensionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView = view.findViewById(R.id.dimension_title)
        private val sizeView: TextView = view.findViewById(R.id.dimension_size)
        private val cardView: CardView = view.findViewById(R.id.card_view)

        fun bind(dimension: Dimension) {
            // The highlight is decided by equality with selectedDimension at bind time, which is
            // why the setter must notify the affected rows.
            cardView.setCardBackgroundColor(if (dimension == selectedDimension) {
                ContextCompat.getColor(context, R.color.selectedDimension)

            } else {
                ContextCompat.getColor(context, R.color.colorPrimaryDark)

            })
            titleView.text = dimension.title
            sizeView.text = String.format("%dx%d", dimension.width, dimension.height)

            // Keep the item's aspect ratio between 9:16 and 3:2
            val weight = max(0.5625f, min(1.5f, (dimension.width.toFloat() / dimension.height)))
            // The width follows the layout height. For example, 1920x1080 gives 1.78, which is
            // clamped to 1.5, so a 200 px tall card becomes 300 px wide. 1080x1920 gives 0.5625,
            // so the same card becomes 112 px wide.
            itemView.layoutParams.width = (itemView.layoutParams.height * weight).toInt()

            itemView.setOnClickListener { onDimensionClicked(dimension, it) }
        }

        /**
         * This does not change selectedDimension; the owner of the callback decides whether to
         * assign it.
         */
        private fun onDimensionClicked(dimension: Dimension, view: View) {
            onDimensionSelected(dimension)
        }

    }
}
