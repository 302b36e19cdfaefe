/*
 * Lists style dimensions as cards, highlighting the card equal to selectedDimension and sizing
 * each card from the dimension's aspect ratio. A tap only calls onDimensionSelected. The highlight
 * moves only when selectedDimension is assigned, and its setter refreshes just the old and new
 * cards. setDimensions replaces the whole list and redraws it.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.StyleDimension
import com.ixlevia.posters.R

class DimensionAdapter(
    val context: Context,
    val onDimensionSelected: (StyleDimension) -> Unit
) : RecyclerView.Adapter<DimensionAdapter.DimensionViewHolder>() {
    private val dimensions = mutableListOf<StyleDimension>()
    /**
     * NONE skips locking. The inflater is only touched from onCreateViewHolder.
     */
    private val inflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    var selectedDimension: StyleDimension? = null
        set(value) {
            // The old index must be looked up before field is overwritten. If either value is not
            // in the list, its index is -1 and that card is not refreshed.
            val oldIndex = dimensions.indexOfFirst { it == field }
            val newIndex = dimensions.indexOfFirst { it == value }
            field = value
            if (newIndex > -1) {
                notifyItemChanged(newIndex)
            }
            if (oldIndex > -1) {
                notifyItemChanged(oldIndex)
            }
        }

    /**
     * Returns -1 when nothing is selected or when the selection is absent from the current list.
     */
    val selectedIndex
        get() = dimensions.indexOfFirst { it == selectedDimension }

    /**
     * The selection is kept, so a selected dimension that is also in the new list stays
     * highlighted.
     */
    fun setDimensions(items: List<StyleDimension>) {
        dimensions.clear()
        dimensions.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: DimensionViewHolder, position: Int) {
        holder.bind(dimensions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DimensionViewHolder {
        return DimensionViewHolder(inflater.inflate(R.layout.style_dimension_item, parent, false))
    }

    override fun getItemCount(): Int {
        return dimensions.size
    }

    inner class DimensionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView = view.findViewById(R.id.dimension_title)
        private val sizeView: TextView = view.findViewById(R.id.dimension_size)
        private val cardView: CardView = view.findViewById(R.id.card_view)

        fun bind(dimension: StyleDimension) {
            cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    if (dimension == selectedDimension) R.color.selectedDimension else R.color.colorPrimaryDark
                )
            )
            titleView.setText(dimension.getTitleRes())
            sizeView.text = String.format("%dx%d", dimension.width, dimension.height)
            // The ratio is clamped between 9:16 and 3:2. For example, 1920x1080 gives 1.78, which
            // is clamped to 1.5, so a 300 px tall card becomes 450 px wide. 1080x1920 gives
            // exactly 9/16. This relies on the item layout giving a fixed pixel height.
            val ratio = maxOf(9f / 16, minOf(3f / 2, dimension.width.toFloat() / dimension.height))
            itemView.layoutParams.width = (itemView.layoutParams.height * ratio).toInt()

            // A fresh listener on each bind captures the dimension currently shown, so a recycled
            // card reports its new item.
            itemView.setOnClickListener {
                onDimensionSelected(dimension)
            }
        }
    }
}
