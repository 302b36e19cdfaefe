/*
 * Offers aspect-ratio chips (1:1, 3:4 and 9:16, plus an X:Y entry when withOriginal is true) and
 * starts with the entry matching the given ratio selected. Taps go to an OnItemClickListener with
 * the tapped position. Callers read the width-to-height value with getRatio and move the highlight
 * with getSelectedPosition.
 */
package app.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R

import app.ui.callbacks.OnItemClickListener

import kotlin.math.abs

class RatioAdapter(ratio: Float, withOriginal: Boolean) : RecyclerView.Adapter<RatioAdapter.RatioViewHolder>() {
    private var selectedPosition = 0
    private val labels: List<String> = if (withOriginal) listOf("X:Y", "1:1", "3:4", "9:16") else listOf("1:1", "3:4", "9:16")
    /**
     * X:Y maps to -1, which marks it as not being a real ratio; callers need to check for this
     * before dividing by or scaling with the value.
     */
    private val ratioValues =  if (withOriginal) listOf(-1f, 1f, 3f / 4f, 9f / 16f) else defaultRatios
    var listener: OnItemClickListener? = null

    fun getRatio(index: Int) = ratioValues[index]

    var getSelectedPosition: Int
        get() = selectedPosition
        set(selectedPosition) {
            this.selectedPosition = selectedPosition
            notifyItemRangeChanged(0, itemCount)
        }

    /**
     * Picks the first value within 0.01 of ratio; for example, 0.75 selects "3:4", which is index
     * 2 with the X:Y entry and index 1 without it. If nothing matches, index 0 stays selected.
     */
    init {
        for (i in ratioValues.indices) {
            if (abs(ratioValues[i] - ratio) < 0.01f) {
                getSelectedPosition = i
                break
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatioViewHolder {
        val itemView = View.inflate(parent.context, R.layout.ratio_item, null)
        return RatioViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RatioViewHolder, position: Int) {
        holder.textView.text = labels[position]
        holder.itemView.isSelected = position == selectedPosition
    }

    override fun getItemCount(): Int {
        return labels.size
    }

    inner class RatioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            listener?.onItemClick(this@RatioAdapter, view, adapterPosition, view.id.toLong())
        }
    }

    companion object {
        /**
         * Kept in the companion, so the list exists before the instance's property initializers
         * read it.
         */
        private val defaultRatios: List<Float> = listOf(1f, 3f / 4f, 9f / 16f)
    }
}
