/*
 * Shows a list of strings, one row each, with a button on every row that removes that row. Callers
 * append through addText or read and edit the public texts list. Every add or remove triggers a
 * full notifyDataSetChanged rather than a per-item notification, so all visible rows are rebound.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R

class SelectedTextAdapter : RecyclerView.Adapter<SelectedTextAdapter.SelectedTextViewHolder>() {

    inner class SelectedTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
        val removeButton: ImageView = view.findViewById(R.id.removeButton)
    }

    /**
     * Backing list, open to outside edits. Direct changes made from outside are not shown until
     * the adapter is notified.
     */
    val texts = mutableListOf<String>()

    fun addText(text: String) {
        texts.add(text)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SelectedTextViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.selected_text_holder_layout, parent,
                false)
        )

    override fun getItemCount() = texts.size

    override fun onBindViewHolder(holder: SelectedTextViewHolder, position: Int) {
        holder.textView.text = texts[position]
        holder.removeButton.setOnClickListener {
            texts.removeAt(position)
            notifyDataSetChanged()
        }
    }

}
