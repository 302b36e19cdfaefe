/*
 * Lists every TextListType entry, in declaration order, as a row showing its title string and icon
 * drawable. A tap on a row passes that row's type to TextListTypeListener. The adapter keeps no
 * record of the choice itself.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.TextListType

class TextListTypeAdapter(private val listener: TextListTypeListener) :
    RecyclerView.Adapter<TextListTypeAdapter.TextListTypeViewHolder>() {

    /**
     * Fixed snapshot of the enum entries. Item count and row positions map directly onto it, so
     * position 0 is the first declared entry.
     */
    private val types = TextListType.entries

    interface TextListTypeListener {
        fun onTypeSelected(type: TextListType)
    }

    inner class TextListTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.field_value)
        val iconView: ImageView = view.findViewById(R.id.field_image)
    }

    private fun onItemClicked(position: Int, view: View) {
        listener.onTypeSelected(types[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TextListTypeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_field_layout, parent, false)
        )

    override fun getItemCount() = types.size

    override fun onBindViewHolder(holder: TextListTypeViewHolder, position: Int) = with(holder) {
        titleView.text = itemView.resources.getString(types[position].titleRes)
        iconView.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources,
            types[position].iconRes, null))
        itemView.setOnClickListener { onItemClicked(position, it) }
        // with returns its block's last value, so this Unit makes the expression body match the
        // override's Unit return type.
        Unit
    }
}
