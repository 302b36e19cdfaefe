/*
 * Offers five fixed count choices, labelled 2, 3, 4, 6 and 9, and reports each tap to an
 * OnItemClickListener along with the tapped position. The selected row is drawn through
 * isSelected. Callers move the selection with getSelectedPosition and turn a position into its
 * stored value with getValue.
 */
package app.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R

import app.ui.callbacks.OnItemClickListener

class CountAdapter : RecyclerView.Adapter<CountAdapter.CountViewHolder>() {
    /**
     * Starts at 1, so the row labelled "3" is selected until changed.
     */
    private var selectedPosition = 1
    private val labels: List<String> = listOf("2", "3", "4", "6", "9")
    /**
     * The values are the indexes, not the label numbers: getValue(3) returns 3 while that row
     * reads "6".
     */
    private val values: List<Int> = listOf(0, 1, 2, 3, 4)
    var listener: OnItemClickListener? = null

    var getSelectedPosition: Int
        get() = selectedPosition
        set(x) {
            selectedPosition = x
            // Every row is refreshed so that both the old and the new selection redraw.
            notifyItemRangeChanged(0, itemCount)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountViewHolder {
        val itemView = View.inflate(parent.context, R.layout.ratio_item, null)
        return CountViewHolder(itemView)
    }

    fun getValue(index: Int) = values[index]

    override fun onBindViewHolder(holder: CountViewHolder, position: Int) {
        holder.textView.text = labels[position]
        holder.itemView.isSelected = position == selectedPosition
    }

    override fun getItemCount(): Int {
        return labels.size
    }

    inner class CountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemClick(this@CountAdapter, v, adapterPosition, v.id.toLong())
        }
    }
}
