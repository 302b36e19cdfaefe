/*
 * Each holder's TextView is built in code and styled once at creation from the constructor's fixed
 * settings, so binding only swaps the string; the list is read by index and never changed here.
 */
package app.ui.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R

/**
 * The feature lines of the subscription dialog, one text cell each: text colour and optional cell
 * background are resource ids; withIcon puts a check mark before each line.
 */
class DescriptionAdapter(
    private val items: List<String>,
    private val textColorRes: Int,
    private val backgroundRes: Int?,
    private val gravity: Int,
    private val withIcon: Boolean
) : RecyclerView.Adapter<DescriptionAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val textView = TextView(parent.context)
        // One dimension serves as the padding on all four sides and, with withIcon, as the gap
        // between the check mark and the text.
        val padding = parent.resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setPadding(padding, padding, padding, padding)
        textView.gravity = gravity
        textView.setTextColor(ContextCompat.getColor(parent.context, textColorRes))
        // A null backgroundRes leaves the TextView's default background in place.
        backgroundRes?.let { textView.setBackgroundResource(it) }
        if (withIcon) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_fill_check, 0, 0, 0)
            textView.compoundDrawablePadding = padding
        }
        return Holder(textView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.textView.text = items[position]
    }

    override fun getItemCount(): Int = items.size

    /**
     * The holder keeps the TextView itself, which is also its item view, so binding needs no view
     * lookup.
     */
    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
