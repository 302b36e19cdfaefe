/*
 * Holds its own copy of the strings: setItems empties and refills the list, then redraws every
 * row; each tap reports the bound row's string.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows each string as a row; a tap hands the string to the listener (AddObjectsActivity's list of
 * object types).
 */
class StringListAdapter(private val listener: OnStringClickListener) : RecyclerView.Adapter<StringListAdapter.StringViewHolder>() {

    private val items = mutableListOf<String>()

    interface OnStringClickListener {
        fun onObjectTypeSelected(obj: String)
    }

    fun setItems(newItems: List<String>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringViewHolder =
        StringViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: StringViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item
        // The listener is set again at each bind with that row's string, so a reused row reports
        // its new string.
        holder.textView.setOnClickListener { listener.onObjectTypeSelected(item) }
    }

    class StringViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
